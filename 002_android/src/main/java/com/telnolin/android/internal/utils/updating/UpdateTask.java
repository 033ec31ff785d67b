/*
 * Runs one update as an async task. In the background it builds the main-file URL, downloads the
 * main file or reuses cached text, has a subclass parse it, and hands the result to
 * proceedAccordingToMainFile; each checked exception is mapped to a subclass-supplied Result. The
 * single task parameter is the HTTP buffer size, which is stored before any download starts.
 * Lifecycle callbacks forward start, progress and completion to the owning UpdaterImplementation,
 * and completion first deletes temporary update files. A static cache of main-file text is shared
 * by all tasks and switched on or off by enableMainFileCaching.
 */
package com.telnolin.android.internal.utils.updating;

import android.content.Context;
import android.os.Handler;

import com.dexprotector.annotations.ClassEncryption;
import com.telnolin.android.internal.utils.IkarusAsyncTask;
import com.telnolin.android.internal.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

@ClassEncryption
public abstract class UpdateTask<Listener, LocalContentRepresentation, Event, Progress, Result, MainFileParserResult, Version> extends IkarusAsyncTask<Integer, Progress, Result>
{
	
// PRIVATE:
	
	private final static class CacheComparator implements Comparator<String>
	{
		/**
		 * Reduces a URL to scheme, authority and path, dropping query and fragment, and is used
		 * only for comparing keys. Example: URLs that differ only in "?A=1" versus "?A=2" reduce
		 * to the same string.
		 */
		private static String getUrlWithoutParameters(final String url)
		{
			final URI uri = URI.create(url);
			return uri.getScheme() + "//" + uri.getAuthority() + uri.getPath();
		}
		
		/**
		 * URLs equal under this reduction are one cache key, so a main-file URL whose query values
		 * change still finds the cached text.
		 */
		@Override
		public int compare(final String lhs, final String rhs)
		{
			return getUrlWithoutParameters(lhs).compareTo(getUrlWithoutParameters(rhs));
		}
	}
	
	/**
	 * Because keys compare by the reduced URL, a put with an equivalent URL replaces the value but
	 * keeps the first key stored.
	 */
	private final static Map<String, String> MAIN_FILE_CACHE = new TreeMap<String, String>(new CacheComparator());
	/**
	 * False by default, so nothing is cached until enableMainFileCaching(true) is called.
	 */
	private static boolean mainFileCachingEnabled;
	
	/**
	 * Copies the whole response into a temporary file without progress or cancellation checks. The
	 * finally block closes the streams on success and on any exception thrown after the Downloader
	 * exists.
	 */
	private File downloadMainFile(final String urlString) throws NetworkException, FileSystemException, OutOfMemoryException
	{
		Log.i("Downloading main file");
		Downloader downloader = null;
		
		try
		{
			downloader = new Downloader(this.context, urlString, this.httpDownloadBufferSize);
			
			// Acquire the main file
			while (downloader.read()) // read() returns false if the end of the stream is reached
			{
				downloader.write();
			}
			
			return downloader.getDownloadedFile();
		}
		finally
		{
			if (null != downloader)
			{
				downloader.close();
			}
		}
	}
	
	/**
	 * Runs the same loop as the instance version but builds the URL itself, so it needs no task
	 * instance.
	 */
	@Deprecated
	public static File downloadMainFile(final Context context, final int httpDownloadBufferSize, final String productId) throws NetworkException, FileSystemException, OutOfMemoryException
	{
		Downloader downloader = null;
		
		try
		{
			downloader = new Downloader(context, MainFileUrl.get(context, productId), httpDownloadBufferSize);
			
			// Acquire the main file
			while (downloader.read()) // read() returns false if the end of the stream is reached
			{
				downloader.write();
			}
			
			return downloader.getDownloadedFile();
		}
		finally
		{
			if (null != downloader)
			{
				downloader.close();
			}
		}
	}
	
