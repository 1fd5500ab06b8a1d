/*
 * Computes a ModeFlags for each Container passed to compute, with the StateStack base starting
 * from ModeFlags.defaults(). compute evaluates the container's conditions (any true wins) and
 * exclusions (all must be true) against the shared RuleContext. It derives activity from the
 * current top state: a condition match forces inactive, no match on either side forces active, and
 * an exclusion match alone keeps the inherited value.
 */
package com.apptimize;

import java.util.List;

/**
 * Resolves mode flags for containers against a context.
 */
public class FeatureStateResolver extends StateStack<Container, ModeFlags> {

    private final RuleContext context;

    public FeatureStateResolver(RuleContext context) {
        super(Container.class, ModeFlags.defaults());
        this.context = context;
    }

    /*
     * A matching condition makes it inactive; if neither conditions nor exclusions match, it is active
     */
    @Override
    protected ModeFlags compute(final Container next) {
        int flag = StateStack.flag;
        boolean conditionMatches = anyMatch(next.getConditions(), context);
        // A null exclusion list counts as matching, and so does an empty one, because allMatch
        // then finds no false entry.
        boolean exclusionMatches = allMatch(next.getExclusions(), context);
        boolean isActive = isActive();
        // Example: with the top state active, conditions all false and exclusions all true, both
        // ifs are skipped and the new state stays active; with the top inactive it stays inactive.
        if (conditionMatches)
            isActive = false;
        if (!conditionMatches && !exclusionMatches)
            isActive = true;
        ModeFlags result = new ModeFlags(
            isActive ? Presence.ACTIVE : Presence.INACTIVE,
            conditionMatches ? ConditionMatch.MATCHED : ConditionMatch.UNMATCHED,
            exclusionMatches ? Availability.AVAILABLE : Availability.UNAVAILABLE);
        if (flag != 0) {
            AsyncTask.flag = !AsyncTask.flag;
        }
        return result;
    }

    private static boolean anyMatch(final List<Condition> conditions, final RuleContext context) {
        int flag = StateStack.flag;
        for (Condition condition : conditions) {
            // A null result from evaluate counts as false, here and in allMatch.
            final Boolean eval = condition.evaluate(context);
            if (eval != null && eval) {
                return true;
            }
            if (flag != 0) {
                break;
            }
        }
        return false;
    }

    private static boolean allMatch(final List<Condition> conditions, final RuleContext context) {
        int flag = StateStack.flag;
        if (conditions == null) {
            return true;
        }
        for (Condition condition : conditions) {
            final Boolean eval = condition.evaluate(context);
            if (eval == null || !eval) {
                return false;
            }
            if (flag != 0) {
                break;
            }
        }
        return true;
    }

    /**
     * Whether the current state is active.
     */
    public boolean isActive() {
        return peek().modeMatches;
    }

    /**
     * Whether the current state is blocked.
     */
    public boolean isBlocked() {
        return peek().rangeMatches;
    }

    /**
     * Whether the current state is suppressed.
     */
    public boolean isSuppressed() {
        return peek().stateMatches;
    }
}
