package com.telnolin.android.privacycontrol;

import android.Manifest;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dexprotector.annotations.ClassEncryption;
import com.dexprotector.annotations.StringEncryption;
import com.telnolin.android.internal.privacycontrol.JSONConverter;
import com.telnolin.android.internal.privacycontrol.WeightedPermission;
import com.telnolin.android.internal.privacycontrol.WeightsManager;
import com.telnolin.android.internal.utils.IkarusPermissionChecker;
import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.ProductIdentifierChecker;
import com.telnolin.android.internal.utils.SafeListenerCollection;
import com.telnolin.android.utils.MalformedIkarusProductIdentifierException;
import com.telnolin.android.utils.ManifestRequirementsNotMetException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Updater for the privacy control data which is used locally on the device to
 * calculate ratings.
 * This data is updated on the server to include the rating values for newly discovered
 * permissions.
 * In order to retrieve such updates make sure to always call {@link #start} to perform the actual update
 * as well as {@link #startAvailabilityCheck(Context, String, AvailabilityCheckResultHandler)}
 * periodically in order to remain informed about new rating data.
 * 
 * <p>An application using these methods also needs to have the
 * {@code android.permission.INTERNET} permission declared!</p>
 */
@ClassEncryption
public final class IkarusPrivacyControlUpdater {
	/**
	 * Single endpoint used by both the update download and the availability check.
	 */
	@StringEncryption
	private static final String URL = "https://updates.privacy-vendor.example/cgi-bin/androidprivacycontrol.pl";

	/**
	 * Single instance holding the listener collection.
	 */
	private static final IkarusPrivacyControlUpdater INSTANCE = new IkarusPrivacyControlUpdater();

	/**
	 * Default size of the HTTP download buffer.
	 */
	private static final int DEFAULT_HTTP_DOWNLOAD_BUFFER_SIZE = 1024;

	/**
	 * Set to {@code true} by {@link #cancel()}.
	 */
	private static volatile boolean doCancel = false;

	/**
	 * We are currently downloading the update.
	 */
	private static volatile boolean updateRunning = false;

	/**
	 * Total number of bytes to be downloaded.
	 */
	private static int bytesToBeDownloaded = 0;

	/**
	 * Number of bytes downloaded so far.
	 */
	private static int bytesDownloaded = 0;

	/**
	 * Our listener collection.
	 */
	private final SafeListenerCollection<IkarusPrivacyControlUpdaterListener> listeners = SafeListenerCollection.newInstance();

	/**
	 * Private constructor, only {@link #INSTANCE} is created
	 */
	private IkarusPrivacyControlUpdater() {
		//not to be instantiated
	}

	
	/**
	 * Subclasses implement the do methods. The package-private handleResult and handleError are
	 * the entry points the updater calls from its worker thread.
	 */
	public static abstract class AvailabilityCheckResultHandler {

		void handleResult(boolean updateAvailable) {
			doHandleResult(updateAvailable);
		}

		void handleError() {
			doHandleError();
		}

		/**
		 * The result for the previously initiated check for available privacy control updates has arrived.
		 * This method is called back from another thread and not from the one that originally called "start..",
		 * thus it is up to the implementation of this method to ensure thread-safety on the platform where this
		 * module is used.
		 * 
		 * @param updateAvailable
		 *            <p>{@code true} means that a privacy control update is available and should hence be downloaded.</p>
		 *            <p>{@code false} means that the device is up-to-date with regards to privacy control data.</p>
		 */
		protected abstract void doHandleResult(boolean updateAvailable);

		/**
		 * Called on the worker thread when the check fails with an IOException or a status other
		 * than 200.
		 */
		protected abstract void doHandleError();

	}

	/**
	 * Start retrieving and installing privacy control update from update server with
	 * default option values.
	 * See {@link #start(Context, String, Object, int, Handler)} for full documentation.
	 */
	public static void start(Context context, String productId, Object clientData) {
		// The default handler is bound to the main looper, so listener callbacks arrive on the UI
		// thread.
		start(context, productId, clientData, DEFAULT_HTTP_DOWNLOAD_BUFFER_SIZE, new Handler(Looper.getMainLooper()));
	}

	/**
	 * Start retrieving and installing privacy control update from update server.
	 * The update is performed in background on a worker thread and the progress of the download and install
	 * task can be watched by registering an {@link IkarusPrivacyControlUpdaterListener} via
	 * {@link #registerListener(IkarusPrivacyControlUpdaterListener)}.
	 * The registered instance will be notified via the {@link IkarusPrivacyControlUpdaterListener#onPrivacyControlUpdateStarted(PrivacyControlUpdateEvent) onPrivacyControlUpdateStarted},
	 * {@link IkarusPrivacyControlUpdaterListener#onPrivacyControlUpdateProgress(PrivacyControlUpdateEvent) onPrivacyControlUpdateProgress}
	 * and {@link IkarusPrivacyControlUpdaterListener#onPrivacyControlUpdateCompleted(PrivacyControlUpdateResult, PrivacyControlUpdateEvent) onPrivacyControlUpdateCompleted}
	 * methods.
	 * To cancel the download of the updates see {@link #cancel()}.
	 * 
	 * The downloaded data is only stored if it is newer than the currently used privacy control data.
	 * 
	 * <p>The applications declaration needs to have the {@code android.permission.INTERNET}
	 * permission, either directly or via an implied permission, otherwise this method
	 * will always fail!</p>
	 * 
	 * @param context						A {@link Context} object, cannot be {@code null}
	 * @param productId						Product identifier
	 * @param clientData					Optional value which the application may provide in order to assign additional
	 * 										information to an update task, most useful to associate an update with an
	 * 										{@link IkarusPrivacyControlUpdaterListener} when multiple updates are performed in parallel
	 * @param httpDownloadBufferSize		The size of the HTTP download buffer, must be greater than 0
	 * @param handlerForListeners			The handler used to perform listener callbacks, so the {@link Looper}
	 * 										of the thread which created the {@link Handler} will be used for
	 * 										invoking the update listeners
	 * @throws ManifestRequirementsNotMetException if the declaration of the current application does not have the
	 * 											{@code android.permission.INTERNET} permission
	 */
	public static void start(final Context context, final String productId, final Object clientData, final int httpDownloadBufferSize, final Handler handlerForListeners) {
		// All argument, permission and product-id checks run synchronously on the caller's thread,
		// so bad input throws here instead of being reported to listeners.
		if (context == null)
			throw new NullPointerException("context cannot be null");
		if (productId == null)
			throw new NullPointerException("productId cannot be null");
		if (httpDownloadBufferSize <= 0)
			throw new IllegalPrivacyControlDownloadBufferSizeException(httpDownloadBufferSize);
		if (handlerForListeners == null)
			throw new NullPointerException("handlerForListeners cannot be null");




		if (!IkarusPermissionChecker.hasOwnAppPermission(context, Manifest.permission.INTERNET))
			throw new ManifestRequirementsNotMetException(Manifest.permission.INTERNET);

		if (!ProductIdentifierChecker.isValid(productId))
			throw new MalformedIkarusProductIdentifierException(productId);



		//start update process on worker thread
		new Thread(new Runnable(){

			// Runs on a fresh thread per call. The static state fields are shared by every running
			// update.
			@Override
			public void run() {
				InputStream inputStream = null;
				String result = null;
				// Reset at the start of every run, so a cancel issued before start does not carry
				// over.
				doCancel = false;
				updateRunning = true;
				bytesDownloaded = 0;
				HttpsURLConnection con = null;

				try {
					// Posted to the same handler as the later notifications, and that queue runs
					// posts in order, so listeners see started before progress and completed.
					notifyUpdateStarted(handlerForListeners, clientData);
					URL url = new URL(URL);
					con = (HttpsURLConnection) url.openConnection();
					
					// The socket factory must be set before getResponseCode connects. It wraps the
					// connection's own default factory.
					con.setSSLSocketFactory(new MySSLSocketFactory(con.getSSLSocketFactory()));
					
					// These request settings must all be applied before getResponseCode, which
					// opens the connection and blocks until the status arrives.
					con.setDoOutput(true);
					con.setDoInput(true);
					con.setUseCaches(false);
					con.setRequestMethod("POST");

					String response = "";

					// Start HTTP communication with server
					int responseCode = con.getResponseCode();

					StringBuilder builder = new StringBuilder();
					// Any status other than 200, or a cancel before the database is written, is
					// reported as CANCELLED, not DOWNLOAD_ERROR.
					if(responseCode == HttpsURLConnection.HTTP_OK) {

						// The whole body is read into memory as UTF-8. readLine strips line
						// terminators, and each line is re-terminated with "\n".
						BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
						String line;
						while ((line = br.readLine()) != null) {
							builder.append(line).append("\n");
						}

						response = builder.toString();
						br.close();

						// All values come from the one response and are parsed before the database
						// is touched. If parsing throws, the stored data stays as it was and the
						// run ends in DOWNLOAD_ERROR.
						List<WeightedPermission> permissions = JSONConverter.convertJSONtoWeightedPermission(response);
						double threshLow = JSONConverter.extractThreshLow(response);
						double threshHigh = JSONConverter.extractThreshHigh(response);
						long timestamp = JSONConverter.extractTimestamp(response);
						
						// set the values we receive in the update, unless cancel was called meanwhile
						if (doCancel) {
							notifyUpdateCompleted(handlerForListeners, clientData, PrivacyControlUpdateResult.CANCELLED);
						} else if (WeightsManager.getLastUpdateTimestamp() < timestamp) {
							// Only a strictly newer server timestamp replaces the stored data.
							// Progress and UPDATED are notified only then.
							WeightsManager.updateDatabase( permissions, threshLow, threshHigh, timestamp);
							notifyUpdateProgress(handlerForListeners, clientData);
							notifyUpdateCompleted(handlerForListeners, clientData, PrivacyControlUpdateResult.UPDATED);
						} else {
							notifyUpdateCompleted(handlerForListeners, clientData, PrivacyControlUpdateResult.WAS_UP_TO_DATE);
						}
					} else {
						notifyUpdateCompleted(handlerForListeners, clientData, PrivacyControlUpdateResult.CANCELLED);
					}

				} catch (Exception e) {
					// Catches every Exception, including runtime failures from parsing or the
					// database write, and reports all of them as DOWNLOAD_ERROR.
					Log.e("Error while retrieving app version from udpate server: " + e.getMessage());
					notifyUpdateCompleted(handlerForListeners, clientData, PrivacyControlUpdateResult.DOWNLOAD_ERROR);
					return;
				} finally {
					// Runs on every exit, including the return above. With overlapping updates,
					// the first one to finish clears the flag for all.
					updateRunning = false;
					if (con != null) {
						con.disconnect();
					}
				}
			}

		}).start();

	}

	/**
	 * Start an availability check for privacy control updates.
	 * The update is checked by connecting to a central update server and retrieving the available version
	 * of the privacy control data and comparing it to the local one.
	 * Use {@link #startAvailabilityCheck(Context, String, AvailabilityCheckResultHandler, int)} for full
	 * documentation with all options available.
	 */
	public static void startAvailabilityCheck(Context context, String productId, AvailabilityCheckResultHandler resultHandler) {
		// Uses the default buffer size.
		startAvailabilityCheck(context, productId, resultHandler, DEFAULT_HTTP_DOWNLOAD_BUFFER_SIZE);
	}

	/**
	 * Start an availability check for privacy control updates.
	 * The update is checked by connecting to a central update server and retrieving
	 * the available version of the privacy control data and comparing it to the local one.
	 * The check is performed on a background thread and it is up to the client app to ensure
	 * that the {@link AvailabilityCheckResultHandler#doHandleResult(boolean)} method is
	 * thread-safe.
	 * 
	 * <p>The application's declaration needs to have the {@code android.permission.INTERNET}
	 * permission, either directly or via an implied permission, otherwise this method
	 * will always fail!</p>
	 * 
	 * @param context						A {@link Context} object, cannot be {@code null}
	 * @param productId						Product identifier
	 * @param resultHandler					object that is notified when the result of the check is available, cannot be {@code null}
	 * @param httpDownloadBufferSize		The size of the HTTP download buffer, must be greater than 0
	 * @throws ManifestRequirementsNotMetException if the declaration of the current application does not have the
	 * 											{@code android.permission.INTERNET} permission
	 */
	public static void startAvailabilityCheck(final Context context, final String productId,
			final AvailabilityCheckResultHandler resultHandler, final int httpDownloadBufferSize) {
		// Unlike start, the product id is only required to be non-empty here. The INTERNET check
		// also comes before the buffer size check.
		if (context == null)
			throw new NullPointerException("context cannot be null");
		if (productId == null)
			throw new NullPointerException("productId cannot be null");
		if (resultHandler == null)
			throw new NullPointerException("resultHandler cannot be null");

		if (!IkarusPermissionChecker.hasOwnAppPermission(context, Manifest.permission.INTERNET))
			throw new ManifestRequirementsNotMetException(Manifest.permission.INTERNET);

		if (httpDownloadBufferSize <= 0)
			throw new IllegalPrivacyControlDownloadBufferSizeException(httpDownloadBufferSize);

		if (productId.length() == 0)
			throw new MalformedIkarusProductIdentifierException(productId);

		new Thread(new Runnable() {

			@Override
			public void run() {
				HttpsURLConnection con = null;
				try {
					URL url = new URL(URL);
					con = (HttpsURLConnection) url.openConnection();
					
					con.setSSLSocketFactory(new MySSLSocketFactory(con.getSSLSocketFactory()));
					
					con.setDoOutput(true);
					con.setDoInput(true);
					con.setUseCaches(false);
					con.setRequestMethod("POST");

					String response = "";

					// Start HTTP communication with server
					int responseCode = con.getResponseCode();

					// Any status other than 200 is reported to the result handler as an error.
					if(responseCode == HttpsURLConnection.HTTP_OK) {

						//get the response from the server
						StringBuilder builder = new StringBuilder();

						BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
						String line;
						while ((line = br.readLine()) != null) {
							builder.append(line).append("\n");
						}

						response = builder.toString();

						br.close();
						
						long timestamp = JSONConverter.extractTimestamp(response);
						
						// Same strict comparison as start, so an equal timestamp means no update
						// is available. Called directly on this worker thread, not through a
						// Handler.
						resultHandler.handleResult(timestamp > WeightsManager.getLastUpdateTimestamp());
					} else {
						resultHandler.handleError();
					}


				} catch (IOException e) {
					// IOException and a status other than 200 lead to handleError. Any other
					// exception ends the thread without a callback.
					Log.e("Error while retrieving app version from udpate server: " + e.getMessage());
					resultHandler.handleError();
					return;
				} finally {
					if (con != null) {
						con.disconnect();
					}
				}
			}

		}).start();
	}

	/**
	 * Retrieves the current progress of the privacy control data update.
	 * 
	 * @return      An object describing the progress of the update thread if an update is currently running, otherwise {@code null}
	 */
	public static PrivacyControlUpdateProgress getCurrentUpdateProgress() {
		// Non-null only while an update thread is between its start and its finally block.
		if (updateRunning) {
			return new PrivacyControlUpdateProgress(bytesDownloaded, bytesToBeDownloaded);
		} else {
			return null;
		}
	}

	/**
	 * Requests that an ongoing privacy control data update be stopped by setting
	 * the cancel flag.
	 */
	public static void cancel() {
		// Only sets the flag, which a running update checks before it writes the database. Each new
		// update run resets it to false.
		doCancel = true;
		Log.i("Privacy Control update cancelled");
	}

	/**
	 * Registers an {@link IkarusPrivacyControlUpdaterListener} to be notified of the status
	 * of the update.
	 * 
	 * @throws NullPointerException
	 *      if {@code listener} is {@code null}.
	 */
	public static void registerListener(IkarusPrivacyControlUpdaterListener listener) {
		if (listener == null)
			throw new NullPointerException("listener cannot be null");
		// The single INSTANCE owns the listener collection shared by all static methods.
		INSTANCE.listeners.add(listener);
	}

	/**
	 * Unregisters an {@link IkarusPrivacyControlUpdaterListener} object, basically reversing what
	 * {@link #registerListener(IkarusPrivacyControlUpdaterListener)} would have done.
	 * 
	 * @throws NullPointerException
	 *      if {@code listener} is {@code null}.
	 */
	public static void unregisterListener(IkarusPrivacyControlUpdaterListener listener) {
		if (listener == null)
			throw new NullPointerException("listener cannot be null");
		INSTANCE.listeners.remove(listener);
	}

	/**
	 * Each notify method posts to the caller's handler, so listeners run on that handler's thread.
	 * Every listener gets its own event carrying the same clientData.
	 */
	private static void notifyUpdateProgress(Handler handlerForListeners, final Object clientData) {
		handlerForListeners.post(new Runnable(){

			@Override
			public void run() {
				INSTANCE.listeners.iterate(new SafeListenerCollection.ListenerTask<IkarusPrivacyControlUpdaterListener>() {
					@Override
					protected void doRun(IkarusPrivacyControlUpdaterListener listener) {
						listener.onPrivacyControlUpdateProgress(new PrivacyControlUpdateEvent(clientData));
					}
				});
			}
		});
	}

	private static void notifyUpdateCompleted(Handler handlerForListeners, final Object clientData, final PrivacyControlUpdateResult updateResult) {
		handlerForListeners.post(new Runnable(){

			@Override
			public void run() {
				INSTANCE.listeners.iterate(new SafeListenerCollection.ListenerTask<IkarusPrivacyControlUpdaterListener>() {
					@Override
					protected void doRun(IkarusPrivacyControlUpdaterListener listener) {
						listener.onPrivacyControlUpdateCompleted(updateResult, new PrivacyControlUpdateEvent(clientData));
					}
				});
			}
		});
	}

	private static void notifyUpdateStarted(Handler handlerForListeners, final Object clientData) {
		handlerForListeners.post(new Runnable(){

			@Override
			public void run() {
				INSTANCE.listeners.iterate(new SafeListenerCollection.ListenerTask<IkarusPrivacyControlUpdaterListener>() {
					@Override
					protected void doRun(IkarusPrivacyControlUpdaterListener listener) {
						listener.onPrivacyControlUpdateStarted(new PrivacyControlUpdateEvent(clientData));
					}
				});
			}
		});
	}
}
