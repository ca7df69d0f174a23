/*
 * Builds a phone registration dialog with phone, verification code and password fields and a
 * privacy checkbox, and shows it again on later calls instead of rebuilding it. Unlike the login
 * dialog, the watchers store each field's text as soon as it changes. The register button is
 * enabled when the phone has 11 characters, the code 6 and the password at least 6. A click also
 * requires the checkbox to be ticked; otherwise a shake animation plays on the privacy row. Valid
 * input is sent with all three listeners to AccountRegis.register. The back arrow opens a new
 * PhoneLogin, and the phone-register text opens an AccountRegisterView.
 */
package com.zw.mylibrary.model;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.zw.mylibrary.controller.AccountRegis;
import com.zw.mylibrary.utils.DialogShowUtils;
import com.zw.mylibrary.utils.ToastUtils;
import com.zw.mylibrary.utils.UtilsBox;
import com.zw.xiyou.R;

import java.util.HashMap;

public class PhoneRegisterView {
    private String phoneNum;
    /**
     * Set only by the phone watcher and the cleaner. Only code and password edits recompute the
     * register button, and they read this flag.
     */
    private boolean isPhoneNumLen;
    private String phoneCode;
    /**
     * Starts as "" so the length checks in the code watcher work before any password is typed.
     */
    private String password = "";
    private boolean isShowPassword;
    private boolean isCodeLen = false;
    private Dialog dialog;
    /**
     * Mirrors the checkbox. It is checked only when register is clicked, not when the button is
     * enabled.
     */
    private boolean isPriCheck;
    private View priView;
    private Animation animation;
    private Button register;
    private Button codeBtn;
    private final Activity activity;
    public PhoneRegisterView(Activity activity){
        this.activity = activity;
    }

    public void showPhoneRegisterView(final BtnClickLisListener listener, final GetUserIdListener getUserIdListener, final IWXAPI iwxapi){
        // Shows the existing dialog with the listeners captured on the first call, as PhoneLogin
        // does.
        if (dialog != null){
            DialogShowUtils.DialogShow(activity,dialog);
            return;
        }
        dialog = new Dialog(activity,R.style.native_insert_dialog);
        dialog.setContentView(R.layout.phone_register_view);
        ImageView backImage = dialog.findViewById(R.id.back_image);
        backImage.setOnClickListener(v -> {
            dialog.dismiss();
            new PhoneLogin(activity).showPhoneLoginView(listener,getUserIdListener,iwxapi);
        });
        EditText editText = dialog.findViewById(R.id.phone_num);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                phoneNum = editable.toString();
                isPhoneNumLen = phoneNum.length() == 11;
            }
        });
        ImageView cleaner = dialog.findViewById(R.id.clean_account);
        cleaner.setOnClickListener(v -> {
            editText.setText("");
            phoneNum = "";
            isPhoneNumLen = false;
        });
        EditText editTextCode = dialog.findViewById(R.id.phone_code);
        editTextCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                phoneCode = editable.toString();
                isCodeLen = phoneCode.length() == 6;
                // `&` on two booleans evaluates both sides but gives the same result as `&&`. For
                // example, an 11-digit phone, code "123456" and password "abc" give false, because
                // 3 < 6.
                UtilsBox.setButtonEnableShow(register,isPhoneNumLen && isCodeLen&password.length() >= 6);
            }
        });
        codeBtn = dialog.findViewById(R.id.get_code_btn);
        codeBtn.setOnClickListener(v -> {
            // Validates with isMobileNO on click; the 11-character flag is not consulted here.
            if (UtilsBox.isMobileNO(phoneNum)){
                UtilsBox.requestCode(
                        activity,
                        phoneNum,
                        codeBtn,
                        editTextCode,
                        2
                );
            }else {
                ToastUtils.show(activity,"号码错误，请检查");
            }
        });
        // This local EditText shadows the password String field, so the handlers below must
        // qualify the field to reach it.
        EditText password = dialog.findViewById(R.id.password);
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Inside an anonymous TextWatcher, a bare `this` would be the watcher, hence
                // `PhoneRegisterView.this`.
                PhoneRegisterView.this.password = editable.toString();
                UtilsBox.setButtonEnableShow(register,isPhoneNumLen && isCodeLen &PhoneRegisterView.this.password.length() >= 6);
            }
        });
        ImageView showPassword = dialog.findViewById(R.id.show_password);
        showPassword.setOnClickListener(v -> {
            // isShowPassword false means the text is masked. A null transformation shows
            // plain text.
            if (!isShowPassword){
                password.setTransformationMethod(null);
                isShowPassword = true;
                // The icon is swapped to match the new masked or visible state.
                showPassword.setBackgroundResource(R.drawable.showpassword);
            }else {
                password.setTransformationMethod(new PasswordTransformationMethod());
                isShowPassword = false;
                showPassword.setBackgroundResource(R.drawable.hide_password);
            }
        });
        ImageView cleanPassword = dialog.findViewById(R.id.clean_password);
        cleanPassword.setOnClickListener(v -> {
            password.setText("");
            // In a lambda, `this` is the enclosing PhoneRegisterView, so this resets the field,
            // not the EditText. setText("") also fires the password watcher, which stores "" and
            // disables the button.
            this.password = "";
        });
        register = dialog.findViewById(R.id.register_btn);
        register.setOnClickListener(v -> {
            // The privacy consent check comes before any input check.
            if (isPriCheck){
                // Rechecks all three fields on click, adding the phone format check that the
                // enable logic skips.
                if (UtilsBox.isMobileNO(phoneNum) && phoneCode.length() == 6 && this.password.length() >=6){
                    // A plain map with key "type", whereas login builds its map with
                    // HttpUtils.getHashMap and uses "loginType".
                    HashMap<String,Object> hashMap = new HashMap<String, Object>();
                    hashMap.put("type","phone");
                    hashMap.put("phone",phoneNum);
                    hashMap.put("verifyCode",phoneCode);
                    hashMap.put("password",this.password);
                    AccountRegis.register(
                            activity,
                            hashMap,
                            dialog,
                            listener,
                            getUserIdListener,
                            iwxapi
                    );
                }else {
                    ToastUtils.show(activity,"输入有误，请检查！");
                }
            }else {
                ToastUtils.show(activity,"请勾选隐私政策");
                // priView and animation are assigned further down. Both are set before the dialog
                // is shown, so they exist by the time a click can happen.
                priView.startAnimation(animation);
            }
        });
        // Starts disabled until a code or password edit finds all three lengths satisfied.
        UtilsBox.setButtonEnableShow(register,false);
        animation = AnimationUtils.loadAnimation(activity, R.anim.translate_checkbox_shake);
        priView = dialog.findViewById(R.id.priview);
        CheckBox priState = dialog.findViewById(R.id.pri_state);
        priState.setOnCheckedChangeListener((v,b) ->{
            isPriCheck = b;
        });
        TextView pri_text = dialog.findViewById(R.id.pri_text);
        pri_text.setText(UtilsBox.getSpannableStringBuilder(activity));
        // LinkMovementMethod makes clickable spans in the privacy text respond to taps.
        pri_text.setMovementMethod(LinkMovementMethod.getInstance());
        TextView phoneRegister = dialog.findViewById(R.id.phone_register);
        phoneRegister.setOnClickListener(v -> {
            dialog.dismiss();
            // Closes this dialog and opens a new AccountRegisterView, passing it the same
            // listeners.
            new AccountRegisterView(activity,listener,getUserIdListener,iwxapi).showAccountRegisterView();
        });
        DialogShowUtils.DialogShow(activity,dialog);
    }
}
