/*
 * Sends form requests to a media backend and turns the replies into JSON objects, Gson maps or
 * model objects for the caller. Two HTTP paths sit side by side. The older methods build
 * name-value lists with getHtmlRequest and post them through sendSecure on an Apache client, then
 * read the reply with RemoteParser or retrieveInputString. The newer methods build upper-cased
 * maps with getHtmlRequestMap and post multipart forms through the one static OkHttpClient from
 * getOkHttpClient. Each request method adds a VERSION field, and failures come back as null rather
 * than as exceptions; getCountries and getCountryMedia also write their results into Settings.
 */
package com.sellenor.afriquelive.net;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.Media;
import com.sellenor.afriquelive.models.UsersRequest;
import com.sellenor.afriquelive.utils.RemoteParser;
import com.sellenor.afriquelive.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedAgent {
    
    /**
     * Serves as the log tag and as the OkHttp request tag; cancelPending cancels only calls
     * carrying exactly this tag, which here are the ones from genericRequest and notifyAbuse.
     */
    private static final String TAG = FeedAgent.class.getName();
    /**
     * Shared decoder for the methods that turn response bodies into maps; some methods create
     * their own local Gson instead, with the same default behaviour.
     */
    private static final Gson gson = new Gson();
    /**
     * MIME types that postAvatar picks from the file extension of the uploaded image.
     */
    private final static MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
    private final static MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpeg");

    /**
     * Base address for almost every endpoint; mServerUrlAlt is used only by getLocalFeeds for its
     * Wi-Fi retry.
     */
    private String mServerUrl; 
    private String mServerUrlAlt;
    /**
     * Holds the COUNTRIES array from the last getCountries reply that carried both SIG and
     * COUNTRIES.
     */
    private JSONArray mCountries;
    /**
     * Reset to null at the start of getCountries and getCountryMedia, and filled only when
     * getCountries reads a SIG field, so a failed call leaves it null instead of keeping an older
     * value.
     */
    private String mSignature;

    /**
     * Turns an Apache HttpEntity into a JSONObject for the methods that go through sendSecure.
     */
    RemoteParser mParser;
    private Context mContext;
    private Settings mSettings;
    
    /**
     * The context is kept for connectivity checks, the release version, string resources and the
     * Settings singleton.
     */
    public FeedAgent(Context context) { 
        mServerUrl = "https://media-backend.example";
        mServerUrlAlt = "https://media-backend.example";
        mContext = context;
        mParser = new RemoteParser(mContext);
        mSettings = Settings.getInstance(mContext);
    }
    
    public String getServerUrlAlt() {
        return mServerUrlAlt;
    }

    /**
     * Posts the filtered parameters plus a fixed VERSION value to the getcountryfeeds endpoint;
     * returns the parsed JSON, or null when offline or when both attempts fail.
     */
    public JSONObject getLocalFeeds(HashMap<String, String> parms) {

        JSONObject json_resp = null;

        // getHtmlRequest drops null and empty values and upper-cases keys, so
        // {"country":"sn","page":""} is sent as COUNTRY=sn alone.
        List<BasicNameValuePair> nvps = getHtmlRequest( parms );
        nvps.add(new BasicNameValuePair("VERSION", "6.48"));

        String url = mServerUrl + "/basefeeds" + "/". 
                     concat("getcountryfeeds");

        if (Utils.isConnected(mContext)) {
            HttpEntity responseEntity = sendSecure(url, nvps);
    		
            // A second attempt against the alternate base is made only when the first returned
            // null (non-200 or exception) and the device is on Wi-Fi.
            if (responseEntity == null && Utils.isNetworkTypeWifi(mContext)) {
                url = getServerUrlAlt() + "/basefeeds" + "/". 
                          concat("getcountryfeeds");
                 
                responseEntity = sendSecure(url, nvps);
            }
            if (responseEntity != null) {		
                json_resp = mParser.parseResponse(responseEntity);	
            }
        }
        return json_resp;
    }
    
    /**
     * Returns the COUNTRIES array only when the server's SIG differs from the stored signature; an
     * unchanged list and a failure both return null, so on null the caller has to fall back to the
     * copy in Settings. Example: stored "ab12" and server "AB12" compare equal ignoring case, so
     * the result is null.
     */
    public JSONArray getCountries(HashMap<String, String> parms) {
        JSONArray json_resp = null;

        List<BasicNameValuePair> nvps = getHtmlRequest( parms );
        
        nvps.add(new BasicNameValuePair("VERSION", Utils.getReleaseVersion(mContext)));

        String url = mServerUrl + "/globalmedias" + "/". 
                     concat("getcountries");
        // Unlike getLocalFeeds, this call does not check connectivity first; offline, sendSecure
        // catches the failure and returns null.
        HttpEntity responseEntity = sendSecure(url, nvps);
        mSignature = null;
        
        if (responseEntity == null && Utils.isNetworkTypeWifi(mContext)) {
            url = mServerUrl + "/globalmedias" + "/". 
            		concat("getcountries");
             
            responseEntity = sendSecure(url, nvps);
        }

        if (responseEntity != null) {		
            JSONObject resp = mParser.parseResponse(responseEntity);
            
            if (resp != null) {
            	try {
            		// getString and getJSONArray throw JSONException when SIG or COUNTRIES is
            		// absent; nothing is then saved, json_resp stays null, and the exception is
            		// only logged below.
            		mSignature = resp.getString("SIG");
            		mCountries = resp.getJSONArray("COUNTRIES");
            		String loc_sig = this.mSettings.getCountriesSignature();
            		// When the signature is new, both the signature and the whole response text
            		// (not just the array) are stored, and only this branch gives a non-null
            		// result.
            		if (!mSignature.equalsIgnoreCase(loc_sig) ) {
            			this.mSettings.saveCountriesSignature(mSignature);
            			this.mSettings.saveCountries(resp.toString());
            			json_resp = mCountries;
            		}
            		else if (this.mSettings.getCountries() == null ||
            				 this.mSettings.getCountries().equals("")){   
            				// Local copy is empty
            			this.mSettings.saveCountries(resp.toString());
            		}
            	} catch (JSONException e) {
        			Log.d(TAG, "No SIG field ");
        		}
            } 
        }

        return json_resp;
    }

    /**
     * Posts a multipart form to the caller's URL and decodes the body into a UsersRequest. An
     * IOException gets one more attempt; null is returned when offline, when both attempts fail,
     * on a non-2xx status, or when the JSON does not match the model.
     */
    public UsersRequest findUsersRequest(String url, HashMap<String, String> parms) {

        UsersRequest feeds_resp = null;
        OkHttpClient httpClient;
        String json_string = null;
        Gson gson = new Gson();

        HashMap<String, String> nvps = getHtmlRequestMap(parms);
        try {
            // The try block means that if reading the release version throws, the request is still
            // sent, only without VERSION.
            nvps.put("VERSION", Utils.getReleaseVersion(mContext));
        } catch ( Exception ne ) {
            
        }

        url = url.replace("http://", "https://");    

        if (!Utils.isConnected(mContext)) {
            return feeds_resp;
        }

        MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder();
        requestBodyBuilder.setType(MultipartBody.FORM);


        // Each entry becomes a text part; the raw casts rely on getHtmlRequestMap having produced
        // a String-to-String map.
        Iterator it = nvps.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            requestBodyBuilder.addFormDataPart((String) pair.getKey(), (String) pair.getValue());
        }

        RequestBody requestBody = requestBodyBuilder.build();
        // Tagged with the URL instead of TAG, so cancelPending leaves this call alone.
        Request httpRequest = new okhttp3.Request.Builder()
                .url(url)
                .post(requestBody)
                .tag(url)
                .build();
        Response feeds_response = null;

        try {
            httpClient = getOkHttpClient();
            // execute() is synchronous and blocks for up to the client's 60-second timeouts; on
            // Android it must run off the main thread.
            feeds_response = httpClient.newCall(httpRequest).execute();
            json_string = feeds_response.body().string();
        } catch (IOException ioe) {
            // Only an IOException leads to the second attempt; an HTTP error status does not
            // throw, so it is never retried and simply fails the isSuccessful check.
            try {
                httpClient = getOkHttpClient();
                feeds_response = httpClient.newCall(httpRequest).execute();
                json_string = feeds_response.body().string();
            } catch (IOException ie) {
                return feeds_resp;
            }
        }

        if (feeds_response != null)
        if (feeds_response.isSuccessful()) {
            if (json_string != null)
            try {
                // Malformed JSON or a body of the wrong shape is swallowed here and leaves the
                // result null.
                feeds_resp = gson.fromJson(json_string, UsersRequest.class);
            } catch (JsonSyntaxException jse) {

            } catch (IllegalStateException ie) {

            }
        }

        return feeds_resp;
    }

    /**
     * Same request, retry and status handling as findUsersRequest, but returns the raw body text
     * without decoding it.
     */
    public String genericRequestJson(String url, HashMap<String, String> parms) {

        String feeds_resp = null;
        OkHttpClient httpClient;
        String json_string = null;

        HashMap<String, String> nvps = getHtmlRequestMap(parms);
        try {
            nvps.put("VERSION", Utils.getReleaseVersion(mContext));
        } catch ( Exception ne ) {
            
        }

        url = url.replace("http://", "https://");    

        if (!Utils.isConnected(mContext)) {
            return feeds_resp;
        }

        MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder();
        requestBodyBuilder.setType(MultipartBody.FORM);


        Iterator it = nvps.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            requestBodyBuilder.addFormDataPart((String) pair.getKey(), (String) pair.getValue());
        }

        RequestBody requestBody = requestBodyBuilder.build();
        Request httpRequest = new okhttp3.Request.Builder()
                .url(url)
                .post(requestBody)
                .tag(url)
                .build();
        Response feeds_response = null;

        try {
            httpClient = getOkHttpClient();
            feeds_response = httpClient.newCall(httpRequest).execute();
            json_string = feeds_response.body().string();
        } catch (IOException ioe) {
            try {
                httpClient = getOkHttpClient();
                feeds_response = httpClient.newCall(httpRequest).execute();
                json_string = feeds_response.body().string();
            } catch (IOException ie) {
                return feeds_resp;
            }
        }

        if (feeds_response != null)
        if (feeds_response.isSuccessful()) {
            if (json_string != null)
                return json_string;
        }

        return feeds_resp;
    }

    /**
     * Posts to getmedias_v2 in a single attempt with no retry and decodes the reply into Media;
     * any decoding exception gives null.
     */
    public Media getProviderMediaV2(HashMap<String, String> parms) {

        Media feeds_resp = null;
        OkHttpClient httpClient;
        String json_string = null;
        String code = parms.get("CODE");
        String action =  parms.get("ACTION");

        // Keys are upper-cased here, so a caller's "code" or "action" entry goes out as CODE or
        // ACTION.
        HashMap<String, String> nvps = getHtmlRequestMap(parms);
        try {
            nvps.put("VERSION", Utils.getReleaseVersion(mContext));
        } catch ( Exception ne ) {
            
        }

        String url = mServerUrl + "/globalmedias" + "/". 
                     concat("getmedias_v2");

        url = url.replace("http://", "https://");    

        if (!Utils.isConnected(mContext)) {
            return feeds_resp;
        }

        MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder();
        requestBodyBuilder.setType(MultipartBody.FORM);


        Iterator it = nvps.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            requestBodyBuilder.addFormDataPart((String) pair.getKey(), (String) pair.getValue());
        }

        RequestBody requestBody = requestBodyBuilder.build();
        // The request has no tag, so cancelPending cannot cancel it.
        Request httpRequest = new okhttp3.Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        Response feeds_response = null;

        try {
            httpClient = getOkHttpClient();
            feeds_response = httpClient.newCall(httpRequest).execute();
            json_string = feeds_response.body().string();
        } catch (IOException ioe) {
            // A network failure ends the call at once with null.
            return feeds_resp;
        }

        if (feeds_response != null)
        if (feeds_response.isSuccessful()) {
            if (json_string != null)
                if(json_string != null){
                    Gson gson = new Gson();
                    try {
                        feeds_resp = gson.fromJson(json_string, Media.class);
                    } catch (Exception e) {
                         feeds_resp = null;
                    }
                }
        }

        return feeds_resp;
    }

    /**
     * Same flow as getProviderMediaV2 but against the get_provider_media endpoint; decoding errors
     * are swallowed and leave null.
     */
    public Media getProviderMedia(HashMap<String, String> parms) {
        Media feeds_resp = null;
        OkHttpClient httpClient;
        String json_string = null;
        String code = parms.get("CODE");
        String action =  parms.get("ACTION");

        HashMap<String, String> nvps = getHtmlRequestMap(parms);
        try {
            nvps.put("VERSION", Utils.getReleaseVersion(mContext));
        } catch ( Exception ne ) {
            
        }

        String url = mServerUrl + "/globalmedias" + "/". 
                     concat("get_provider_media");


        url = url.replace("http://", "https://");    

        if (!Utils.isConnected(mContext)) {
            return feeds_resp;
        }

        MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder();
        requestBodyBuilder.setType(MultipartBody.FORM);


        Iterator it = nvps.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            requestBodyBuilder.addFormDataPart((String) pair.getKey(), (String) pair.getValue());
        }

        RequestBody requestBody = requestBodyBuilder.build();
                Request httpRequest = new okhttp3.Request.Builder()
                        .url(url).post(requestBody).build();
                Response feeds_response = null;

                try {

                      httpClient = getOkHttpClient();
                      feeds_response = httpClient.newCall(httpRequest).execute();
                      json_string = feeds_response.body().string();
                } catch (IOException ioe) {
                    return feeds_resp;
                }

                if (feeds_response != null)
                if (feeds_response.isSuccessful()) {
                    if (json_string != null)
                        if(json_string != null){
                            Gson gson = new Gson();
                            try{
                                feeds_resp = gson.fromJson(json_string, Media.class);
                            }catch (Exception e){

                            }
                        }
                }

        return feeds_resp;
    }

    /**
     * Tries a dedicated host first and falls back to the feeds path on mServerUrl whenever the
     * first attempt fails, on any network type; both attempts send a fixed VERSION value.
     */
    public JSONObject notifyReading(HashMap<String, String> parms) {

        JSONObject json_resp = null;

        List<BasicNameValuePair> nvps = getHtmlRequest( parms );
        nvps.add(new BasicNameValuePair("VERSION", "6.48"));

        if (Utils.isConnected(mContext)) {
        	
        	// The URL is built only when connected, so an offline call makes no request at all.
        	String url = "https://new.media-backend.example/feeds" + "/". 
        	                     concat("notify_reading");

        	HttpEntity responseEntity = sendSecure(url, nvps);
            		
        	if (responseEntity == null) {
        		url = mServerUrl+ "/feeds" + "/". 
        		              concat("notify_reading");
        		responseEntity = sendSecure(url, nvps);
        	}
            if (responseEntity != null) {		
                json_resp = mParser.parseResponse(responseEntity);	
            }
        }

        return json_resp;
    }
    
    /**
     * Same two-host pattern as notifyReading, for the topicstats notify_topic endpoint.
     */
    public JSONObject notifyTopic(HashMap<String, String> parms) {

        JSONObject json_resp = null;

        List<BasicNameValuePair> nvps = getHtmlRequest( parms );
        nvps.add(new BasicNameValuePair("VERSION", "6.48"));
        String url = "";
        
        if (Utils.isConnected(mContext)) {
        	
        	url = "https://new.media-backend.example/topicstats" + "/". 
        	                     concat("notify_topic");

        	HttpEntity responseEntity = sendSecure(url, nvps);
            		
        	if (responseEntity == null) {
        		url = mServerUrl+ "/topicstats" + "/". 
        	                     concat("notify_topic");
        		responseEntity = sendSecure(url, nvps);
        	}
            if (responseEntity != null) {		
                json_resp = mParser.parseResponse(responseEntity);	
            }
        }
        return json_resp;
    }

    /**
     * Fetches a token over the Apache path and decodes the body into a generic map, with Gson's
     * default types: JSON numbers become Double and objects become nested maps. Any read or
     * decoding error returns null.
     */
    public LinkedTreeMap<?, ?> getToken(HashMap<String, String> parms) {
        LinkedTreeMap<?, ?> resultData = null;

        // VERSION is written into the caller's own map, so the caller sees the extra entry after
        // the call; if the version is null or empty, getHtmlRequest filters it out.
        parms.put("VERSION",Utils.getReleaseVersion(mContext));
        
        List<BasicNameValuePair> nvps = getHtmlRequest( parms );

        String url = (mServerUrl + "/feedcomments" + "/get_token").replace("http://", "https://");

        if (Utils.isConnected(mContext)) {

            HttpEntity responseEntity = sendSecure(url, nvps);
            
            // The retry uses a fixed base address and runs only on Wi-Fi after a failed first
            // attempt.
            if (responseEntity == null && Utils.isNetworkTypeWifi(mContext)) {
                url = "https://media-backend.example" + "/feedcomments" + "/get_token";
                url = url.replace("http://", "https://");
                responseEntity = sendSecure(url, nvps);
            }
            if (responseEntity != null) {
                try {
                    // Reads the whole entity into a string before decoding, because Gson is given
                    // text rather than a stream.
                    String json_string = retrieveInputString(responseEntity);
                    resultData = gson.fromJson(json_string, LinkedTreeMap.class);
                 } catch (IOException e) {

                } catch (JsonSyntaxException jse) {

                } catch (IllegalStateException e) {

                }
            }
        }

        return resultData;
    }

    /**
     * Posts a multipart form to any URL in a single attempt and decodes the reply into a map. The
     * request is tagged with TAG, so a cancelPending call (for example from pullComments) makes it
     * fail and return null.
     */
    public Map< String, Object > genericRequest(String url, HashMap<String, String> parms) {
        Map< String, Object > resultData = null;

        HashMap<String, String> nvps = getHtmlRequestMap(parms);
        try {
            nvps.put("VERSION", Utils.getReleaseVersion(mContext));
        } catch ( Exception ne ) {
            
        }
        
        url = "" + url;
        url = url.replace("http://", "https://");

        if (!Utils.isConnected(mContext)) {
            return resultData;
        }

        MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder();
        requestBodyBuilder.setType(MultipartBody.FORM);


        Iterator it = nvps.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            requestBodyBuilder.addFormDataPart((String) pair.getKey(), (String) pair.getValue());
        }

        RequestBody requestBody = requestBodyBuilder.build();
        Request request = new okhttp3.Request.Builder()
                .url(url)
                .post(requestBody)
                .tag(TAG)
                .build();
        Response response = null;
        String json_string = null;

        try {
            response = getOkHttpClient().newCall(request).execute();
            json_string = response.body().string();
           
        } catch (IOException e) {
            // A call cancelled through cancelPending surfaces here as an IOException, so it also
            // returns null.
            return resultData;
        }

        if (response != null)
        if (response.isSuccessful()) {
            if (json_string != null)
                try {
                    // Decoding as LinkedTreeMap keeps the JSON key order; numbers arrive as
                    // Double.
                    resultData = gson.fromJson(json_string, LinkedTreeMap.class);
                } catch (JsonSyntaxException jse) {

                } catch (IllegalStateException e) {

                }
        }

        return resultData;
    }

    /**
     * Cancels outstanding TAG-tagged OkHttp calls and then pulls comments over the Apache path,
     * which cancelPending does not reach; on failure it retries once against a fixed base when on
     * Wi-Fi.
     */
    public LinkedTreeMap<?, ?> pullComments(HashMap<String, String> parms) {
        LinkedTreeMap<?, ?> resultData = null;

        List<BasicNameValuePair> nvps = getHtmlRequest( parms );
        // Runs before the connectivity check, so pending calls are cancelled even when the pull
        // itself is skipped.
        cancelPending();
        nvps.add(new BasicNameValuePair("VERSION", Utils.getReleaseVersion(mContext)));

        String url = mServerUrl + "/feedcomments" + "/pull";
        url = url.replace("http://", "https://");

        if (!Utils.isConnected(mContext)) {
            return resultData;
        }

        HttpEntity responseEntity = sendSecure(url, nvps);
        
        if (responseEntity == null && Utils.isNetworkTypeWifi(mContext)) {
            url = "https://media-backend.example" + "/feedcomments" + "/pull";
            url = url.replace("http://", "https://");
            responseEntity = sendSecure(url, nvps);
        }
        if (responseEntity != null) {
            try {
                String json_string = retrieveInputString(responseEntity);
                resultData = gson.fromJson(json_string, LinkedTreeMap.class);
             } catch (IOException e) {

            } catch (JsonSyntaxException jse) {

            } catch (IllegalStateException e) {

            }
        }

        return resultData;
    }

    /**
     * Uploads a comment as a multipart form, with an optional media file and thumbnail; progress
     * for the media part is reported through progressListener. A single attempt is made, and null
     * is returned on a network error, a non-2xx status or bad JSON.
     */
    public HashMap<String, Object> postComment(HashMap<String, String> parms, CountingFileRequestBody.ProgressListener progressListener) {
        HashMap<String, Object> resultData = null;

        HashMap<String, String> nvps = getHtmlRequestMap(parms);
        nvps.put("VERSION", Utils.getReleaseVersion(mContext));

        String url = mServerUrl + "/feedcomments" + "/".concat("push");
        url = url.replace("http://", "https://");  

        if (!Utils.isConnected(mContext)) {
            return resultData;
        }

        // Picks the app folder on external storage when it is mounted, otherwise the internal
        // cache directory, and creates it if missing.
        File cache_dir; 
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            cache_dir = new File(Environment.getExternalStorageDirectory(),
                        mContext.getString(R.string.app_dir));
        } else {
            cache_dir = mContext.getCacheDir();
        }

        if (!cache_dir.exists())
            cache_dir.mkdirs();
        
        String media_type = null;
        String filename = null;
        String filepath = null;
        String filepath_thumb = null;

        // The MEDIA_* keys are looked up in upper case because getHtmlRequestMap upper-cased them,
        // so callers may pass them in any case.
        if (nvps.containsKey("MEDIA_FILETYPE"))
            media_type = nvps.get("MEDIA_FILETYPE");

        if (nvps.containsKey("MEDIA_FILENAME"))
            filename = nvps.get("MEDIA_FILENAME");

        if (nvps.containsKey("MEDIA_FILEPATH"))
            filepath = nvps.get("MEDIA_FILEPATH");

        if (nvps.containsKey("MEDIA_VIDEOTHUMB"))
            filepath_thumb = nvps.get("MEDIA_VIDEOTHUMB");

        MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder();
        requestBodyBuilder.setType(MultipartBody.FORM);


        // The media part is added only when path and name are non-empty, a type is given and the
        // file exists; otherwise the comment is posted without an attachment.
        if ( filepath != null  
                 && !filepath.equals("")
                 && filename != null 
                 && !filename.equals("") 
                 && (media_type != null) ) {

            // Resolves the path against the filesystem root, so a relative value such as
            // sdcard/a.mp4 becomes /sdcard/a.mp4.
            File file = new File("/", filepath);
            if (file.exists()) {
                requestBodyBuilder.addFormDataPart("media", filename,
                    new CountingFileRequestBody(file, media_type, progressListener));
            }
        }

        // The thumbnail also needs a filename and media type, though it is always sent as
        // image/png; its part name is the thumbnail path plus ".png", so /x/t becomes /x/t.png.
        if ( filepath_thumb != null  
                 && !filepath_thumb.equals("")
                 && filename != null 
                 && !filename.equals("") 
                 && (media_type != null) ) {

            File file = new File(filepath_thumb);
            if (file.exists()) {
                requestBodyBuilder.addFormDataPart("thumb", filepath_thumb + ".png",
                      new CountingFileRequestBody(file, "image/png", null));
            }
        }

        // All fields, including the MEDIA_* entries used above, are also sent as plain text parts.
        Iterator it = nvps.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            requestBodyBuilder.addFormDataPart((String) pair.getKey(), (String) pair.getValue());
        }

        RequestBody requestBody = requestBodyBuilder.build();
        Request request = new okhttp3.Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        Response response = null;
        
        
        try {
            response = getOkHttpClient().newCall(request).execute();
            // The body is read inside the same try, so a read failure also ends in a null result.
            String json_string = response.body().string();

            if (response != null && response.isSuccessful() && json_string != null) {
                try {
                    resultData = gson.fromJson(json_string, HashMap.class);
                } catch (JsonSyntaxException jse) {

                } catch (IllegalStateException e) {

                }
            }

        } catch (IOException e) {
        }

        return resultData;
    }

    /**
     * Uploads a profile image taken from the cache directory by file name, together with the form
     * fields. The MIME type comes from the extension: ".png" gives PNG, ".jpg" or ".jpeg" gives
     * JPEG, and anything else falls back to PNG. The match is case-sensitive, so "me.JPG" is sent
     * as PNG.
     */
    public HashMap<String, Object> postAvatar(HashMap<String, String> parms, String filename) {
        HashMap<String, Object> resultData = null;
        HashMap<String, String> nvps = getHtmlRequestMap(parms);
        nvps.put("VERSION", Utils.getReleaseVersion(mContext));

        String url = mServerUrl + "/feedcomments" + "/".concat("update_profile");
        url = url.replace("http://", "https://");

        if (!Utils.isConnected(mContext)) {
            return resultData;
        }

        // The same directory choice as postComment, and here it matters: the image is looked up
        // inside this folder.
        File cache_dir; 
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            cache_dir = new File(Environment.getExternalStorageDirectory(),
                        mContext.getString(R.string.app_dir));
        } else {
            cache_dir = mContext.getCacheDir();
        }

        if (!cache_dir.exists())
            cache_dir.mkdirs();

        MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder();
        requestBodyBuilder.setType(MultipartBody.FORM);


        if ( filename != null 
                 && !filename.equals("") ) {

            // If the file does not exist, the request still goes out, only without an image part.
            File file = new File(cache_dir, filename);
            if (file.exists()) {
                if (filename.endsWith(".png")) {
                     requestBodyBuilder.addFormDataPart("image", filename, RequestBody.create(FeedAgent.MEDIA_TYPE_PNG, file));
                } else if (filename.endsWith(".jpg") || filename.endsWith(".jpeg")) {
                    requestBodyBuilder.addFormDataPart("image", filename, RequestBody.create(FeedAgent.MEDIA_TYPE_JPG, file));
                } else {
                    requestBodyBuilder.addFormDataPart("image", filename, RequestBody.create(FeedAgent.MEDIA_TYPE_PNG, file));
                }
            }
        }

        Iterator it = nvps.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            requestBodyBuilder.addFormDataPart((String) pair.getKey(), (String) pair.getValue());
        }

        RequestBody requestBody = requestBodyBuilder.build();
        Request request = new okhttp3.Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        Response response = null;
        
        
        try {
            response = getOkHttpClient().newCall(request).execute();
            String json_string = response.body().string();

            if (response != null && response.isSuccessful() && json_string != null) {
                try {
                    resultData = gson.fromJson(json_string, HashMap.class);
                } catch (JsonSyntaxException jse) {

                } catch (IllegalStateException e) {

                }
            }

        } catch (IOException e) {
        }

        return resultData;
    }

    /**
     * Posts an abuse report as a plain multipart form tagged with TAG, so a later cancelPending
     * can cancel it; null on any failure.
     */
    public HashMap<String, Object> notifyAbuse(HashMap<String, String> parms) {
        HashMap<String, Object> resultData = null;

        HashMap<String, String> nvps = getHtmlRequestMap(parms);
        nvps.put("VERSION", Utils.getReleaseVersion(mContext));

        String url = mServerUrl + "/feedcomments" + "/".concat("notify_abuse");
        url = url.replace("http://", "https://");  

        if (!Utils.isConnected(mContext)) {
            return resultData;
        }

        MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder();
        requestBodyBuilder.setType(MultipartBody.FORM);


        Iterator it = nvps.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            requestBodyBuilder.addFormDataPart((String) pair.getKey(), (String) pair.getValue());
        }

        RequestBody requestBody = requestBodyBuilder.build();
        Request request = new okhttp3.Request.Builder()
                .url(url)
                .post(requestBody)
                .tag(TAG)
                .build();
        Response response = null;
        
        
        try {
            response = getOkHttpClient().newCall(request).execute();
            String json_string = response.body().string();

            if (response != null && response.isSuccessful() && json_string != null) {
                try {
                    resultData = gson.fromJson(json_string, HashMap.class);
                } catch (JsonSyntaxException jse) {

                } catch (IllegalStateException e) {

                }
            }

        } catch (IOException e) {
        }

        return resultData;
    }

    /**
     * Sends a station submission and returns only the RESP string from the reply, or null when the
     * request fails or the field is missing.
     */
    public String submitStation(HashMap<String, String> parms) {

        String json_resp = null;

        List<BasicNameValuePair> nvps = getHtmlRequest( parms );
        
        nvps.add(new BasicNameValuePair("VERSION", Utils.getReleaseVersion(mContext)));

        String url = mServerUrl + "/globalmedias" + "/". 
                     concat("addstation");
 
        HttpEntity responseEntity = sendSecure(url, nvps);

        // A failed first attempt is sent once more, and only on Wi-Fi.
        if (responseEntity == null && Utils.isNetworkTypeWifi(mContext)) {
            url = mServerUrl + "/globalmedias" + "/". 
                  concat("addstation");
             
            responseEntity = sendSecure(url, nvps);
        }

        if (responseEntity != null) {       
            JSONObject resp = mParser.parseResponse(responseEntity);
            if (resp != null) {
                try {
                    json_resp = resp.getString("RESP");
                } catch (JSONException e) {
                    Log.d(TAG, "No RESP field ");
                }
            }
        }

        return json_resp;
    }

    /**
     * Fetches a country's media list, caches the whole response text in Settings under the country
     * value, and returns the parsed JSON or null. There is no connectivity check; an offline call
     * fails inside sendSecure and returns null.
     */
    public JSONObject getCountryMedia(HashMap<String, String> parms) {

        List<BasicNameValuePair> nvps = getHtmlRequest( parms );
        
        // Read with the lowercase key "country", straight from the caller's map and before any
        // upper-casing, so callers must use that exact key.
        String country = parms.get("country");

        nvps.add(new BasicNameValuePair("VERSION", Utils.getReleaseVersion(mContext)));

        String url = mServerUrl + "/globalmedias" + "/". 
                     concat("getmedias");
        HttpEntity responseEntity = sendSecure(url, nvps);
        mSignature = null;

        if (responseEntity == null && Utils.isNetworkTypeWifi(mContext)) {
            url = mServerUrl + "/globalmedias" + "/". 
                  concat("getmedias");
             
            responseEntity = sendSecure(url, nvps);
        }

        if (responseEntity != null) {       
            JSONObject resp = mParser.parseResponse(responseEntity);            
            
            if (resp != null) {
               this.mSettings.saveCountryMedia(country, resp.toString());
            
                return resp;  
            }           
        }

        return null;
    }

    /**
     * Copies entries into a new map with upper-cased keys, skipping null and empty values. Keys
     * that differ only in case, such as "id" and "ID", collapse into one, and which value wins
     * depends on HashMap iteration order. A null key throws NullPointerException at toUpperCase.
     */
    public HashMap<String, String> getHtmlRequestMap(HashMap<String, String> parms) {
        HashMap<String, String> map = new HashMap<String, String>();

        Iterator< Entry<String, String> > it2 = parms.entrySet().iterator();
        while (it2.hasNext()) {
            Entry<String, String> myEntry = it2.next();

            if (myEntry != null &&
                    myEntry.getValue() != null &&
                    myEntry.getValue().compareTo("") != 0) {
                map.put(myEntry.getKey().toUpperCase(), myEntry.getValue());
            }
        }

        return map;
    }

    /**
     * Same filtering as getHtmlRequestMap, but into a list, so keys that differ only in case are
     * both kept and sent twice.
     */
    public List<BasicNameValuePair> getHtmlRequest(HashMap<String, String> parms) {
        List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

        Iterator< Entry<String, String> > it2 = parms.entrySet().iterator();
        while (it2.hasNext()) {
            Entry<String, String> myEntry = it2.next();

            if (myEntry != null && 
                    myEntry.getValue() != null && 
                    myEntry.getValue().compareTo("") != 0) {
                nvps.add(new BasicNameValuePair(myEntry.getKey().toUpperCase(), 
                                                myEntry.getValue()));
            }
        }

        return nvps;
    }

    /**
     * Cancels calls on the shared dispatcher whose tag equals TAG, first those still queued and
     * then those running; the threads waiting on them get an IOException.
     */
    public void cancelPending()
    {
        
        for (Call call : getOkHttpClient().dispatcher().queuedCalls()) {
            if (TAG.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : getOkHttpClient().dispatcher().runningCalls()) {
            if (TAG.equals(call.request().tag())) {
                call.cancel();
            }
        }
        
    }




    /**
     * Posts a URL-encoded form through the shared Apache client, with a 50-second connect timeout
     * and a 45-second socket timeout. It returns the entity only for status 200 exactly, so even
     * other 2xx codes count as failure; any exception is logged and gives null. The caller must
     * consume the returned entity.
     */
    public HttpEntity sendSecure(String url, List<BasicNameValuePair> nvps) {
           
       HttpParams httpParameters = new BasicHttpParams();
       HttpConnectionParams.setConnectionTimeout(httpParameters, 50000);
       HttpConnectionParams.setSoTimeout(httpParameters, 45000);
       HttpPost httppost = new HttpPost(url);       
       
       // setParams replaces the parameters on the shared client each call, so the timeouts set
       // here apply to whatever request uses it next.
       DefaultHttpClient httpclient = HttpClientFactory.getThreadSafeClient();
       httpclient.setParams(httpParameters);
        
       HttpEntity responseEntity = null;
        
       try {                    
         // Values are encoded as UTF-8 in the form body.
         httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
         HttpResponse response = httpclient.execute(httppost);                
         Log.i(TAG, "response StatusLine: " + response.getStatusLine().toString());
         responseEntity = response.getEntity();
         Log.i(TAG, "Set response to responseEntity");
         StatusLine stat = response.getStatusLine();
         int status = stat.getStatusCode();
         
         if (status != 200) { // uri not found or error or forbidden
        	 responseEntity = null;
         }
        } catch (Exception e) {
         // something went wrong, connection with the server error
           Log.e(TAG, "Request Failed: " + e.getMessage());
           responseEntity = null;
          }
        return responseEntity;
    }

    /**
     * Reads the entity stream in 512-byte chunks into memory and decodes it with the platform
     * default charset, which on Android is UTF-8. Any read failure is rethrown as a new
     * IOException with a generic message, without the original cause.
     */
    protected String retrieveInputString(HttpEntity httpEntity) throws IOException {

        try {
            // Retrieve content as stream
            InputStream httpStream = httpEntity.getContent();
            byte[] sBuffer = new byte[512];

            // Read and write to output stream
            ByteArrayOutputStream content = new ByteArrayOutputStream();

            int readBytes = 0;

            while ((readBytes = httpStream.read(sBuffer)) != -1) {
                content.write(sBuffer, 0, readBytes);
            }
            
            // Read retrieved content as String
            String json_string = new String(content.toByteArray());

            return json_string;

        } catch (IOException io) {
            throw new IOException("Problem communicating with the server");
        }
    }

    /**
     * Created lazily and shared by all FeedAgent instances, so one dispatcher sees every OkHttp
     * call; that is what lets cancelPending find calls made by other methods.
     */
    static OkHttpClient okHttpClient;

    /**
     * Builds the client on first use with 60-second connect and read timeouts, then returns the
     * same instance on every later call.
     */
    public static OkHttpClient getOkHttpClient() {
        if( okHttpClient != null){
            return okHttpClient;
        }
        
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        okHttpClient = builder.connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        return okHttpClient;
    }
}
