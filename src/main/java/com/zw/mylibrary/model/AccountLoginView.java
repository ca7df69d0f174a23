/*
 * Builds and shows a login dialog where the user enters an account and a password, checks both
 * against patterns, and passes them to AccountAuth.auth. The dialog is built on the first call to
 * showAccountDialog and kept in accountDialog, so later calls only show it again. The entered
 * views, listeners and typed values therefore survive a dismiss. The back icon, the
 * forgot-password button and the no-account text each dismiss this dialog and open LoginView,
 * ForgetPassword or AccountRegisterView, handing on the same two listeners and mApi. The account
 * text reaches accountId through a 300 ms debounce on a main-thread handler, while the password is
 * copied on every change.
 */
package com.zw.mylibrary.model;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.zw.mylibrary.controller.AccountAuth;
import com.zw.mylibrary.utils.DialogShowUtils;
import com.zw.mylibrary.utils.HttpUtils;
import com.zw.mylibrary.utils.LogUtils;
import com.zw.mylibrary.utils.ToastUtils;
import com.zw.mylibrary.utils.UtilsBox;
import com.zw.xiyou.R;

import java.util.HashMap;
import java.util.List;

public class AccountLoginView {
    /**
     * accountId starts as null and password starts as "". The login click returns early on null,
     * so it does nothing until an account is picked or the debounce has run once.
     */
    private String accountId, password = "";
    private Dialog accountDialog;
    private boolean isPasswordLen, isAccountIdLen;
    private EditText passwordTextView;
    private boolean isShowPassword;
    /**
     * This handler is bound to the main looper, so the debounced task runs on the UI thread and
     * can read the field's text there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the task still pending from the last account edit, so the next edit can cancel it.
     */
    private Runnable debounceRunnable;
    private final Activity activity;
    private final GetUserIdListener listener;
    private final BtnClickLisListener btnClickLisListener;
    private static final String TAG = "Account login";
    private final IWXAPI mApi;


    public AccountLoginView(Activity activity, GetUserIdListener listener,
                            BtnClickLisListener btnClickLisListener, IWXAPI mApi) {
        this.activity = activity;
        this.listener = listener;
        this.btnClickLisListener = btnClickLisListener;
        this.mApi = mApi;
    }

