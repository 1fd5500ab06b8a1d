/*
 * A lookup provider in the context namespace, keyed by the given name. Its values are always
 * compared as versions, whatever the rule context.
 */
package com.apptimize;

/**
 * A value of the app's context under a name (such as a version), compared as a version.
 */
public class ContextProvider extends LookupProvider {
    private final AgentContext context;

    public ContextProvider(String name, AgentContext context) {
        super("context", name);
        this.context = context;
    }

    @Override
    public boolean comparesAsVersions(RuleContext data) {
        return true;
    }
}
