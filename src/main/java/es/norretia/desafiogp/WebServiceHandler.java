/*
 * Sends this device's identifier and the value stored under preference key "regId" to the server's
 * "/bersusco" endpoint, either as a form POST or as a GET with a parameter map. All callers share
 * one instance that is created on first use. The base URL comes from a string resource and the
 * stored value from the private preferences file. Each call replaces the webService field with a
 * new WebService built for that URL. Request failures are only logged.
 */
package es.norretia.desafiogp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class WebServiceHandler {
	private static final String PLATFORM = "Android_GCM";
	public static final String PREFS_NAME = "DesafioGPPrefFile";
	/**
	 * Stays null until the first getInstance call.
	 */
	private static WebServiceHandler instance = null;
	private WebService webService = null;
	private String url = MainApplication.getContext().getString(R.string.main_url);
	private final Gson gsonDeserializer;
	SharedPreferences settings = MainApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

	private WebServiceHandler() {
		this.gsonDeserializer = createGsonDeserializer();
	}

	private static synchronized void createInstance() {
		if( instance == null ) {
			instance = new WebServiceHandler();
		}
	}

	/**
	 * The unsynchronized null check skips locking once the instance exists, and createInstance
	 * checks again under the class lock, so callers racing on first use still build only one
	 * handler.
	 */
	public static WebServiceHandler getInstance() {
		if( instance == null ) {
			createInstance();
		}
		return instance;
	}

	private Gson createGsonDeserializer() {
		final GsonBuilder builder = new GsonBuilder();
		/**
		 * Dates are read as an integer containing the number of milliseconds
		 * between the desired date and January 1, 1970 00:00:00 GMT.
		 */
		builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
			// For example, the JSON number 86400000 becomes the Date one day after the epoch.
			public Date deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
				return new Date(json.getAsJsonPrimitive().getAsLong());
			}
		});
		
		return builder.create();
	}

	/**
	 * The IOException is caught and logged, so the caller gets no sign that registration failed.
	 */
	public void registerDeviceClient(Context context, String uniqueDeviceId) {
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		String getUrl = this.url+"/bersusco";
		Log.e("", getUrl);
		webService = new WebService(getUrl);
		
		Log.e("", "uniqueDeviceId saved: " + uniqueDeviceId);
		// Logs only whether a regId is stored, not its value.
		Log.e("", "regId saved: "+ !settings.getString("regId", "").isEmpty());
		
		nameValuePairs.add(new BasicNameValuePair("deviceId", uniqueDeviceId));
		// With no stored regId, an empty string is sent as tokenId.
		nameValuePairs.add(new BasicNameValuePair("tokenId", settings.getString("regId", "")));
		nameValuePairs.add(new BasicNameValuePair("deviceType", "ANDROID"));

		try {
			webService.postData(getUrl, nameValuePairs);
		} catch (final IOException e) {
			Log.e("", "Device registration failed", e);
		}
	}
	
	/**
	 * Sends the same three fields as registerDeviceClient, as a map passed to webGet with an empty
	 * path.
	 */
	public void registerDeviceClientGet(Context context, String uniqueDeviceId) {
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		String getUrl = this.url+"/bersusco";
		Log.e("", getUrl);
		webService = new WebService(getUrl);
		
		Log.e("", "uniqueDeviceId saved: " + uniqueDeviceId);
		Log.e("", "regId saved: "+ !settings.getString("regId", "").isEmpty());
		
		Map<String, Object> nvp = new HashMap<String, Object>();
		nvp.put("deviceId", uniqueDeviceId);
		nvp.put("tokenId", settings.getString("regId", ""));
		nvp.put("deviceType", "ANDROID");

		try {
			webService.webGet("",nvp);
		} catch (final IOException e) {
			Log.e("", "Device registration failed", e);
		}
	}
}
