package com.telnolin.android.internal.utils;

import android.telephony.SmsManager;

public final class SmsSender {
	private final static int MAX_SMS_LENGTH = 160;

	private SmsSender() {
		
	}
	
	private static void doSendSms(String phoneNumber, String message) {			
	    // Logged before validation, so empty numbers and overlong text are logged too.
	    Log.i("Sending SMS to " + phoneNumber + ": " + message);
	    
	    assert message != null;	
	    
	    if (phoneNumber == null || phoneNumber.length() == 0) {
	    	return;
	    }
	    
	    // Text beyond 160 characters is cut off, not split across messages.
	    if (message.length() > MAX_SMS_LENGTH) {
	    	message = message.substring(0, MAX_SMS_LENGTH);
	    	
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
