/*
 * Lets the user choose where to meet for the session's main segment: either a typed entrance
 * number under the custom radio, or one of the preset values "гл" and "чд". The choice lives in
 * selectedEntrance. User listeners change it and call refreshState, which rebuilds the widgets
 * from it with updating set so those rebuilds do not loop back. The value is read from the session
 * on inflate, with "1" when empty, and written back only in confirmEntrance, which then navigates
 * on.
 */
package com.braladex.taxiclient.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import app.core.Address;
import app.core.LayoutRes;
import app.core.StringRes;
import app.core.TaxiApp;
import app.core.ViewIds;
import com.braladex.taxiclient.utils.Navigator;
import com.braladex.taxiclient.utils.ThemeUtils;

/**
 * Выбор места встречи: номер подъезда либо вариант «гл» или «чд»
 */
public class EntranceFragment extends BaseContentFragment {

    /**
     * Shows the full address of the main segment above the choices.
     */
    TextView titleView;
    EditText entranceEdit;
    RadioButton radioCustom, radioSecond, radioFirst;
    TextView confirmButton;
    /**
     * This flag is set while code changes the widgets itself. Listeners check it so those changes
     * are not treated as user input.
     */
    boolean updating = false;
    /**
     * Current choice: "гл", "чд" or the typed text. It never becomes null, because it starts
     * non-empty and is only set from strings.
     */
    String selectedEntrance;
    /**
     * Created with the fragment and used to post keyboard requests.
     */
    Handler handler = new Handler();

