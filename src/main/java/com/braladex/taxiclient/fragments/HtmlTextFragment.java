/*
 * Fragment arguments supply the command, title id and taxi name. onResume sends the command
 * through TaxiApp.orderManager. onResponse accepts only replies whose command equals the stored
 * one, renders the reply's message as HTML and sets loaded. Replies that arrive before the text
 * view is inflated would fail, since onResponse uses textView directly.
 */
package com.braladex.taxiclient.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.core.LayoutRes;
import app.core.TaxiApp;
import app.core.ViewIds;
import app.network.api.MessageResponse;
import app.network.api.Response;

/**
 * Shows HTML text from the server for the command passed in the arguments. The text is requested
 * on each onResume until a matching reply has arrived.
 */
public class HtmlTextFragment extends BaseContentFragment {

    String command;
    int titleId;
    /**
     * Set only in onResponse and never cleared here, so it stays true after the fragment is paused
     * and resumed.
     */
    boolean loaded;
    TextView textView;
    String taxiName;

    @Override
    public void onResume() {

        super.onResume();

        // After a matching reply arrives, onResume sends no further requests.
        if (loaded)
            return;

        // Without a command there is nothing to request, so the screen closes itself through the
        // activity's back handling.
        if (command == null) {
            getActivity().onBackPressed();
            return;
        }

        TaxiApp.orderManager.requestTaxiCommand(command, taxiName);
    }

    @Override
    protected ContentConfig createConfig() {
        ContentConfig config = new ContentConfig();
        config.layoutId = LayoutRes.fragment_html_text;
        config.titleId = titleId;
        return config;
    }

    @Override
    protected void onContentInflated(View parentView) {

        super.onContentInflated(parentView);

        textView = parentView.findViewById(ViewIds.html_text);
    }

    @Override
    public void onResponse(Response message) {

        // Replies meant for other screens arrive here too, so anything with a different command is
        // ignored.
        if (!TextUtils.equals(message.getCommand(), command))
            return;

        loaded = true;
        // Assumes every reply carrying this command is a MessageResponse; any other type throws
        // ClassCastException.
        MessageResponse tempMessage = (MessageResponse) message;
        textView.setText(Html.fromHtml(tempMessage.message));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            Bundle args = getArguments();
            titleId = args.getInt("titleId");
            command = args.getString("command");
            // A missing taxi name becomes an empty string, whereas a missing command stays null
            // and closes the screen.
            taxiName = args.getString("taxiName", "");
        } catch (Exception ignored) {
        }
    }
}
