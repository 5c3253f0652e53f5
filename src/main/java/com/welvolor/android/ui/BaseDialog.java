/*
 * Common dialog shell. The constructor inflates one shared layout, fills in the title and message,
 * and registers the dialog for its own show, dismiss and cancel events, which it only logs.
 * Buttons stay hidden until set, and each click runs its listener and then dismisses the dialog.
 * showDialog shows the window and then sizes it. Subclasses adjust the dialog through
 * setContentView, getContentHeight and applyLayout.
 */
package com.welvolor.android.ui;

import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.welvolor.android.R;
import com.welvolor.android.event.BRValueListener;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;

public class BaseDialog extends DialogBase implements DialogInterface.OnShowListener,
        DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {

    public BaseDialog(int titleRes) {
        this(titleRes, null);
    }

    /**
     * setContentView is called from this constructor, so a subclass override runs before the
     * subclass's own constructor body and field initializers. Fields assigned in that override
     * must not have initializers, or the initializers will overwrite them afterwards.
     */
    public BaseDialog(int titleRes, String message) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.welvolor_dialog);
        // A titleRes of 0 means no title, and setTitleText then hides the title view.
        setTitleText(titleRes == 0 ? null : formatString(titleRes));
        setMessageText(message);
        setOnShowListener(this);
        setOnDismissListener(this);
        setOnCancelListener(this);
    }

    public static BaseDialog withMessage(String message) {
        return new BaseDialog(0, message);
    }

    public BaseDialog setPositiveButton(int textRes, BRValueListener<BaseDialog> listener) {
        return setButton(R.id.brPositive, textRes, listener);
    }

    public BaseDialog setNegativeButton(int textRes, BRValueListener<BaseDialog> listener) {
        return setButton(R.id.brNegative, textRes, listener);
    }

    /**
     * The listener runs before dismiss, so it can still read the dialog's views, and it must not
     * be null. Setting the same id again replaces the button's text and click handler.
     */
    private BaseDialog setButton(int id, int textRes, BRValueListener<BaseDialog> listener) {
        Button button = findViewById(id);
        button.setText(textRes);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> {
            listener.onValue(this);
            dismiss();
        });
        return this;
    }

    public void setTitleText(String title) {
        TextView view = findViewById(R.id.brTitle);
        view.setText(title);
        view.setVisibility(BRUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    protected void setMessageText(String message) {
        ((TextView) findViewById(R.id.brMessage)).setText(message);
    }

    protected String formatString(int res) {
        return getContext().getString(res);
    }

    protected int getContentHeight() {
        return WindowManager.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Width is 320dp capped at the screen width. At density 2.0 on a 600px-wide screen, that is
     * min(640, 600) = 600px.
     */
    protected void applyLayout(WindowManager.LayoutParams params) {
        params.width = Math.min(BRUtils.dpToPx(320.0F), BRUtils.getScreenWidth());
        params.height = getContentHeight();
    }

    /**
     * Sizing happens after show(). Calling show() directly skips applyLayout and leaves the
     * layout's own size.
     */
    public void showDialog() {
        show();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        applyLayout(params);
        getWindow().setAttributes(params);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        BRLogger.d("Show %s", getClass().getSimpleName());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        BRLogger.d("Dismiss %s", getClass().getSimpleName());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        BRLogger.d("Cancel %s", getClass().getSimpleName());
    }
}
