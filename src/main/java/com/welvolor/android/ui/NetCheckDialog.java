/*
 * Runs a network diagnosis inside a dialog and shows the progress as coloured HTML text. The
 * checks run as a chain: the network type first, then five probes in a fixed order (plain HTTP,
 * HTTPS, login server, pay server, game server). Each probe resolves the host on the executor,
 * adds the masked address, times an HTTP GET, and then calls the next step. Every step appends to
 * the shared netLog string, and the whole log is redrawn after each append. The dismissed flag
 * stops callbacks that arrive after the dialog closes from touching the view.
 */
package com.welvolor.android.ui;

import android.content.DialogInterface;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;

import com.welvolor.android.R;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.event.BRHttpListener;
import com.welvolor.android.event.BRValueListener;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetCheckDialog extends BaseDialog {

    /**
     * The log is rebuilt from scratch by startCheck, and every probe appends to it, so a retry
     * replaces the earlier results instead of adding to them.
     */
    private String netLog;
    /**
     * Starts as true, so updateMessage draws nothing until showDialog has run. It is set back to
     * true on dismissal, so late probe callbacks only change the string.
     */
    private boolean dismissed = true;
    /**
     * Runs the DNS lookups off the main thread. It is shut down in onDismiss.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    private TextView messageView;

    public NetCheckDialog() {
        super(R.string.welvolor_checknet_title);
        setCanceledOnTouchOutside(false);
        messageView = findViewById(R.id.brMessage);
        messageView.setGravity(Gravity.START);
        // The size is set in pixels as 14sp scaled by the SDK font scale, so a scale of 1.5 gives
        // 1.5 times the pixel size of 14sp.
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, BRUtils.spToPx(14.0F) * SdkConfig.getFontScale());
        // Retry restarts the whole chain. Close calls super.dismiss because this class's own
        // dismiss does nothing.
        setNegativeButton(R.string.welvolor_retry_text, v -> onRetry(v)).setPositiveButton(R.string.welvolor_close_text, v -> onCloseClick(v));
    }

    private void onRetry(BaseDialog dialog) {
        startCheck();
    }

    private void onCloseClick(BaseDialog dialog) {
        super.dismiss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key has to close through super.dismiss for the same reason. The event is still
        // passed on to the base handler afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            super.dismiss();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void showDialog() {
        super.showDialog();
        // The flag is cleared only after the base show, so no text is written before the dialog is
        // shown.
        dismissed = false;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        dismissed = true;
        // Shutting down stops new lookups from being queued. A lookup already running still
        // finishes, but its text is not drawn because dismissed is now true.
        executor.shutdown();
        super.onDismiss(dialog);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        super.onShow(dialog);
        // A new check starts each time the dialog is shown.
        startCheck();
    }

    private void updateMessage(String html) {
        if (!dismissed) {
            messageView.setText(Html.fromHtml(html));
        }
    }

    /**
     * The log is reset to the network type label and value, drawn at once, and then the label for
     * the first probe is appended. The probe fills in the rest.
     */
    private void startCheck() {

        netLog = labelHtml("网络连接");
        updateMessage(netLog += valueHtml(BRUtils.getNetworkType()));

        netLog += labelHtml("<br/>网络测试");
        pingHost("http://m.baidu.com/", result -> checkHttps(result));
    }

    /**
     * The success flag is not read, so the chain goes on to the next probe whatever the result of
     * the previous one.
     */
    private void checkHttps(Boolean success) {
        netLog += labelHtml("<br/>网络测试");
        pingHost("https://m.baidu.com/", result -> checkLoginServer(result));
    }

    private void checkLoginServer(Boolean success) {
        netLog += labelHtml("<br/>服务测试");
        pingHost(SdkConfig.loginUrl(""), result -> checkPayServer(result));
    }

    private void checkPayServer(Boolean success) {
        netLog += labelHtml("<br/>服务测试");
        pingHost(SdkConfig.apiUrl(""), result -> checkGameServer(result));
    }

    private void checkGameServer(Boolean success) {
        netLog += labelHtml("<br/>服务测试");
        // This is the last probe; ignore ends the chain without starting another step.
        pingHost(SdkConfig.gameUrl(""), NetCheckDialog::ignore);
    }

    private void pingHost(final String host, BRValueListener<Boolean> listener) {

        executor.execute(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {

                // Resolve the host and mask the inner digits of each address group
                final String ip = InetAddress
                        .getByName(host.replaceAll("^http[s]?://", "").replaceAll("/$", ""))
                        .getHostAddress().replaceAll("(?<=\\d)\\d(?=\\d)", "*")
                        .replaceAll("(?<=\\d)\\d", "*");

                // The address is appended on the main thread, where the view is updated.
                BRUtils.mainThread(new BRUtils.Worker() {
                    @Override
                    protected void onRunning() throws Throwable {
                        netLog += ip + "... ";
                        updateMessage(netLog);
                    }
                });

                // The HTTP probe starts from the worker thread right after the address text is
                // posted.
                httpProbe(host, listener);
            }

            @Override
            protected void onFailure(Throwable error) {
                // When the worker reports a failure, UNKNOWN and -1 are logged in place of an
                // address and time. The listener still gets true, so the chain moves to the next
                // probe.
                super.onFailure(error);
                BRUtils.mainThread(new BRUtils.Worker() {
                    @Override
                    protected void onRunning() throws Throwable {
                        netLog += "UNKNOWN... -1";
                        updateMessage(netLog);
                        listener.onValue(true);
                    }
                });
            }
        });
    }

    private void httpProbe(final String host, final BRValueListener<Boolean> listener) {
        // The start time is taken before the request, and both outcomes measure the elapsed time
        // from it.
        long start = System.currentTimeMillis();
        BRUtils.httpGet(host, null, new BRHttpListener() {

            @Override
            protected void onFailure(Throwable error, final String response) {
                BRLogger.e(error, response);
                BRUtils.mainThread(new BRUtils.Worker() {
                    @Override
                    protected void onRunning() throws Throwable {
                        // A failed request shows its elapsed time with a leading minus, for
                        // example -850ms, coloured by the same thresholds.
                        netLog += "-" + timeHtml(System.currentTimeMillis() - start);
                        updateMessage(netLog);
                        listener.onValue(true);
                    }
                });
            }

            @Override
            protected void onSuccess(String response) throws Throwable {
                netLog += timeHtml(System.currentTimeMillis() - start);
                updateMessage(netLog);
                listener.onValue(true);
            }
        });
    }

    private String labelHtml(String label) {
        return String.format("<font color='#FF9800'>%s：</font>", label);
    }

    private String valueHtml(String value) {
        return String.format("<font color='white'>%s</font>", value);
    }

    private String timeHtml(long time) {
        return String
                .format("<font color='%s'>%sms</font>", latencyColor(time), time);
    }

    private String latencyColor(long time) {
        // Up to 1000 ms is green, up to 2000 ms is amber, and anything slower is red. So 1500
        // gives #e0aa21 and 2500 gives #EE2C2C.
        return time <= 1000 ? "#00CD00" : (time <= 2000 ? "#e0aa21" : "#EE2C2C");
    }

    /**
     * Ends the probe chain.
     */
    private static void ignore(Boolean response) {
    }

    // Closing goes through super.dismiss(); plain dismiss() calls are ignored
    @Override
    public void dismiss() {
    }
}
