package com.apptimize;

/**
 * Component that the SDK itself evaluates (a value the app reads), as opposed to a change of
 * the app's views.
 */
public abstract class SdkComponent extends Component {
    SdkComponent(Targeting targeting, Trigger trigger) {
        super(targeting, trigger);
    }
}
