package com.telnolin.android.internal.utils;

import android.telephony.SmsManager;
import android.telephony.SmsMessage;

public final class SmsSender {
	private final static int MAX_SMS_LENGTH = 160;
	private final static int MAX_UNICODE_SMS_LENGTH = 70;

	private SmsSender() {
		
	}
	
	private static void doSendSms(String phoneNumber, String message) {			
	    // Logged before validation, so empty numbers and overlong text are logged too.
	    Log.i("Sending SMS to " + phoneNumber + ": " + message);
	    
	    assert message != null;	
	    
	    if (phoneNumber == null || phoneNumber.length() == 0) {
	    	return;
	    }
	    
	    // Text beyond one message is cut off, not split across messages: 160 characters, or 70 when
	    // a character outside the GSM alphabet makes the whole text UCS-2.
	    final int maxLength = SmsMessage.calculateLength(message, false)[3] == SmsMessage.ENCODING_16BIT
	    		? MAX_UNICODE_SMS_LENGTH : MAX_SMS_LENGTH;
	    if (message.length() > maxLength) {
	    	message = message.substring(0, maxLength);
	    	
	    	Log.w("SMS message length exceeded, cutting to: " + message);
	    }	
	    
		SmsManager smsManager = SmsManager.getDefault();
		smsManager.sendTextMessage(phoneNumber, null, message, null, null);
	}
	
	public static void sendSms(final String phoneNumber, final String message) {
		// Sending runs on a new thread, so callers never block and get no result.
		new Thread(new Runnable() {
			@Override
			public void run() {
				doSendSms(phoneNumber, message);
			}
		}).start();
	}	
}
