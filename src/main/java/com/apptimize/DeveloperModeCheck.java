/*
 * Holds developer-mode info: the developer-mode flag is fixed at construction, and each
 * device-match query is passed to ApptimizeCore.
 */
package com.apptimize;

final class DeveloperModeCheck implements DeveloperModeInfo {
	final boolean mightBeDeveloperMode;

	DeveloperModeCheck(boolean mightBeDeveloperMode) {
		this.mightBeDeveloperMode = mightBeDeveloperMode;
	}

	@Override
	public boolean isMatchingDevice() {
		return ApptimizeCore.isMatchingDevice();
	}

	@Override
	public boolean mightBeDeveloperMode() {
		return this.mightBeDeveloperMode;
	}
}
