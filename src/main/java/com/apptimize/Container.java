package com.apptimize;

import java.util.List;

/**
 * A node of the experiment tree that carries rule lists: its targeting conditions and its
 * trigger (exclusion) conditions.
 */
public interface Container {

    /**
     * The targeting conditions.
     */
    List<Condition> getConditions();

    /**
     * The trigger conditions.
     */
    List<Condition> getExclusions();
}
