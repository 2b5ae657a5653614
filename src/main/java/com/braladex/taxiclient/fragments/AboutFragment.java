/*
 * Fills the about screen: createConfig picks the layout and the default title, and
 * onContentInflated writes the app name, site link, about text and privacy link from string
 * resources into four text views. Each optional string that is empty leaves its view blank instead
 * of wrapping it in HTML.
 */
package com.braladex.taxiclient.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import app.core.LayoutRes;
import app.core.StringRes;
import app.core.TaxiApp;
import app.core.ViewIds;

// Окно "О программе"
public class AboutFragment extends BaseContentFragment {

    @Override
    protected ContentConfig createConfig() {
        ContentConfig res = new ContentConfig();
        res.layoutId = LayoutRes.aboutLayout;
        res.titleId = StringRes.defaultTitle;
        return res;
    }

    @Override
    protected void onContentInflated(View res) {
        super.onContentInflated(res);

        TextView appNameView = (TextView)res.findViewById(ViewIds.appNameView);
        TextView siteView = (TextView)res.findViewById(ViewIds.siteView);
        TextView aboutTextView = (TextView)res.findViewById(ViewIds.aboutTextView);
        TextView privacyView = (TextView)res.findViewById(ViewIds.privacyView);

        // The app name is placed inside a quoted phrase and passed through Html.fromHtml, so any
        // markup in the resource is rendered.
        appNameView.setText(Html.fromHtml(String.format("Программа \"%s\"", TaxiApp.getInstance().getString(StringRes.appName))));

        String siteName = TaxiApp.getInstance().getString(StringRes.siteName);
        // An empty site name blanks the view; otherwise the site URL resource becomes the href and
        // the site name the bold link text.
        if(TextUtils.isEmpty(siteName)) siteView.setText("");
        else siteView.setText(Html.fromHtml(String.format("<b><a href=\"%s\">%s</a></b>", TaxiApp.getInstance().getString(StringRes.siteUrl), siteName)));
        // LinkMovementMethod makes the anchor clickable; it is set even when the text was blanked.
        siteView.setMovementMethod(LinkMovementMethod.getInstance());

        String aboutText = TaxiApp.getInstance().getString(StringRes.aboutText);
        if(TextUtils.isEmpty(aboutText)) aboutTextView.setText("");
        else aboutTextView.setText(Html.fromHtml(aboutText));

        String privacyUrl = TaxiApp.getInstance().getString(StringRes.privacyUrl);
        // The privacy link appears only when its URL resource is non-empty, and its link text is a
        // fixed label.
        if(TextUtils.isEmpty(privacyUrl)) privacyView.setText("");
        else privacyView.setText(Html.fromHtml(String.format("<b><a href=\"%s\">%s</a></b>", privacyUrl, "Политика конфиденциальности")));
        privacyView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
