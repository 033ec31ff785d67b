/*
 * Immutable event for database-update listeners, holding the caller's client data as given.
 */
package com.telnolin.android.databaseupdates;

public final class DatabaseUpdateEvent {
	private final Object clientData;

	DatabaseUpdateEvent(Object clientData) {
		this.clientData = clientData;
	}

	public Object getClientData() {
		return clientData;
	}
}
