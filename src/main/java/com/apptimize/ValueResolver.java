/*
 * Turns one piece of text into an object of any type.
 */
package com.apptimize;

public interface ValueResolver {
    Object resolve(String text);
}
