package com.lannoren.happy2011;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

//this is to respond to incoming new SMS events

final class SmsReceiver extends BroadcastReceiver {
	
	private SmsBoxElement smsState;
      
	SmsReceiver(SmsBoxElement smsState) {
		this.smsState = smsState;
	}

	@Override
	public final void onReceive(Context context, Intent intent){
		Bundle bundle = intent.getExtras();
		// One intent can carry several PDUs when a long message is split.
		Object[] pdus = (Object[]) bundle.get("pdus");
		SmsMessage[] messages = new SmsMessage[pdus.length];
		// With no PDUs, the stored sender and body keep their previous values.
		if (pdus.length > 0) {
			messages[0] = SmsMessage.createFromPdu((byte[]) pdus[0]);
			//extract and store the sender phone number
			this.smsState.senderNumber=messages[0].getOriginatingAddress();
			//lookup this number in contacts -- to get a contact name! (can be null)
			this.smsState.sender = TagMatcher.lookupContactName(smsState.host.getContext(), this.smsState.senderNumber);
			// Falls back to the raw number when no contact name is found.
			if (smsState.sender == null || smsState.sender.length() == 0)
				this.smsState.sender = this.smsState.senderNumber;
			this.smsState.body = messages[0].getMessageBody();
			// a long message comes in several parts
			for (int i = 1; i < pdus.length; i++) {
				// The parts are joined in PDU order to rebuild the full body.
				messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
				this.smsState.body += messages[i].getMessageBody();
			}
			SmsBoxElement.redrawText(this.smsState);
		}
	}
}
