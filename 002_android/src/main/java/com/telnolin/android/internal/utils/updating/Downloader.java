/*
 * Streams one HTTP resource into a new temporary file in the app's files directory, one buffer at
 * a time. The constructor opens both the connection and the output file. Callers then loop read()
 * and write() until read() returns false, take the file from getDownloadedFile(), and call
 * close(). read() and write() share the data buffer and bytesRead, so each write() copies exactly
 * what the read() before it fetched.
 */
package com.telnolin.android.internal.utils.updating;

import android.content.Context;

import com.telnolin.android.internal.utils.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads an update file.
 */
final class Downloader
{
	
	/**
	 * The connection is opened before the temporary file is created, so a network failure leaves
	 * no file behind. Connection failures become NetworkException; failures to create or open the
	 * file become FileSystemException.
	 */
	Downloader(final Context context, final String urlToDownload, final int httpDownloadBufferSize) throws NetworkException, FileSystemException
	{
		assert null != context : "context cannot be null";
		assert null != urlToDownload : "URL cannot be null";
		assert httpDownloadBufferSize > 0 : "HTTP buffer size must be greater than 0, is " + httpDownloadBufferSize;
		
		this.httpBufferSize = httpDownloadBufferSize;
		
		Log.i("Download started");
		
		try
		{
			final URL url = new URL(urlToDownload);
			final URLConnection urlConnection = url.openConnection();
			// This is the length the server reports, which is -1 when unknown;
			// downloadContentToFile replaces values of zero or less with a guess.
			this.contentLength = urlConnection.getContentLength();
			// The 8192-byte internal buffer is independent of httpDownloadBufferSize.
			this.reader = new BufferedInputStream(urlConnection.getInputStream(), 8192);
		}
		catch (final IOException ex)
		{
			Log.e("Could not open connection", ex);
			throw new NetworkException();
		}
		
		// createTempFile returns null instead of throwing, hence the explicit check.
		this.temporaryFile = TempFileCreator.createTempFile(context);
		if (null == this.temporaryFile)
			throw new FileSystemException();
		try
		{
			this.writer = new FileOutputStream(this.temporaryFile.getPath());
		}
		catch (final IOException ex)
		{
			Log.e("Cannot write to temporary output file", ex);
			throw new FileSystemException();
		}
		
		// The buffer size equals the count read() asks for, so a read never overruns the array.
		this.data = new byte[httpDownloadBufferSize];
	}
	
	int getContentLength()
	{
		return this.contentLength;
	}
	
	/**
	 * 
	 * @return - true if the end of the input stream has not been reached yet, false otherwise
	 * @throws NetworkException
	 */
	boolean read() throws NetworkException, OutOfMemoryException
	{
		try
		{
			// This may return fewer than httpBufferSize bytes, and returns -1 at end of stream;
			// that -1 stays in bytesRead.
			this.bytesRead = this.reader.read(this.data, 0, this.httpBufferSize);
		}
		catch (final OutOfMemoryError error)
		{
			Log.e("read failed: " + error);
			throw new OutOfMemoryException();
		}
		catch (final IOException ex)
		{
			Log.e("read failed", ex);
			throw new NetworkException();
		}
		
		return -1 != this.bytesRead;
	}
	
	void write() throws FileSystemException
	{
		// write() must only follow a read() that returned true; otherwise bytesRead is -1 and the
		// assertion fires.
		assert this.bytesRead >= 0 : "number of bytes read must be positive, is " + this.bytesRead;
		
		try
		{
			this.writer.write(this.data, 0, this.bytesRead);
		}
		catch (IOException ex)
		{
			Log.e("write failed", ex);
			throw new FileSystemException();
		}
	}
	
	int getBytesRead()
	{
		return this.bytesRead;
	}
	
	File getDownloadedFile()
	{
		return this.temporaryFile;
	}
	
	/**
	 * The streams are closed on a new thread, so close() returns at once, callers cannot wait for
	 * the close to finish, and close failures are only logged.
	 */
	void close()
	{
		Log.i("Download finished");
		
		// Close the streams in a separate thread
		new Thread()
		{
			@Override
			public void run()
			{
				if (null != Downloader.this.reader)
				{
					try
					{
						Downloader.this.reader.close();
					}
					catch (final IOException ex)
					{
						Log.e("close failed", ex);
					}
				}
				
				if (null != Downloader.this.writer)
				{
					try
					{
						Downloader.this.writer.close();
					}
					catch (final IOException ex)
					{
						Log.e("close failed", ex);
					}
				}
			}
		}.start();
	}
	
// FIELDS:
	
	private final int httpBufferSize;
	
	private final File temporaryFile;
	
	final private byte data[]; // is used to read data from/to the server connection
	
	private final int contentLength;
	private final BufferedInputStream reader;
	private final FileOutputStream writer;
	
	/**
	 * It starts at -1, so calling write() before any read() trips the assertion.
	 */
	private int bytesRead = -1;
}
