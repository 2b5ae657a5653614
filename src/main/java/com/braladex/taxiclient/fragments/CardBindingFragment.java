/*
 * Runs card binding for the session: it asks for the bound cards and lists them in a CardAdapter.
 * When a binding is created it asks for a pay URL and loads that form in a WebView. payState is
 * the step machine shared by updateState, the session callbacks and the WebView client.
 * updateState shows the panels for the step and, for None and BindingRegistred, also sends the
 * next request and moves the step on. The WebView client ends the flow when a navigated URL
 * carries a finish or fail marker. The step and the URL survive recreation through the saved-state
 * bundle.
 */
package com.braladex.taxiclient.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.adapter.CardAdapter;
import app.network.api.ErrorInfo;
import app.network.api.RawResponse;
import app.network.api.Response;
import app.core.CardBinding;
import app.core.LayoutRes;
import app.core.StringRes;
import app.core.TaxiApp;
import app.core.ViewIds;
import app.util.AppUtils;
import app.xml.XmlUtils;
import com.braladex.taxiclient.utils.Navigator;
import com.braladex.taxiclient.utils.ThemeUtils;

public class CardBindingFragment extends BaseContentFragment implements CardAdapter.CardListener {
	/**
	 * Form URL read from the bindCard response; it is set back to null when the form reports
	 * finish or fail.
	 */
	String payUrl;
	/**
	 * Current step of the binding flow; onCreate makes sure it is not null.
	 */
	CardPayState payState;

	WebView webView;
	View bindingContainer;
	View loadingContainer;
	TextView statusText;
	View submitButton;
	TextView errorText;
	ListView cardList;
	CardAdapter cardAdapter;
	CheckBox defaultCardCheck;

	@Override
	protected ContentConfig createConfig() {
		ContentConfig res = new ContentConfig();
		res.layoutId = LayoutRes.fragment_card_binding;
		res.titleId = StringRes.title_cards;
		res.showBack = true;
		return res;
	}

