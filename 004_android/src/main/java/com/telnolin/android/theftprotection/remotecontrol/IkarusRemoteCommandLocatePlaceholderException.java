package com.telnolin.android.theftprotection.remotecontrol;

/**
 * This exception gets thrown by the constructor of the {@link IkarusRemoteCommandLocate}
 * class if the passed SMS string does not contain the required <tt>%s</tt>
 * placeholder for the Google Maps URL.
 * 
 */
public final class IkarusRemoteCommandLocatePlaceholderException extends
		java.lang.IllegalArgumentException {
	private static final long serialVersionUID = -3731989396689321542L;

	/**
	 * The message embeds the rejected text. Extending IllegalArgumentException means handlers for
	 * that type also catch this one.
	 */
	IkarusRemoteCommandLocatePlaceholderException(String answerSmsOk) {
		super(answerSmsOk + " does not contain any %s placeholder");
	}
}
