/*
 * Creates a payment order on the game server and then takes one of three paths. It reports success
 * at once if the order is already finished, hands off to a third-party launcher, or opens a web
 * payment dialog. The order's amount and number are copied into the shared BRSdkPay by reflection,
 * and role details are merged in before the choice is made. When recording and recheck are both
 * enabled, the pay is saved as a JSON file named after the order number. After the web dialog
 * closes, its status is polled on the server with delayed retries. recheckRecords later replays
 * any files that remain. The payFinished flag keeps the non-recheck path from reporting a result
 * twice.
 */
package com.welvolor.android.ui;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import com.welvolor.android.R;
import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.core.BRSdkApi;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.core.SdkCore;
import com.welvolor.android.data.ApiResult;
import com.welvolor.android.data.BROrderResult;
import com.welvolor.android.data.BRPayQuery;
import com.welvolor.android.event.BRHttpListener;
import com.welvolor.android.event.BRValueListener;
import com.welvolor.android.utils.BRHashMap;
import com.welvolor.android.utils.BRJson;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

public class PayOrderDialog extends LoadingDialog {

    /**
     * The same object is sent to the server, filled in from the response and the role, and passed
     * to every result callback.
     */
    private final BRSdkPay pay;
    private WebDialog paymentDialog;
    /**
     * Set once a result has been reported on the non-recheck path. After that, a later dismissal
     * does not also report failure.
     */
    private boolean payFinished = false;

    public PayOrderDialog(BRSdkPay pay) {
        super("");
        setCanceledOnTouchOutside(false);
        this.pay = pay;
    }

    /**
     * Shows the loading message before the request, so the user sees progress while the order is
     * created.
     */
    public void startOrder() {
        setMessageText(formatString(R.string.welvolor_order_create));
        super.showDialog();
        createOrder();
    }

    /**
     * Sends the pay fields to the init endpoint, with the product price sent as orderMoneyFen. On
     * failure, the user gets a retry or cancel prompt.
     */
    private void createOrder() {

        BRUtils.httpPost(SdkConfig.gameUrl("/game/init"),
                new BRHashMap().put("extInfo", pay.getExtInfo()).put("product", pay.getProductName())
                        .put("productId", pay.getProductId()).put("orderMoneyFen", pay.getProductPrice())
                        .put("serverId", pay.getServerId()).put("roleId", pay.getRoleId())
                        .put("roleName", pay.getRoleName()).put("payWayCode", SdkConfig.getPayWayCode()), new BRHttpListener(this) {
                    @Override
                    protected void onFailure(Throwable error, String response) {
                        super.onFailure(error, response);
                        showOrderError(error, response);
                    }

                    @Override
                    protected void onSuccess(String response) throws Throwable {
                        ApiResult result = checkSuccess(response);
                        BROrderResult order = new BROrderResult();
                        BRJson.toBean(result.getData(), order);
                        // The amount and order number come back from the server and overwrite the
                        // pay's own values, so later steps use the server's order number.
                        copyField(order, "orderMoneyFen", pay, "productPrice");
                        copyField(order, "orderNum", pay, "orderNum");
                        handleOrderResult(order);
                    }
                });
    }

    /**
     * getDeclaredField looks only at fields declared on the object's own class, not inherited
     * ones. If the field is missing or cannot be set, the error is logged and the target keeps its
     * old value.
     */
    private void copyField(Object source, String sourceName, Object target, String targetName) {
        try {
            Field sourceField = source.getClass().getDeclaredField(sourceName);
            sourceField.setAccessible(true);
            Field targetField = target.getClass().getDeclaredField(targetName);
            targetField.setAccessible(true);
            targetField.set(target, sourceField.get(source));
        } catch (Throwable error) {
            BRLogger.e(error, "Order assignment failed");
        }
    }