	private void setupWebView() {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Only the end of loading of the requested form page moves the step to
				// LoadedCardForm. Other pages loading inside the form leave it unchanged.
				if (payState == CardPayState.LoadingCardForm && TextUtils.equals(url, payUrl)) {
					payState = CardPayState.LoadedCardForm;
					updateState();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Each marker can appear anywhere in the URL. Either one ends the flow, and
				// returning true keeps the WebView from loading that URL.
				boolean complete = url.contains("finishEC40DE3DB726415EAFA33DA18D021089");
				boolean fail = url.contains("failEC40DE3DB726415EAFA33DA18D021089");
				if (complete) {
					TaxiApp.orderManager.requestBindingCardComplete();
				}
				if (fail) {
					AppUtils.showToastMessage(getActivity(), "Ошибка при выполнении привязки карты");
				}
				if (complete || fail) {
					payUrl = null;
					payState = CardPayState.None;
					updateState();
					return true;
				}
				return false;
			}
		});
	}
	
	private void clearWebViewClient() {
		// The client is removed on pause so page events that arrive while paused can't change
		// payState. onResume installs a new client.
		webView.setWebViewClient(null);
	}

	@Override
	public void onPause() {
		super.onPause();
		clearWebViewClient();
	}

	@Override
	public boolean onBackPressed() {
		// Leaving while a binding is in progress asks the server to cancel it. Returning false
		// lets the activity handle the back press as usual.
		switch (payState) {
		case LoadingCardForm:
		case LoadedCardForm:
		case BindingRegistred:
		case BindingCreating:
			TaxiApp.orderManager.requestCancelTestPay();
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		setupWebView();
		updateState();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("PayState", payState);
		outState.putSerializable("PayUrl", payUrl);
	}

	@Override
	protected void onContentInflated(View contentView) {
		super.onContentInflated(contentView);
		TaxiApp.applyScreenOrientation(getActivity());

		webView = (WebView) contentView.findViewById(ViewIds.payWebView);
		bindingContainer = contentView.findViewById(ViewIds.bindingContainer);
		loadingContainer = contentView.findViewById(ViewIds.loadingCardContainer);
		statusText = (TextView) contentView.findViewById(ViewIds.statusText);
		defaultCardCheck = (CheckBox) contentView.findViewById(ViewIds.useDefaultCardCheckbox);
		// Tapping the default-card panel clears the selection, which checks the default-card
		// checkbox.
		contentView.findViewById(ViewIds.defaultCardPanel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setSelectedCard(null);
			}
		});
		submitButton = contentView.findViewById(ViewIds.button_submit_card);

		TextView addCardButton = (TextView) contentView.findViewById(ViewIds.tv_add_card);
		ThemeUtils.applyTintBackground(addCardButton);
		addCardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Navigator.openRegister(false);
			}
		});

		cardList = (ListView) contentView.findViewById(ViewIds.cardList);
		errorText = (TextView) contentView.findViewById(ViewIds.errorText);
		errorText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Navigator.openAcquiringDescription();
			}
		});
		setupAdapter();
	}

	void setupAdapter() {
		// The adapter is built from the session's current bindings, so a new one is made after
		// getBindings arrives. The stored selection is applied again afterwards.
		cardAdapter = new CardAdapter(getActivity(), TaxiApp.session.getBindings(), this);
		cardList.setAdapter(cardAdapter);
		CardBinding defCard = TaxiApp.dataManager.getSelectedCard();
		setSelectedCard(defCard);
	}


	Handler handler = new Handler();

	/**
	 * Steps that updateState shows. BindingCreating waits for the bindCard answer, and
	 * BindingRegistred holds that answer until the form is loaded.
	 */
	enum CardPayState {
		None, GetBindings, BindingsReceived, BindingCreating, BindingRegistred, Unbinding, LoadingCardForm, LoadedCardForm
	}

	/**
	 * Every panel is hidden first, then the ones for payState are shown. None and BindingRegistred
	 * are passing steps: they send a request or load the form and change payState. For None, and
	 * for BindingRegistred with an empty URL, the method calls itself once to draw the new step.
	 */
	void updateState() {
		bindingContainer.setVisibility(View.GONE);
		webView.setVisibility(View.GONE);
		loadingContainer.setVisibility(View.GONE);
		submitButton.setVisibility(View.GONE);

		// Without registration only the submit button is shown, and nothing is requested.
		if (!TaxiApp.session.hasPhoneNumber()) {
			submitButton.setVisibility(View.VISIBLE);
			return;
		}
		switch (payState) {
		case None:
			bindingContainer.setVisibility(View.GONE);
			webView.setVisibility(View.GONE);
			loadingContainer.setVisibility(View.GONE);
			// Example: resuming at None sends requestBindings, moves to GetBindings and redraws,
			// which shows the loading panel and its status text.
			TaxiApp.orderManager.requestBindings();
			payState = CardPayState.GetBindings;
			updateState();
			break;
		case GetBindings:
			bindingContainer.setVisibility(View.GONE);
			webView.setVisibility(View.GONE);
			loadingContainer.setVisibility(View.VISIBLE);
			statusText.setText("Запрос привязанных карт...");
			break;
		case Unbinding:
			bindingContainer.setVisibility(View.GONE);
			webView.setVisibility(View.GONE);
			loadingContainer.setVisibility(View.VISIBLE);
			statusText.setText("Удаление карты...");
			break;
		case BindingsReceived:
			bindingContainer.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
			loadingContainer.setVisibility(View.GONE);
			break;
		case LoadingCardForm:
			bindingContainer.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
			loadingContainer.setVisibility(View.GONE);
			break;
		case LoadedCardForm:
			bindingContainer.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
			loadingContainer.setVisibility(View.GONE);
			break;
		case BindingRegistred:
			bindingContainer.setVisibility(View.GONE);
			webView.setVisibility(View.GONE);
			loadingContainer.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(payUrl)) {
				// The step becomes LoadingCardForm without a redraw, so the WebView stays hidden
				// until onPageFinished calls updateState.
				webView.loadUrl(payUrl);
				payState = CardPayState.LoadingCardForm;
			} else {
				// Without a pay URL the binding is cancelled and the screen returns to the list.
				onBackPressed();
				// onBackPressed above ran while the step was still BindingRegistred, so it sent
				// the cancel. Going back to None then asks for the card list again.
				payState = CardPayState.None;
				updateState();
			}
			break;
		// All panels stay hidden while waiting for the bindCard response.
		case BindingCreating:
			break;
		}
	}

	@Override
	public void onResponse(Response l) {
		super.onResponse(l);
		try {
			// Responses are told apart by command name. An exception while reading one is logged,
			// and payState keeps its old value.
			switch (l.getCommand()) {
			case "bindCard":
				RawResponse response = (RawResponse) l;
				// The pay URL is the PayUrl attribute of the TestPay child in the raw XML element.
				payUrl = XmlUtils.getRequiredAttribute(XmlUtils.getRequiredChild(response.getElement(), "TestPay"), "PayUrl");
				payState = CardPayState.BindingRegistred;
				updateState();
				break;
			case "bindingCardComplete":
			case "cancelTestPayCommand":
				updateState();
				break;
			case "unbindCard":
				// Going back to None makes updateState fetch the list again, now without the
				// removed card.
				payState = CardPayState.None;
				updateState();
				break;
			case "getBindings":
				// Only a reply this screen asked for switches to the list and rebuilds the
				// adapter. Any other reply only redraws the screen.
				if (payState == CardPayState.GetBindings) {
					payState = CardPayState.BindingsReceived;
					setupAdapter();
				}
				updateState();
				break;
			}
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	@Override
	public void onBindingCreated() {
		// Asks for the pay URL; the bindCard response moves the flow to BindingRegistred. There is
		// no redraw here, so the screen keeps its panels until then.
		TaxiApp.orderManager.requestBindCard();
		payState = CardPayState.BindingCreating;
	}

	@Override
	public void setSelectedCard(CardBinding card) {
		TaxiApp.dataManager.setSelectedCard(card);
		cardAdapter.setSelected(card);
		// The click listener is removed while setChecked runs and installed again afterwards. The
		// box is checked only when no card is selected. The payment mode is set up again after the
		// choice is stored.
		defaultCardCheck.setOnClickListener(null);
		defaultCardCheck.setChecked(card == null);
		defaultCardCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelectedCard(null);
			}
		});
		TaxiApp.session.getOrCreateSession().initPaymentMode();
	}

	@Override
	public void confirmDelete(final CardBinding card) {
		AppUtils.showYesNoDialog(getActivity(), "Удаление карты", "Удалить карту " + card.maskedPan + "?", new Runnable() {
			@Override
			public void run() {
				// Removal starts only after the user confirms, and the unbindCard response resets
				// the step to None.
				TaxiApp.orderManager.unbindCard(card.bindingId);
				payState = CardPayState.Unbinding;
				updateState();
			}
		}, null);
	}

	@Override
	public void onStatusChanged(int status) {
		super.onStatusChanged(status);
		// Of all status values, only 4 causes a redraw here.
		if (status == 4) {
			updateState();
		}
	}

	@Override
	public void onError(ErrorInfo info) {
		super.onError(info);
		// A failure of any binding request closes the screen through the activity's back handling.
		switch (info.code) {
		case "bindingCardComplete":
		case "cancelTestPayCommand":
		case "bindCard":
		case "unbindCard":
		case "getBindings":
			getActivity().onBackPressed();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			payState = (CardPayState) savedInstanceState.getSerializable("PayState");
			payUrl = savedInstanceState.getString("PayUrl");
			// A half-loaded form is not restored. Falling back to BindingRegistred makes
			// updateState load payUrl again.
			if (payState == CardPayState.LoadingCardForm || payState == CardPayState.LoadedCardForm)
				payState = CardPayState.BindingRegistred;
		}
		// A new fragment starts at None, so the first resume fetches the bindings.
		if (payState == null) {
			payState = CardPayState.None;
		}
	}
}
