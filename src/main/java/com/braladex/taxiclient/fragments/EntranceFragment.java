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

import app.core.LayoutRes;
import app.core.Location2;
import app.core.StringRes;
import app.core.TaxiApp;
import app.core.ViewIds;
import com.braladex.taxiclient.utils.Navigator;
import com.braladex.taxiclient.utils.ThemeUtils;

/**
 * Выбор места встречи: номер подъезда либо вариант «гл» или «чд»
 */
public class EntranceFragment extends BaseContentFragment {

    TextView titleView;
    EditText addressEdit;
    RadioButton radioCustom, radioSecond, radioFirst;
    TextView confirmButton;
    /**
     * This flag is set while code changes the widgets itself. Listeners check it so those changes
     * are not treated as user input.
     */
    boolean updating = false;
    String selectedAddress;
    Handler handler = new Handler();

    /**
     * Done confirms the address. For any other action, the keyboard is shown again on a later
     * message-loop pass.
     */
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {

            if (action == EditorInfo.IME_ACTION_DONE) {

                confirmAddress();
                return true;
            } else {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showKeyboard(addressEdit);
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
    private void confirmAddress() {

        if (TextUtils.isEmpty(selectedAddress)) {
            TaxiApp.showToast("Укажите место встречи");
            return;
        }

        TaxiApp.session.getOrCreateSession().mainSegment.entrance = selectedAddress;

        if (TaxiApp.getSettings().addressFirst && !TaxiApp.session.getOrCreateSession().isSegmentsComplete()) {
            Navigator.openToAddress(0);
        } else {
            Navigator.openOrder(false);
        }

    }

    private void bindListeners() {

        addressEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

                // Skips text set by refreshState, so only typing changes selectedAddress.
                if (updating)
                    return;
                selectedAddress = s.toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        addressEdit.setOnEditorActionListener(editorActionListener);
        radioCustom.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if (updating)
                    return;
                if (b) {

                    // Switching to the custom option from "гл", "чд" or an empty value starts at
                    // "1". A number already entered is kept. selectedAddress must be non-null
                    // here, which onContentInflated ensures.
                    switch (selectedAddress.toLowerCase()) {
                        case "гл":
                        case "чд":
                        case "":
                            selectedAddress = "1";
                            break;
                        default:
                    }
                    refreshState();
                }
            }
        });

        // A tap on a preset confirms on its own, 200 ms later, so the checked radio is visible
        // before the screen changes.
        radioSecond.setOnClickListener(new RadioButton.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedAddress = "чд";
                radioSecond.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        confirmAddress();
                    }
                }, 200);
            }
        });
        // Handles the check change itself. Changes made during refreshState are ignored.
        radioSecond.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if (updating)
                    return;
                if (b) {
                    selectedAddress = "чд";
                    refreshState();
                }
            }
        });

        radioFirst.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if (updating)
                    return;
                if (b) {
                    selectedAddress = "гл";
                    refreshState();
                }
            }
        });

        radioFirst.setOnClickListener(new RadioButton.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedAddress = "гл";
                radioFirst.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        confirmAddress();
                    }
                }, 200);
            }
        });
    }

    /**
     * Rebuilds every widget from selectedAddress while updating is set. The finally block clears
     * the flag even if a view call throws.
     */
    @SuppressLint("DefaultLocale")
    private void refreshState() {

        try {

            updating = true;

            Location2 mainSegment = TaxiApp.session.getOrCreateSession().mainSegment;
            titleView.setText(mainSegment == null ? "" : mainSegment.getFullAddress());

            // Everything is cleared first so that exactly one radio ends up checked.
            radioFirst.setChecked(false);
            radioSecond.setChecked(false);
            radioCustom.setChecked(false);
            addressEdit.setText("");
            addressEdit.setEnabled(false);

            switch (selectedAddress.toLowerCase()) {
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
                    addressEdit.setText(selectedAddress);
                    addressEdit.setSelection(0, TextUtils.isEmpty(selectedAddress) ? 0 : selectedAddress.length());
                    addressEdit.setEnabled(true);
                    addressEdit.requestFocus();
                    showKeyboard(addressEdit);
            }

        } finally {

            updating = false;
        }
    }

    @Override
    public void onResume() {

        super.onResume();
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
        addressEdit = parentView.findViewById(ViewIds.entrance_edit);
        radioCustom = parentView.findViewById(ViewIds.radio_custom);
        radioSecond = parentView.findViewById(ViewIds.radio_second);
        radioFirst = parentView.findViewById(ViewIds.radio_first);
        confirmButton = parentView.findViewById(ViewIds.confirm_button);
        ThemeUtils.applyTintBackground(confirmButton);

        // Asks for a numeric keyboard for entrance numbers.
        addressEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        titleView = parentView.findViewById(ViewIds.address_title);
        // Assumes mainSegment is non-null here. An empty entrance defaults to "1".
        selectedAddress = TaxiApp.session.getOrCreateSession().mainSegment.entrance;
        if (TextUtils.isEmpty(selectedAddress)) {
            selectedAddress = "1";
        }
        bindListeners();

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                confirmAddress();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }
}