    public void showAccountDialog() {
        // Only the first call builds the views. Later calls reuse the same dialog and keep its
        // text and state.
        if (null != accountDialog) {
            DialogShowUtils.DialogShow(activity, accountDialog);
            return;
        }
        accountDialog = new Dialog(activity, R.style.native_insert_dialog);
        accountDialog.setContentView(R.layout.account_login_view);
        ImageView backImage = accountDialog.findViewById(R.id.back_image);
        backImage.setOnClickListener(view -> {
            accountDialog.dismiss();
            // A new LoginView is created on every back tap, and it receives the same callbacks and
            // API object.
            LoginView loginView = new LoginView(activity);
            loginView.showLoginView(btnClickLisListener,listener,mApi);
        });
        AutoCompleteTextView autoCompleteTextView = accountDialog.findViewById(R.id.account_id_text);
        // The account list is read once, when the dialog is built. The same list feeds both the
        // suggestion adapter and the popup on the select icon.
        List<String> accountArray = UtilsBox.getAccountList(activity);
        LogUtils.w(TAG, "accountArray====: " + accountArray);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.list_item_layout, accountArray);
        autoCompleteTextView.setAdapter(adapter);
        // Picking a suggestion sets accountId at once. The text change it causes also schedules
        // the debounce, which stores the same value 300 ms later.
        autoCompleteTextView.setOnItemClickListener((parent, view, position, id) -> {
            String selectedAccount = (String) parent.getItemAtPosition(position);
            LogUtils.w(TAG, "setOnItemClickListener: 选中的账号" + selectedAccount);
            accountId = selectedAccount;
        });
        // 添加文本变化监听器
        autoCompleteTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // 移除之前的延迟任务
                if (null != debounceRunnable) handler.removeCallbacks(debounceRunnable);
                // 定义新的延迟任务
                debounceRunnable = () -> {
                    // The Editable is read when the task runs, not when it was posted, so it picks
                    // up the field's text at that moment.
                    accountId = editable.toString();
                    isAccountIdLen = accountId.length() >= 2;
                };
                // 延迟 300 毫秒后执行任务，防止连续编辑
                handler.postDelayed(debounceRunnable, 300);
            }
        });
        ImageView clickPopupWindow = accountDialog.findViewById(R.id.select_icon);
        clickPopupWindow.setOnClickListener(view -> {
            UtilsBox.showPopupWindow(activity, accountArray, autoCompleteTextView);
        });

        passwordTextView = accountDialog.findViewById(R.id.password_text);
        passwordTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Unlike the account field, the password is stored on every change, without any
                // delay.
                password = editable.toString();
                isPasswordLen = password.length() >= 6;
            }
        });
        ImageView showPasswordImage = accountDialog.findViewById(R.id.show_password);
        showPasswordImage.setOnClickListener(view -> {
            // A null transformation method shows the characters as typed. Setting a
            // PasswordTransformationMethod masks them again.
            if (!isShowPassword) {     //判断当前状态  如果不显示明文 改为可以显示明文
                passwordTextView.setTransformationMethod(null);
                isShowPassword = true;      //改为可以显示明文
                showPasswordImage.setBackgroundResource(R.drawable.showpassword);
            } else {
                passwordTextView.setTransformationMethod(new PasswordTransformationMethod());
                isShowPassword = false;
                showPasswordImage.setBackgroundResource(R.drawable.hide_password);
            }
        });
        ImageView cleanPassword = accountDialog.findViewById(R.id.clean_password);
        cleanPassword.setOnClickListener(view -> {
            // setText("") also fires the password watcher, which stores the same empty value and
            // false flag.
            passwordTextView.setText("");
            password = "";
            isPasswordLen = false;
        });
        Button forgetPasswordBtn = accountDialog.findViewById(R.id.forget_password_btn);
        forgetPasswordBtn.setOnClickListener(view -> {
            accountDialog.dismiss();
            ForgetPassword forgetPassword = new ForgetPassword(activity);
            forgetPassword.showForgetPasswordView(btnClickLisListener,listener,mApi);
        });
        Button loginButton = accountDialog.findViewById(R.id.login_btn);
        loginButton.setOnClickListener(view -> {
            // accountId comes from the debounce, so a tap within 300 ms of typing uses the value
            // from before the latest edits.
            if (null == accountId || null == password) {
                return;
            }
            // The account must be 2 to 20 ASCII letters or digits. The password must be 6 to 20
            // characters, each a letter, a digit, or a \W character such as punctuation or a
            // space. Underscore is a word character outside [0-9a-zA-Z], so it fails both
            // patterns. For example, "ab12" with "pass!word" passes, while "a" with "123456" fails
            // on account length.
            if (accountId.matches("^[0-9a-zA-Z]{2,20}$") &&
                    password.matches("^[0-9a-zA-Z\\W]{6,20}$")) {
                // The request map starts from HttpUtils.getHashMap, and the three login fields are
                // added on top of it.
                HashMap<String, Object> stringObjectHashMap = HttpUtils.getHashMap();
                stringObjectHashMap.put("loginType", "account");
                stringObjectHashMap.put("account", accountId);
                stringObjectHashMap.put("password", password);
                AccountAuth.auth(activity, stringObjectHashMap, accountDialog, listener);
            } else {
                ToastUtils.show(activity, "账号或密码格式错误！");
            }

        });
        TextView noAccountId = accountDialog.findViewById(R.id.no_accountId_text);
        noAccountId.setOnClickListener(view -> {
            accountDialog.dismiss();
            AccountRegisterView accountRegisterView = new AccountRegisterView(activity,
                    btnClickLisListener,listener,mApi);
            accountRegisterView.showAccountRegisterView();
        });
        // Shows the dialog once, right after it is built.
        DialogShowUtils.DialogShow(activity, accountDialog);
    }

}
