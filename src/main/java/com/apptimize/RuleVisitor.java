/*
 * Hands the given visitor to VisitorAdapter and adds no behaviour of its own.
 */
package com.apptimize;

/**
 * Walks an experiment for the values that apply without bucketing.
 */
final class RuleVisitor extends VisitorAdapter {
    RuleVisitor(Visitor builder) {
        super(builder);
    }
}
