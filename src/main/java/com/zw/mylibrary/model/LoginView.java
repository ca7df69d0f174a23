/*
 * Shows the login chooser with WeChat, phone and account entries, each blocked until the privacy
 * checkbox is ticked. The dialog is created once per instance and shown again on later calls. The
 * listener field is updated on every call, so WechatAuth passes the newest one, together with this
 * dialog, to AccountAuth.auth.
 */
package com.zw.mylibrary.model;

import android.app.Activity;
import android.app.Dialog;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.zw.mylibrary.controller.AccountAuth;
import com.zw.mylibrary.utils.DialogShowUtils;
import com.zw.mylibrary.utils.ToastUtils;
import com.zw.mylibrary.utils.UtilsBox;
import com.zw.xiyou.R;

import java.util.HashMap;

public class LoginView {

    private final Activity activity;
    private Dialog dialog;
    private View priView;
    /**
     * Follows the privacy checkbox; each entry button checks it before leaving this dialog and,
     * when it is false, shows a toast and shakes priView.
     */
    private boolean isCheck;
    private Animation shake;
    private GetUserIdListener getUserIdListener;

    public LoginView(Activity activity) {
        this.activity = activity;
    }

    public void showLoginView(BtnClickLisListener btnClickLisListener, GetUserIdListener getUserIdListener, IWXAPI mWeixinAPI) {
        // Set before the early return, so WechatAuth uses this call's listener even when the
        // cached dialog is shown again; the click handlers keep the arguments of the first call.
        this.getUserIdListener = getUserIdListener;
        if (dialog != null) {
            DialogShowUtils.DialogShow(activity, dialog);
            return;
        }
        dialog = new Dialog(activity, R.style.native_insert_dialog);
        dialog.setContentView(R.layout.login_view);

        //是否有微信登录
        boolean wxAppInstalled = mWeixinAPI.isWXAppInstalled();
        Button wechatBtn = dialog.findViewById(R.id.wechat_btn);
        if (wxAppInstalled) {
            wechatBtn.setOnClickListener(view -> {
                if (isCheck) {
                    btnClickLisListener.onWechatBtnClick();
                    dialog.dismiss();
                } else {
                    ToastUtils.show(activity, "请阅读并同意隐私协议！");
                    priView.startAnimation(shake);
                }
            });
        } else {
            // Without the app the button is hidden and gets no listener.
            wechatBtn.setVisibility(View.GONE);
        }
        ImageView phoneImage = dialog.findViewById(R.id.phone_image);
        phoneImage.setOnClickListener(view -> {
            if (isCheck) {
                dialog.dismiss();
                PhoneLogin phoneLogin = new PhoneLogin(activity);
                phoneLogin.showPhoneLoginView(btnClickLisListener, getUserIdListener, mWeixinAPI);
            } else {
                ToastUtils.show(activity, "请阅读并同意隐私协议！");
                priView.startAnimation(shake);
            }
        });
        ImageView accountImage = dialog.findViewById(R.id.account_image);
        accountImage.setOnClickListener(view -> {
            if (isCheck) {
                dialog.dismiss();
                new AccountLoginView(activity, getUserIdListener, btnClickLisListener, mWeixinAPI).showAccountDialog();
            } else {
                ToastUtils.show(activity, "请阅读并同意隐私协议！");
                priView.startAnimation(shake);
            }
        });
        // shake and priView are assigned after the click handlers but before the dialog appears,
        // so a click finds both set.
        shake = AnimationUtils.loadAnimation(activity, R.anim.translate_checkbox_shake);
        priView = dialog.findViewById(R.id.priview);
        CheckBox checkBox = dialog.findViewById(R.id.pri_state);
        checkBox.setOnCheckedChangeListener((compoundButton, b) -> isCheck = b);
        TextView priText = dialog.findViewById(R.id.pri_text);
        priText.setText(UtilsBox.getSpannableStringBuilder(activity));
        priText.setMovementMethod(LinkMovementMethod.getInstance());
        DialogShowUtils.DialogShow(activity, dialog);
    }

    /**
     * Passes the dialog from this instance's showLoginView call, which is still null if that
     * method never ran.
     */
    public void WechatAuth(Activity mActivity, HashMap<String, Object> param) {
        AccountAuth.auth(mActivity, param, dialog, getUserIdListener);
    }
}
