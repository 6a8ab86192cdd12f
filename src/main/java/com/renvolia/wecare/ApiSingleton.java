package com.renvolia.wecare;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley RequestQueue for the whole app. Every screen adds its requests here, and Volley
 * delivers the listeners on the main thread.
 */
public class ApiSingleton {
    private static ApiSingleton instance;
    private RequestQueue requestQueue;

    private ApiSingleton(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized ApiSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new ApiSingleton(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
