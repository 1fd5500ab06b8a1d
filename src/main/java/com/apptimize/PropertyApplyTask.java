/*
 * Async task capturing a property binding, a target view and a value. Running it sets that value
 * on the view through the binding, and the tracker is kept but unused by run.
 */
package com.apptimize;

import android.view.View;

class PropertyApplyTask extends AsyncTask {
    
    final BindingFactory runnableProperty;
    
    final View view;
    
    final Object value;
    
    final ViewObserver tracker;
    
    PropertyApplyTask(ViewObserver tracker2, BindingFactory runnableProperty2, View view2, Object value2) {
        this.tracker = tracker2;
        this.runnableProperty = runnableProperty2;
        this.view = view2;
        this.value = value2;
    }
    
    @Override
    public void run() {
        this.runnableProperty.setValue(this.view, this.value);
    }
}
