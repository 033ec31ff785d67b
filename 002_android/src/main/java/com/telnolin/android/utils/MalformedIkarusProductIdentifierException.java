/*
 * Unchecked exception thrown when a product ID fails validation; its message quotes the rejected
 * ID.
 */
package com.telnolin.android.utils;

public final class MalformedIkarusProductIdentifierException
        extends RuntimeException {
        
    private static final long serialVersionUID = 3899350604488637877L;
    
    public MalformedIkarusProductIdentifierException(final String productId) {
        super("Invalid product ID \"" + productId + "\"");
    }
    
}
