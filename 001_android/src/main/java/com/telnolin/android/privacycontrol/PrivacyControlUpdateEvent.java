package com.telnolin.android.privacycontrol;

/**
 * An {@code PrivacyControlUpdateEvent} is provided to a registered {@link IkarusPrivacyControlUpdaterListener}
 * when an event in a Privacy Control update task occurs.
 */
public final class PrivacyControlUpdateEvent {
	private final Object clientData;

	/**
	 * clientData is stored as given, possibly null, and handed back so a listener can tell
	 * parallel updates apart.
	 */
	PrivacyControlUpdateEvent(Object clientData) {
		this.clientData = clientData;
	}

	public Object getClientData() {
		return clientData;
	}
}
