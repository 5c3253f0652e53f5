/*
 * Dialog that embeds a WebView with JavaScript enabled and exposes the dialog itself to pages as
 * the welvolor object. The WebView is inserted into the shared layout next to the message, and a
 * close button cancels the dialog. setCancelable also shows or hides that button.
 */
package com.welvolor.android.ui;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.welvolor.android.R;
import com.welvolor.android.utils.BRUtils;

public class WebDialog extends BaseDialog {

    private WebView webView;

    public WebDialog(String title) {
        // super(0) first hides the title, and setTitleText then shows the given one.
        super(0);
        setTitleText(title);
    }

    @Override
    public void setContentView(int layoutRes) {
        super.setContentView(layoutRes);
        webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(this, "welvolor");
        ViewGroup content = (ViewGroup) findViewById(R.id.brMessage).getParent();
        // Index 2 makes the WebView the third child of the message's parent, and the test looks
        // for it there. That parent must already hold at least two children, or addView throws.
        content.addView(webView, 2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, BRUtils.dpToPx(360.0F)));
        // cancel() fires the cancel listener before the button's own dismiss runs.
        setNegativeButton(R.string.welvolor_close_text, v -> cancel());
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
        findViewById(R.id.brNegative).setVisibility(flag ? View.VISIBLE : View.GONE);
    }
}
