package com.welbezo.service.api.oauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welbezo.model.oauth.AccessToken;
import com.welbezo.service.api.GsonBaseRequest;
import com.welbezo.utilities.Utilities;
import com.syvibex.utils.LogUtils;

import java.util.concurrent.Callable;

/**
 * Manages the OAuth token requests to the beacon API
 *
 */
public class OAuthManager {

/////////////////////////////////////DEFAULT VARIABLES/////////////////////////////////////////
    public static String OAUTH_TOKEN_SHARED_PREFERENCE = "OAuth_token";
    /**
     * Production and staging tokens are kept under separate keys, so switching environment never
     * reuses or overwrites the other environment's token.
     */
    public static String OAUTH_TOKEN_STAGING_SHARED_PREFERENCE = "OAuth_token staging";

/////////////////////////////////////INSTANCE VARIABLES/////////////////////////////////////////
    private String mClientId;
    private String mClientSecret;
    private String mIdentifier;
    private String mVersion;
    /**
     * Replaces BASE_URL and BASE_STAGING_URL when not null.
     */
    private String mBaseUrl;

/////////////////////////////////////SERVICE VARIABLES/////////////////////////////////////////
    private SharedPreferences mSharedPreferences;
    private RequestQueue mRequestQueue;
    private static Context mApplicationContext;

/////////////////////////////////////CONSTANTS/////////////////////////////////////////
    private static String NO_TOKEN = "no token";
    /**
     * Appended to the chosen base in composeUrl, giving BASE_URL + "/oauth/client" for production.
     */
    private static String GET_TOKEN_URL = "/oauth/client";
    private static String BASE_URL = "https://connect.beaconvendor.example";
    private static String BASE_STAGING_URL = "https://staging.beaconvendor.example";
/////////////////////////////////////CONSTRUCTORS/////////////////////////////////////////

    /**
     * Constructor to initialize the Oauth manager object
     *
     * @param clientId           The client Id of the application
     * @param clientSecret       The client secret of the application
     * @param version            The client version curently in use
     * @param identifier         The client identifier
     * @param context            The application context
     * @param requestQueue       The volley request queue
     * @param baseUrl            The server's base url, or null for the default ones
     */
    public OAuthManager(
            String clientId,
            String clientSecret,
            String version,
            String identifier,
            Context context,
            RequestQueue requestQueue,
            String baseUrl){
        LogUtils.LOG("OAuth manager instantiated");
        //set instance variables
        this.mClientId = clientId;
        this.mClientSecret = clientSecret;
        this.mVersion = version;
        this.mIdentifier = identifier;
        this.mApplicationContext = context;
        // This is the app-wide default preferences file, so the two token keys share it with any
        // other settings stored there.
        this.mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.mRequestQueue = requestQueue;
        this.mBaseUrl = baseUrl;
    }
/////////////////////////////////////PUBLIC METHODS/////////////////////////////////////////

    /**
     * Method for authenticating and requesting data from the API
     *
     * @param delegate          The function to execute after successful authentication
     * @param tokenExpired      Whether a new token must be requested before executing the delegate
     * @param isProduction      Whether the request is sent to production or staging environment
     */
    public void checkTokenAndExecuteRequest(
            final Callable<Integer> delegate,
            boolean tokenExpired,
            final boolean isProduction) {
        // The delegate runs synchronously only when a token is stored and the caller says it has
        // not expired. Otherwise it runs later from the token response callback. Expiry is never
        // read from the token itself; the caller decides.
        // Get the current access token
        AccessToken accessToken = getAccessToken(isProduction);
        // if the current access token is not null
        if (accessToken != null) {
            // check if the token has expired
            if (!tokenExpired) {
                try {
                    // the token is still valid, so send the request
                    delegate.call();
                } catch (Exception e) {
                    // Exceptions from the delegate are logged and dropped, and its Integer result
                    // is ignored.
                    LogUtils.LOG("Failed to executing the delegate function");
                }
            } else {
                // the token has expired
                // Hence send a token request and wait for response
                authenticateAndExecuteRequest(delegate, isProduction);
            }
        } else { // the current access token is null
            // so we need to send a new token request before we can proceed
            authenticateAndExecuteRequest(delegate, isProduction);
        }
    }

