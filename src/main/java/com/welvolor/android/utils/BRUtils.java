/*
 * Shared helpers. The HTTP client builds a form body, runs the call on a thread pool and posts the
 * result to a BRHttpListener on the main thread. The class also covers main-thread scheduling,
 * emptiness checks, stream reading, toasts, intents, and display and network queries. Most helpers
 * read SdkCore's context, so SdkCore.init must have run first.
 */
package com.welvolor.android.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Toast;

import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.core.SdkCore;
import com.welvolor.android.event.BRHttpListener;
import com.welvolor.android.ui.DialogBase;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BRUtils {

    /**
     * Bound to the main looper, and used for every posted callback and delayed task.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Creates threads as requests arrive with no fixed limit, and reuses idle ones.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Any Throwable from onRunning goes to onFailure, so run never throws into the executor or the
     * looper.
     */
    public abstract static class Worker implements Runnable {

        @Override
        public final void run() {
            try {
                onRunning();
            } catch (Throwable error) {
                onFailure(error);
            }
        }

        protected abstract void onRunning() throws Throwable;

        protected void onFailure(Throwable error) {
            BRLogger.e(error, "Worker failed");
        }
    }

    /**
     * Null, an empty CharSequence such as an Editable, and a zero-length array count as empty. Any
     * other object, including an empty collection or map, does not.
     */
    public static boolean isEmpty(Object value) {
        return value == null || (value instanceof CharSequence && ((CharSequence) value).length() == 0)
                || (value.getClass().isArray() && Array.getLength(value) == 0);
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    public static void mainThread(Worker worker) {
        // On the main thread the worker runs synchronously, before mainThread returns; on other
        // threads it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            worker.run();
        } else {
            handler.post(worker);
        }
    }

    public static void postDelayed(Worker worker, long delayMillis) {
        handler.postDelayed(worker, delayMillis);
    }

    public static void httpGet(String url, Map<String, Object> params, BRHttpListener listener) {
        request("GET", url, params, listener);
    }

    public static void httpPost(String url, Map<String, Object> params, BRHttpListener listener) {
        request("POST", url, params, listener);
    }

    /**
     * deviceId always comes first in the form, only values are URI-encoded, and keys go in raw.
     * Null values are skipped. With params {phone=123} and device id X, the form is
     * deviceId=X&phone=123. The form, including the preferences read, is built on the calling
     * thread.
     */
    private static void request(final String method, final String url, Map<String, Object> params, final BRHttpListener listener) {
        StringBuilder form = new StringBuilder("deviceId=").append(Uri.encode(BRShared.getInstance().getDeviceId()));
        if (isNotEmpty(params)) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    form.append('&').append(entry.getKey()).append('=').append(Uri.encode(String.valueOf(entry.getValue())));
                }
            }
        }
        executor.execute(new Worker() {
            @Override
            protected void onRunning() throws Throwable {
                // GET appends the form to the URL, after "&" when the URL already contains "?" and
                // after "?" otherwise; "u?x=1" becomes "u?x=1&deviceId=…". POST sends the form as
                // the body instead.
                HttpURLConnection connection = (HttpURLConnection) new URL("POST".equals(method) ? url
                        : url + (url.contains("?") ? "&" : "?") + form).openConnection();
                // 5 s to connect and 10 s for each read; either timeout throws into onFailure.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                if ("POST".equals(method)) {
                    connection.setDoOutput(true);
                    OutputStream stream = connection.getOutputStream();
                    stream.write(form.toString().getBytes("UTF-8"));
                    closeQuietly(stream);
                }
                // For HTTP error statuses, getInputStream throws, so those responses reach
                // onFailure without a body.
                final String body = BRUtils.toString(connection.getInputStream());
                // The body is read on the worker thread, and only the listener call is posted.
                handler.post(() -> listener.onResponse(null, body));
            }

            @Override
            protected void onFailure(Throwable error) {
                // Errors also reach the listener on the main thread, as onResponse(error, null).
                handler.post(() -> listener.onResponse(error, null));
            }
        });
    }

    public static String toString(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The loop stops once read returns -1 at the end of the stream. Closing the stream is left
        // to the caller.
        for (int n; (n = stream.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        // Decoding as UTF-8 happens only after every byte is read, so multibyte characters split
        // across 4096-byte buffers stay intact.
        return out.toString("UTF-8");
    }

    /**
     * Only IOException is caught, and it is logged; a null argument is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException error) {
            BRLogger.w(error);
        }
    }

    public static void shortToast(String message) {
        Toast.makeText(SdkCore.getContext(), message, Toast.LENGTH_SHORT).show();
    }

    public static void openUrl(String url) {
        DialogBase.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void exitApp() {
        DialogBase.getActivity().finish();
    }

    public static String getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) SdkCore.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Returns "NONE" when no network is active or connected, otherwise the type name reported
        // by NetworkInfo.
        return info == null || !info.isConnected() ? "NONE" : info.getTypeName();
    }

    private static DisplayMetrics metrics() {
        return SdkCore.getContext().getResources().getDisplayMetrics();
    }

    public static int dpToPx(float dp) {
        // The cast truncates toward zero: 1.5dp at density 1.5 is 2.25, which gives 2px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics());
    }

    public static float spToPx(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics());
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    public static boolean isRecordEnabled() {
        // Depends on external storage being mounted; the tests set this state before they expect a
        // pay record file.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isRecheckEnabled() {
        // Only the text "true", in any case, enables rechecks; a missing key or any other value
        // gives false.
        return Boolean.parseBoolean(SdkConfig.getConfig("PayRecheck", "false"));
    }
}