	/**
	 * Reads line by line and appends "\n" after each line, so CRLF endings become LF, a final
	 * newline is always present, and an empty file yields "". The parsers split on "\n".
	 */
	private static String getDownloadedMainFileContent(final File downloadedMainFile) throws FileSystemException
	{
		assert null != downloadedMainFile;
		
		try
		{
			// Read the downloaded main file
			final BufferedReader in = new BufferedReader(new FileReader(downloadedMainFile));
			String line;
			
			final StringBuilder fileContents = new StringBuilder();
			while (null != (line = in.readLine()))
			{
				fileContents.append(line).append("\n");
			}
			in.close();
			
			return fileContents.toString();
		}
		catch (final IOException ex)
		{
			Log.e("Could not open downloaded main file", ex);
			throw new FileSystemException();
		}
	}
	
	/**
	 * Returns the number of read calls between succeeding publishProgress calls
	 */
	protected static int getPublishProgressInterval(final int fileSize)
	{
		// Example: a 3145728-byte file gives ceil(31.45728) = 32, so progress is published every
		// 32nd read; files under 100000 bytes publish on every read.
		if (fileSize >= 100000)
			return (int) Math.ceil(fileSize / 100000.0);
		
		return 1;
	}
	
	/**
	 * Like downloadMainFile, but checks for cancellation after each read and publishes progress.
	 * On cancellation it throws UserCancelledException and leaves the partly written file on disk.
	 * The completion callbacks delete temporary update files, so any returned file must be used
	 * within proceedAccordingToMainFile.
	 */
	protected final File downloadContentToFile(final String urlString) throws FileSystemException, NetworkException, UserCancelledException, OutOfMemoryException
	{
		assert null != urlString : "URL cannot be null";
		
		Downloader downloader = null;
		
		try
		{
			downloader = new Downloader(getContext(), urlString, getHttpDownloadBufferSize());
			
			// Acquire the file
			int bytesRead = 0;
			int readCalls = 0;
			int contentSize = downloader.getContentLength();
			// A length of zero or less falls back to 3 MiB (3145728 bytes), so progress always has
			// a positive maximum.
			if (contentSize <= 0) // content length unknown
			{
				Log.e("HTTP download size too small. Ignoring progress. Size: " + contentSize);
				contentSize = 3 * 1024 * 1024;
			}
			while (downloader.read() && !isCancelled()) // read() returns false if the end of the stream is reached
			{
				++readCalls;
				downloader.write();
				bytesRead += downloader.getBytesRead();
				// The interval is recomputed from contentSize each time, so it grows after the
				// maximum is doubled.
				if (0 == readCalls % getPublishProgressInterval(contentSize))
				{
					// Example: with the 3145728 guess and 3200000 bytes read, the maximum becomes
					// 6291456 before progress is published.
					if (bytesRead > contentSize)
					{
						contentSize = 2 * contentSize; // Let the max grow if we need more than expected
					}
					publishProgress(createProgress(bytesRead, contentSize));
				}
			}
			
			if (isCancelled())
			{
				Log.i("User cancelled");
				throw new UserCancelledException();
			}
			// Publishes once more after the loop, so the final byte count is reported even when
			// the last read did not fall on an interval.
			publishProgress(createProgress(bytesRead, contentSize));
			
			return downloader.getDownloadedFile();
		}
		finally
		{
			if (null != downloader)
			{
				downloader.close();
			}
		}
	}
	
	/**
	 * Synchronized on the task instance. It downloads the file, reads it into a string, and stores
	 * that string under the URL when caching is on.
	 */
	private synchronized String getMainFileContentViaDownload(final String mainFileUrl) throws FileSystemException, NetworkException, OutOfMemoryException
	{
		final File downloadedMainFile = this.downloadMainFile(mainFileUrl);
		
		assert null != downloadedMainFile;
		final String content = getDownloadedMainFileContent(downloadedMainFile);
		if (UpdateTask.mainFileCachingEnabled)
			UpdateTask.MAIN_FILE_CACHE.put(mainFileUrl, content);
		return content;
	}
	
