package com.apptimize;

public interface EventSink2 {
	ConfigCache getCache();

	Settings getSettings();

	void refresh();

}
