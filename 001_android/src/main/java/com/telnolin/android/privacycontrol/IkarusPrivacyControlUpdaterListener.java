package com.telnolin.android.privacycontrol;

/**
 * Listener that needs to be registered with {@link IkarusPrivacyControlUpdater} in order to
 * be notified when an update of the Privacy Control data is started and when it completed.
 */
public interface IkarusPrivacyControlUpdaterListener {
	
	/**
	 * When the update has been started, this method is called
	 * 
	 * @param event The update event object for this method
	 */
	public void onPrivacyControlUpdateStarted(PrivacyControlUpdateEvent event);
	
	/**
	 * This method is called when there is a some progress with the update
	 * 
	 * @param event The update event object for this method
	 */
	public void onPrivacyControlUpdateProgress(PrivacyControlUpdateEvent event);

	/**
	 * Called after an update has been completed.
	 * For details see {@link PrivacyControlUpdateResult}.
	 * 
	 * @param result	The result of the update
	 * @param event	 The PrivacyControlUpdateEvent object associated with this update
	 */
	public void onPrivacyControlUpdateCompleted(PrivacyControlUpdateResult result, PrivacyControlUpdateEvent event);
}
