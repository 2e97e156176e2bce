package com.welbezo.service.api;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.syvibex.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

/**
 * 获取json类型数据的基础类
 * <p/>
 * 本类所有请求都为post，如果use cache ，需要调用 getCacheKey 方法。
 */
public class GsonBaseRequest<T> extends Request<T> {

    /**
     * 调试热开关
     */
    public static final boolean DEBUG = true;


    /***
     * Network request timeout in milliseconds
     */
    public static final int TIMEOUT_MS = 1000 * 20;

    /**
     * Default value of under cache config, uses the server cache headers
     */
    public static final int CACHE_DEFAULT_EXP = 0;

    /**
     * Max value of under cache config
     */
    public static final long CACHE_MAX_AGE = 1492154928L;


    /**
     * Cache for {@link #CACHE_MAX_AGE}
     */
    public static final int CACHE_IGNORE_EXP = -1;

    /**
     * Shared by every instance of this class. setGson replaces it for all later parses, including
     * requests already in the queue.
     */
    protected static Gson mGson = new Gson();

    /***
     * 变体，通过定制Gson改变其属性,比如忽略null值
     *
     * @param gson
     */
    public static void setGson(Gson gson) {
        mGson = gson;
    }

    protected final Response.Listener<T> listener;

    protected final JsonObject body;
    protected final Type clazz;

    protected long mCacheExp = CACHE_DEFAULT_EXP;

    /***
     * Should be as full url include protocol and host and request path
     *
     * @param url       should as full url or short url
     * @param body      request param
     * @param clazz     prase json type
     * @param listener
     * @param eListener
     */
    public GsonBaseRequest(String url, JsonObject body, Type clazz, Response.Listener<T> listener,
                           Response.ErrorListener eListener) {
        super(Method.POST, url, eListener);
        // Each attempt waits up to 20 000 ms. The retry count and backoff stay at Volley's
        // defaults.
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.body = body;
        this.clazz = clazz;
        this.listener = listener;
    }


    /**
     * POST requests share the url, so the body's function name is part of the cache key.
     *
     * @return
     */
    @Override
    public String getCacheKey() {
        // All requests share one URL, so the body's "function" member keeps their cache entries
        // apart. Its JSON form is appended, so a string value keeps its quotes. A body without
        // that member gets the suffix "null", and all such requests share one key.
        return super.getCacheKey() + "/" + body.get("function");
    }

    /**
     * Set cache key and expires time when caching enable.
     *
     * @param exp in millis when The key mark for data
     */
    public void setCacheExpirationTime(long exp) {
        mCacheExp = exp;
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // DEBUG is fixed at true, so every URL and request body is logged.
        if (DEBUG) {
            LogUtils.LOG("url :" + getUrl());
            LogUtils.LOG("body :" + body.toString());
        }
        return body.toString().getBytes();
    }


    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Volley falls back to ISO-8859-1 when the Content-Type header names no charset.
            String json = new String(
                    response.data, HttpHeaderParser.parseCharset(response.headers));
            if (DEBUG) {
                LogUtils.LOG("response :" + json);
            }
            // Only charset and JSON syntax errors are turned into a ParseError for the error
            // listener.
            return Response.success(
                    mGson.fromJson(json, clazz),
                    parseCacheHeaders(response, mCacheExp));


        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }


    /**
     * Builds a cache entry expiring after the given time; 0 uses the server headers, -1 uses {@link #CACHE_MAX_AGE}.
     */
    public static Cache.Entry parseCacheHeaders(NetworkResponse response, long expirationTime) {
        // 0 keeps the server's cache headers. Any other value is a lifetime in milliseconds
        // counted from now.
        if (expirationTime == CACHE_DEFAULT_EXP)
            return HttpHeaderParser.parseCacheHeaders(response);

        long now = System.currentTimeMillis();

        if (expirationTime == CACHE_IGNORE_EXP)
            expirationTime = CACHE_MAX_AGE;

        // Soft and hard expiry are equal, so the entry is never served stale while a refresh runs.
        // With exp = 60 000, both fall one minute after now. A negative value other than -1 gives
        // an entry that is already expired.
        long softExpire = now + expirationTime;
        long ttl = now + expirationTime;

        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        // With no ETag and no last-modified time, Volley sends no conditional headers, so an
        // expired entry is fetched again in full.
        entry.etag = null;
        entry.softTtl = softExpire;
        entry.ttl = ttl;
        entry.serverDate = now;
        entry.responseHeaders = response.headers;

        return entry;
    }


    @Override
    protected void deliverResponse(T response) {
        // A null listener is allowed. The parsed result is then dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }



}
