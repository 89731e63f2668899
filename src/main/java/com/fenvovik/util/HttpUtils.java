package com.fenvovik.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenvovik.control.SFProgrssDialog;
import com.fenvovik.i_interface.CallResult;
import com.fenvovik.network.myhttp.cookie.CookiesManager;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's HTTP access: one OkHttp client (cookies through CookiesManager); GET sends the params as a
 * query, POST as a form. The CallResult is answered on OkHttp's thread.
 */
public class HttpUtils {

    private static HttpUtils instance;
    private OkHttpClient client;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized HttpUtils getInstance() {
        if (instance == null) instance = new HttpUtils();
        return instance;
    }

    /** The shared client, built on first use (CookiesManager needs the running application). */
    synchronized OkHttpClient client() {
        if (client == null) client = new OkHttpClient.Builder().cookieJar(new CookiesManager()).build();
        return client;
    }

    public void get(Context context, String url, Map<String, Object> params, boolean showProgress,
                    CallResult callback, String progressText) {
        // An unparsable url answers ResultFail at once on the caller's thread, before any dialog
        // or request.
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) {
            callback.ResultFail("invalid url: " + url);
            return;
        }
        // Keeps a query already in the url (such as "?Id=") and appends the params after it.
        HttpUrl.Builder builder = parsed.newBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                builder.addQueryParameter(e.getKey(), e.getValue() == null ? "" : e.getValue().toString());
            }
        }
        call(context, new Request.Builder().url(builder.build()).build(), showProgress, progressText, callback);
    }

    public void post(Context context, String url, Map<String, Object> params, boolean showProgress, CallResult callback) {
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) {
            callback.ResultFail("invalid url: " + url);
            return;
        }
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                // Null values are posted as empty fields, as in get; the url keeps any query of
                // its own.
                form.add(e.getKey(), e.getValue() == null ? "" : e.getValue().toString());
            }
        }
        // POST never passes a progress text, so its dialog shows an empty message.
        call(context, new Request.Builder().url(parsed).post(form.build()).build(), showProgress, null, callback);
    }

    /**
     * Runs the request; with showProgress a progress dialog shows on the main thread until it ends.
     */
    private void call(final Context context, Request request, boolean showProgress, final String progressText,
                      final CallResult callback) {
        // A one-slot array, because the anonymous Runnables cannot assign a captured local; only
        // the main thread reads or writes it.
        final SFProgrssDialog[] dialog = new SFProgrssDialog[1];
        if (showProgress) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dialog[0] = SFProgrssDialog.createProgrssDialog(context);
                    dialog[0].setMessage(progressText == null ? "" : progressText);
                    dialog[0].show();
                }
            });
        }
        // Posted after the show above, so the dismiss always runs after it.
        final Runnable dismiss = new Runnable() {
            @Override
            public void run() {
                // Without showProgress the slot stays null and the dismiss does nothing.
                if (dialog[0] != null) dialog[0].dismiss();
            }
        };
        client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(dismiss);
                callback.ResultFail(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                boolean ok = response.isSuccessful();
                try {
                    // The body can be read only once; a failed read turns the answer into a
                    // failure carrying the exception text.
                    body = response.body().string();
                } catch (IOException e) {
                    ok = false;
                    body = e.toString();
                } finally {
                    response.close();
                }
                mainHandler.post(dismiss);
                // A failure reads as code then body, e.g. "404 not found"; the code is still there
                // after close.
                if (ok) callback.ResultSuccess(body);
                else callback.ResultFail(response.code() + " " + body);
            }
        });
    }
}
