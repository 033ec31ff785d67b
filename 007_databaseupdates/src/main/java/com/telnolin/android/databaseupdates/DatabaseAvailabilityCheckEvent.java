/*
 * Immutable event for availability-check listeners, carrying the caller's client data unchanged.
 */
package com.telnolin.android.databaseupdates;

public final class DatabaseAvailabilityCheckEvent {
	private final Object clientData;

	DatabaseAvailabilityCheckEvent(Object clientData) {
		this.clientData = clientData;
	}

	public Object getClientData() {
		return clientData;
	}
}
