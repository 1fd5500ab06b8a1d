package com.apptimize;

import java.util.ArrayList;

class ComponentList extends ArrayList<ViewComponent> {
    final ViewTracker viewTracker;
    final ViewComponent rootComponent;
    ComponentList(ViewTracker viewTracker_, ViewComponent rootComponent_) {
        viewTracker = viewTracker_;
        rootComponent = rootComponent_;
        add(rootComponent);
    }
}
