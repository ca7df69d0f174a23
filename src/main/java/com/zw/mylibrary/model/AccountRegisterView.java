/*
 * Builds a registration dialog with account, password and repeat-password fields, and sends the
 * account and password to AccountRegis.register. Each text watcher stores its field's value and a
 * length flag, then recomputes whether the register button is enabled from all three flags. The
 * clear icons empty a field and reset its value and flag. The register click reads these shared
 * fields, checks first that the two passwords match and then that the lengths are met. The dialog
 * is built once and re-shown on later calls. The back icon dismisses it and opens a new
 * AccountLoginView with the same callbacks and mApi.
 */
package com.zw.mylibrary.model;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.zw.mylibrary.controller.AccountRegis;
import com.zw.mylibrary.utils.DialogShowUtils;
import com.zw.mylibrary.utils.ToastUtils;
import com.zw.mylibrary.utils.UtilsBox;
import com.zw.xiyou.R;

import java.util.HashMap;

public class AccountRegisterView {
    private String account;
    private String password;
    private String againPassword;
    private Dialog dialog;
    private Button registerButton;
    private boolean isShowPassword, isShowAgainPassword;
    private EditText passwordText;
    private final Activity activity;
    /**
     * The button callback comes before the user-id callback here. AccountLoginView takes these two
     * in the opposite order.
     */
    private final BtnClickLisListener btnClickLisListener;
    private final GetUserIdListener getUserIdListener;
    /**
     * The flags record that the account has at least 2 characters and that the password and the
     * repeat each have at least 6.
     */
    private boolean accountIdLen,passwordLen,againPasswordLen;
    private final IWXAPI mApi;


    public AccountRegisterView(Activity activity,BtnClickLisListener btnClickLisListener,
                               GetUserIdListener getUserIdListener,IWXAPI mApi) {
        this.activity = activity;
        this.btnClickLisListener = btnClickLisListener;
        this.getUserIdListener = getUserIdListener;
        this.mApi = mApi;
    }

    public void showAccountRegisterView() {
        // Later calls skip the build and show the kept dialog, with its typed text and flags
        // intact.
        if (null != dialog) {
            DialogShowUtils.DialogShow(activity, dialog, 0.4, 0.9);
            return;
        }
        dialog = new Dialog(activity, R.style.native_insert_dialog);
        dialog.setContentView(R.layout.account_regis);
        ImageView backImage = dialog.findViewById(R.id.back_image);
        backImage.setOnClickListener(view -> {
            dialog.dismiss();
            AccountLoginView accountLoginView = new AccountLoginView(activity,getUserIdListener
                    ,btnClickLisListener,mApi);
            accountLoginView.showAccountDialog();
        });
        EditText accountIdText = dialog.findViewById(R.id.account_id_text);
        accountIdText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                account = editable.toString();
                // For example, "a" makes the flag false and "ab" makes it true. The button stays
                // disabled until the other two flags are also true.
                accountIdLen = account.length()>=2;
                UtilsBox.setButtonEnableShow(registerButton, accountIdLen && passwordLen && againPasswordLen);
            }
        });
        ImageView cleanAccount = dialog.findViewById(R.id.clean_account);
        cleanAccount.setOnClickListener(view -> {
            // setText("") fires the account watcher, which recomputes the button state with the
            // flag now false.
            accountIdText.setText("");
            account = "";
            accountIdLen = false;
        });
        passwordText = dialog.findViewById(R.id.password_text);
        passwordText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                password = editable.toString();
                // As with the account, each edit recomputes the button state from all three flags.
                passwordLen = password.length()>=6;
                UtilsBox.setButtonEnableShow(registerButton, accountIdLen && passwordLen && againPasswordLen);
            }
        });

        ImageView showPassword = dialog.findViewById(R.id.show_password);
        showPassword.setOnClickListener(view -> {
            if (!isShowPassword) {     //判断当前状态  如果不显示明文 改为可以显示明文
                passwordText.setTransformationMethod(null);
                isShowPassword = true;      //改为可以显示明文
                showPassword.setBackgroundResource(R.drawable.showpassword);
            } else {
                passwordText.setTransformationMethod(new PasswordTransformationMethod());
                isShowPassword = false;
                showPassword.setBackgroundResource(R.drawable.hide_password);
            }
        });
        ImageView cleanPassword = dialog.findViewById(R.id.clean_password);
        cleanPassword.setOnClickListener(view -> {
            // setText("") fires the password watcher, which disables the button again through the
            // recomputed flags.
            passwordText.setText("");
            password = "";
            passwordLen = false;
        });
        // The repeat field follows the same pattern, and its text is compared with password only
        // when the button is clicked.
        EditText passwordAgainText = dialog.findViewById(R.id.password_again_text);
        passwordAgainText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                againPassword = editable.toString();
                againPasswordLen = againPassword.length()>=6;
                // Each of the three fields recalculates the button's enabled state from the three
                // flags.
                UtilsBox.setButtonEnableShow(registerButton, accountIdLen && passwordLen && againPasswordLen);
            }

        });
        ImageView cleanAgainPassword = dialog.findViewById(R.id.clean_again_password);
        cleanAgainPassword.setOnClickListener(view -> {
            // As with the other clear icons, setText("") fires the watcher, which recomputes the
            // button state.
            passwordAgainText.setText("");
            againPassword = "";
            againPasswordLen = false;
        });
        ImageView showAgainPassword = dialog.findViewById(R.id.show_password_again);
        showAgainPassword.setOnClickListener(view -> {
            // The repeat field has its own visibility flag, so each password field toggles between
            // masked and plain independently.
            if (!isShowAgainPassword) {     //判断当前状态  如果不显示明文 改为可以显示明文
                passwordAgainText.setTransformationMethod(null);
                isShowAgainPassword = true;      //改为可以显示明文
                showAgainPassword.setBackgroundResource(R.drawable.showpassword);
            } else {
                passwordAgainText.setTransformationMethod(new PasswordTransformationMethod());
                isShowAgainPassword = false;
                showAgainPassword.setBackgroundResource(R.drawable.hide_password);
            }
        });
        // This is assigned after the watchers above already refer to it. They fire only on edits
        // made after the dialog is shown, and by then this field is set.
        registerButton = dialog.findViewById(R.id.register_btn);
        // Starts disabled until a field watcher sees all three length flags true.
        UtilsBox.setButtonEnableShow(registerButton, false);
        registerButton.setOnClickListener(v1 -> {
            // The match check runs first, so a mismatch is reported even when the lengths are also
            // short. For example, "abc123" against "abc124" shows the mismatch toast.
            if (password.equals(againPassword)){
                // The length flags are checked again at click time, matching the same rule that
                // enables the button.
                if (accountIdLen  && passwordLen && againPasswordLen) {
                    // Unlike the login map, this one starts empty and uses the key "type" rather
                    // than "loginType". It is passed to AccountRegis with the dialog, both
                    // callbacks and mApi.
                    HashMap<String, Object> stringObjectMap = new HashMap<>();
                    stringObjectMap.put("type", "account");
                    stringObjectMap.put("account", account);
                    stringObjectMap.put("password", password);
                    //发送请求
                    AccountRegis.register(activity,stringObjectMap,dialog,btnClickLisListener,getUserIdListener,mApi);

                } else {
                    // 格式不正确，请检查
                    ToastUtils.show(activity, "输入格式不正确，请检查！");
                }
            }else {
                ToastUtils.show(activity, "两次输入密码不一致，请检查！");
            }
        });
        // Shows the dialog once, right after it is built.
        DialogShowUtils.DialogShow(activity, dialog, 0.45, 0.9);
    }
}
