package com.raldario.bissa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Puts the 16-character recharge code of an incoming SMS into the card code field, while
 * CustomDialogCardCode has turned this receiver on.
 */
public class SmsListner extends BroadcastReceiver {

    private static final Pattern CARD_CODE = Pattern.compile("\\b[A-Za-z0-9]{16}\\b");

    @Override
    public void onReceive(Context context, Intent intent) {
        // A long SMS arrives in several parts: the code may sit across two of them.
        StringBuilder body = new StringBuilder();
        for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            body.append(sms.getMessageBody());
        }
        Matcher m = CARD_CODE.matcher(body);
        if (m.find() && CustomDialogCardCode.cardCode != null) {
            Log.d("SmsListner", "card code received");
            CustomDialogCardCode.cardCode.setText(m.group());
        }
    }
}
