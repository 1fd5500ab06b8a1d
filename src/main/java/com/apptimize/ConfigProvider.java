/*
 * Supplies the rule-context cache and the remote settings, and can be asked to refresh them.
 */
package com.apptimize;

public interface ConfigProvider {
	ConfigCache getCache();

	RemoteConfig getSettings();

	void refresh();

}
