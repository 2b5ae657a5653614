/*
 * Shows an HTML file from the app's assets/html folder in a WebView, under a title string id.
 * onCreate copies the title id and file name from the fragment arguments. createConfig and
 * onContentInflated depend on those fields being set. readAsset turns the asset into a string,
 * which is then loaded with the assets/html folder as its base URL.
 */
package com.braladex.taxiclient.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import app.core.LayoutRes;
import app.core.ViewIds;
import app.util.AppUtils;

import java.io.InputStream;

public class AssetHtmlFragment extends BaseContentFragment {

    WebView webView;
    int titleId;
    String localUrl;

    static String readAsset(String assetName, Context context) {

        try (InputStream is = context.getAssets().open(assetName)) {

            // Sizes the buffer from available() and fills it with a single read call.
            byte[] buffer = new byte[is.available()];

            is.read(buffer);
            return new String(buffer, "utf-8");
        } catch (Exception e) {

            AppUtils.logException(e);
            // Any failure, such as a missing asset, is logged and yields an empty page rather than
            // an exception.
            return "";
        }
    }

    @Override
    protected ContentConfig createConfig() {
        ContentConfig config = new ContentConfig();
        config.layoutId = LayoutRes.fragment_asset_html;
        config.titleId = titleId;

        return config;
    }

    @Override
    protected void onContentInflated(View parentView) {

        super.onContentInflated(parentView);

        try {

            webView = parentView.findViewById(ViewIds.web_view);
            String text = readAsset("html/" + localUrl, getActivity().getApplicationContext());
            // The base URL lets relative links, images and stylesheets in the HTML resolve to
            // other files under assets/html.
            webView.loadDataWithBaseURL("file:///android_asset/html/", text, "text/html", "utf-8", null);
        } catch (Exception e) {

            AppUtils.logException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            Bundle args = getArguments();
            // If the arguments are null, the exception is swallowed, leaving titleId at 0 and
            // localUrl null, so the asset path becomes "html/null".
            titleId = args.getInt("titleId");
            localUrl = args.getString("localUrl");
        } catch (Exception ignored) {
        }
    }
}
