/*
 * Builds a phone-number sign-in dialog with a verification code, and shows it again on later calls
 * instead of rebuilding it. Watchers on the phone and code fields wait 300 ms on a main-thread
 * handler before storing the text in phoneNum and code. After that wait they enable the login
 * button only when the phone has 11 characters and the code has 6. The get-code button checks the
 * number and passes it to UtilsBox.requestCode. The login button puts phone and code into a
 * request map and hands it to AccountAuth.auth. The back arrow closes the dialog and opens a new
 * LoginView.
 */
package com.zw.mylibrary.model;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.zw.mylibrary.controller.AccountAuth;
import com.zw.mylibrary.utils.DialogShowUtils;
import com.zw.mylibrary.utils.HttpUtils;
import com.zw.mylibrary.utils.ToastUtils;
import com.zw.mylibrary.utils.UtilsBox;
import com.zw.xiyou.R;

import java.util.HashMap;

public class PhoneLogin {
    /**
     * The result of the last debounced phone-length check. The code watcher reads it, so the
     * button reflects both fields.
     */
    private boolean isPhoneNumLen = false;
    private Button getCodeBtn;
    private Button loginBtn;
    private String phoneNum;
    private String code;
    private Dialog dialog;
    private Runnable debounceRunnable;
    private Runnable codeDebounceRunnable;
    /**
     * Bound to the main looper, so the delayed runnables update the button on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private final Activity activity;
    public PhoneLogin(Activity activity){
        this.activity = activity;
    }
    public void showPhoneLoginView(final BtnClickLisListener listener, final GetUserIdListener getUserIdListener, final IWXAPI iwxapi){
        // A second call shows the existing dialog with its typed text. Its click handlers keep the
        // listener, getUserIdListener and iwxapi captured on the first call, not the ones passed
        // now.
        if (dialog != null){
            DialogShowUtils.DialogShow(activity,dialog);
            return;
        }
        dialog = new Dialog(activity,R.style.native_insert_dialog);
        dialog.setContentView(R.layout.phone_login);
        ImageView backImage = dialog.findViewById(R.id.back_image);
        backImage.setOnClickListener(v -> {
            dialog.dismiss();
            // Each back press builds a fresh LoginView and hands on the same three arguments.
            new LoginView(activity).showLoginView(listener,getUserIdListener,iwxapi);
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
            public void afterTextChanged(final Editable editable) {
                // Each field has its own pending update, so an edit in one field does not cancel
                // the other's.
                if (debounceRunnable != null) {
                    // Cancelling the pending update means only the last edit runs. For example,
                    // typing "138" with 100 ms between keys cancels two runnables, and one runs
                    // 300 ms after the final key.
                    handler.removeCallbacks(debounceRunnable);
                }
                debounceRunnable = () -> {
                    // 当输入停止后执行此操作的代码
                    phoneNum = editable.toString();
                    // Only the length is checked here; the number's format is checked with
                    // isMobileNO at click time.
                    isPhoneNumLen = phoneNum.length() == 11;
                    // code stays null until the code watcher's first delayed run, so it is tested
                    // before its length.
                    UtilsBox.setButtonEnableShow(loginBtn, isPhoneNumLen && code != null && code.length() == 6);
                };
                handler.postDelayed(debounceRunnable, 300);
            }
        });
        ImageView cleaner = dialog.findViewById(R.id.clean_account);
        cleaner.setOnClickListener(v -> {
            editText.setText("");
            // Resets the stored state at once. setText("") also fires the watcher, which sets the
            // same values again after 300 ms.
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
            public void afterTextChanged(final Editable editable) {
                if (codeDebounceRunnable != null) {
                    handler.removeCallbacks(codeDebounceRunnable);
                }
                codeDebounceRunnable = () -> {
                    // 当输入停止后执行此操作的代码
                    code = editable.toString();
                    // A code or phone edit updates the login button, using the last debounced
                    // state of the other field.
                    UtilsBox.setButtonEnableShow(loginBtn,isPhoneNumLen && code.length() == 6);
                };
                handler.postDelayed(codeDebounceRunnable, 300);
            }
        });
        getCodeBtn = dialog.findViewById(R.id.get_code_btn);
        getCodeBtn.setOnClickListener(v -> {
            // phoneNum is null until the first delayed phone update has run.
            if (phoneNum != null){
                if (UtilsBox.isMobileNO(phoneNum)){
                    // This dialog passes 1 as the last argument; the register dialog passes 2.
                    UtilsBox.requestCode(
                            activity,
                            phoneNum,
                            getCodeBtn,
                            editTextCode,
                            1
                    );
                }else {
                    ToastUtils.show(activity,"请输入正确的手机号码！");
                }
            }else {
                ToastUtils.show(activity,"请输入正确的手机号码！");
            }
        });
        // Assigned after the watchers are added, but they only fire on typing after the dialog is
        // shown, so loginBtn is set by then.
        loginBtn = dialog.findViewById(R.id.login_btn);
        // Starts disabled until a field watcher enables it.
        UtilsBox.setButtonEnableShow(loginBtn,false);
        loginBtn.setOnClickListener(v -> {
            // Checks lengths and format again on click, because the button's enabled state only
            // reflects lengths.
            if (phoneNum.length() == 11 && code.length() == 6 && UtilsBox.isMobileNO(phoneNum)){
                HashMap<String,Object> hashMap = HttpUtils.getHashMap();
                hashMap.put("loginType","phone");
                hashMap.put("phone",phoneNum);
                hashMap.put("verifyCode",code);
                // Only getUserIdListener is passed on. listener and iwxapi are used only by the
                // back arrow.
                AccountAuth.auth(
                        activity,
                        hashMap,
                        dialog,
                        getUserIdListener
                );
            }else {
                ToastUtils.show(activity,"请输入正确的手机号码和验证码！");
            }
        });
        // Uses the same show helper as the reuse path at the top.
        DialogShowUtils.DialogShow(activity,dialog);
    }
}
