/*
 * Answers null for every key, so each lookup through it behaves as a missing value.
 */
package com.apptimize;

/**
 * Resolver for map matching that has no values of its own: a key the tested map lacks has no
 * value, so it matches only a rule value of null.
 */
class NoValueResolver implements ValueResolver {

    @Override
    public Object resolve(String key) {
        return null;
    }
}
