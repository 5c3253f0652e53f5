/*
 * Abstract base for phone-number forms. It binds the phone, code, protocol checkbox and submit
 * views, and it posts the phone number to the login server when get-code is tapped. onClick here
 * acts only on the get-code id, so the submit button, which is also wired to it, does nothing
 * unless a subclass overrides onClick. onLoginResult closes the dialog and reports success through
 * SdkCore's handler.
 */
package com.welvolor.android.ui;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.welvolor.android.R;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.core.SdkCore;
import com.welvolor.android.event.BRHttpListener;
import com.welvolor.android.utils.BRHashMap;
import com.welvolor.android.utils.BRUtils;

public abstract class PhoneCodeDialog extends BaseDialog implements View.OnClickListener {

    protected EditText phoneInput;
    protected EditText codeInput;
    protected CheckBox protocolCheck;
    protected Button submitButton;

    public PhoneCodeDialog() {
        super(0);
    }

    @Override
    public void setContentView(int layoutRes) {
        super.setContentView(layoutRes);
        phoneInput = findViewById(R.id.brPhone);
        codeInput = findViewById(R.id.brCode);
        protocolCheck = findViewById(R.id.brProtocol);
        submitButton = findViewById(R.id.brRegister);
        submitButton.setOnClickListener(this);
        findViewById(R.id.brGetCode).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.brGetCode) {
            // The Editable counts as a CharSequence, so only an empty field is rejected; a field
            // holding only spaces passes.
            if (BRUtils.isEmpty(phoneInput.getText())) {
                BRUtils.shortToast(formatString(R.string.welvolor_input_phone));
            } else {
                requestPhoneCode(SdkConfig.loginUrl("/login/get_phone"));
            }
        }
    }

    /**
     * The form carries deviceId plus phone. The success toast comes after checkSuccess, so a
     * non-zero reply code shows the failure toast, prefixed with the get-code text, instead.
     */
    protected void requestPhoneCode(String url) {
        BRUtils.httpPost(url, new BRHashMap("phone", phoneInput.getText().toString()),
                new BRHttpListener(formatString(R.string.welvolor_get_code)) {
                    @Override
                    protected void onSuccess(String response) throws Throwable {
                        checkSuccess(response);
                        BRUtils.shortToast(formatString(R.string.welvolor_code_sent));
                    }
                });
    }

    /**
     * The account string becomes the message of the success state, and data goes to the handler
     * unchanged.
     */
    protected void onLoginResult(String data, String account, String password) {
        dismiss();
        SdkCore.getHandler().onLoginResult(BRSdkState.success(account), data);
    }
}
