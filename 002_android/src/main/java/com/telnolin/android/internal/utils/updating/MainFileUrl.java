/*
 * Builds the main-file URL: the product ID fills the placeholder of a fixed script URL, and a
 * query built from every registered parameter follows it. Parameters are kept as retrievers in a
 * sorted static map, so keys appear in alphabetical order and values are fetched again on each
 * get(). The standard parameters A and B are registered lazily by the first get(); others come
 * through addUrlParameter. All entry points synchronize on the class because the map and the flags
 * are static.
 */
package com.telnolin.android.internal.utils.updating;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.dexprotector.annotations.ClassEncryption;
import com.dexprotector.annotations.StringEncryption;
import com.telnolin.android.internal.utils.AndroidIdSetter;
import com.telnolin.android.internal.utils.DeviceIdSetter;
import com.telnolin.android.internal.utils.Imei;
import com.telnolin.android.internal.utils.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

@ClassEncryption
public final class MainFileUrl
{
	
// PRIVATE:
	@StringEncryption
	private final static String INITIAL_URL = "https://updates.vendor.example/cgi-bin/%s.pl?";
	
	private MainFileUrl()
	{
	}
	
	private static native String getUpdateUrlParameterAImpl();
	
	private static native String getUpdateUrlParameterBImpl();
	
	/**
	 * This check runs only with assertions enabled. It requires that URL encoding leaves the
	 * string unchanged, because values are appended without escaping.
	 */
	private static void assertUrlEncode(final String string)
	{
		try
		{
			assert URLEncoder.encode(string, "UTF-8").equals(string);
		}
		catch (final UnsupportedEncodingException ex)
		{
			Log.w("UTF-8 encoding unsupported, " + string + " unchecked", ex);
		}
	}
	
	/**
	 * Device identifiers are recorded before the native code is asked for parameter A. A null
	 * result becomes an empty value, giving "A=" in the query.
	 */
	private static String getUpdateUrlParameterA(final Context context)
	{
		setUniqueDeviceIdOnce(context);
		final String parameter = getUpdateUrlParameterAImpl();
		if (null == parameter)
		{
			Log.w("Returning empty update parameter A");
			return "";
		}
		return parameter;
	}
	
	private static String getUpdateUrlParameterB()
	{
		final String parameter = getUpdateUrlParameterBImpl();
		if (null == parameter)
		{
			Log.w("Returning empty update parameter B");
			return "";
		}
		return parameter;
	}
	
	/**
	 * The identifier setup runs at most once per process, and only when READ_PHONE_STATE is
	 * granted. Without that permission the flag stays false, so the check repeats on every call.
	 */
	private static synchronized void setUniqueDeviceIdOnce(final Context context)
	{
		if (!MainFileUrl.isDeviceIdSet && PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE"))
		{
			DeviceIdSetter.set(Imei.get(context));
			AndroidIdSetter.set(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
			MainFileUrl.isDeviceIdSet = true;
		}
	}
	
	private static int getAppVersionCode(final Context context)
	{
		try
		{
			return context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).versionCode;
		}
		catch (final PackageManager.NameNotFoundException ex)
		{
			Log.e("Could not retrieve app version code", ex);
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Adds the standard URL parameters "A" and "B", once.
	 */
	private static synchronized void addStandardParameters()
	{
		// The flag makes repeated calls do nothing, so the A and B retrievers are created only
		// once.
		if (false == MainFileUrl.areStandardParametersAdded)
		{
			MainFileUrl.URL_PARAMETERS.put("A", new UrlParameterRetriever()
			{
				@Override
				protected String doRetrieveUrlParameter(final Context context)
				{
					return getUpdateUrlParameterA(context);
				}
			});
			
			MainFileUrl.URL_PARAMETERS.put("B", new UrlParameterRetriever()
			{
				@Override
				protected String doRetrieveUrlParameter(final Context context)
				{
					return getUpdateUrlParameterB();
				}
			});
		}
		MainFileUrl.areStandardParametersAdded = true;
	}
	
	/**
	 * TreeMap keeps keys in natural string order, which fixes the order of parameters in the
	 * query.
	 */
	private static final Map<String, UrlParameterRetriever> URL_PARAMETERS = new TreeMap<String, UrlParameterRetriever>();
	private static boolean areStandardParametersAdded = false;
	private static boolean isDeviceIdSet = false;
	
	
// PUBLIC:
	
	/**
	 * Returns the URL from which the main file can be downloaded.
	 */
	public static synchronized String get(final Context context, final String productId)
	{
		assert null != context : "context cannot be null";
		assert null != productId;
		
		MainFileUrl.addStandardParameters();
		
		assertUrlEncode(productId);
		
		final StringBuilder url = new StringBuilder();
		// Example: product "p1" with parameters A=a, B=b and Z=z gives the script URL for p1
		// followed by "A=a&B=b&Z=z".
		url.append(String.format(INITIAL_URL, productId));
		// This flag suppresses the "&" before the first parameter only.
		boolean isFirstParameter = true;
		for (final Map.Entry<String, UrlParameterRetriever> urlParameterEntry : URL_PARAMETERS.entrySet())
		{
			url.append(isFirstParameter ? "" : "&").append(urlParameterEntry.getKey()).append("=").append(urlParameterEntry.getValue().retrieveUrlParameter(context));
			isFirstParameter = false;
		}
		
		return url.toString();
	}
	
	public static abstract class UrlParameterRetriever
	{
		/**
		 * Wraps the subclass call with assertion checks: the value must be non-null and need no
		 * URL encoding.
		 */
		private String retrieveUrlParameter(final Context context)
		{
			assert null != context : "context cannot be null";
			final String parameter = doRetrieveUrlParameter(context);
			assert null != parameter;
			MainFileUrl.assertUrlEncode(parameter);
			return parameter;
		}
		
		protected abstract String doRetrieveUrlParameter(final Context context);
	}
	
	/**
	 * Adds a URL parameter whose value is retrieved each time the URL is built.
	 */
	public static synchronized void addUrlParameter(final String urlParameter, final UrlParameterRetriever retriever)
	{
		assert null != urlParameter : "key cannot be null";
		assert null != retriever;
		// A and B are reserved because the first get() would overwrite a retriever stored under
		// either key.
		assert !urlParameter.equals("A");
		assert !urlParameter.equals("B");
		
		MainFileUrl.URL_PARAMETERS.put(urlParameter, retriever);
	}
}
