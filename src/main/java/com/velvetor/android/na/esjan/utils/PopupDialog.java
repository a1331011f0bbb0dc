/*
 * Builds two AlertDialogs for an Activity: one offers to open the credit purchase screen, the
 * other sends an encrypted call request by SMS to a gateway number. Both methods return the
 * created dialog without showing it, so the caller must call show(). In both, the negative
 * button's handler is empty, so pressing it only closes the dialog.
 */
package com.velvetor.android.na.esjan.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.velvetor.android.common.commlib.AmiServiceInfo;
import com.velvetor.android.common.utils.commonlib.domain.AmiUser;
import com.velvetor.android.common.utils.phonelib.MSISDN;
import com.velvetor.android.na.esjan.Velvetor;
import com.velvetor.android.na.esjan.BuyCreditActivity;
import com.velvetor.android.na.esjan.R;
import com.velvetor.api.request.SMSCallMessage;
import com.google.i18n.phonenumbers.NumberParseException;

public class PopupDialog {

    /**
     * The positive button starts BuyCreditActivity with an explicit Intent from the given
     * activity; message is the only text shown.
     */
    public static Dialog getBuyCreditDialog(final Activity activity, String message) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);

        builder.setPositiveButton(R.string.topup, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User clicked on positive button
                Intent buycredits = new Intent(activity, BuyCreditActivity.class);
                activity.startActivity(buycredits);
            }
        });
        builder.setMessage(message);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        // Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        return dialog;
    }

    public static Dialog getSMSCallDialog(final Activity activity,
                                          String message, final String msisdn, String username, final String pass, final String anumber) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);

        builder.setPositiveButton(R.string.call_initiated_by_sms, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {

                // msisdn is the number to call, anumber the optional caller ID, and pass the key
                // used to encrypt the SMS text; a null msisdn or pass makes getSmsmessage throw
                // NullPointerException, which the catch below does not handle.
                SMSCallMessage smsCallMessage = new SMSCallMessage();
                smsCallMessage.setAnumber(anumber);
                smsCallMessage.setMsisdn(msisdn);

                smsCallMessage.setPrivatekey(pass);

                // The application context must be an Velvetor instance, or this cast throws
                // ClassCastException.
                Velvetor velvetor = ((Velvetor) activity.getApplicationContext());
                // The user's country code is the default region for parsing msisdn, so a number
                // without an international prefix is read as local to that country.
                AmiUser au = velvetor.getAmiUser();


                String smsGWMsisdn = null;
                try {
                    // The gateway number is looked up from the parsed MSISDN; a number that cannot
                    // be parsed ends in a long Toast and no SMS is sent.
                    smsGWMsisdn = AmiServiceInfo.getSMSGWNumber(new MSISDN(msisdn, au.getCountrycode()));
                    SmsManager smsMgr = SmsManager.getDefault();
                    // No sent or delivery PendingIntents are passed, so the app gets no report of
                    // whether the SMS went out.
                    smsMgr.sendTextMessage(smsGWMsisdn, "", smsCallMessage.getSmsmessage(), null, null);
                } catch (NumberParseException e) {
                    Toast.makeText(activity,"Error occurred: " + e.toString(),Toast.LENGTH_LONG).show();
                }
            }
        });

        builder.setMessage(message);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        // Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        return dialog;
    }
}
