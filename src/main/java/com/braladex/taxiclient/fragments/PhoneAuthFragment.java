/*
 * Verifies a phone number with Firebase phone authentication, then passes the resulting ID token
 * and the number to the order manager for device registration. authStep drives the screen: 0 shows
 * the send button, 1 shows the code field with a resend countdown, and 2 hides the inputs while
 * sign-in runs. onClick, the verification callbacks, the sign-in listeners and onError change the
 * step and call updateUi. While the fragment is resumed, a Handler reruns updateUi every 500 ms so
 * the countdown ticks. Failures at each stage go to reportRegisterDeviceFailure with a numeric
 * reason and sentNumber.
 */
package com.braladex.taxiclient.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.braladex.taxiclient.utils.ThemeUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.network.api.ErrorInfo;
import app.core.DrawableRes;
import app.core.LayoutRes;
import app.core.StringRes;
import app.core.TaxiApp;
import app.core.ViewIds;
import app.util.AppUtils;

public class PhoneAuthFragment extends BaseContentFragment implements View.OnClickListener
{
    private static final String TAG = "PhoneAuthActivity";
    /**
     * Seconds after a send before the resend button reappears in step 1. It is separate from the
     * 60-second timeout passed to verifyPhoneNumber.
     */
    private static final long RESEND_TIMEOUT_SECONDS = 30;

    // UI
    private TextView sendCodeView;
    private View submitCodeView;
    private EditText phoneInput;
    private EditText codeInput;
    private TextView timerView;
    private Spinner countrySpinner;
    private CountryAdapter countryAdapter;

    // Состояние авторизации
    private int authStep;
    /**
     * Set by onCodeSent and read by the submit button through verifyCode.
     */
    private String verificationId;
    /**
     * Kept from onCodeSent and handed back by resendCode so the provider resends to the same
     * number.
     */
    private PhoneAuthProvider.ForceResendingToken resendToken;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks;
    /**
     * Wall-clock time of the last send. Step 1 measures the countdown from it.
     */
    private long lastCodeSentTime = 0L;
    // The number the last code was sent to, so a later edit of the inputs does not change the
    // number that is registered or reported.
    private String sentNumber;

    private FirebaseAuth auth;

    private String getFullPhoneNumber()
    {
        // The prefix is read at call time, when a code is sent. The list always has five entries,
        // so there is always a selection.
        CountryAdapter.CountryItem selected =
                (CountryAdapter.CountryItem) countrySpinner.getSelectedItem();

        // Joins the dial code and the raw text with no separator. For example, +375 and 12345 give
        // +37512345.
        return selected.code + phoneInput.getText();
    }

    /**
     * Does the same as sendVerificationCode but passes the resend token to force a new SMS. It
     * also restarts the countdown and returns to step 1.
     */
    private void resendCode(String number, PhoneAuthProvider.ForceResendingToken token) {
        sentNumber = number;
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                number,
                60L,
                TimeUnit.SECONDS,
                getActivity(),
                verificationCallbacks,
                token
        );

