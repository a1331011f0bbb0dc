/*
 * Turns each incoming SMS broadcast into stored history. The raw PDUs in the intent's "pdus" extra
 * are decoded, and each becomes an inbound SMS ActionItem under the current user's username,
 * inserted through SqlHandler. A local SMSBROADCAST carrying the item then tells listeners inside
 * the app to refresh.
 */
package com.velvetor.android.na.esjan.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;
import android.util.Log;

import com.velvetor.android.common.utils.commonlib.domain.ActionItem;
import com.velvetor.android.common.utils.commonlib.domain.AmiUser;
import com.velvetor.android.na.esjan.Velvetor;
import com.velvetor.android.na.esjan.db.SqlHandler;

public class SMSReceiver extends BroadcastReceiver
{
   
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        //---get the SMS message passed in---
        Bundle bundle = intent.getExtras();        
        AmiUser au=((Velvetor) context.getApplicationContext()).getAmiUser();
        //---retrieve the SMS message received---
        Object[] pdus = (Object[]) bundle.get("pdus");
        SmsMessage[] msgs = new SmsMessage[pdus.length];            
        for (int i=0; i<msgs.length; i++){
            // Each PDU becomes its own SmsMessage. A long message split into parts arrives as
            // several PDUs, so it is stored as several rows, one per part.
            msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
        }
        for(SmsMessage msg:msgs) {
	        SqlHandler sqh = new SqlHandler(context);
	        ActionItem ai = new ActionItem();
	        ai.setAMsisdn(au.getUsername());
	        ai.setBMsisdn(msg.getDisplayOriginatingAddress());
	        ai.setTxtMsg(msg.getDisplayMessageBody());
	        ai.setType(ActionItem.TYPE.SMS);
	        ai.setOutgoing(false);
	        sqh.insertAction(ai);
            Log.d("AMIDBG","SMS received: "+msg.getDisplayOriginatingAddress()+":"+msg.getOriginatingAddress());

            // Sent once per part with the just-stored item attached, so a listener can show it
            // without reading the database.
            Intent notification = new Intent(Velvetor.SMSBROADCAST);
	        notification.putExtra("actionitem", ai);
            LocalBroadcastManager.getInstance(context).sendBroadcast(notification);
        	
        }
    }
}
