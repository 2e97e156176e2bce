package com.welbezo.service.api;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.syvibex.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

/**
 * 获取json类型数据的基础类
 * <p/>
 * 本类所有请求都为get，如果use cache ，直接调用 getCacheKey 方法即可实现。
 */
public class GsonBaseRequestGet<T> extends Request<T> {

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
     * Shared by every instance of this class. setGson replaces it for all later parses.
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

    protected final Type clazz;

    protected long mCacheExp = CACHE_DEFAULT_EXP;

    /***
     * Should be as full url include protocol and host and request path
     *
     * @param url       should as full url or short url
     * @param clazz     prase json type
     * @param listener
     * @param eListener
     */
    public GsonBaseRequestGet(String url, Type clazz, Response.Listener<T> listener,
                              Response.ErrorListener eListener) {
        super(Method.GET, url, eListener);
        // Each attempt waits up to 20 000 ms. The retry count and backoff stay at Volley's
        // defaults.
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.clazz = clazz;
        this.listener = listener;
    }




    /**
     * Set cache key and expires time when caching enable.
     *
     * @param exp in millis when The key mark for data
     */
    public void setCacheExpirationTime(long exp) {
        // There is no getCacheKey override, so the key is Volley's default built from the URL.
        // Parameters must be in the URL to get separate entries. 0 and -1 have special meaning;
        // see parseCacheHeaders.
        mCacheExp = exp;
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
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
        // 0 keeps the server's cache headers. Any other value is a lifetime in milliseconds from
        // now.
        if (expirationTime == CACHE_DEFAULT_EXP)
            return HttpHeaderParser.parseCacheHeaders(response);

        long now = System.currentTimeMillis();

        if (expirationTime == CACHE_IGNORE_EXP)
            expirationTime = CACHE_MAX_AGE;

        // Soft and hard expiry are equal. With exp = 60 000, the entry expires one minute after
        // now.
        long softExpire = now + expirationTime;
        long ttl = now + expirationTime;

        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        // With no ETag, Volley cannot revalidate the entry, so it is fetched again in full.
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
