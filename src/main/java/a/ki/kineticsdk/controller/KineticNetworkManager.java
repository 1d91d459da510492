package a.ki.kineticsdk.controller;

import a.ki.kineticsdk.GzipUtils;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.util.Map;

class KineticNetworkManager {

    private final static String KINETIC_SDK_URL = "https://collector.example/v1/inflate/android";
    private final static String CONTENT_TYPE = "Content-Type";
    private final static String CONTENT_ENCODING = "Content-Encoding";
    private final static String CONTENT_TYPE_PLAIN = "text/plain";
    private final static String CONTENT_ENCODING_GZIP = "gzip";
    private static RequestQueue requestQueue;

    static void reportToTransponder(final Context c, final String stringData) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, System.getProperty("kineticsdk.url", KINETIC_SDK_URL), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("KineticNetworkManager", "onResponse: " + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("KineticNetworkManager", "onErrorResponse: " + error);
                KineticDBOpenHelper dbOpenHelper = new KineticDBOpenHelper(c);
                dbOpenHelper.saveMotion(stringData);
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                byte[] compressedBody = new byte[0];
                try {
                    compressedBody = GzipUtils.compress(stringData);
                } catch (IOException e) {
                    // An empty body is sent when compression fails.
                }
                return compressedBody;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new ArrayMap<>();
                headers.put(CONTENT_TYPE, CONTENT_TYPE_PLAIN);
                headers.put(CONTENT_ENCODING, CONTENT_ENCODING_GZIP);
                return headers;
            }
        };

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(c);
        }
        requestQueue.add(stringRequest);
    }
}
