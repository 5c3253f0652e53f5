/*
 * Tests drive the SDK's dialogs under Robolectric by clicking their views and then checking three
 * things: the strings the base class records in heard, toasts, and started Intents. SdkCore.init
 * opens the protocol dialog, which later tests accept through startAgreed. Phone login calls
 * StubServer over HTTP from off the main thread, so those tests poll with waitFor. The tests read
 * the code StubServer generated from its codes map.
 */
package com.welvolor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.welvolor.android.core.SdkCore;
import com.welvolor.android.ui.*;

import org.junit.Test;
import org.robolectric.shadows.*;

import java.util.Arrays;

public class SdkDialogsTest extends SdkTestCase {

    /**
     * A wrong id gives findViewById null and so a NullPointerException here, not a failed
     * assertion.
     */
    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void protocolAgreeIsSavedAndLaterStartReportsAtOnce() {
        SdkCore.init(activity, this);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("用户协议与隐私政策", text(dialog, R.id.brTitle));
        assertTrue(text(dialog, R.id.brMessage).matches(".*《隐私政策》.*《用户协议》.*"));
        // The app is not debuggable here, so a long press on the title leaves the device-id field
        // hidden; debugDeviceIdReachesRequests sets the flag and expects the field to appear.
        dialog.findViewById(R.id.brTitle).performLongClick();
        assertEquals(View.GONE, dialog.findViewById(R.id.brDevice).getVisibility());

        dialog.findViewById(R.id.brPositive).performClick();
        assertFalse(dialog.isShowing());
        // After the user has agreed, a second init opens no new dialog, yet the listener still
        // hears "protocol true" at once, so heard ends up with two entries.
        SdkCore.init(activity, this);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(Arrays.asList("protocol true", "protocol true"), heard);
    }

    @Test
    public void protocolDenyFinishesActivity() {
        SdkCore.init(activity, this);
        ShadowDialog.getLatestDialog().findViewById(R.id.brNegative).performClick();
        assertEquals(Arrays.asList("protocol false"), heard);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void policyLinkOpensContractUrl() {
        SdkCore.init(activity, this);
        TextView note = ShadowDialog.getLatestDialog().findViewById(R.id.brMessage);
        ((Spanned) note.getText()).getSpans(0, note.length(), ClickableSpan.class)[0].onClick(note);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://localhost/contract?type=2&appId=10001&sdkPlatform=android&channelCode=official", intent.getDataString());
    }

    /**
     * Makes a phone login dialog ready for submit: it enters the phone, asks StubServer for a
     * code, waits for the sent toast and ticks the agreement box.
     */
    private Dialog phoneLoginWithCode(String phone) throws Exception {
        new PhoneLoginDialog().showDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.brPhone)).setText(phone);
        dialog.findViewById(R.id.brGetCode).performClick();
        // The code request returns off the main thread, so the toast shows only after waitFor
        // idles the main looper.
        waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        dialog.findViewById(R.id.brProtocol).performClick();
        return dialog;
    }

    private void submit(Dialog dialog, String code) {
        ((EditText) dialog.findViewById(R.id.brCode)).setText(code);
        dialog.findViewById(R.id.brRegister).performClick();
    }

    @Test
    public void debugDeviceIdReachesRequests() throws Exception {
        // The flag must be set before init, because the long-press check happens while the
        // protocol dialog is built.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        SdkCore.init(activity, this);
        Dialog protocol = ShadowDialog.getLatestDialog();
        protocol.findViewById(R.id.brTitle).performLongClick();
        EditText device = protocol.findViewById(R.id.brDevice);
        device.setText("dev-42");
        // Pressing DONE stores the typed id and hides the field again.
        device.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.GONE, device.getVisibility());
        protocol.findViewById(R.id.brPositive).performClick();

        Dialog dialog = phoneLoginWithCode("13800000001");
        submit(dialog, StubServer.codes.get("13800000001"));
        // heard[0] is the "protocol true" from agreeing, so a size above 1 means the login result
        // has arrived.
        waitFor(() -> heard.size() > 1);
        assertFalse(dialog.isShowing());
        // StubServer copies the form's deviceId into its reply, so "dev-42" here proves the id was
        // sent with the login request.
        assertTrue(heard.get(1), heard.get(1).matches("login 0 \\{\"userId\":\"u13800000001\".*\"deviceId\":\"dev-42\".*"));
    }

    @Test
    public void wrongCodeToastsAndDialogComesBack() throws Exception {
        startAgreed();
        Dialog dialog = phoneLoginWithCode("13800000002");
        // "x" can never equal the six-digit code StubServer stores, so the server answers with its
        // wrong-code error.
        submit(dialog, "x");
        waitFor(() -> ShadowToast.getTextOfLatestToast().contains("验证码错误"));
        assertTrue(dialog.isShowing());
        // startAgreed cleared heard, so an empty list means a failed login reaches no listener.
        assertTrue(heard.isEmpty());
    }

    @Test
    public void emptyFieldsToast() {
        startAgreed();
        new PhoneLoginDialog().showDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The empty-phone toast is checked without waitFor, so it must be shown at once, with no
        // request sent.
        dialog.findViewById(R.id.brGetCode).performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        // The code is also empty, yet the agreement toast is expected, so the unticked protocol
        // box is checked first.
        dialog.findViewById(R.id.brRegister).performClick();
        assertEquals("请先阅读并同意用户协议", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void netCheckWritesEveryLineThenCloses() throws Exception {
        startAgreed();
        NetCheckDialog dialog = new NetCheckDialog();
        dialog.showDialog();
        // (?s) lets . cross newlines, so this waits until three timings ending in "ms" have been
        // written.
        waitFor(() -> text(dialog, R.id.brMessage).matches("(?s)(.*\\d+ms){3}"));
        assertTrue(text(dialog, R.id.brMessage).matches("(?s)网络连接：.*\n网络测试：UNKNOWN\\.\\.\\. -1\n.*服务测试：1\\*7\\.0\\.0\\.1\\.\\.\\. \\d+ms"));
        dialog.findViewById(R.id.brPositive).performClick();
        assertFalse(dialog.isShowing());
    }
}