	private static String tryToGetMainFileContentFromCache(final String mainFileUrl)
	{
		return UpdateTask.MAIN_FILE_CACHE.get(mainFileUrl);
	}
	
	/**
	 * Downloads (or takes from the cache, if caching is enabled) and parses the main file.
	 */
	private synchronized MainFileParserResult getMainFileParserResult() throws NetworkException, FileSystemException, MainFileParserException, OutOfMemoryException
	{
		// The URL is rebuilt on every run, so the parameter retrievers are queried anew.
		final String mainFileUrl = MainFileUrl.get(getContext(), getProductId());
		
		MainFileParser<MainFileParserResult> mainFileParser;
		// With caching off the cache is never read; with caching on, a miss downloads the text and
		// fills the cache.
		if (!UpdateTask.mainFileCachingEnabled)
		{
			mainFileParser = this.createMainFileParser(getMainFileContentViaDownload(mainFileUrl));
		}
		else
		{
			final String fromCache = tryToGetMainFileContentFromCache(mainFileUrl);
			mainFileParser = this.createMainFileParser(null != fromCache ? fromCache : getMainFileContentViaDownload(mainFileUrl));
		}
		return mainFileParser.getResult();
	}
	
	/**
	 * Provides the result of the task and maps exceptions to results.
	 */
	@Override
	final protected Result doInBackground(final Integer... taskParameters)
	{
		// Exactly one parameter is expected, the HTTP buffer size. It must be stored first because
		// every Downloader is sized from it.
		assert 1 == taskParameters.length;
		try
		{
			// Assign the HTTP buffer size
			this.httpDownloadBufferSize = taskParameters[0].intValue();
			assert this.httpDownloadBufferSize > 0;
			
			// Download and parse the main file
			final MainFileParserResult mainFileParserResult = this.getMainFileParserResult();
			assert null != mainFileParserResult;
			
			// Let the subclass proceed according to the main file
			return this.proceedAccordingToMainFile(mainFileParserResult);
		}
		catch (final UserCancelledException ex)
		{
			return getResultUserCancelledException();
		}
		catch (final NetworkException ex)
		{
			return getResultNetworkException();
		}
		catch (final FileSystemException ex)
		{
			return getResultFileSystemException();
		}
		catch (final MainFileParserException ex)
		{
			return getResultMainFileParserException();
		}
		catch (final OutOfMemoryException ex)
		{
			return getResultOutOfMemoryException();
		}
		catch (final Exception ex)
		{
			// Any other exception, including unchecked ones raised while parsing, is logged and
			// reported as unknown, so the task always yields a Result.
			Log.e("Unknown exception", ex);
			return getResultUnknownException();
		}
	}
	
	/**
	 * Notifies the containing updater implementation that the update has started.
	 */
	@Override
	final protected void onPreExecute()
	{
		this.containingUpdaterImplementation.onUpdateStarted(createEvent());
	}
	
	/**
	 * Deletes the temporary files, ends the update and notifies the containing updater implementation.
	 */
	@Override
	final protected void onPostExecute(final Result updateResult)
	{
		assert null != updateResult : "result cannot be null";
		
		// Temporary files are deleted before the update ends, so files from this run are gone by
		// the time listeners hear of completion.
		TempFileCreator.deleteTemporaryFiles(this.context);
		this.containingUpdaterImplementation.endUpdate();
		this.containingUpdaterImplementation.onUpdateCompleted(updateResult, createEvent());
	}
	
	/**
	 * Deletes the temporary files, ends the update and notifies the containing updater implementation.
	 */
	@Override
	final protected void onCancelled(final Result result)
	{
		assert null != result : "result cannot be null";
		
		// Cancellation follows the same cleanup and notification order as normal completion.
		TempFileCreator.deleteTemporaryFiles(this.context);
		this.containingUpdaterImplementation.endUpdate();
		this.containingUpdaterImplementation.onUpdateCompleted(result, createEvent());
	}
	
