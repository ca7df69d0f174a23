/*
 * Countdown for a send-code button: each tick disables the button and shows the whole seconds
 * left, and finishing re-enables it with a string resource. The colors are optional, and zero
 * means unset. While ticking with no color set, the button keeps its current color; on finishing,
 * it falls back to the red resource.
 */
package com.zw.mylibrary.utils;

import android.app.Activity;
import android.os.CountDownTimer;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zw.xiyou.R;

public class MyCountTimer extends CountDownTimer {


    /**
     * The first tick fires almost at once with just under 61000 ms left, which the integer
     * division turns into 60.
     */
    public static final int TIME_COUNT = 61000;
    private final TextView btn;
    private final int endStrRid;
    private int timingColor;
    private int normalColor;
    private Activity mActivity;

    public MyCountTimer(long millisInFuture, long countDownInterval, TextView btn, int endStrRid, Activity activity) {
        super(millisInFuture, countDownInterval);
        this.btn = btn;
        this.endStrRid = endStrRid;
        this.mActivity = activity;
    }

    public MyCountTimer(TextView btn, int endStrRid) {
        super(TIME_COUNT, 1000);
        this.btn = btn;
        this.endStrRid = endStrRid;
    }

    public MyCountTimer(TextView btn) {
        this(btn, R.string.get_code_btn);
    }

    public MyCountTimer(TextView btn, int normalColor, int timingColor) {
        this(btn);
        this.normalColor = normalColor;
        this.timingColor = timingColor;
    }

    @Override
    public void onFinish() {//计时完毕时触发
        if (normalColor != 0) {
            btn.setTextColor(normalColor);
        } else {
            btn.setTextColor(ContextCompat.getColor(btn.getContext(), R.color.red));
        }
        btn.setText(endStrRid);
        btn.setEnabled(true);
    }

    @Override
    public void onTick(long millisUntilFinished) {//计时进行中触发
        if (timingColor != 0) {
            btn.setTextColor(timingColor);
        }
        btn.setEnabled(false);
        // Integer division floors the value: 45999 ms left shows 45秒.
        btn.setText(millisUntilFinished / 1000 + "秒");
    }
}
