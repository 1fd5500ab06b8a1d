/*
 * Two callbacks: onViewChanged receives the fragment and its new view, while onItemChanged
 * receives only the fragment.
 */
package com.apptimize;

import android.view.View;

/**
 * Told when a fragment's view is created and when the fragment goes away.
 */
public interface FragmentListener {
    void onViewChanged(FragmentRef fragment, View view);

    void onItemChanged(FragmentRef fragment);
}
