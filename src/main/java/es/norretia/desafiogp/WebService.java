/*
 * Sends requests to a web service through one Apache DefaultHttpClient and returns each response
 * body as a string or stream. Both constructors set 60-second timeouts and keep the base URL that
 * methodName calls append to; the three-argument one adds basic-auth credentials. webInvoke posts
 * a map as JSON, webGet and webStreamGet build query strings, and postData, webPut and webDelete
 * take full URLs. Client calls send Accept-Language "en" or "es" from the default locale and
 * rethrow execute or read failures as a new IOException without the original cause. Shared request
 * and response fields let abort() cancel the latest requests.
 */
package es.norretia.desafiogp;

import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthSchemeRegistry;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WebService {
   DefaultHttpClient httpClient;
   HttpContext localContext;

   String webServiceUrl;
   /**
    * Read once when the class is initialised, so MainApplication's context must exist before
    * WebService is first used.
    */
   private static final String HOST_NAME = MainApplication.getContext().getString(R.string.HOST_NAME);
   /**
    * The last response, and below it the last request of each kind, are kept per instance; each
    * call overwrites them, so abort() reaches only the most recent ones.
    */
   HttpResponse response = null;
   HttpPost httpPost = null; 
   HttpGet httpGet = null; 
   HttpPut httpPut = null;
   HttpDelete httpDelete = null;
   private String ret;
   AuthScope authScope = null;
   Credentials credentials = null;

   //Use this constructor if authentification is necessary for the host you are calling
   public WebService(String inputURL, String username, String password){
       HttpParams myParams = new BasicHttpParams();
       // setup parameters  
       HttpConnectionParams.setConnectionTimeout(myParams, 60000);
       // 60000 ms, so 60 seconds both to open the connection and between reads on the socket.
       HttpConnectionParams.setSoTimeout(myParams, 60000);
       this.httpClient = new DefaultHttpClient(myParams);

       //Inject authentification parameters
       BasicScheme basicScheme = new BasicScheme();
       AuthSchemeRegistry authRegistry = new AuthSchemeRegistry();
       // Only the Basic scheme is registered, so the client answers no other authentication
       // challenge.
       authRegistry.register(basicScheme.getSchemeName(), new BasicSchemeFactory());
       httpClient.setAuthSchemes(authRegistry);
       httpClient.setCredentialsProvider(new BasicCredentialsProvider());
       
       try {
   		// The credentials are scoped to HOST_NAME on HTTPS port 443. Requests to another host or
   		// port, including plain HTTP on 80, get none.
   		authScope = new AuthScope(HOST_NAME, 443);
		// UsernamePasswordCredentials rejects a null username with an exception, which the catch
		// prints; the client then holds no credentials.
		httpClient.getCredentialsProvider().setCredentials(authScope, new UsernamePasswordCredentials(username, password));
		// Read back from the provider; stays null if setting the credentials failed.
		credentials = httpClient.getCredentialsProvider().getCredentials(authScope);
       } catch (Exception e) {
    	   e.printStackTrace();
       }

       this.localContext = new BasicHttpContext();
       this.webServiceUrl = inputURL;
   }
   
   public WebService(String inputURL){
	   HttpParams myParams = new BasicHttpParams();
	    // setup parameters  
	    HttpConnectionParams.setConnectionTimeout(myParams, 60000);
	    HttpConnectionParams.setSoTimeout(myParams, 60000);
	    this.httpClient = new DefaultHttpClient(myParams);
	    this.localContext = new BasicHttpContext();
	    this.webServiceUrl = inputURL;
   }       

   public String webInvoke(String methodName, Map<String, Object> params) throws IOException{

       JSONObject jsonObject = new JSONObject();
       // A value JSONObject refuses, such as NaN, is dropped silently, and a null value leaves no
       // key; for {id=5} the body is {"id":5}.
       for (Map.Entry<String, Object> param : params.entrySet()){
           try{
               jsonObject.put(param.getKey(), param.getValue());
           } catch (JSONException jsonException){
           }
       }
       try {
           return webInvoke(methodName, jsonObject.toString(), "application/json");
       } catch (IOException e) {
    	   throw new IOException();
       }
   }
   
   private String webInvoke(String methodName, String data, String contentType) throws IOException{
	   ret = null;

	   // Set on the client's parameters, so the RFC 2109 cookie policy stays in force for every
	   // later request on this instance.
	   httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.RFC_2109);

       // Plain concatenation: a base ending in "/" plus "login" gives base/login, and no separator
       // is added.
       httpPost = new HttpPost(webServiceUrl + methodName);
       response = null;
       StringEntity tmp = null;

       httpPost.setHeader("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");

       // The public overload always passes application/json; the form type applies only to a null
       // contentType.
       if (contentType != null) {
           httpPost.setHeader("Content-Type", contentType);
       } else {
           httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
       }
       
		// The display language is named in the default locale's own language, so "English" matches
		// English locales and every other locale sends "es".
		if (Locale.getDefault().getDisplayLanguage().startsWith("English")){
			httpPost.addHeader("Accept-Language", "en");
		}
		else {
			httpPost.addHeader("Accept-Language", "es");
		}
		try {
			tmp = new StringEntity(data,"UTF-8");
		} catch (UnsupportedEncodingException e) {}

		   httpPost.setEntity(tmp);
		   
		   try {
			   // Only this method passes localContext; the others use the client's default
			   // context.
			   response = httpClient.execute(httpPost,localContext);

		       if (response != null) {
		    	   // The body is read whatever the status code, so an error page comes back as the
		    	   // result.
		    	   ret = EntityUtils.toString(response.getEntity());
		       }
		    } catch (IOException e) {
		    	throw new IOException();
		   }

        return ret;

   }
   
   public String webGet(String methodName, Map<String, Object> params) throws IOException {
       String getUrl = webServiceUrl + methodName;
       int i = 0;
       // Keys are added as they are and values URL-encoded, in the map's iteration order: {a=1,
       // b=x y} gives ?a=1&b=x+y, and an empty map adds no "?". Values must be non-null because
       // toString is called on them.
       for (Map.Entry<String, Object> param : params.entrySet()){
           if (i == 0){
               getUrl += "?";
           }
           else{
               getUrl += "&";
           }
           try {
               getUrl += param.getKey() + "=" + URLEncoder.encode(param.getValue().toString(), HTTP.UTF_8);
           } catch (UnsupportedEncodingException e) {
               e.printStackTrace();
           }

           i += 1;
       }

       httpGet = new HttpGet(getUrl);
       if (Locale.getDefault().getDisplayLanguage().startsWith("English")){
    	   httpGet.addHeader("Accept-Language", "en");
       }
       else{
    	   httpGet.addHeader("Accept-Language", "es");
       }

       try {
   		response = httpClient.execute(httpGet);	
       } catch (IOException e) {
    	   throw new IOException();
       }
       
       try {
           // As with POST, the body is returned for any status.
           ret = EntityUtils.toString(response.getEntity());
       } catch (IOException e) {
    	   throw new IOException();
       }

       return ret;

   }
   
	public InputStream webStreamGet(String methodName, Map<String, String> params) throws IOException {
		String getUrl = webServiceUrl + methodName;
		int i = 0;
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (i == 0) {
				getUrl += "?";
			}
			else {
				getUrl += "&";
			}
			try {
				getUrl += param.getKey() + "=" + URLEncoder.encode(param.getValue(), HTTP.UTF_8);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			i += 1;
		}
		httpGet = new HttpGet(getUrl);
		if (Locale.getDefault().getDisplayLanguage().startsWith("English")){
			httpGet.addHeader("Accept-Language", "en");
		}
		else{
			httpGet.addHeader("Accept-Language", "es");
		}

		try {
			response = httpClient.execute(httpGet);
		} catch (IOException e) {
			throw new IOException();
		}

		try {
			// The whole body is buffered in memory, which consumes the entity and releases the
			// connection before the stream is returned.
			byte[] value = EntityUtils.toByteArray(response.getEntity());
			return new ByteArrayInputStream(value);
		} catch (IOException e) {
			throw new IOException();
		}
	}
	
	public static JSONObject Object(Object object) {
		JSONObject jsonObject = null;
		try {
			// Gson output that is not an object, such as [1,2] for a list or null for a null
			// argument, makes JSONObject throw, and the method returns null.
			jsonObject = new JSONObject(new Gson().toJson(object));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * Uses HttpURLConnection directly, so the client's timeouts, cookies and credentials do not
	 * apply.
	 */
	public InputStream getHttpStream(String urlString) throws IOException {
		InputStream in = null;
		URL url = new URL(urlString);
		URLConnection conn = url.openConnection();

		if (!(conn instanceof HttpURLConnection)) {
			throw new IOException("Not an HTTP connection");
		}

		try{
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.connect();
			// Any status but 200 disconnects and returns null; on 200 the caller owns the open
			// stream and must close it.
			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				in = httpConn.getInputStream();
			} else {
				httpConn.disconnect();
			}
		} catch (Exception ex) {
			((HttpURLConnection) conn).disconnect();
			// Any failure during setup or connect is replaced by this message.
			throw new IOException("Error connecting");
		}
		return in;
	}
	
	public String postData(String path, List<NameValuePair> valuePairs) throws IOException {

		// path is a full URL, not joined to webServiceUrl, and the request is local, so abort()
		// cannot reach this call.
		HttpPost httppost = new HttpPost(path);

		try {

			HttpEntity entity;

			try {
				// Pairs a=1 and b=x y give the body a=1&b=x+y, with the form-urlencoded content
				// type set by the entity.
				entity = new UrlEncodedFormEntity(valuePairs, "UTF-8");
				httppost.setEntity(entity);
			} catch (UnsupportedEncodingException e) {
				Log.e("",e.toString());
			}

			if (Locale.getDefault().getDisplayLanguage().startsWith("English")){
				httppost.addHeader("Accept-Language", "en");
			}
			else {
				httppost.addHeader("Accept-Language", "es");
			}

			response = httpClient.execute(httppost);

		} catch (IOException e) {
			throw new IOException();
		}

		try {
			ret = EntityUtils.toString(response.getEntity());
		} catch (IOException e) {
			throw new IOException();
		}

		return ret;
	}
	
	public String postData(String path, JSONObject json) throws IOException  {

		httpPost = new HttpPost(path);

		httpPost.setHeader("Accept", "application/json;charset=UTF-8");
		httpPost.setHeader("Content-type", "application/json;charset=UTF-8");

		if (Locale.getDefault().getDisplayLanguage().startsWith("English")){
			httpPost.addHeader("Accept-Language", "en");
		}
		else {
			httpPost.addHeader("Accept-Language", "es");
		}

		// "UTF8" is an accepted alias of UTF-8 in Java; getBytes throws
		// UnsupportedEncodingException only for unknown names.
		httpPost.setEntity(new ByteArrayEntity(json.toString().getBytes("UTF8")));

		try {

			// The same JSON text also travels in a request header named json.
			httpPost.setHeader("json", json.toString());
			response = httpClient.execute(httpPost);

		} catch (IOException e) {
			throw new IOException();
		}

		try {
			ret = EntityUtils.toString(response.getEntity());
		} catch (IOException e) {
			throw new IOException();
		}

		return ret;
	}
	
	/**
	 * Takes a full URL and logs it at error level before sending.
	 */
	public String webDelete(String urlString) throws IOException {
		Log.e("",urlString);
		httpDelete = new HttpDelete(urlString);
		if (Locale.getDefault().getDisplayLanguage().startsWith("English")){
			httpDelete.addHeader("Accept-Language", "en");
		}
		else {
			httpDelete.addHeader("Accept-Language", "es");
		}
		try {
			response = httpClient.execute(httpDelete);	
		} catch (IOException e) {
			throw new IOException();
		}

		try {
			ret = EntityUtils.toString(response.getEntity());
		} catch (IOException e) {
			throw new IOException();
		}

		return ret;
	}
	
	public String webPut(String urlString, JSONObject json) throws IOException{
		Log.e("",urlString);
		httpPut = new HttpPut(urlString);
		httpPut.setHeader("Accept", "application/json;charset=UTF-8");
		httpPut.setHeader("Content-type", "application/json;charset=UTF-8");
		
		// The body is the JSON text in UTF-8, matching the Content-type header.
		httpPut.setEntity(new ByteArrayEntity(json.toString().getBytes("UTF8")));

		if (Locale.getDefault().getDisplayLanguage().startsWith("English")){
			httpPut.addHeader("Accept-Language", "en");
		}
		else {
			httpPut.addHeader("Accept-Language", "es");
		}
		
		try {
			response = httpClient.execute(httpPut);
		} catch (IOException e) {
			throw new IOException();
		}
		
		try {
			ret = EntityUtils.toString(response.getEntity());
		} catch (IOException e) {
			throw new IOException();
		}
		
		return ret;
	}
	
	public void clearCookies() {
		// Drops every cookie this client holds, including those kept under the RFC 2109 policy,
		// for all later requests.
		httpClient.getCookieStore().clear();
	}

	public void abort() {
		try {
			if(httpClient!= null) {
				Log.e("","Abort.");

				// Aborting a request another thread is executing makes that execute end in an
				// IOException, which the methods above rethrow.
				if (httpPost!=null) httpPost.abort();
				if (httpGet!=null) httpGet.abort();
				if (httpPut!=null) httpPut.abort();
				if (httpDelete!=null) httpDelete.abort();

			}
		} catch(Exception e) {
			Log.e("",e.getMessage());
		}
	}
}
