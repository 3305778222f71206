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
		Object[] pdus = (Object[]) bundle.get("pdus");
		SmsMessage[] messages = new SmsMessage[pdus.length];
		if (pdus.length > 0) {
			messages[0] = SmsMessage.createFromPdu((byte[]) pdus[0]);
			//extract and store the sender phone number
			this.smsState.senderAddress=messages[0].getOriginatingAddress();
			//lookup this number in contacts -- to get a contact name! (can be null)
			this.smsState.senderName = TagMatcher.lookupContactName(smsState.host.getContext(), this.smsState.senderAddress);
			if (smsState.senderName == null || smsState.senderName.length() == 0)
				this.smsState.senderName = this.smsState.senderAddress;
			this.smsState.messageBody = messages[0].getMessageBody();
			this.smsState.refresh();
		}
	}
}
