/*
 * Lets MainActivity offer a back press to the visible fragment first.
 */
package com.braladex.taxiclient.fragments;

/**
 * Subclasses report whether they consumed a back press. BaseContentFragment answers false.
 */
public abstract class BackHandlingFragment extends BroadcastFragment {

    public abstract boolean onBackPressed();
}