	/**
	 * Forwards the progress to the containing updater implementation.
	 */
	@Override
	final protected void onProgressUpdate(final Progress... progress)
	{
		// Only the first progress value is forwarded; publishProgress here is always called with
		// one value.
		this.containingUpdaterImplementation.onUpdateProgress(progress[0], createEvent());
	}
	
	protected abstract Result getResultUserCancelledException();
	
	protected abstract Result getResultNetworkException();
	
	protected abstract Result getResultFileSystemException();
	
	protected abstract Result getResultMainFileParserException();
	
	protected abstract Result getResultOutOfMemoryException();
	
	protected abstract Result getResultUnknownException();
	
	protected abstract Event createEvent();
	
	/**
	 * contentSize is the server length or the 3 MiB guess, possibly doubled; the final call may
	 * report bytesRead above it.
	 */
	protected abstract Progress createProgress(final int bytesRead, final int contentSize);
	
	/**
	 * A parser that throws here is mapped to getResultMainFileParserException by doInBackground.
	 */
	protected abstract MainFileParser<MainFileParserResult> createMainFileParser(final String fileContents) throws MainFileParserException;
	
	/**
	 * Called upon successful download and parsing of the main file.
	 * 
	 * @throws UserCancelledException
	 * @throws FileSystemException
	 * @throws NetworkException
	 * @throws OutOfMemoryException
	 */
	protected abstract Result proceedAccordingToMainFile(final MainFileParserResult mainFileParserResult) throws UserCancelledException, FileSystemException, NetworkException, OutOfMemoryException;
	
	protected final String getProductId()
	{
		return this.productId;
	}
	
	protected final Context getContext()
	{
		return this.context;
	}
	
	protected final int getHttpDownloadBufferSize()
	{
		return this.httpDownloadBufferSize;
	}
	
	protected final Object getClientData()
	{
		return this.clientData;
	}
	
	/**
	 * @param containingUpdaterImplementation the implementation of the Updater which has constructed the task
	 * @param context the context in terms of Android apps
	 * @param handlerForListeners the handler on which the consumer's listener is called
	 * @param productId an ID of the product to be updated
	 * @param clientData an object that is made available to subclasses (can be null)
	 */
	protected UpdateTask(final UpdaterImplementation<Listener, Event, Progress, Result, LocalContentRepresentation, MainFileParserResult, Version> containingUpdaterImplementation, final Context context, final Handler handlerForListeners, final String productId, final Object clientData)
	{
		super(handlerForListeners);
		assert null != containingUpdaterImplementation;
		assert null != context : "context cannot be null";
		assert null != handlerForListeners : "handler for listeners cannot be null";
		assert null != productId;
		
		this.containingUpdaterImplementation = containingUpdaterImplementation;
		this.context = context;
		this.productId = productId;
		this.clientData = clientData;
	}
	
// FIELDS:
	
	private final UpdaterImplementation<Listener, Event, Progress, Result, LocalContentRepresentation, MainFileParserResult, Version> containingUpdaterImplementation;
	
	private final String productId; // current product ID
	
	private final Context context; // context in terms of the Android SDK
	
	private final Object clientData;
	
	/**
	 * Zero until doInBackground stores the task parameter; getHttpDownloadBufferSize returns 0
	 * before that.
	 */
	private int httpDownloadBufferSize;
	
	public static synchronized void enableMainFileCaching(final boolean isEnabled)
	{
		// The cache is cleared whenever the setting changes, so switching caching off and on again
		// never serves text stored earlier.
		if (UpdateTask.mainFileCachingEnabled != isEnabled)
		{
			UpdateTask.MAIN_FILE_CACHE.clear();
		}
		UpdateTask.mainFileCachingEnabled = isEnabled;
	}
}
