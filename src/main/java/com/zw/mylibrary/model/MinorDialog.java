/*
 * Shows a non-cancelable notice to an underage account, with two parts of the message tinted, and
 * reports the user's choice through TermsofServiceListener. The confirm button calls onAgree, and
 * the other button calls onCancel.
 */
package com.zw.mylibrary.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zw.xiyou.R;
import com.zw.xiyou.TermsofServiceListener;

public class MinorDialog {



    private final Activity activity;
    private final TermsofServiceListener termsofServiceListener;

    public MinorDialog(Activity activity, TermsofServiceListener termsofServiceListener) {
        this.activity = activity;
        this.termsofServiceListener = termsofServiceListener;
    }

    public void showPrivate() {
        // A null activity shows nothing and calls neither listener method.
        if (activity == null) {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        final SpannableStringBuilder sp = new SpannableStringBuilder(
                "你当前为未成年账号，已被纳入防沉迷系统。根据国家新闻出版署《关于防止未成年人沉迷网络游戏的通知》，《关于进一步严格管理 切实防止未成年人沉迷网络游戏的通知》" +
                        "，网络游戏仅可在周五、周六、周日和法定节假日每日 20 时至 21 时向未成年人提供 60 分钟网络游戏服务。当前时间段无法游玩，请合理安排时间。");
        // Recolors characters 4 to 8, since the end index 9 is exclusive; the offsets are fixed,
        // so editing the message shifts what they cover, and an end past its length makes setSpan
        // throw.
        sp.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                // Overridden without calling super, so the text takes this color but gets no link
                // underline.
                ds.setColor(Color.parseColor("#ff8156"));
            }

            @Override
            public void onClick(View view) {

            }
        }, 4, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Covers characters 138 to 141, with the end index 142 exclusive.
        sp.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#ff8156"));
            }

            @Override
            public void onClick(View view) {
            }
        }, 138, 142, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        View contentView = LayoutInflater.from(activity).inflate(R.layout.minor_str, null);
        TextView mText = contentView.findViewById(R.id.pri_alert_dialog_message);
        TextView mClose = contentView.findViewById(R.id.pri_alert_dialog_yes);
        TextView mPriBtn = contentView.findViewById(R.id.pri_alert_dialog_pri);
        mText.setText(sp);
        // LinkMovementMethod lets the spans receive taps, although their onClick bodies do
        // nothing.
        mText.setMovementMethod(LinkMovementMethod.getInstance());

        mClose.setOnClickListener(view -> {
            // onAgree runs before dismiss here, while the other button dismisses first and then
            // calls onCancel.
            termsofServiceListener.onAgree();
            alertDialog.dismiss();
        });

        mPriBtn.setOnClickListener(view -> {
            alertDialog.dismiss();
            termsofServiceListener.onCancel();
            //调用sdk用户回调接口
        });
        // Back presses and outside taps cannot close the dialog, so only the two buttons close it.
        alertDialog.setCancelable(false);
        alertDialog.show();
        // Set after show(), because AlertDialog installs its own layout when first created and
        // that layout would replace a view set earlier.
        alertDialog.setContentView(contentView);

    }
}
