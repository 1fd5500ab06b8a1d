/*
 * ViewObserverContext.ItemSelectors implements this with a number kept for each live item.
 */
package com.apptimize;

/**
 * Gives the tag that tells bound items of one class apart.
 */
public interface ViewResolver {
    Integer getSelector(Object item);
}
