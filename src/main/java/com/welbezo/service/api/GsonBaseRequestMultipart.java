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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * 获取json类型数据的基础类
 * <p/>
 * 本类所有请求都为post，上传日志文件。
 */
public class GsonBaseRequestMultipart<T> extends Request<T> {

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

    /**
     * Field initializers run after super(...) returns and before the constructor body, so the
     * builder exists when buildMultipartEntity adds parts.
     */
    MultipartEntityBuilder entity = MultipartEntityBuilder.create();

    /***
     * Should be as full url include protocol and host and request path
     *
     * @param logAbsolutePath local log file directory
     * @param fileName        local log file name
     * @param reporter 		  name of user who reported the multipart
     * @param url             should as full url or short url
     * @param clazz           prase json type
     * @param listener
     * @param eListener
     */
    public GsonBaseRequestMultipart(String logAbsolutePath, String fileName, String reporter, String url, Type clazz, Response.Listener<T> listener,
                                    Response.ErrorListener eListener) {
        super(Method.POST, url, eListener);
        // Each attempt waits up to 20 000 ms. Uploading a large log file has to finish within that
        // time.
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.clazz = clazz;
        this.listener = listener;
        // The entity is built only once. Every call to getBody, including retries, writes this
        // same entity again.
        mHttpEntity = buildMultipartEntity(logAbsolutePath, fileName, reporter);
    }

    /**
     * Form field names of the file part and the reporter part.
     */
    private static final String FILE_PART_NAME = "logFile";
    private static final String REPORTER_NAME = "reporter";
    private HttpEntity mHttpEntity;

    private HttpEntity buildMultipartEntity(String logAbsolutePath, String fileName, String reporter) {
        System.out.println("BUILD MULTIPART");
        File file = new File(logAbsolutePath);
        File logFile = new File(file, fileName);
        System.out.println("FILE found " + logFile.canRead());
        // FileBody reads the file only when the entity is written. The file must therefore still
        // exist when the request is sent. The canRead result above is only printed.
        entity.addPart(FILE_PART_NAME, new FileBody(logFile));
        try {
            entity.addPart(REPORTER_NAME, new StringBody(reporter));
        } catch (UnsupportedEncodingException e) {
        }
        return entity.build();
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
        // The type must come from the same entity, because its multipart/form-data value carries
        // the boundary that separates the parts written by getBody.
        return mHttpEntity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // The whole file is copied into memory. The body is the size of the log file plus the
            // part headers.
            mHttpEntity.writeTo(bos);
        } catch (IOException e) {
            System.out.println("IOException");
            // Reported to the request's error listener instead of sending a truncated body.
            throw new IllegalStateException("Log file not readable", e);
        }
        return bos.toByteArray();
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

        // Soft and hard expiry are equal. With exp = 60 000, both fall one minute after now.
        long softExpire = now + expirationTime;
        long ttl = now + expirationTime;

        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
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
