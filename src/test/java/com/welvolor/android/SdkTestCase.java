/*
 * Base for the Robolectric tests: each class starts StubServer once and each test gets a fresh
 * Activity. The class is itself the SDK listener, turning each callback into a string in heard so
 * tests can compare events in order.
 */
package com.welvolor.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.welvolor.android.bean.*;
import com.welvolor.android.core.SdkCore;
import com.welvolor.android.event.BRSdkListener;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase implements BRSdkListener {

    protected Activity activity;
    /**
     * Entries look like "protocol true", "login <code> <data>" or "pay <code> <orderNum>".
     */
    protected final List<String> heard = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // orderAnswer is static on StubServer, so it is reset here to stop one test's order answer
        // leaking into the next.
        StubServer.orderAnswer = "";
    }

    // ProtocolDialog dismisses the one before it, which must not outlive its test
    @After
    public void dismissDialogs() {
        ShadowDialog.getShownDialogs().forEach(Dialog::dismiss);
    }

    /**
     * Accepts the protocol dialog, then clears heard so tests see only their own events.
     */
    protected void startAgreed() {
        SdkCore.init(activity, this);
        ShadowDialog.getLatestDialog().findViewById(R.id.brPositive).performClick();
        heard.clear();
    }

    /**
     * Polls up to 500 times with 20 ms sleeps, about 10 s plus idle time. Each round first runs
     * the tasks posted to the main looper, which Robolectric does not run by itself.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Timed out");
    }

    @Override
    public void onProtocolEnd(boolean agreed) {
        heard.add("protocol " + agreed);
    }

    @Override
    public void onLoginResult(BRSdkState state, String data) {
        heard.add("login " + state.getCode() + " " + data);
    }

    @Override
    public void onPayResult(BRSdkState state, BRSdkPay pay) {
        heard.add("pay " + state.getCode() + " " + pay.getOrderNum());
    }
}