    /**
     * Done confirms the entrance. For any other action, the keyboard is shown again on a later
     * message-loop pass.
     */
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {

            // Only the Done action confirms.
            if (action == EditorInfo.IME_ACTION_DONE) {

                confirmEntrance();
                return true;
            } else {

                // Posted rather than called directly, so the keyboard request runs after the
                // editor has finished handling the action.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showKeyboard(entranceEdit);
                    }
                });
            }
            // Returning false leaves non-Done actions to the editor's default handling.
            return false;
        }
    };

    /**
     * Refuses an empty choice. Otherwise stores the choice as the main segment's entrance. It then
     * opens the first destination address when addressFirst is set and segments are incomplete,
     * and opens the order otherwise.
     */
    private void confirmEntrance() {

        if (TextUtils.isEmpty(selectedEntrance)) {
            TaxiApp.showToast("Укажите место встречи");
            return;
        }

        // The choice reaches the session only here; leaving the screen without confirming keeps
        // the old entrance.
        TaxiApp.session.getOrCreateSession().mainSegment.entrance = selectedEntrance;

        // For example, with addressFirst set and segments incomplete, the destination screen opens
        // at index 0; if either condition is false, the order opens.
        if (TaxiApp.getSettings().addressFirst && !TaxiApp.session.getOrCreateSession().isSegmentsComplete()) {
            Navigator.openToAddress(0);
        } else {
            Navigator.openOrder(false);
        }

    }

    private void bindListeners() {

        entranceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Skips text set by refreshState, so only typing changes selectedEntrance.
                if (updating)
                    return;
                // The typed text is taken as is, even when empty; an empty value is then refused
                // by confirmEntrance.
                selectedEntrance = s.toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        entranceEdit.setOnEditorActionListener(editorActionListener);
        // Checking the custom radio moves to a number and re-enables the edit field.
        radioCustom.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                if (updating)
                    return;
                if (isChecked) {

                    // Switching to the custom option from "гл", "чд" or an empty value starts at
                    // "1". A number already entered is kept. selectedEntrance must be non-null
                    // here, which onContentInflated ensures.
                    switch (selectedEntrance.toLowerCase()) {
                        case "гл":
                        case "чд":
                        case "":
                            selectedEntrance = "1";
                            break;
                        default:
                    }
                    // Rebuilds the widgets; for example, from "чд" the value becomes "1", the edit
                    // shows "1" selected and the keyboard opens.
                    refreshState();
                }
            }
        });

        // A tap on a preset confirms on its own, 200 ms later, so the checked radio is visible
        // before the screen changes.
        radioSecond.setOnClickListener(new RadioButton.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedEntrance = "чд";
                // On a tap the radio's check listener runs before this click listener, so the
                // widgets are already refreshed when the delay starts.
                radioSecond.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        confirmEntrance();
                    }
                }, 200);
            }
        });
        // Handles the check change itself. Changes made during refreshState are ignored.
        radioSecond.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                if (updating)
                    return;
                if (isChecked) {
                    selectedEntrance = "чд";
                    refreshState();
                }
            }
        });

        // Mirrors radioSecond: a check change selects "гл" and refreshes.
        radioFirst.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                if (updating)
                    return;
                if (isChecked) {
                    selectedEntrance = "гл";
                    refreshState();
                }
            }
        });

        radioFirst.setOnClickListener(new RadioButton.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedEntrance = "гл";
                // Same delayed confirm as radioSecond, with "гл".
                radioFirst.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        confirmEntrance();
                    }
                }, 200);
            }
        });
    }

    /**
     * Rebuilds every widget from selectedEntrance while updating is set. The finally block clears
     * the flag even if a view call throws.
     */
    @SuppressLint("DefaultLocale")
    private void refreshState() {

        try {

            updating = true;

            Address mainSegment = TaxiApp.session.getOrCreateSession().mainSegment;
            // Empty when there is no main segment.
            titleView.setText(mainSegment == null ? "" : mainSegment.getFullAddress());

            // Everything is cleared first so that exactly one radio ends up checked.
            radioFirst.setChecked(false);
            radioSecond.setChecked(false);
            radioCustom.setChecked(false);
            // The edit is emptied and disabled unless the custom case below turns it back on.
            entranceEdit.setText("");
            entranceEdit.setEnabled(false);

            switch (selectedEntrance.toLowerCase()) {
                case "гл":
                    radioFirst.setChecked(true);
                    break;
                case "чд":
                    radioSecond.setChecked(true);
                    break;
                // Any other value is a custom entrance. The whole text is selected so that typing
                // replaces it; for example, "12" selects 0 to 2.
                default:
                    radioCustom.setChecked(true);
                    entranceEdit.setText(selectedEntrance);
                    entranceEdit.setSelection(0, TextUtils.isEmpty(selectedEntrance) ? 0 : selectedEntrance.length());
                    entranceEdit.setEnabled(true);
                    entranceEdit.requestFocus();
                    // Focus and keyboard follow the edit so a number can be typed at once.
                    showKeyboard(entranceEdit);
            }

        } finally {

            updating = false;
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Its finally block clears the updating flag set in onContentInflated.
        refreshState();
    }

    @Override
    protected ContentConfig createConfig() {
        ContentConfig config = new ContentConfig();
        config.layoutId = LayoutRes.fragment_entrance;
        config.titleId = StringRes.title_entrance;
        config.showBack = true;
        return config;
    }

    @Override
    protected void onContentInflated(View parentView) {

        super.onContentInflated(parentView);

        // This stays true until the finally block of the first refreshState, so nothing set up
        // here counts as user input.
        updating = true;
        entranceEdit = parentView.findViewById(ViewIds.entrance_edit);
        radioCustom = parentView.findViewById(ViewIds.radio_custom);
        radioSecond = parentView.findViewById(ViewIds.radio_second);
        radioFirst = parentView.findViewById(ViewIds.radio_first);
        confirmButton = parentView.findViewById(ViewIds.confirm_button);
        ThemeUtils.applyTintBackground(confirmButton);

        // Asks for a numeric keyboard for entrance numbers.
        entranceEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        titleView = parentView.findViewById(ViewIds.address_title);
        // Assumes mainSegment is non-null here. An empty entrance defaults to "1".
        selectedEntrance = TaxiApp.session.getOrCreateSession().mainSegment.entrance;
        if (TextUtils.isEmpty(selectedEntrance)) {
            selectedEntrance = "1";
        }
        // Listeners are bound after selectedEntrance is set, because the custom radio's listener
        // calls toLowerCase on it.
        bindListeners();

        // The confirm button runs the same checks and navigation as Done and the preset taps.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                confirmEntrance();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }
}
