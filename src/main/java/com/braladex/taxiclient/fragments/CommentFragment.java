/*
 * Edits the order's comment, which lives in the session order state's label, above a suggestion
 * list. onContentInflated finds the views and attaches a watcher that copies each edit into the
 * label. onResume puts the stored label back into the field and rebuilds the suggestions. The
 * layout, title and input view ids are the address search ones.
 */
package com.braladex.taxiclient.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import app.core.LayoutRes;
import app.core.OrderState;
import app.core.StringRes;
import app.core.TaxiApp;
import app.core.ViewIds;
import app.ui.adapter.SuggestionAdapter;

public class CommentFragment extends BaseContentFragment {
    /**
     * Uses the address input view of the address search layout.
     */
    EditText commentInput;
    ListView suggestionList;

    /**
     * A fresh adapter is built on every call, so the list always reflects the order state at the
     * time of the call.
     */
    private void updateList() {
        // getOrCreateSession is used throughout, so the order state is never null here.
        OrderState orderState = TaxiApp.session.getOrCreateSession();
        // The adapter is given the current order state, from which it builds the suggestions.
        SuggestionAdapter suggestionAdapter = new SuggestionAdapter(getActivity(), orderState);
        suggestionList.setAdapter(suggestionAdapter);
    }

    private void refreshView(){
        // setText fires the text watcher added in onContentInflated, which writes the same text
        // back into the order state's label.
        commentInput.setText(TaxiApp.session.getOrCreateSession().label);
        updateList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each return to the screen, so a label changed elsewhere while away is shown
        // again.
        refreshView();
    }

    @Override
    protected BaseContentFragment.ContentConfig createConfig(){
        BaseContentFragment.ContentConfig config = new BaseContentFragment.ContentConfig();
        config.layoutId = LayoutRes.fragmentAddressSearch;
        config.titleId = StringRes.titleAddressSearch;
        config.showBack = true;
        return config;
    }

    @Override
    protected void onContentInflated(View view){
        super.onContentInflated(view);
        commentInput = (EditText)view.findViewById(ViewIds.addressInput);
        suggestionList = (ListView)view.findViewById(ViewIds.suggestionList);

        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                OrderState orderState = TaxiApp.session.getOrCreateSession();
                // Every keystroke overwrites the label, so the order state always holds the text
                // as currently typed.
                orderState.label = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        TaxiApp.session.getOrCreateSession();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

    }

}
