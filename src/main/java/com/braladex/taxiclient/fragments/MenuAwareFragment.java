package com.braladex.taxiclient.fragments;

/**
 * Subclasses report whether they add a menu. BaseContentFragment answers false.
 */
public abstract class MenuAwareFragment extends BroadcastFragment {

    public abstract boolean hasMenu();
}
