package com.apptimize;

/**
 * State tracker for screen history stack.
 */
class ScreenStack extends StateStack<VisitableValue,VisitableValue> {
    public ScreenStack() {
        super(VisitableValue.class, null);
    }

    @Override
    protected VisitableValue compute(VisitableValue value) {
        return value;
    }
}
