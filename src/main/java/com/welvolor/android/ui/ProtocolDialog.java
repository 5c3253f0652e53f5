/*
 * Shows the privacy policy and user agreement consent dialog, with both titles inside the note
 * text turned into themed links to their pages. Agreeing reports true to the SDK handler. Denying
 * reports false and then exits the app. If consent was stored earlier, showDialog reports true
 * right away and never shows the dialog. A static reference keeps only one instance on screen. In
 * debug builds, a long press on the title shows a device id field, and confirming it saves the id.
 */
package com.welvolor.android.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.welvolor.android.R;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.core.SdkCore;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRShared;
import com.welvolor.android.utils.BRUtils;

import java.util.Arrays;

public class ProtocolDialog extends BaseDialog implements View.OnLongClickListener, TextView.OnEditorActionListener {

    /**
     * The last instance passed to showDialog; a visible earlier instance is dismissed before it is
     * replaced.
     */
    private static ProtocolDialog current;

    public ProtocolDialog() {
        super(R.string.welvolor_protocol_title, null);
        // Both outside touches and back-key cancel are off, so the user has to pick a button.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    @Override
    public void setContentView(int layoutRes) {
        super.setContentView(R.layout.welvolor_protocol);
        setPositiveButton(R.string.welvolor_protocol_agree, v -> onAgree(v)).setNegativeButton(R.string.welvolor_protocol_deny, v -> onDeny(v));
        // The debug tools are wired up only in debug mode. The device field may be missing from
        // the layout, hence the check.
        if (SdkConfig.isDebug()) {
            findViewById(R.id.brTitle).setOnLongClickListener(this);
            EditText et = findViewById(R.id.brDevice);
            if (BRUtils.isNotEmpty(et)) {
                et.setOnEditorActionListener(this);
            }
        }
    }

    private static void onAgree(BaseDialog dialog) {
        SdkCore.getHandler().onProtocolEnd(true);
    }

    private static void onDeny(BaseDialog dialog) {
        SdkCore.getHandler().onProtocolEnd(false);
        BRUtils.exitApp();
    }

    /**
     * The content argument is ignored, and the text is built from the protocol note string.
     */
    @Override
    protected void setMessageText(String content) {
        String message = formatString(R.string.welvolor_protocol_note);
        String[] contentText = new String[]{formatString(R.string.welvolor_privacy_policy), formatString(R.string.welvolor_user_agreement)};
        String[] contentUrl = contractUrls();
        BRLogger.d("%s", Arrays.toString(contentUrl));
        SpannableString span = new SpannableString(message);
        // Titles and URLs are paired by index: the privacy policy gets the type=2 page and the
        // user agreement gets type=1. Math.min keeps the loop within the shorter array.
        int contentSize = Math.min(contentText.length, contentUrl.length);
        int color = getActivity().getResources().getColor(R.color.welvolor_theme);
        if (contentSize > 0) {
            for (int i = 0; i < contentSize; i++) {
                // Each title is found by its first occurrence in the note, and the link, colour
                // and transparent background cover exactly that range.
                int from = message.indexOf(contentText[i]);
                int to = from + contentText[i].length();
                span.setSpan(new ContractSpan(contentUrl[i]), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new ForegroundColorSpan(color), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        TextView tv = findViewById(R.id.brMessage);
        // LinkMovementMethod is needed for taps on the ClickableSpan ranges to reach onClick.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(span);
    }

    private class ContractSpan extends ClickableSpan {

        private final String url;

        private ContractSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            BRUtils.openUrl(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Uses the theme colour with no underline, so the links match the colour set on their
            // text.
            ds.setColor(DialogBase.getActivity().getResources().getColor(R.color.welvolor_theme));
            ds.setUnderlineText(false);
        }
    }

    /**
     * Both pages share the same app, platform and channel query parameters and differ only in
     * type.
     */
    protected String[] contractUrls() {
        String args = String.format("appId=%s&sdkPlatform=%s&channelCode=%s",
                SdkConfig.getConfig("AppId", ""), SdkConfig.getPlatform(), SdkConfig.getChannelCode());
        return new String[]{SdkConfig.webUrl(String.format("contract?type=2&%s", args)),
                SdkConfig.webUrl(String.format("contract?type=1&%s", args))};
    }

    @Override
    protected void applyLayout(WindowManager.LayoutParams params) {
        // The width is fixed at 250dp, and the height comes from the content.
        params.width = BRUtils.dpToPx(250.0F);
        params.height = getContentHeight();
    }

    @Override
    public void showDialog() {
        if (BRUtils.isNotEmpty(current) && current.isShowing()) {
            current.dismiss();
        }
        current = this;
        // Consent already given: the result is reported without showing anything, but this
        // instance still becomes current.
        if (BRShared.getInstance().isProtocolAgreed()) {
            SdkCore.getHandler().onProtocolEnd(true);
        } else {
            super.showDialog();
        }
    }

    // Suppresses the base dialog's show handling
    @Override
    public void onShow(DialogInterface dialog) {

    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.brTitle) {
            findViewById(R.id.brDevice).setVisibility(View.VISIBLE);
        }
        // Returning false leaves the long press unconsumed.
        return false;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Confirming with the Done action saves the typed text as the device id and hides the
            // field again. Returning false leaves the editor action unconsumed.
            BRShared.getInstance().setDeviceId(v.getText().toString());
            v.setVisibility(View.GONE);
        }
        return false;
    }
}
