package com.telnolin.android.internal.privacycontrol;

import com.telnolin.android.internal.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every extractor returns its default (0.0, 0 or an empty list) on malformed JSON or a missing key
 * instead of throwing.
 */
public class JSONConverter {
	/**
	 * Extracts the thres_low value of the given JSON string.
	 * @param jsonString The JSON string which is parsed for "thres_low" entry.
	 * @return The value for thres_low if it exists, 0.0 otherwise
	 */
	public static double extractThreshLow(String jsonString) {
		assert jsonString != null && jsonString.length() > 0 : "json string must not be empty"; //$NON-NLS-0$
		double res = 0.0;
		try {
			JSONObject jObject = new JSONObject(jsonString);
			// Reads "thres_low", the same spelling as "thres_high" and the settings key written by
			// WeightsDatabase.
			res = jObject.getDouble("thres_low");
		}
		catch (JSONException e) {
			Log.e("JSON parsing failed, thres_low could not be extracted"); //$NON-NLS-0$
		}
		return res;
	}

	/**
	 * Extracts the thres_high value of the given JSON string.
	 * @param jsonString The JSON string which is parsed for "thres_high" entry.
	 * @return The value for thres_high if it exists, 0.0 otherwise
	 */
	public static double extractThreshHigh(String jsonString) {
		assert jsonString != null && jsonString.length() > 0 : "json string must not be empty"; //$NON-NLS-0$
		double res = 0.0;
		try {
			JSONObject jObject = new JSONObject(jsonString);
			// Reads "thres_high", the same spelling as the settings key written by
			// WeightsDatabase.
			res = jObject.getDouble("thres_high");
		}
		catch (JSONException e) {
			Log.e("JSON parsing failed, thres_high could not be extracted"); //$NON-NLS-0$
		}
		return res;
	}

	/**
	 * Extracts the timestamp (long) value of the given JSON string.
	 *
	 * @param jsonString The JSON string which is parsed for "timestamp" entry (long)
	 * @return The value of "timestamp" if it exists, 0 otherwise
	 */
	public static long extractTimestamp(String jsonString) {
		assert jsonString != null && jsonString.length() > 0 : "json string must not be empty"; //$NON-NLS-0$
		long res = 0;
		try {
			JSONObject jObject = new JSONObject(jsonString);
			// Returns 0 when the key is absent, the same value onCreate stores initially.
			res = jObject.getLong("timestamp");
		}
		catch (JSONException e) {
			Log.e("JSON parsing failed, timestamp could not be extracted"); //$NON-NLS-0$
		}
		return res;
	}


	/**
	 * Converts the server JSON file into a list of weighted permissions.
	 * @param jsonString A JSON string containing a data set which was sent by the server
	 *
	 * @return A list of weighted permissions which were extracted from the given JSON string
	 */
	public static ArrayList<WeightedPermission> convertJSONtoWeightedPermission(String jsonString) {
		assert jsonString != null && jsonString.length() > 0 : "json string must not be empty"; //$NON-NLS-0$

		ArrayList<WeightedPermission> list = new ArrayList<>();
		// A failure midway keeps the entries parsed so far, so the caller can get a partial list.
		// A missing "weights" object gives an empty list.
		try {
			JSONObject jObject = new JSONObject(jsonString);
			JSONObject jWeightsObject = jObject.getJSONObject("weights");
			Iterator<String> keyIterator = jWeightsObject.keys();

			while(keyIterator.hasNext()) {
				// Names are kept as sent; WeightsDatabaseClient.addOrUpdatePermission upper-cases
				// them before storing.
				String name = keyIterator.next();
				double weight = jWeightsObject.getDouble(name);
				list.add(new WeightedPermission(name, weight));
			}
		}
		catch (JSONException e) {
			Log.e("JSON parsing failed, weighted permissions could not be extracted");
		}
		return list;
	}
}
