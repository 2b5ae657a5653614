/*
 * Shows one support ticket's messages and sends typed text either as a new ticket, when ticketId
 * is 0, or as a message on that ticket. ticketId comes from saved state, then from the fragment
 * arguments, and later from a "supportTicket" response. The message list is rebuilt from the
 * session on each resume and on status 11, and each rebuild marks unread type-2 messages read.
 * After every send or marking pass, the order manager is asked for an update. The scroll position
 * saved on pause is restored after the rebuild on resume.
 */
package com.braladex.taxiclient.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.braladex.taxiclient.utils.DrawableCache;

import app.ui.adapter.MessageAdapter;
import app.network.api.Response;
import app.network.api.TicketResponse;
import app.core.ColorRes;
import app.core.DrawableRes;
import app.core.LayoutRes;
import app.core.SupportTicket;
import app.core.TicketMessage;
import app.core.StringRes;
import app.core.TaxiApp;
import app.core.ViewIds;
import app.util.AppUtils;

public class SupportTicketFragment extends BaseContentFragment {
    ImageView sendButton;
    ListView messagesList;
    EditText messageInput;
    MessageAdapter chatAdapter;

    /**
     * 0 means no ticket exists yet, so sendMessage opens a new one.
     */
    int ticketId;
    Parcelable listState;

    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                sendMessage();
                return true;
            }
            return false;
        }
    };

    private void sendMessage() {
        // Text is trimmed first, so whitespace-only input sends nothing and the limit counts
        // trimmed characters. 1024 characters are accepted, and 1025 show a toast.
        String text = messageInput.getText().toString().trim();
        if (TextUtils.isEmpty(text))
            return;

        if (text.length() > 1024) {
            TaxiApp.showToast("Сообщение не должно превышать 1024 знака");
            return;
        }

        if (ticketId == 0)
            TaxiApp.orderManager.sendSupportTicket(text);
        else
            TaxiApp.orderManager.sendSupportMessage(ticketId, text);

        // The input is cleared right after sending, before any reply. requestUpdate then asks for
        // fresh data.
        messageInput.setText("");
        TaxiApp.orderManager.requestUpdate();
    }

    private void markMessagesRead() {

        // пометить сообщения как прочитанные
        SupportTicket ticket = TaxiApp.session.getSupportTicket(ticketId);

        // A ticket that is not in the session yet skips the marking pass.
        if (ticket == null)
            return;

        // Every unread message of type 2 is marked read on each refresh, whether or not it
        // was marked before.
        for (int i = 0; i < ticket.messages.size(); i++) {
            TicketMessage message = ticket.messages.get(i);

            if (message.type == 2 &&
                    message.read == false) {
                TaxiApp.orderManager.markSupportMessageRead(ticket.id, message.id);
            }
        }
        TaxiApp.orderManager.requestUpdate();

    }

    private void loadTicketId() {
        try {
            // Missing arguments throw and are caught, leaving ticketId unchanged. A Bundle without
            // the key yields 0. An id restored or created here is kept.
            if (ticketId == 0)
                ticketId = getArguments().getInt("ticketId");
        } catch (Exception ex) {
            AppUtils.logDebug(ex.getMessage());
        }
    }

    private void refreshMessages() {
        // очистить список сообщений, и показать заново
        SupportTicket ticket = TaxiApp.session.getSupportTicket(ticketId);
        // With no ticket in the session, the list keeps any adapter it had, and the hint asks for
        // the first text of a ticket.
        if (ticket == null) {
            messageInput.setHint("Введите текст обращения");
            showKeyboard(messageInput);
        }
        else {
            messageInput.setHint("Текст сообщения");

            // A new adapter over the ticket's message list is set on every refresh, which resets
            // the scroll. onResume restores the saved position afterwards.
            chatAdapter = new MessageAdapter(getActivity(), ticket.messages);
            messagesList.setAdapter(chatAdapter);
            markMessagesRead();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Сохраняем позицию scroll перед уходом
        listState = messagesList.onSaveInstanceState();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshMessages();

        // Restored after refreshMessages so the freshly set adapter keeps the position saved in
        // onPause.
        if (listState != null)
            messagesList.onRestoreInstanceState(listState);
    }

    @Override
    protected ContentConfig createConfig() {
        ContentConfig config = new ContentConfig();
        config.layoutId = LayoutRes.fragment_support_ticket;
        config.titleId = StringRes.title_support_ticket;
        return config;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            // The id saved here is read back in onCreate after the fragment is recreated.
            outState.putInt("ticketId", ticketId);
        } catch (Exception ex) {
            AppUtils.logDebug(ex.toString());
        }
    }

    @Override
    protected void onContentInflated(View content) {
        super.onContentInflated(content);

        messagesList = content.findViewById(ViewIds.messages_list);

        sendButton = content.findViewById(ViewIds.send_button);
        sendButton.setImageDrawable(DrawableCache.getTintedDrawable(DrawableRes.ic_send,
                getResources().getColor(ColorRes.send_icon)));

        messageInput = content.findViewById(ViewIds.message_input);
        messageInput.setOnEditorActionListener(editorActionListener);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        loadTicketId();
    }

    //Response
    @Override
    public void onResponse(Response r) {
        super.onResponse(r);

        String cmd = r.getCommand();
        switch (cmd) {
            case "supportTicket":
                TicketResponse tr = (TicketResponse) r;
                // The id of a newly created ticket is adopted here, so the next send goes through
                // sendSupportMessage. The cast relies on this command arriving as a
                // TicketResponse.
                ticketId = tr.ticketId;
                break;
        }
    }

    @Override
    public void onStatusChanged(int status) {
        super.onStatusChanged(status);
        // Status 11 rebuilds the list and the read marks from the session.
        if (status == 11)
            refreshMessages();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored nonzero id makes loadTicketId skip the arguments.
        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey("ticketId")) {
                ticketId = savedInstanceState.getInt("ticketId");
            }
        }
    }
}
