package com.apptimize;

import java.util.TreeSet;

/**
 * Sorted set seeded with the owner's id and the dispatcher's id.
 */
class IdSet extends TreeSet {
    final IdentifiedItem owner;

    IdSet(IdentifiedItem owner) {
        this.owner = owner;
        this.add(owner.getId());
        this.add(Dispatcher.currentId());
    }
}
