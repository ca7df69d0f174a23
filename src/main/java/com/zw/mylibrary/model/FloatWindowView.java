/*
 * Shows an account panel for a logged-in user and, from it, dialogs to bind or unbind a phone and
 * to change the password. showFloatWindow must run first. It parses the token and userName from
 * the given JSON, asks UserLogin.getUserInfo for account and phone, and builds the main dialog on
 * the UI thread. The account-security icon opens showAccountSafeInfo, which then opens
 * bindPhoneOrUnbindPhone or updatePassword. Those later steps read the shared fields uid,
 * floatInfo, switchAccount, dialog and safeDialog set by the earlier ones, and text watchers copy
 * typed input into fields that the submit buttons read.
 */
package com.zw.mylibrary.model;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zw.mylibrary.controller.AccountBind;
import com.zw.mylibrary.controller.ForgetPasswordConn;
import com.zw.mylibrary.test.UserLogin;
import com.zw.mylibrary.utils.DialogShowUtils;
import com.zw.mylibrary.utils.LogUtils;
import com.zw.mylibrary.utils.ToastUtils;
import com.zw.mylibrary.utils.UtilsBox;
import com.zw.xiyou.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatWindowView {
    private final Activity mActivity;
    /**
     * Holds the "token" value from the login JSON, not a separate id; bindPhoneOrUnbindPhone sends
     * it under the "token" key.
     */
    private String uid;
    private SwitchAccount switchAccount;
    private Dialog dialog;
    private String userName;
    /**
     * account and phone change only when the user-info JSON parses, so null, empty or unparseable
     * info leaves the values from an earlier showFloatWindow call in place.
     */
    private String account;
    private String phone;
    private Dialog safeDialog;
    private Dialog bindDialog;
    private TextView bindState;
    private EditText phoneNumber;
    private Button bindStateBtn;
    private Button getCodeBtn;
    private String bindPhone;
    private String verifyCode;
    private Dialog updatePasswordDialog;
    private String sourcePassword;
    private String newPassword;
    private String newPasswordAgain;
    // JSON passed to showFloatWindow, kept to reopen the window after binding
    private String floatInfo;

    public FloatWindowView(Activity context) {
        this.mActivity = context;
    }

    public void showFloatWindow(String result, SwitchAccount switchAccount) {
        floatInfo = result;
        // Malformed JSON or a missing "token" or "userName" key ends here with a RuntimeException,
        // before any user-info request is made.
        try {
            JSONObject object = new JSONObject(result);
            uid = object.getString("token");
            userName = object.getString("userName");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        this.switchAccount = switchAccount;
        // All dialog work is posted through runOnUiThread, so it runs on the UI thread whichever
        // thread delivers the callback; the dialog field is assigned only there, after this method
        // has returned.
        UserLogin.getUserInfo(uid, (userInfo, token) -> mActivity.runOnUiThread(() -> {
            dialog = new Dialog(mActivity, R.style.native_insert_dialog);
            dialog.setContentView(R.layout.float_window_view);
            // A null or empty userInfo skips parsing, and a JSON error is only logged, so the
            // panel still opens with whatever account and phone held before.
            if (userInfo != null && !userInfo.isEmpty()) {
                try {
                    JSONObject object = new JSONObject(userInfo);
                    account = object.getString("account");
                    phone = object.getString("phone");
                } catch (JSONException ex) {
                    LogUtils.w("FloatWindows", "user info: " + ex);
                }
            }
            ImageView close = dialog.findViewById(R.id.close_float);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            TextView bind_account = dialog.findViewById(R.id.bind_account);
            // Prefers the account from the user info and falls back to the userName from the login
            // JSON when account is null or empty.
            if (account != null && !account.isEmpty()) {
                bind_account.setText("当前账号：" + account);
            } else {
                bind_account.setText("当前账号：" + userName);
            }
            bindStateBtn = dialog.findViewById(R.id.bind_state);
            // The label changes only when a phone is present; otherwise the layout's own text
            // stays.
            if (phone != null && !phone.isEmpty()) {
                bindStateBtn.setText("已绑定手机");
            }
            ImageView accountSecurity = dialog.findViewById(R.id.account_security);
            accountSecurity.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without user info the security page is not opened and a toast appears
                    // instead; phone and account are read from the fields at click time.
                    if (userInfo != null && !userInfo.isEmpty()) {
                        showAccountSafeInfo(phone, account);
                    } else {
                        ToastUtils.show(mActivity, "功能未开放！");
                    }
                }
            });
            ImageView switchAccountImage = dialog.findViewById(R.id.switch_account);
            switchAccountImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The panel closes before control passes to the SwitchAccount callback, so
                    // that callback starts with no float dialog on screen.
                    dialog.dismiss();
                    switchAccount.switchAccount();
                }
            });
            DialogShowUtils.DialogShow(mActivity, dialog, 0.4, 0.85);
        }));
    }

    /**
     * phone and account are captured here and passed unchanged to the bind and password dialogs,
     * so later changes to the fields do not reach those dialogs.
     */
    private void showAccountSafeInfo(String phone, String account) {
        safeDialog = new Dialog(mActivity, R.style.native_insert_dialog);
        safeDialog.setContentView(R.layout.safe_view);
        ImageView imageView = safeDialog.findViewById(R.id.close_safe_float);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                safeDialog.dismiss();
            }
        });
        View bind_phone = safeDialog.findViewById(R.id.bind_phone);
        bind_phone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                bindPhoneOrUnbindPhone(phone, account);
            }
        });
        View update_password = safeDialog.findViewById(R.id.update_password);
        update_password.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                updatePassword(phone, account);
            }
        });
        DialogShowUtils.DialogShow(mActivity, safeDialog, 0.29, 0.9);
    }

    /**
     * One dialog serves both binding and unbinding: a non-empty phone argument selects the unbind
     * texts, passes 5 instead of 3 to requestCode and calls AccountBind.unbind instead of bind.
     */
    private void bindPhoneOrUnbindPhone(String phone, String account) {
        bindDialog = new Dialog(mActivity, R.style.native_insert_dialog);
        bindDialog.setContentView(R.layout.bind_phone_view);
        // Cleared on every opening so input from an earlier dialog is not submitted; both stay
        // null until their field is edited.
        bindPhone = null;
        verifyCode = null;
        ImageView back = bindDialog.findViewById(R.id.back_image);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                bindDialog.dismiss();
            }
        });
        bindState = bindDialog.findViewById(R.id.bind_state);
        phoneNumber = bindDialog.findViewById(R.id.phone_num);
        // Only a non-empty phone switches the label and hint to the unbind strings; otherwise the
        // layout defaults for binding stay.
        if (!phone.isEmpty()) {
            bindState.setText(R.string.unbind_phone);
            phoneNumber.setHint(R.string.unbind_phone_str);
        }
        phoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Inputs are mirrored into fields. bindPhone stays null until the phone field of
                // this dialog is edited.
                bindPhone = s.toString();
            }
        });
        EditText phoneCode = bindDialog.findViewById(R.id.phone_code);
        phoneCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                verifyCode = s.toString();
            }
        });
        getCodeBtn = bindDialog.findViewById(R.id.get_code_btn);
        getCodeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A press before the phone field has been edited does nothing and shows no toast.
                if (bindPhone != null) {
                    // Accepted when isMobileNO passes or when the text is exactly 11 characters
                    // long, so any 11-character entry goes on to request a code.
                    if (UtilsBox.isMobileNO(bindPhone) || bindPhone.length() == 11) {
                        if (phone != null && !phone.isEmpty()) {
                            UtilsBox.requestCode(mActivity, bindPhone, getCodeBtn, phoneCode, 5);
                        } else {
                            UtilsBox.requestCode(mActivity, bindPhone, getCodeBtn, phoneCode, 3);
                        }
                    } else {
                        ToastUtils.show(mActivity, "请输入正确的手机号码！");
                    }
                }
            }
        });
        Button bindButton = bindDialog.findViewById(R.id.bind_button);
        // The map is created once per dialog and reused for every press; each press overwrites
        // verifyCode and phone, which may be null, while token keeps the uid from showFloatWindow.
        HashMap<String, Object> map = new HashMap<>();
        map.put("token", uid);
        bindButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The phone argument captured when the dialog opened decides between unbind and
                // bind, not the number typed into the field.
                if (phone != null && !phone.isEmpty()) {
                    map.put("verifyCode", verifyCode);
                    map.put("phone", bindPhone);
                    // On success the security page and the float panel close, and showFloatWindow
                    // runs again with the stored JSON, so account and phone are fetched anew and
                    // the button label follows the change.
                    AccountBind.unbind(mActivity, map, bindDialog, () -> UtilsBox.getActivity().runOnUiThread(() -> {
                        safeDialog.dismiss();
                        dialog.dismiss();
                        showFloatWindow(floatInfo, switchAccount);
                    }));
                } else {
                    map.put("phone", bindPhone);
                    map.put("verifyCode", verifyCode);
                    AccountBind.bind(mActivity, map, bindDialog, () -> UtilsBox.getActivity().runOnUiThread(() -> {
                        safeDialog.dismiss();
                        dialog.dismiss();
                        showFloatWindow(floatInfo, switchAccount);
                    }));

                }
            }
        });
        DialogShowUtils.DialogShow(mActivity, bindDialog, 0.33, 0.9);
    }

    /**
     * Collects the current, new and repeated password; only the new and repeat entries are
     * compared, and the account captured when the security page opened is sent with them.
     */
    private void updatePassword(String phone, String account) {
        updatePasswordDialog = new Dialog(mActivity, R.style.native_insert_dialog);
        updatePasswordDialog.setContentView(R.layout.update_password);
        // Reset on every opening; a null newPassword blocks the submit, but a sourcePassword whose
        // field was never edited is sent as null.
        sourcePassword = null;
        newPassword = null;
        newPasswordAgain = null;
        ImageView back = updatePasswordDialog.findViewById(R.id.back_image);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                updatePasswordDialog.dismiss();
            }
        });
        EditText passwordCode = updatePasswordDialog.findViewById(R.id.password_code);
        passwordCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // sourcePassword holds the password_code entry. newPassword holds
                // new_password and newPasswordAgain holds the repeat.
                sourcePassword = s.toString();
            }
        });
        EditText new_password = updatePasswordDialog.findViewById(R.id.new_password);
        new_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                newPassword = s.toString();
            }
        });
        EditText new_password_ag = updatePasswordDialog.findViewById(R.id.new_password_ag);
        new_password_ag.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                newPasswordAgain = s.toString();
            }
        });
        Button password_btn = updatePasswordDialog.findViewById(R.id.password_btn);
        password_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: new "abc123" and repeat "abc12" differ, so only a toast appears; a null
                // newPassword also ends here, and equals against a null repeat returns false.
                if (newPassword == null || !newPassword.equals(newPasswordAgain)) {
                    ToastUtils.show(mActivity, "两次密码输入不一致");
                } else {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("account", account);
                    map.put("sourcePassword", sourcePassword);
                    map.put("password", newPassword);
                    // Success closes the password and security dialogs on the UI thread, calls
                    // switchAccount there, and dismisses the main float dialog directly in the
                    // callback.
                    ForgetPasswordConn.forgetPassword(mActivity, map, new UpdatePas() {
                        @Override
                        public void Success() {
                            mActivity.runOnUiThread(() -> {
                                updatePasswordDialog.dismiss();
                                safeDialog.dismiss();
                                switchAccount.switchAccount();
                            });
                            dialog.dismiss();
                        }

                        @Override
                        public void Fail() {
                            LogUtils.w("FloatWindows", "safa update password fail");
                        }
                    });

                }
            }
        });
        DialogShowUtils.DialogShow(mActivity, updatePasswordDialog, 0.38, 0.85);
    }
}
