/*
 * Callback with one hook, given the page's fragment object and its index when a pager moves to
 * another page.
 */
package com.apptimize;

/**
 * Told when a pager shows another page.
 */
public interface PagerCallback {
    void onPageSelected(Object fragment, int position);
}