    private void handleOrderResult(BROrderResult result) {
        // Role data is merged first, so every path below passes a pay that already holds the role
        // details.
        mergeRoleInfo(SdkConfig.getRole(), pay);
        if (result.isFinished()) {
            SdkCore.getHandler().onPayResult(BRSdkState.success(""), pay);
        } else if (result.isThirdParty()) {
            new PayLauncher().launch(pay);
        } else {
            // A record is saved only in this web branch, before the dialog opens. If the app stops
            // mid-payment, recheckRecords can still look up the order.
            if (BRUtils.isRecordEnabled() && BRUtils.isRecheckEnabled()) {
                saveRecord(pay);
            }
            paymentDialog = new WebDialog(formatString(R.string.welvolor_payment_title)) {

                @Override
                protected void applyLayout(WindowManager.LayoutParams attributes) {
                    super.applyLayout(attributes);
                    // In landscape, with the floating button on the left, the dialog sits at the
                    // bottom left; otherwise it sits at the bottom right.
                    if (BRUtils.getScreenWidth() > BRUtils.getScreenHeight() && BRUIFloating.getInstance().isOnLeft()) {
                        attributes.gravity = Gravity.LEFT | Gravity.BOTTOM;
                    } else {
                        attributes.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                    }
                }

                @Override
                public void onCancel(DialogInterface dialog) {
                    super.onCancel(dialog);
                    // Cancelling goes through the same path as a page report with state 2, which
                    // maps to a cancel result.
                    gamePayFinishJS(pay.getOrderNum(), 2);
                }

                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        // The back key is consumed, so the payment page cannot be closed with it.
                        return true;
                    }
                    return super.onKeyDown(keyCode, event);
                }

                @JavascriptInterface
                public void gamePayFinishJS(final String orderNum, final int state) {
                    BRLogger.d("%s %d", orderNum, state);
                    BRUtils.mainThread(new BRUtils.Worker() {
                        @Override
                        protected void onRunning() throws Throwable {
                            // With recheck enabled, the state reported by the page is ignored, and
                            // onDismiss gets the result from the server instead. Either way, the
                            // dialog is closed.
                            if (!BRUtils.isRecordEnabled() || !BRUtils.isRecheckEnabled()) {
                                payFinished = true;
                                notifyPayState(state);
                            }
                            paymentDialog.dismiss();
                        }
                    });
                }

                @JavascriptInterface
                public void hideCloseButtonJS() {
                    BRLogger.d("");
                    BRUtils.mainThread(new BRUtils.Worker() {
                        @Override
                        protected void onRunning() throws Throwable {
                            // Called from the page to make the dialog impossible to cancel from
                            // then on.
                            setCancelable(false);
                        }
                    });
                }

                @Override
                public void onDismiss(DialogInterface dialog) {
                    super.onDismiss(dialog);
                    // With recheck enabled, the server is polled with up to two retries, and
                    // failure is reported when they run out. Otherwise, closing the dialog before
                    // any state was reported counts as a failure.
                    if (BRUtils.isRecordEnabled() && BRUtils.isRecheckEnabled()) {
                        queryPayStatus(pay, false, 2);
                    } else if (!payFinished) {
                        notifyPayState(0);
                        payFinished = true;
                    }
                }
            };
            paymentDialog.setCanceledOnTouchOutside(false);
            paymentDialog.loadUrl(result.getPayUrl());
            paymentDialog.showDialog();
        }
    }

    public void recheckRecords() {

        // Each file in the record directory holds one pay saved by saveRecord.
        final File[] recordFiles = recordDir().listFiles();

        if (BRUtils.isEmpty(recordFiles)) {
            BRLogger.d("No recheck record.");
            return;
        }
        BRLogger.d("Recheck record: " + recordFiles.length);

        BRUtils.postDelayed(new BRUtils.Worker() {

            // The index lives in the worker, so each new run picks up the next file.
            int index = 0;
            // Kept as a field so that onFailure can close a stream left open when reading or
            // parsing throws.
            private InputStream stream;

            @Override
            protected void onRunning() throws Throwable {
                if (index >= recordFiles.length) {
                    return;
                }
                File file = recordFiles[index++];
                // The next run is scheduled before the file is read, so a file that fails to parse
                // does not stop the files after it. The files are handled one every 5 seconds.
                BRUtils.postDelayed(this, 5000);

                stream = new FileInputStream(file);
                final BRSdkPay pay = BRJson.toBean(BRUtils.toString(stream), BRSdkPay.class);
                BRUtils.closeQuietly(stream);
                // Silent mode: if the order is still not paid after the retries, the record is
                // deleted and nothing is reported to the listener.
                queryPayStatus(pay, true, 2);
            }

            @Override
            protected void onFailure(Throwable error) {
                super.onFailure(error);
                BRUtils.closeQuietly(stream);
            }
        }, 5000);
    }

    private void saveRecord(BRSdkPay pay) {
        OutputStream stream = null;
        try {
            File dir = recordDir();
            String text = BRJson.toJson(pay);
            // Named after the order number, so saving the same order again overwrites the file,
            // and deleteRecord can find it by that number.
            File file = new File(dir, pay.getOrderNum());
            stream = new FileOutputStream(file);
            // The text is encoded with the platform default charset.
            stream.write(text.getBytes());
            stream.flush();
        } catch (Throwable error) {
            BRLogger.w(error);
        } finally {
            BRUtils.closeQuietly(stream);
        }
    }

    private File recordDir() {
        return SdkCore.getContext().getExternalFilesDir("welvolor.pay.record");
    }

    private void deleteRecord(BRSdkPay pay) {
        File file = new File(recordDir(), pay.getOrderNum());
        if (file.exists() && file.delete()) {
            BRLogger.d("Deleted pay record: " + file.getName());
        } else {
            BRLogger.d("Undelete pay record: " + file.getName());
        }
    }

    /**
     * Status 1 is success and 2 is cancel. Any other value, including the 0 sent on an unreported
     * close, is reported as failure.
     */
    private void notifyPayState(int status) {
        if (status == 1) {
            SdkCore.getListener().onPayResult(BRSdkState.success(""), pay);
        } else if (status == 2) {
            SdkCore.getListener().onPayResult(BRSdkState.cancel(""), pay);
        } else {
            SdkCore.getListener().onPayResult(BRSdkState.failure(""), pay);
        }
    }

    /**
     * Starts with the retry budget passed in; the callers here pass 2.
     */
    private void queryPayStatus(final BRSdkPay pay, final boolean silent, final int leftRetry) {
        checkPayStatus(pay, query -> onQueryResult(pay, leftRetry, silent, query));
    }

    private void onQueryResult(final BRSdkPay pay, int leftRetry, boolean silent, BRPayQuery query) {
        // A null result from a failed request counts as not paid. On success, the query is stored
        // in the pay's payQuery field, the record is deleted, and success goes to the handler.
        if (!BRUtils.isEmpty(query) && query.isSuccess()) {
            try {
                Field field = pay.getClass().getDeclaredField("payQuery");
                field.setAccessible(true);
                field.set(pay, query);
                deleteRecord(pay);
                SdkCore.getHandler().onPayResult(BRSdkState.success(""), pay);
                return;
            } catch (Throwable error) {
                // If storing the query fails, the code falls through to the retry path as if the
                // order were unpaid.
                BRLogger.e(error, "Query assignment failed");
            }
        }
        if (leftRetry > 0) {
            // The delay is (3 - leftRetry) minutes, so a start value of 2 waits 1 minute and then
            // 2 more. That makes three queries at about 0, 1 and 3 minutes.
            BRUtils.postDelayed(new BRUtils.Worker() {

                @Override
                protected void onRunning() throws Throwable {
                    queryPayStatus(pay, silent, leftRetry - 1);
                }
            }, (3 - leftRetry) * 60 * 1000L);
        } else if (!silent) {
            SdkCore.getListener().onPayResult(BRSdkState.failure(""), pay);
        } else {
            deleteRecord(pay);
        }
    }

    /**
     * Fills empty pay fields from the current role by matching field names. The pay's own roleId,
     * roleName and serverId are always kept, and roleEvent is forced to other.
     */
    private void mergeRoleInfo(BRSdkRole role, BRSdkPay pay) {
        if (BRUtils.isNotEmpty(role) && BRUtils.isNotEmpty(pay)) {
            try {
                for (Field field : BRJson.getAllFields(pay.getClass())) {
                    String name = field.getName();
                    if (TextUtils.equals(name, "roleId") || TextUtils.equals(name, "roleName") || TextUtils.equals(name, "serverId")) {
                        continue;
                    }
                    field.setAccessible(true);
                    if (TextUtils.equals(name, "roleEvent")) {
                        field.set(pay, BRSdkRole.Event.other);
                        continue;
                    }
                    Field src;
                    try {
                        src = role.getClass().getDeclaredField(name);
                    } catch (Throwable error) {
                        BRLogger.d("Get failed：%s", error.getMessage());
                        continue;
                    }
                    src.setAccessible(true);
                    // Null and enum values are always replaced by the role's value.
                    if (field.get(pay) == null || field.get(pay).getClass().isEnum()) {
                        field.set(pay, src.get(role));
                        continue;
                    }
                    String current = String.valueOf(field.get(pay));
                    // A value whose text is "0" or the placeholder string counts as unset. For
                    // example, a pay field holding 0 where the role holds 35 ends up as 35.
                    if (TextUtils.equals(current, "0") || TextUtils.equals(current, "无")) {
                        field.set(pay, src.get(role));
                    }
                }
                BRLogger.d("%s", BRJson.toJson(pay));
            } catch (Throwable error) {
                // Any reflection error stops the merge, and fields already copied stay copied.
                BRLogger.e(error, "Merge failed");
            }
        }
    }

    private void showOrderError(Throwable error, String response) {
        // Shows the server's response text, with cancel and retry buttons.
        BaseDialog.withMessage(response).
                setNegativeButton(R.string.welvolor_cancel_text, v -> onCancelError(v)).setPositiveButton(R.string.welvolor_retry_text, v -> onRetryError(v)).showDialog();
    }

    private void onCancelError(BaseDialog dialog) {
        SdkCore.getListener().onPayResult(BRSdkState.cancel(""), pay);
    }

    private void onRetryError(BaseDialog dialog) {
        // Retry starts the whole pay flow again through the SDK entry point with the same pay
        // object.
        BRSdkApi.getInstance().onPay(pay);
    }

    /**
     * A failed request gives the listener null, which onQueryResult treats as not paid.
     */
    private void checkPayStatus(final BRSdkPay pay, final BRValueListener<BRPayQuery> listener) {

        BRUtils.httpPost(SdkConfig.gameUrl("/game/check_pay_status"),
                new BRHashMap().put("orderNumber", pay.getOrderNum()), new BRHttpListener(this) {
                    @Override
                    protected void onFailure(Throwable error, String response) {
                        listener.onValue(null);
                    }

                    @Override
                    protected void onSuccess(String response) throws Throwable {
                        ApiResult result = checkSuccess(response);
                        listener.onValue(BRJson.toBean(result.getData(), new BRPayQuery()));
                    }
                });
    }
}