        // The step and the send time are set right after the request is issued, before onCodeSent
        // arrives, so the countdown starts at once.
        authStep = 1;
        lastCodeSentTime = System.currentTimeMillis();
        updateUi();
    }

    /**
     * Moves to step 2 before the asynchronous sign-in so the inputs are hidden while it runs. The
     * listeners below move back to step 0 or 1 on failure.
     */
    private void signInWithCredential(PhoneAuthCredential credential) {
        authStep = 2;
        updateUi();

        auth.signInWithCredential(credential)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInWithCredential:success");

                            // A second asynchronous call follows a successful sign-in. Its string
                            // result goes to registerDeviceByFirebase along with the phone number.
                            // The step stays 2 until onError or a status change moves on.
                            task.getResult().getUser().getIdToken(true)
                                    .addOnCompleteListener(getActivity(), new OnCompleteListener<GetTokenResult>() {
                                        @Override
                                        public void onComplete(Task<GetTokenResult> task) {
                                            if (task.isSuccessful()) {
                                                String idToken = task.getResult().getToken();
                                                TaxiApp.orderManager.registerDeviceByFirebase(sentNumber, idToken);
                                            } else {
                                                AppUtils.showToastMessage(getActivity(), "Не удалось подтвердить телефон");
                                                // Reason 6 is reported when sign-in succeeded but
                                                // the token request failed. The screen returns to
                                                // step 0 so a new code can be requested.
                                                TaxiApp.orderManager.reportRegisterDeviceFailure(sentNumber, task.getException(),6);
                                                authStep = 0;
                                                updateUi();
                                            }
                                        }
                                    });

                        } else {
                            Log.w(TAG, "signInWithCredential:failure", task.getException());

                            // An invalid-credentials failure keeps step 1 so the code can be
                            // retyped, and any other failure returns to step 0. Reasons 4 and 5
                            // tell the two apart.
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                AppUtils.showToastMessage(getActivity(), "Неверный код");
                                authStep = 1;
                                TaxiApp.orderManager.reportRegisterDeviceFailure(sentNumber, task.getException(),4);
                            } else {
                                AppUtils.showToastMessage(getActivity(), "Не удалось подтвердить телефон");
                                authStep = 0;
                                TaxiApp.orderManager.reportRegisterDeviceFailure(sentNumber, task.getException(),5);
                            }
                            updateUi();
                        }
                    }
                });
    }

    private void signOutAuth() {
        // Signing out on inflation keeps any earlier Firebase session from carrying into this
        // screen.
        auth.signOut();
        updateUi();
    }

    /**
     * Starts a new verification with a 60-second auto-retrieval timeout. Results arrive through
     * verificationCallbacks, bound to the activity.
     */
    private void sendVerificationCode(String number)
    {
        sentNumber = number;
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                number,
                60L,
                TimeUnit.SECONDS,
                getActivity(),
                verificationCallbacks
        );
        authStep = 1;
        lastCodeSentTime = System.currentTimeMillis();
        updateUi();
    }

    /**
     * Redraws the views from authStep and, in step 1, from the time since the last send. It is
     * called after every state change and by the 500 ms loop.
     */
    private void updateUi() {
        switch (authStep) {
            case 0:
            {
                // начальное состояние
                submitCodeView.setVisibility(View.GONE);

                codeInput.setVisibility(View.GONE);

                sendCodeView.setVisibility(View.VISIBLE);
                sendCodeView.requestFocus();
                timerView.setVisibility(View.GONE);

                break;
            }

            case 1: // код отправлен
            {
                submitCodeView.setVisibility(View.VISIBLE);
                submitCodeView.setEnabled(true);

                codeInput.setVisibility(View.VISIBLE);
                codeInput.setEnabled(true);
                codeInput.requestFocus();

                // Worked example: at 12,400 ms elapsed, remaining is 17,600 ms and ceil gives 18
                // seconds. At exactly 30,000 ms the countdown still shows 0 seconds, because the
                // resend button appears only once elapsed is strictly greater.
                long elapsed = System.currentTimeMillis() - lastCodeSentTime;
                long timeoutMs = RESEND_TIMEOUT_SECONDS * 1000;

                if (elapsed > timeoutMs)
                {
                    // можно отправить ещё раз
                    sendCodeView.setVisibility(View.VISIBLE);
                    sendCodeView.setEnabled(true);
                    sendCodeView.setText("Получить код повторно");
                    timerView.setVisibility(View.GONE);
                }
                else
                {
                    // отсчёт
                    sendCodeView.setVisibility(View.GONE);
                    timerView.setVisibility(View.VISIBLE);

                    long remaining = timeoutMs - elapsed;
                    int sec = (int) Math.ceil(remaining / 1000.0);

                    timerView.setText(String.format(
                            "Повторная отправка кода будет доступна через %d секунд",
                            sec
                    ));
                }

                // кнопка подтверждения всегда активна
                submitCodeView.setEnabled(true);

                break;
            }

            // Step 2 hides every input. Only onError, a sign-in failure or the failure
            // callback bring the inputs back.
            case 2: // вход / подтверждение
            {
                codeInput.setVisibility(View.GONE);
                sendCodeView.setVisibility(View.GONE);
                submitCodeView.setVisibility(View.GONE);

                // The timer view doubles as a status line during sign-in.
                timerView.setVisibility(View.VISIBLE);
                timerView.setText("Регистрация телефона ...");

                break;
            }
        }
    }

    /**
     * Rejects only an empty field. There is no format or length check, and the dial code is not
     * part of the check.
     */
    private boolean validatePhoneInput() {
        String number = phoneInput.getText().toString();
        if (TextUtils.isEmpty(number))
        {
            phoneInput.setError("Введите номер телефона");
            return false;
        }
        return true;
    }

    /**
     * Builds a credential from the stored verification id and the typed code and passes it
     * straight into sign-in.
     */
    private void verifyCode(String verificationId, String code) {
        PhoneAuthCredential credential =
                PhoneAuthProvider.getCredential(verificationId, code);

        signInWithCredential(credential);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing every callback stops the 500 ms refresh loop and any pending keyboard post.
        // onResume starts the loop again.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts one refresh loop. The removal in onPause keeps loops from stacking.
        scheduleUiRefresh();

        if (needsFocus) {
            needsFocus = false;
            // Posting runs the keyboard request on the next pass of the message queue, after
            // onResume returns.
            handler.post(new Runnable() {
                @Override public void run() {
                    showKeyboard(phoneInput);
                }
            });
        }
    }

    @Override
    protected ContentConfig createConfig() {
        ContentConfig config = new ContentConfig();
        config.layoutId = LayoutRes.fragment_phone_auth;
        config.titleId = StringRes.title_phone_registration;
        config.showBack = true;
        return config;
    }

    @Override
    protected void onContentInflated(View content) {
        super.onContentInflated(content);
        phoneInput = content.findViewById(ViewIds.phone_number);
        codeInput = content.findViewById(ViewIds.sms_code);
        timerView = content.findViewById(ViewIds.status_text);

        sendCodeView = content.findViewById(ViewIds.send_code_button);
        ThemeUtils.applyTintBackground(sendCodeView);

        submitCodeView = content.findViewById(ViewIds.submit_code_button);
        ThemeUtils.applyTintBackground(submitCodeView);
        
        // find view
        phoneInput = content.findViewById(ViewIds.phone_number);
        codeInput = content.findViewById(ViewIds.sms_code);
        countrySpinner = content.findViewById(ViewIds.country_spinner);

        // The five entries are fixed, and the spinner starts on the first one.
        countryAdapter = CountryAdapter.createCountries(getActivity());
        countrySpinner.setAdapter(countryAdapter);

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // listeners
        sendCodeView.setOnClickListener(this);
        submitCodeView.setOnClickListener(this);

        // Initialize Firebase Auth
        FirebaseApp.initializeApp(getActivity());

        auth = FirebaseAuth.getInstance();

        // signOutAuth also calls updateUi. That works here because every view used by step 0 is
        // already bound.
        signOutAuth();

        // The callbacks are assigned before this method returns, so they exist before any button
        // click can be handled and passed to verifyPhoneNumber.
        verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onCodeAutoRetrievalTimeOut(String verification) {
                // Auto-retrieval has ended. The step is unchanged, and the code must be typed by
                // hand.
                super.onCodeAutoRetrievalTimeOut(verification);
                updateUi();
            }

            @Override
            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                Log.d(TAG, "onCodeSent:" + verificationId);
                // Qualified with the outer class because the parameter shadows the field.
                PhoneAuthFragment.this.verificationId = verificationId;
                resendToken = token;
                updateUi();
            }

            // A credential obtained without manual entry goes straight to sign-in, which moves to
            // step 2.
            @Override public void onVerificationCompleted(PhoneAuthCredential credential) {
                Log.d(TAG, "onVerificationCompleted:" + credential);
                updateUi();
                signInWithCredential(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                Log.w(TAG, "onVerificationFailed", e);
                // Every verification failure returns to step 0. Reasons 1, 2 and 3 separate an
                // invalid-credentials exception, too many requests and anything else.
                authStep = 0;

                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    AppUtils.showToastMessage(getActivity(), "Неправильный номер телефона");
                    TaxiApp.orderManager.reportRegisterDeviceFailure(sentNumber, e, 1);
                } else if (e instanceof FirebaseTooManyRequestsException) {
                    AppUtils.showToastMessage(getActivity(), "Квота превышена");
                    TaxiApp.orderManager.reportRegisterDeviceFailure(sentNumber, e, 2);
                } else
                    TaxiApp.orderManager.reportRegisterDeviceFailure(sentNumber, e, 3);
                updateUi();
            }
        };

        updateUi();
    }

    /**
     * A Handler created without a Looper argument binds to the constructing thread. It carries
     * both the refresh loop and the keyboard post.
     */
    private Handler handler = new Handler();
    boolean needsFocus = true;

    /**
     * Each run redraws and then re-posts itself 500 ms later, so the countdown updates twice a
     * second until onPause clears the handler.
     */
    void scheduleUiRefresh() {
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                updateUi();
                scheduleUiRefresh(); // планируем следующий раз
            }
        }, 500);
    }

    @Override
    public void onClick(View v)
    {
        // In step 0 the number is validated and a new verification starts. In any other step the
        // button resends with the stored token and skips validation. Both paths read the country
        // and the number again.
        if (ViewIds.send_code_button == v.getId())
        {
            if (authStep == 0)
            {
                if (validatePhoneInput() == false)
                    return;
                sendVerificationCode(getFullPhoneNumber());
            }
            else
                resendCode(getFullPhoneNumber(), resendToken);
        }
        else
        if (v.getId() == ViewIds.submit_code_button)
        {
            String code = codeInput.getText().toString();
            // An empty code shows a toast instead of building a credential.
            if (TextUtils.isEmpty(code))
                AppUtils.showToastMessage(getActivity(),"Введите код из смс");
            else
                verifyCode(verificationId, code);
        }
    }

    /**
     * Spinner adapter over fixed dial-code entries. The closed spinner shows the code and flag,
     * and the drop-down also shows the country name.
     */
    public static class CountryAdapter extends ArrayAdapter<CountryAdapter.CountryItem> {

        Activity activity;
        public CountryAdapter(Activity activity, List<CountryItem> list) {
            // Resource 0 is passed because getView and getDropDownView inflate their own layouts.
            super(activity, 0, list);
            this.activity = activity;
        }

        public static class CountryItem {
            public String code;
            public String name;
            public int flagRes;

            public CountryItem(String code, String name, int flagRes) {
                this.code = code;
                this.name = name;
                this.flagRes = flagRes;
            }
        }

        public static CountryAdapter createCountries(Activity activity) {

            List<CountryItem> list = new ArrayList<>();

            // Two entries share +7. getFullPhoneNumber uses only the code, so both give the same
            // prefix.
            list.add(new CountryItem("+7", "Россия", DrawableRes.flag_russia));
            list.add(new CountryItem("+7", "Казахстан", DrawableRes.flag_kazakhstan));
            list.add(new CountryItem("+380", "Украина", DrawableRes.flag_ukraine));
            list.add(new CountryItem("+375", "Белоруссия", DrawableRes.flag_belarus));
            list.add(new CountryItem("+373", "Молдавия", DrawableRes.flag_moldova));

            return new CountryAdapter(activity, list);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            CountryItem item = getItem(position);

            View v = activity.getLayoutInflater().inflate(LayoutRes.item_country_dropdown, parent, false);

            TextView txt = v.findViewById(ViewIds.country_code);
            txt.setText(item.code);

            TextView name = v.findViewById(ViewIds.country_name);
            name.setText(item.name);

            ImageView img = v.findViewById(ViewIds.country_flag);
            img.setImageDrawable(activity.getResources().getDrawable(item.flagRes));

            return v;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CountryItem item = getItem(position);

            View v = activity.getLayoutInflater().inflate(LayoutRes.item_country, parent, false);

            TextView txt = v.findViewById(ViewIds.country_code);
            txt.setText(item.code);

            ImageView img = v.findViewById(ViewIds.country_flag);
            img.setImageDrawable(activity.getResources().getDrawable(item.flagRes));

            return v;
        }
    }

    @Override
    public void onStatusChanged(int status) {
        super.onStatusChanged(status);
        // Status 3 closes the screen through the activity's back action.
        if (status == 3)
            getActivity().onBackPressed();
    }

    @Override
    public void onError(ErrorInfo ei) {
        super.onError(ei);

        // An error for registerDeviceByFirebase ends step 2 and returns to step 0. Other error
        // codes leave the step unchanged.
        switch (ei.code) {
            case "registerDeviceByFirebase":
                authStep = 0;
                updateUi();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
