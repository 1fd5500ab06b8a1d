/*
 * Logs a fixed debug label, forwards a captured metadata update to
 * ExperimentStateManager.handleUpdate, and then runs the completion callback. All arguments are
 * taken at construction, and run uses each of them once, in this order.
 */
package com.apptimize;

import java.util.Set;

class ProcessMetaDataTask extends AsyncTask
{
    final ExperimentStateManager manager;
    final ActionDefinition metaData;
    final ConfigUpdate resultsV3;
    final Set variantsForced;
    final boolean variantsForcedShowHotfixes;
    final RuleContext filterState;
    final AsyncTask completionCallback;
    final ConfigState metaMetaData;
    private static final String label;

	/**
	 * The constructor takes metaMetaData after resultsV3, while ApplyNewMetaDataTask takes its
	 * config state before the experiment data, so check the argument order when calling either
	 * one.
	 */
	ProcessMetaDataTask(ExperimentStateManager manager, ActionDefinition metaData, ConfigUpdate resultsV3, ConfigState metaMetaData, Set variantsForced, boolean variantsForcedShowHotfixes, RuleContext filterState, AsyncTask completionCallback)
	{
		this.manager = manager;
		this.metaData = metaData;
		this.resultsV3 = resultsV3;
		this.metaMetaData = metaMetaData;
		this.variantsForced = variantsForced;
		this.variantsForcedShowHotfixes = variantsForcedShowHotfixes;
		this.filterState = filterState;
		this.completionCallback = completionCallback;
	}

	@Override
	public void run() {
		ApptimizeLog.debug(ExperimentStateManager.className, label);
		// The callback is invoked only after handleUpdate returns; if handleUpdate throws, the
		// callback does not run.
		this.manager.handleUpdate(this.metaData, this.resultsV3, this.metaMetaData, this.variantsForced, this.variantsForcedShowHotfixes, this.filterState);
		this.completionCallback.run();
	}

	static {
		final char[] chars = "".toCharArray();
		int i = 0;
		// each character is XORed with a five-value repeating key
		while (i < chars.length) {
			final int key;
			// For index 4, 4 % 5 reaches the default branch, so key 103 is applied.
			switch (i % 5) {
				case 0:
					key = 91;
					break;
				case 1:
					key = 37;
					break;
				case 2:
					key = 6;
					break;
				case 3:
					key = 33;
					break;
				default:
					key = 103;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		label = new String(chars).intern();
	}
}
