/*
 * A list of parameter maps that starts with the root component at index 0 and also keeps a view
 * tracker.
 */
package com.apptimize;

import java.util.ArrayList;

class ComponentList extends ArrayList<ParamMap> {
    final ViewTracker viewTracker;
    final ParamMap rootComponent;
    ComponentList(ViewTracker viewTracker_, ParamMap rootComponent_) {
        viewTracker = viewTracker_;
        rootComponent = rootComponent_;
        add(rootComponent);
    }
}
