package com.telnolin.android.internal.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class ProductIdentifierChecker {
	private ProductIdentifierChecker() {
		
	}
	
	/**
	 * @param productIdentifier The product identifier to check. Must not be null. It is valid if it is not empty and URL encoding leaves it unchanged.
	 * @return true if the productIdentifier is valid, false otherwise.
	 */
	public static boolean isValid(String productIdentifier) {
		assert productIdentifier != null: "product identifier cannot be null";
		
		if (productIdentifier.equals("")) {
			return false;
		}
		
		boolean isValid = true;
		
		try {
			// Only text that URLEncoder leaves untouched passes: letters, digits and ". - * _".
			// For example "abc_1" is valid, while "a b" encodes to "a+b" and fails.
			isValid = URLEncoder.encode(productIdentifier, "UTF-8").equals(productIdentifier);
		} catch (UnsupportedEncodingException ex) {
			// Without UTF-8 the identifier is accepted unchecked.
			Log.w("UTF-8 encoding unsupported, product id not checked", ex);
		}
				
		return isValid;
	}
}
