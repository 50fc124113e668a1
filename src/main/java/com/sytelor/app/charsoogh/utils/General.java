/*
 * Holds one Volley request queue, image loader and site address shared by every screen. onCreate
 * stores the instance in a static field so code without a context can call getInstance; before
 * that it returns null. The queue is created on first use, and both post and the image loader use
 * it. post sends the given map as a form-encoded POST to site_url with caching off. Volley calls
 * the listeners on the main thread, so they may touch views.
 */
package com.sytelor.app.charsoogh.utils;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.sytelor.app.charsoogh.R;

import java.util.Map;

/**
 * The app's Application: one Volley request queue and image loader for every screen, and the
 * site's address from the string resource site_url.
 */
public class General extends Application {
    private static General instance;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static General getInstance() {
        return instance;
    }

    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built from the application context, so the queue outlives any one activity.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }

    /** POSTs the form params to the site, uncached, and hands the answer on. */
    public void post(final Map<String, String> params, Response.Listener<String> listener,
                     Response.ErrorListener errorListener) {
        // Volley takes a POST body from getParams; overriding it sends the map as form fields.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, getSiteUrl(), listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // Every call reaches the site, so a repeated getIndex or search never gets an earlier
        // answer back.
        stringRequest.setShouldCache(false);
        addToRequestQueue(stringRequest);
    }

    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                // Since sizeOf is not overridden, the limit counts entries: at most 20 bitmaps,
                // with the least recently used dropped first.
                private final LruCache<String, Bitmap> cache = new LruCache<>(20);

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }

    public String getSiteUrl() {
        // Read from resources on each call.
        return getString(R.string.site_url);
    }
}
