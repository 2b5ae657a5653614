/*
 * Collects a phone number, asks the order manager to send an SMS code for it, and then shows a
 * code field whose entry is submitted with the number to register the device. The keyboard's Done
 * action and both buttons lead to requestSms or submitCode, and each of those reads the inputs at
 * call time. The code field stays hidden until a response with command "smsForRegisterDevice"
 * arrives in onResponse, which sets codeFieldVisible and refreshes the views. A status change to 3
 * leaves the screen through the activity's back action.
 */
package com.braladex.taxiclient.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.braladex.taxiclient.utils.ThemeUtils;

import app.network.api.Response;
import app.core.Address;
import app.core.LayoutRes;
import app.core.StringRes;
import app.core.TaxiApp;
import app.core.ViewIds;

public class DeviceRegistrationFragment extends BaseContentFragment {
    TextView requestSmsView;
    TextView submitCodeView;
    EditText phoneInput;
    EditText codeInput;
    /**
     * Starts false, so the code field and its button are hidden after inflation. Only the
     * smsForRegisterDevice response sets it to true, and nothing here sets it back.
     */
    boolean codeFieldVisible;

    @Override
    public void onResume() {
        super.onResume();
        // needsFocus is cleared before the keyboard is shown, so only the first resume opens the
        // keyboard on the phone field.
        if (needsFocus) {
            needsFocus = false;
            showKeyboard(phoneInput);
        }
    }

    boolean needsFocus = true;

    @Override
    protected ContentConfig createConfig() {
        ContentConfig config = new ContentConfig();
        config.layoutId = LayoutRes.fragment_device_registration;
        config.titleId = StringRes.title_phone_registration;
        config.showBack = true;
        return config;
    }
    @Override
    protected void onContentInflated(View content) {
        super.onContentInflated(content);

        TextView hintView = (TextView) content.findViewById(ViewIds.hint_text);

        requestSmsView = (TextView) content.findViewById(ViewIds.send_code_button);
        ThemeUtils.applyTintBackground(requestSmsView);

        submitCodeView = (TextView) content.findViewById(ViewIds.submit_code_button);
        ThemeUtils.applyTintBackground(submitCodeView);

        phoneInput = (EditText) content.findViewById(ViewIds.phone_number);
        codeInput = (EditText) content.findViewById(ViewIds.sms_code);

        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes Done. Other actions return false, so the editor's
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    requestSms();
                    return true;
                }
                return false;
            }
        });

        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitCode();
                    return true;
                }
                return false;
            }
        });

        requestSmsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSms();
            }
        });

        submitCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCode();
            }
        });

        // Applies the hidden initial state after the views are bound. It must come after codeInput
        // and submitCodeView are assigned.
        updateCodeFieldVisibility();
    }

    String getFullPhoneNumber() {
        // Prepends +7 to the raw text with no trimming or checks. For example, 123 becomes +7123,
        // and an empty field yields just +7.
        return "+7" + phoneInput.getText().toString();
    }

    void submitCode() {
        // The number is rebuilt from the current input rather than kept from requestSms, and the
        // code is sent even when it is empty.
        String phone = getFullPhoneNumber();
        String code = codeInput.getText().toString();
        TaxiApp.orderManager.registerDevice(phone, code);
    }

    void requestSms() {
        String phone = getFullPhoneNumber();

        // The location id falls back to "" when the draft has no pickup location or it has no
        // city info.
        Address objLoc = TaxiApp.session.getOrCreateSession().mainSegment;
        String locId = "";
        if (objLoc != null && objLoc.cityInfo != null)
            locId = objLoc.cityInfo.id;

        // The location id is the city id of the session's main segment, or the fallback described
        // above.
        TaxiApp.orderManager.requestSmsForRegisterDevice(phone, locId);
    }

    void updateCodeFieldVisibility() {
        if (codeFieldVisible) {
            submitCodeView.setVisibility(View.VISIBLE);
            codeInput.setVisibility(View.VISIBLE);
            // Focus moves to the code entry as soon as it becomes visible.
            codeInput.requestFocus();
        } else {
            submitCodeView.setVisibility(View.GONE);
            codeInput.setVisibility(View.GONE);
        }
    }

    //Response
    @Override
    public void onResponse(Response r) {
        super.onResponse(r);

        String cmd = r.getCommand();
        // A switch on a String throws NullPointerException for a null command. Commands other than
        // the one listed are ignored.
        switch (cmd) {
            case "smsForRegisterDevice":
                codeFieldVisible = true;
                updateCodeFieldVisibility();
                break;
        }
    }

    @Override
    public void onStatusChanged(int status) {
        super.onStatusChanged(status);
        // Status 3 closes this screen through the activity's back action.
        if (status == 3)
            getActivity().onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
