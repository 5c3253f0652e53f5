/*
 * Robolectric tests for the pay flow started through BRSdkApi.onPay. Each test orders a pay, takes
 * the dialog that follows, and drives it with clicks or with calls to the page's welvolor methods.
 * Each then checks the pay callbacks recorded in heard. Expected codes follow BRSdkState: 0 for
 * success, 1 for cancel, 2 for failure. Some tests also check the record file written to external
 * storage, and its removal once a recheck finds the order paid on the server at localhost.
 */
package com.welvolor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.*;
import android.view.*;
import android.webkit.WebView;
import android.widget.TextView;

import com.welvolor.android.bean.*;
import com.welvolor.android.core.*;
import com.welvolor.android.ui.*;

import org.junit.Test;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class PayOrderDialogTest extends SdkTestCase {

    private final BRSdkPay pay = new BRSdkPay("p1", "Gems", 600, "ext");

    /**
     * Waits until the latest dialog is no longer a PayOrderDialog or a callback has arrived, then
     * returns whichever dialog is latest, such as the web cashier or an error dialog.
     */
    private Dialog order(BRSdkPay pay) throws Exception {
        startAgreed();
        BRSdkApi.getInstance().onPay(pay);
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof PayOrderDialog) || !heard.isEmpty());
        return ShadowDialog.getLatestDialog();
    }

    private WebView webView(Dialog cashier) {
        // Child index 2 matches where WebDialog inserts its WebView beside brMessage.
        return (WebView) ((ViewGroup) cashier.findViewById(R.id.brMessage).getParent()).getChildAt(2);
    }

    /**
     * Invokes every public method with this name on the object registered as welvolor, the same
     * way page script would call the bridge.
     */
    private void callPage(Dialog cashier, String name, Object... args) throws Exception {
        Object page = shadowOf(webView(cashier)).getJavascriptInterface("welvolor");
        for (Method method : page.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(page, args);
            }
        }
    }

    private File record() {
        // The record file is named by the order number inside the welvolor.pay.record external
        // files folder.
        return new File(activity.getExternalFilesDir("welvolor.pay.record"), pay.getOrderNum());
    }

    private void payOnServer() throws Exception {
        // Tests call this before they expect a recheck to report success with code 0.
        new URL("http://localhost/pay/" + pay.getOrderNum()).openStream().close();
    }

    private void assertHeard(int code) throws Exception {
        waitFor(() -> !heard.isEmpty());
        // Exactly one callback must be heard, carrying this pay's order number.
        assertEquals(Arrays.asList("pay " + code + " " + pay.getOrderNum()), heard);
    }

    @Test
    public void webCashierRecordsMergesRoleAndRechecks() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SdkConfig.setRole(new BRSdkRole("s1", "Server One", "r1", "Hero", "30"));
        Dialog cashier = order(pay);
        assertEquals("http://localhost/pay/" + pay.getOrderNum(), shadowOf(webView(cashier)).getLastLoadedUrl());
        String saved = new String(Files.readAllBytes(record().toPath()), "UTF-8");
        assertTrue(saved, saved.matches(".*\"serverName\":\"Server One\".*") && saved.contains("\"roleEvent\":\"other\""));

        payOnServer();
        callPage(cashier, "gamePayFinishJS", pay.getOrderNum(), 1);
        assertHeard(0);
        assertFalse(record().exists());
    }

    @Test
    public void pageResultWithoutRecheckIsReportedOnce() throws Exception {
        Dialog cashier = order(pay);
        // Hiding the close button from the page must leave brNegative GONE before the finish call
        // reports success.
        callPage(cashier, "hideCloseButtonJS");
        assertEquals(View.GONE, cashier.findViewById(R.id.brNegative).getVisibility());
        callPage(cashier, "gamePayFinishJS", pay.getOrderNum(), 1);
        assertHeard(0);
    }

    @Test
    public void closeButtonCancelsOnce() throws Exception {
        // Closing the cashier without paying is heard as code 1.
        order(pay).findViewById(R.id.brNegative).performClick();
        assertHeard(1);
    }

    @Test
    public void finishedOrderSucceedsAtOnce() throws Exception {
        // A finished order skips the web cashier and is heard as success straight away.
        StubServer.orderAnswer = "finished";
        assertFalse(order(pay) instanceof WebDialog);
        assertHeard(0);
    }

    @Test
    public void thirdPartyOrderAnswersUnpaid() throws Exception {
        // A third-party order is heard as code 2 without any user action.
        StubServer.orderAnswer = "thirdParty";
        order(pay);
        assertHeard(2);
    }

    @Test
    public void refusedOrderOffersRetryAndCancel() throws Exception {
        // A price of 0 yields an error dialog showing the asserted message. Its positive button
        // retries, and the negative button on the second error dialog ends with code 1 and a null
        // order number.
        Dialog error = order(new BRSdkPay("p1", "Gems", 0, "ext"));
        assertEquals("订单参数错误", ((TextView) error.findViewById(R.id.brMessage)).getText().toString());
        error.findViewById(R.id.brPositive).performClick();
        // Waits for a different dialog with a visible positive button, which is the retry's error
        // dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != error && ShadowDialog.getLatestDialog().findViewById(R.id.brPositive).isShown());
        ShadowDialog.getLatestDialog().findViewById(R.id.brNegative).performClick();
        assertEquals(Arrays.asList("pay 1 null"), heard);
    }

    @Test
    public void unpaidCloseFailsOnceThenRecordIsRecheckedAtNextStart() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        order(pay).findViewById(R.id.brNegative).performClick();
        // Each pass advances the main looper by 30 s, until uptime is more than 600,000 ms (ten
        // minutes) past the start and a callback exists. With storage mounted, this close is heard
        // as 2, not the 1 seen in closeButtonCancelsOnce.
        long end = SystemClock.uptimeMillis() + 600_000;
        waitFor(() -> {
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
            return SystemClock.uptimeMillis() > end && !heard.isEmpty();
        });
        assertHeard(2);
        payOnServer();
        // Re-running init shows the protocol dialog again. heard is cleared before the looper
        // runs, so only the recheck's success callback remains, and the record is then deleted.
        SdkCore.init(activity, this);
        heard.clear();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertHeard(0);
        assertFalse(record().exists());
    }
}