    /**
     * Method for requesting access token
     *
     * @param delegate          The function that will be executed after successfully getting the access
     *                          token
     * @param isProduction      Whether the request is sent to production or staging environment
     */
    public void authenticateAndExecuteRequest(final Callable<Integer> delegate, final boolean isProduction) {
        // replace the old token with the new one
        LogUtils.LOG("Request new access token");
        GsonBaseRequest<AccessToken> accessTokenRequest = buildAuthTokenRequest(
                new Response.Listener<AccessToken>() {
                    @Override
                    public void onResponse(AccessToken accessToken) {
                        Gson gson = new Gson();
                        String accessTokenString = gson.toJson(accessToken);
                        // The token is saved before the delegate runs, so a delegate that calls
                        // getAccessToken sees the new token. apply() updates the in-memory
                        // preferences at once and writes to disk in the background.
                        mSharedPreferences
                                    .edit()
                                    .putString(
                                            isProduction ?
                                                    OAUTH_TOKEN_SHARED_PREFERENCE:
                                                    OAUTH_TOKEN_STAGING_SHARED_PREFERENCE,
                                            accessTokenString)
                                    .apply();
                            try {
                                // successfully execute the saved delegate function
                                delegate.call();
                            } catch (Exception e) {
                                LogUtils.LOG("Failed to executing the delegate function");
                            }
                        }
                    },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the delegate is never called and nothing is retried. Any
                        // previously stored token stays in place.
                        LogUtils.LOG("Response failed");
                    }
                },
                isProduction
        );
        // add the newly built request which contains the listeners to the request queue
        mRequestQueue.add(accessTokenRequest);
    }

    /**
     * Request that requests an access token from the API
     *
     * @param successHandler  The function to be called after a successful request
     * @param errorHandler    The function to be called after a failed request
     * @param isProduction    Whether the request is sent to production or staging environment
     * @return the request that request for an access token from the API
     */
    public GsonBaseRequest<AccessToken> buildAuthTokenRequest(
            Response.Listener<AccessToken> successHandler,
            Response.ErrorListener errorHandler,
            boolean isProduction) {

        // A new body is built for every token request. "OAUTH_TOKEN" is sent as the body's
        // function field.
        JsonObject jsonBody = getTokenJsonBody("OAUTH_TOKEN");
        // Build the request that requests for the access token
        return new GsonBaseRequest<AccessToken>(
                composeUrl(isProduction),
                jsonBody,
                AccessToken.class,
                successHandler,
                errorHandler);
    }

    /**
     * Method to return the access token from the shared preferences file
     *
     * @param isProduction Whether the request is sent to production or staging environment
     * @return The access token
     */
    public AccessToken getAccessToken(boolean isProduction) {
        Gson gson = new Gson();
        String accessTokenString = mSharedPreferences.getString(
                isProduction ?
                OAUTH_TOKEN_SHARED_PREFERENCE:
                OAUTH_TOKEN_STAGING_SHARED_PREFERENCE,
                NO_TOKEN);

        // Null means no token is stored for the chosen environment. Otherwise the stored JSON is
        // turned back into an AccessToken with Gson.
        AccessToken accessToken = null;
        if (accessTokenString != NO_TOKEN){
            accessToken = gson.fromJson(accessTokenString, AccessToken.class);
        }
        return accessToken;
    }

/////////////////////////////////////PRIVATE METHODS/////////////////////////////////////////

    /**
     * Method for creating the JSON body required for getting the new access token
     *
     * @param function  The function to route the request through OAuth on the API
     * @return the JSON object containing the parameters need to request for an access token
     */
    private JsonObject getTokenJsonBody(String function) {
        System.out.println("Device Id is " + Utilities.getUniqueId(mApplicationContext));
        JsonObject jsonObject = new JsonObject();
        JsonObject jsonParams = new JsonObject();
        jsonObject.add("parameters", jsonParams);
        jsonObject.addProperty("function", function);
        jsonObject.addProperty("client_id", mClientId);
        jsonObject.addProperty("client_secret", mClientSecret);
        jsonObject.addProperty("installid", Utilities.getUniqueId(mApplicationContext));
        jsonObject.addProperty("version", mVersion);
        jsonObject.addProperty("identifier", mIdentifier);
        // This is the OAuth 2.0 client credentials grant: only the client id and secret
        // authenticate, with no user involved.
        jsonObject.addProperty("grant_type", "client_credentials");
        return jsonObject;
    }

    /**
     * Method to compose the URL for sending the OAuth token request
     *
     * @param isProduction whether or not the request is going out to the production or staging url
     * @return The request url
     */
    private String composeUrl(boolean isProduction) {
        // Staging requests go to BASE_STAGING_URL + "/oauth/client". Staging and production differ
        // only in the base URL.
        if (mBaseUrl != null) {
            return mBaseUrl + GET_TOKEN_URL;
        } else if (isProduction) {
            return BASE_URL + GET_TOKEN_URL;
        } else {
            return BASE_STAGING_URL + GET_TOKEN_URL;
        }
    }
}
