/*
 * Logs in with a phone number and a verification code. It reuses the code-sending dialog but swaps
 * in its own layout, submit label and code endpoint. A submit click checks, in order, that the
 * protocol box is ticked, the phone is filled in and the code is filled in, and shows a toast for
 * the first one that fails. The dialog hides itself while the request runs and comes back on
 * failure. On success, the response data and phone number go to onLoginResult.
 */
package com.welvolor.android.ui;

import android.view.View;

import com.welvolor.android.R;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.data.ApiResult;
import com.welvolor.android.event.BRHttpListener;
import com.welvolor.android.utils.BRHashMap;
import com.welvolor.android.utils.BRUtils;

public class PhoneLoginDialog extends PhoneCodeDialog {

    public PhoneLoginDialog() {
        setTitleText(formatString(R.string.welvolor_phone_login));
    }

    @Override
    public void setContentView(int res) {
        // The given resource is ignored, and this dialog's own layout is always used. The submit
        // button is relabelled after the layout is set.
        super.setContentView(R.layout.welvolor_phone_login);
        submitButton.setText(R.string.welvolor_login_submit);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.brRegister) {
            if (!protocolCheck.isChecked()) {
                BRUtils.shortToast(formatString(R.string.welvolor_protocol_notify));
            } else if (BRUtils.isEmpty(phoneInput.getText())) {
                BRUtils.shortToast(formatString(R.string.welvolor_input_phone));
            } else if (BRUtils.isEmpty(codeInput.getText())) {
                BRUtils.shortToast(formatString(R.string.welvolor_safety_code));
            } else {
                submitPhone();
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected void requestPhoneCode(String url) {
        // The given URL is ignored, and codes are always requested from the login phone endpoint.
        super.requestPhoneCode(SdkConfig.loginUrl("/login/get_phone"));
    }

    private void submitPhone() {
        hide();
        // Every '+' is removed, so "+123" is sent as "123", and the same stripped value is passed
        // on to onLoginResult.
        final String phone = String.valueOf(phoneInput.getText()).replace("+", "");
        String url = SdkConfig.loginUrl("/login/auth_phone");
        final String desc = formatString(R.string.welvolor_phone_login);
        BRUtils.httpPost(url, new BRHashMap("phone", phone).put("phoneCode", codeInput.getText().toString()),
                new BRHttpListener(desc) {
                    @Override
                    protected void onFailure(Throwable error, String response) {
                        super.onFailure(error, response);
                        // Showing the dialog again lets the user fix the input and resubmit.
                        PhoneLoginDialog.this.show();
                    }

                    @Override
                    protected void onSuccess(String response) throws Throwable {
                        ApiResult result = checkSuccess(response);
                        // The empty third argument is passed as it stands.
                        onLoginResult(result.getData(), phone, "");
                    }
                });
    }
}
