/*
 * Installs a new config state and merges its experiment snapshot into the ExperimentStateManager,
 * unless the manager already holds a config that should take precedence, and then runs an optional
 * completion callback. All inputs are captured at construction and each is read once in run.
 */
package com.apptimize;

import java.util.Set;

class ApplyNewMetaDataTask extends AsyncTask
{
    final Set variantsForced;
    final int sequenceNumber;
    final ConfigState newMetaMetaData;
    final Experiment newMetaData;
    final ConfigUpdate previousResultsV3;
    final boolean variantsForcedShowHotfixes;
    final RuleContext filterState;
    final AsyncTask completionCallback;
    final ExperimentStateManager manager;
    
    ApplyNewMetaDataTask(final ExperimentStateManager manager, final int sequenceNumber, final ConfigState newMetaMetaData, final Experiment newMetaData, final ConfigUpdate previousResultsV3, final Set variantsForced, final boolean variantsForcedShowHotfixes, final RuleContext filterState, final AsyncTask completionCallback) {
        this.manager = manager;
        this.sequenceNumber = sequenceNumber;
        this.newMetaMetaData = newMetaMetaData;
        this.newMetaData = newMetaData;
        this.previousResultsV3 = previousResultsV3;
        this.variantsForced = variantsForced;
        this.variantsForcedShowHotfixes = variantsForcedShowHotfixes;
        this.filterState = filterState;
        this.completionCallback = completionCallback;
    }
    
    @Override
    public void run() {
        // The update is applied when there is no current config, when the current definition's
        // type is at most sequenceNumber, when the current source label is null, or when that
        // label differs from ReflectionUtils.getLabel(); for example, current type 7 with sequence
        // 5 and a matching label skips it, while sequence 7 or 8 applies it.
        final ConfigState currentConfig = this.manager.getCurrentConfig();
        // skip when a newer config with the same label is already in place
        if (currentConfig == null || currentConfig.getDefinition().getType() <= this.sequenceNumber || currentConfig.getSourceLabel() == null || !ReflectionUtils.getLabel().equals(currentConfig.getSourceLabel())) {
            // The current state is replaced before the merge, and the merge receives filterState
            // re-versioned with this sequence number through withVersion.
            this.manager.currentState.setCurrent(this.newMetaMetaData);
            this.manager.mergeSnapshot(this.newMetaData, this.previousResultsV3, this.newMetaMetaData, this.variantsForced, this.variantsForcedShowHotfixes, this.filterState.withVersion(this.sequenceNumber));
        }
            // The callback runs whether or not the update was applied; a null callback simply ends
            // the task.
            if (this.completionCallback == null) {
                return;
            }
            this.completionCallback.run();
    }
}
