/*
 * Static content screen that only supplies the plain layout and title through createConfig; its
 * other overrides just call super.
 */
package com.braladex.taxiclient.fragments;

import android.os.Bundle;
import android.view.View;

import app.core.LayoutRes;
import app.core.StringRes;

public class PlainFragment extends BaseContentFragment {

    @Override
    protected ContentConfig createConfig() {
        // No back button is enabled, unlike the order details screen.
        ContentConfig cfg = new ContentConfig();
        cfg.layoutId = LayoutRes.plainFragment;
        cfg.titleId = StringRes.plainTitle;
        return cfg;
    }

    @Override
    protected void onContentInflated(View view) {
        super.onContentInflated(view);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
