package cz.obretec.metropraha;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In Internet class we store CookieStore, local Context and 
 * different method for network request and network verification
 */
public class Internet {
	/**
	 * readHttpResponse stores its stream in is, and convertHttpResponse2String reads that stream
	 * into response. The pair must run back to back, with no other request in between.
	 */
	private static InputStream is = null;
	private static String response = "";
	private static String method = "POST"; // default method POST
	private static String sessidCookie = "";
	private static String url = "http://data-server.example/getfilename.php";
	/**
	 * Attached to every request through localContext, so cookies from one response are sent with
	 * later requests.
	 */
	public static CookieStore cookieStore = new BasicCookieStore(); 
	static HttpContext localContext = new BasicHttpContext(); 
	
	/**
	 * Asks the server (POST request) whether newer data exists and stores
	 * the returned details in AppModel.
	 * @param DataVersion will show mobile data version 
	 * @return true if the server has newer data
	 */
	public static boolean isNewServerData (int DataVersion, int AppVersion, String LanguageCode) {
		boolean isNew=false;
		// Making HTTP request
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("DataVersion", String.valueOf(DataVersion)));
        nameValuePairs.add(new BasicNameValuePair("AppVersion", String.valueOf(AppVersion)));
        nameValuePairs.add(new BasicNameValuePair("LanguageCode", LanguageCode));
        	
        // Returns null if the request or the read fails. Only JSONException is caught below, and a
        // parse failure leaves isNew false.
        String result = httpResponse(nameValuePairs, url, null);
        try {
			JSONObject json_data = new JSONObject(result);
			int status = json_data.getInt("ResultCode");
			// The server version is compared with AppModel.dataVersion, not with the DataVersion
			// argument. With a local 5 and server 6, AppModel is updated and true is returned.
			// With server 5, nothing changes.
			if(status==1 && AppModel.dataVersion<json_data.getInt("DataVersion")) {
				AppModel.statusCode = status;
				AppModel.dataVersion = json_data.getInt("DataVersion");
				AppModel.message = json_data.getString("Message");
				AppModel.fileName = json_data.getString("FileName");
				isNew=true;
			}
        } catch (JSONException e) {
        }
		return isNew;
	}
	
	/**
	 * Sends json as the body without the shared cookie store. Returns null on any I/O failure, so
	 * callers must check for null.
	 */
	public static HttpResponse makeRequest(String uri, String json) {
        try {
            HttpPost httpPost = new HttpPost(uri);
            httpPost.setEntity(new StringEntity(json));
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
            return new DefaultHttpClient().execute(httpPost);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
	
	/**
	 * Is device connected to the network ?
	 * @param activity : in activity it uses Activity context
	 * @return is network connected status
	 */
	public static boolean isOnline(Activity activity) {
	    ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // Checked for null first, because getActiveNetworkInfo returns null when there is no
	    // active network.
	    return (connManager.getActiveNetworkInfo() != null && connManager.getActiveNetworkInfo().isConnectedOrConnecting());
	}
	
	/** 
	 * Is device connected to the WiFi network ? 
	 * @param activity  : in activity it uses Activity context
	 * @return is network connected status
	 */
	public static boolean isWifiOnline(Activity activity) {
		ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    return mWifi.isConnected();
	}
	
	/** 
	 * Is device connected to the network ?
	 * @param context : in service use DefaultContext
	 * @return is network connected status
	 */
	public static boolean isOnline(Context context) {
	    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    return (connManager.getActiveNetworkInfo() != null && connManager.getActiveNetworkInfo().isConnectedOrConnecting());
	}
	
	/**
	 * Returns result via POST or GET. 
	 * GET variables may be include in POST arguments.
	 * @param parameters (optional)
	 * @param webUrl
	 * @param actualMethod : GET or POST (optional)
	 * @return String : response
	 */
	public static String httpResponse(ArrayList<NameValuePair> parameters, String webUrl, String actualMethod) {
		// Returns null if either reading or converting fails. Otherwise it returns the whole body.
		return (readHttpResponse(parameters, webUrl, actualMethod) && convertHttpResponse2String()) ? response:null;
	}
	
	public static String httpResponse(String webUrl) {
		return (readHttpResponse(webUrl) && convertHttpResponse2String()) ? response:null;
	}
	
	/**
	 * Returns result via POST or GET. 
	 * GET variables may be include in POST arguments.
	 * @param parameters (optional)
	 * @param webUrl
	 * @param actualMethod : GET or POST (optional)
	 * @return boolean true|false (fail)
	 */
	private static boolean readHttpResponse(ArrayList<NameValuePair> parameters, String webUrl, String actualMethod) {
        // Null or empty means POST. Matching is case sensitive, and any other value makes no
        // request and returns false.
        if(actualMethod==null || actualMethod.length()==0) {
        	actualMethod = method; // default method
        }
        
        // Making HTTP request
        HttpClient httpclient = new DefaultHttpClient();
        boolean ok = false;
        
        try {
        	localContext.setAttribute("http.cookie-store", cookieStore);
        	if (actualMethod.equals("POST")) { // request method is POST
                HttpPost httppost = new HttpPost(webUrl);
                if(parameters != null) {
                	httppost.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
                }
                
                HttpResponse response = httpclient.execute(httppost, localContext);
                HttpEntity entity = response.getEntity();
                is = entity.getContent();
                ok = true;
                
            } else if (actualMethod.equals("GET")) { // request method is GET
                if(parameters != null) {
                	String paramString = URLEncodedUtils.format(parameters, "utf-8");
                	// Parameters are appended as a query string, so a webUrl that already contains
                	// "?" gets a second one.
                	webUrl += "?" + paramString;
                }
                HttpGet httpGet = new HttpGet(webUrl);
                HttpResponse httpResponse = httpclient.execute(httpGet, localContext);
                HttpEntity httpEntity = httpResponse.getEntity();
                is = httpEntity.getContent();
                ok = true;
                
            } else {
            	ok = false;
            }
 
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }
	
	/**
	 * Always a POST with no body.
	 */
	private static boolean readHttpResponse(String webUrl) {
        // Making HTTP request
        boolean ok = false;
        
        try {
        	localContext.setAttribute("http.cookie-store", cookieStore);
        	
        	HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(webUrl);
            
            HttpResponse response = httpclient.execute(httppost, localContext);
            HttpEntity entity = response.getEntity();
            is = entity.getContent();
            ok = true;
 
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }
	
	private static Drawable readHttpResponseImage(String webUrl) {
        // Making HTTP request
		Drawable drawable = null;
        try {
        	localContext.setAttribute("http.cookie-store", cookieStore);
        	
        	HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(webUrl);
            
            HttpResponse response = httpclient.execute(httppost, localContext);
            HttpEntity entity = response.getEntity();
            is = entity.getContent();
            
            InputStream inputStream = null;
        	try {
        	    inputStream = new URL(webUrl).openStream();
        	    BitmapFactory.decodeStream(inputStream);
        	    inputStream.close();
        	} catch (MalformedURLException e) {
        	} catch (IOException e) {
        	}
            drawable = Drawable.createFromStream(is, "src");
 
        } catch (Exception e) {
        }
        return drawable;
    }
	
	private static boolean convertHttpResponse2String() {
        boolean ok = false;
 
        try {
            // readLine strips line endings and each line gets "\n", so CRLF becomes LF and a
            // trailing newline is always added. For example, "a\r\nb" becomes "a\nb\n".
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            response = sb.toString();
            ok = true;
        } catch (Exception e) {
        }
        
        return ok;
	}
}
