package com.apptimize;

public interface EventSink2 {
	ConfigCache getCache();

	RemoteConfig getSettings();

	void refresh();

}
