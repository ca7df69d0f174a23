/*
 * Runs a password-reset dialog in which text watchers copy the phone number, the code and the new
 * password into fields. The reset button is enabled only while the phone has 11 characters, the
 * code has 6 and the password has 6 to 20. The dialog is built once per instance, and later calls
 * only show it again, keeping the listeners captured by the first call. Submit re-checks the
 * inputs and passes them to ForgetPasswordConn.forgetPassword together with the dialog and the
 * login listeners, while the back arrow and register link close this dialog and open a new
 * LoginView.
 */
package com.zw.mylibrary.model;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.zw.mylibrary.controller.ForgetPasswordConn;
import com.zw.mylibrary.utils.DialogShowUtils;
import com.zw.mylibrary.utils.ToastUtils;
import com.zw.mylibrary.utils.UtilsBox;
import com.zw.xiyou.R;

import java.util.HashMap;

public class ForgetPassword {
    private final Activity activity;
    /**
     * The fields start empty, and the watchers store "" for a null Editable, so the length checks
     * and isMobileNO never get null.
     */
    private String phone = "";
    private String code = "";
    private String newPassword = "";
    private Dialog dialog;
    private boolean isShowPassword;
    /**
     * Length flags kept by the watchers; together they set the reset button's enabled state.
     */
    private boolean isPhoneLen;
    private boolean isCodeLen;
    private boolean isNewPasswordLen;
    private Button forgetBtn;

    public ForgetPassword(Activity activity) {
        this.activity = activity;
    }

    public void showForgetPasswordView(BtnClickLisListener btnClickLisListener, GetUserIdListener getUserIdListener, IWXAPI mWeixinAPI) {
        // A second call reuses the first dialog with its typed text and listeners, so the
        // arguments of this call are ignored.
        if(dialog != null) {
            DialogShowUtils.DialogShow(activity, dialog);
            return;
        }
        dialog = new Dialog(activity, R.style.native_insert_dialog);
        dialog.setContentView(R.layout.forget_password);
        ImageView back = dialog.findViewById(R.id.back_image);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                LoginView loginView = new LoginView(activity);
                loginView.showLoginView(btnClickLisListener, getUserIdListener, mWeixinAPI);
            }
        });
        final EditText phoneNum = dialog.findViewById(R.id.phone_num);
        phoneNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                phone = s != null ? s.toString() : "";
                // Example: exactly 11 characters sets the flag, while 10 or 12 clears it; the
                // number format is checked only by isMobileNO on get-code and submit.
                isPhoneLen = phone.length() == 11;
                UtilsBox.setButtonEnableShow(forgetBtn, isPhoneLen && isCodeLen && isNewPasswordLen);
            }

        });

        final EditText phoneCode = dialog.findViewById(R.id.phone_code);
        phoneCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                code = s != null ? s.toString() : "";
                isCodeLen = code.length() == 6;
                UtilsBox.setButtonEnableShow(forgetBtn, isPhoneLen && isCodeLen && isNewPasswordLen);
            }
        });
        Button getCodeBtn = dialog.findViewById(R.id.get_code_btn);
        getCodeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The code request checks isMobileNO rather than the length flag, so an
                // 11-character entry that fails it gets the toast.
                if (!UtilsBox.isMobileNO(phone)) {
                    ToastUtils.show(activity, "手机号格式错误");
                } else {
                    UtilsBox.requestCode(activity, phone, getCodeBtn, phoneCode, 4);
                }
            }
        });

        final EditText password = dialog.findViewById(R.id.password);
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                newPassword = s != null ? s.toString() : "";
                // Example: "abc123" has length 6 and passes; a 21-character entry clears the flag
                // and disables the button.
                isNewPasswordLen = newPassword.length() >= 6 && newPassword.length() <= 20;
                // Each of the three fields recomputes the button state from all three length flags.
                UtilsBox.setButtonEnableShow(forgetBtn, isPhoneLen && isCodeLen && isNewPasswordLen);
            }
        });
        ImageView cleanPassword = dialog.findViewById(R.id.clean_password);
        cleanPassword.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // setText("") fires the password watcher, which already clears the value and
                // recomputes the button; the next two lines repeat that reset.
                password.setText("");
                newPassword = "";
                isNewPasswordLen = false;
            }
        });
        ImageView showPassword = dialog.findViewById(R.id.show_password);
        showPassword.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null transformation method shows the password as plain text,
                // PasswordTransformationMethod masks it again, and the icon swaps to match.
                if (!isShowPassword) {
                    password.setTransformationMethod(null);
                    isShowPassword = true;
                    showPassword.setBackgroundResource(R.drawable.showpassword);
                } else {
                    password.setTransformationMethod(new PasswordTransformationMethod());
                    isShowPassword = false;
                    showPassword.setBackgroundResource(R.drawable.hide_password);
                }
            }
        });
        // Assigned before the dialog is shown, so the watchers that call setButtonEnableShow find
        // it set; it starts out disabled.
        forgetBtn = dialog.findViewById(R.id.forget_password_btn);
        UtilsBox.setButtonEnableShow(forgetBtn, false);
        forgetBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run again because the enabled state uses only lengths, and here the
                // phone must also pass isMobileNO; the phone is sent under the "account" key.
                if (UtilsBox.isMobileNO(phone) && code.length() == 6 && (newPassword.length() >= 6 && newPassword.length() <= 20)) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("account", phone);
                    map.put("verifyCode", code);
                    map.put("password", newPassword);
                    ForgetPasswordConn.forgetPassword(activity, map, dialog, getUserIdListener, btnClickLisListener, mWeixinAPI);
                } else {
                    ToastUtils.show(activity, "请输入正确的信息");
                }
            }
        });

        TextView phoneRegister = dialog.findViewById(R.id.phone_register);
        phoneRegister.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Like the back arrow, this dismisses and opens a new LoginView rather than the
                // one that opened this dialog.
                dialog.dismiss();
                LoginView loginView = new LoginView(activity);
                loginView.showLoginView(btnClickLisListener, getUserIdListener, mWeixinAPI);

            }
        });

        DialogShowUtils.DialogShow(activity, dialog);
    }
}
