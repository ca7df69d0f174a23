/*
 * Login-screen helpers: the agreement sentence with two tappable links that open pages through
 * PrivateServiceUrl, and an account history kept free of duplicates through SdCard and shown in a
 * dropdown. They also read the screen size, check phone numbers and request SMS codes. The code
 * request needs HttpUtils to already hold its base URL and parameter map, and it starts a
 * MyCountTimer on success.
 */
package com.zw.mylibrary.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;

import com.zw.xiyou.R;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UtilsBox {

    /**
     * Holds the popup from the latest showPopupWindow call; a row tap dismisses that popup.
     */
    private static PopupWindow popupWindow;
    /**
     * This is a field, not a local, because the delete callback passed into the adapter's own
     * constructor has to refer back to it.
     */
    private static UsernameAdapter adapter;

    public static SpannableStringBuilder getSpannableStringBuilder(Activity activity) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder("我已阅读并同意用户协议和隐私政策。");
        // Offsets count characters of the sentence with an exclusive end: 7 to 11 covers the four
        // characters of the user-agreement term.
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                new PrivateServiceUrl(activity).showPrivateWebContent("https://www.company.example/yszc/zyry/yhxy.html");
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Not calling super leaves out ClickableSpan's default underline, so only this
                // color is applied.
                ds.setColor(Color.parseColor("#2a90d7"));
            }
        }, 7, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 12 to 16 covers the four characters of the privacy-policy term, skipping the conjunction
        // at 11 and the full stop at 16.
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                new PrivateServiceUrl(activity).showPrivateWebContent("https://www.company.example/yszc/zyry/ysxy.html");
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(Color.parseColor("#2a90d7"));
            }
        }, 12, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableStringBuilder;
    }

    /**
     * Appends the account only when it is not saved yet, keeping first-save order, then rewrites
     * the whole list; saving "a" to [a, b] leaves the list as it was.
     */
    public static void saveAccount(Activity activity, String account) {
        List<String> list = getAccountList(activity);
        if (list.isEmpty()) {
            list.add(account);
        } else if (!list.contains(account)) {
            list.add(account);
        }
        SdCard.setList(activity, list);
    }

    public static List<String> getAccountList(Activity activity) {
        return SdCard.getList(activity);
    }

    public static int getPhoneWidth(Activity activity) {
        Resources resources = activity.getResources();
        return resources.getDisplayMetrics().widthPixels;
    }

    public static int getPhoneHeight(Activity activity) {
        Resources resources = activity.getResources();
        return resources.getDisplayMetrics().heightPixels;
    }

    /**
     * Accepts 11 digits starting with 1 whose second digit is 3 to 9: "13800000000" passes, and
     * "12800000000" fails on its second digit.
     */
    public static boolean isMobileNO(String mobiles) {
        if (mobiles.length() != 11)
            return false;
        String telRegex = "[1][3456789]\\d{9}";//"[1]"代表第1位为数字1，"[3456789]"代表第二位可以为3到9之间的数字，"\\d{9}"代表后面是可以是0～9的数字，有9位。
        return mobiles.matches(telRegex);
    }

    /**
     * Requests an SMS code. msgActivityType picks the server type and whether the number goes
     * under "phone" (types 1 to 3) or "account" (types 4 and 5); any other value sends neither
     * key.
     */
    public static void requestCode(Activity activity, String phoneNum, Button codeBtn, EditText codeInput, int msgActivityType) {
        String url = HttpUtils.getUrl() + "/uc/user/lyn/verifyCode";
        // This is a copy of the shared base parameters, so the keys added below never carry into
        // later requests.
        HashMap<String, Object> hashMap = HttpUtils.getHashMap();
        switch (msgActivityType) { //逻辑区分，1 登录时，2 注册时，3 绑定手机时，4 忘记密码时，5 解绑时
            case 1:
                hashMap.put("type", "login");
                hashMap.put("phone", phoneNum);
                break;
            case 2:
                hashMap.put("type", "register");
                hashMap.put("phone", phoneNum);
                break;
            case 3:
                hashMap.put("type", "binding");
                hashMap.put("phone", phoneNum);
                break;
            case 4:
                hashMap.put("type", "forget");
                hashMap.put("account", phoneNum);
                break;
            case 5:
                hashMap.put("type", "unbind");
                hashMap.put("account", phoneNum);
                break;
        }

        new Thread(() -> HttpUtils.HttpPostRequest(false, url, hashMap, new HttpListener() {
            @Override
            public void onSuccess(String res) {
                // HttpUtils calls back on a background thread, so the response is handled on the
                // UI thread, where the button and toast can be touched.
                activity.runOnUiThread(() -> {
                    try {
                        JSONObject jsonObject = new JSONObject(res);
                        int code = jsonObject.getInt("code");
                        if (code == 0) {
                            // Disables the button for 120 seconds; this timer sets no colors, so
                            // the text keeps its color while ticking.
                            MyCountTimer countTimer = new MyCountTimer(120000, 1000, codeBtn, R.string.get_code_btn, activity);
                            countTimer.start();
                            ToastUtils.show(activity, "发送成功");
                            showSoftInputFromWindow(activity, codeInput);
                            Log.w("sendMessage", "send message success");
                        } else if (code == 1002) {
                            // Code 1002 repeats the whole request with the same arguments.
                            requestCode(activity, phoneNum, codeBtn, codeInput, msgActivityType);
                        } else {
                            Log.w("sendMessage", "send message fail: " + jsonObject.getString("msg"));
                            ToastUtils.show(activity, jsonObject.getString("msg"));
                        }
                    } catch (JSONException e) {
                        Log.w("sendMessage", "send message fail: " + e);
                    }
                });
            }

            @Override
            public void onFail(String errMsg) {
                Log.w("sendMessage", "send message fail: " + errMsg);
            }
        })).start();
    }

    /**
     * Sets a background drawable together with the clickable flag, so the look and the response to
     * taps change together.
     */
    public static void setButtonEnableShow(Button button, boolean enable) {
        if (enable) {
            button.setBackgroundResource(R.drawable.login_btn_orange);
            button.setClickable(true);
        } else {
            button.setBackgroundResource(R.drawable.login_btn_enable);
            button.setClickable(false);
        }
    }

    private static Activity activity;

    public static void setActivity(Activity activity) {
        UtilsBox.activity = activity;
    }

    public static Activity getActivity() {
        return activity;
    }

    /**
     * Shows the saved names in a dropdown under the input, as wide as the input and 300 dp tall.
     * Deleting a row removes it from historyList itself and saves the shorter list; tapping a row
     * fills the input and closes the popup.
     */
    public static void showPopupWindow(Activity activity, List<String> historyList, AutoCompleteTextView nameEdit) {
        // 生成弹出菜单的布局
        View popupView = LayoutInflater.from(activity).inflate(R.layout.popup_window1, null);

        // 初始化弹出菜单的 ListView
        ListView listView = popupView.findViewById(R.id.listView);
        // 移除所有分割线
        listView.setDivider(null);
        listView.setDividerHeight(0);
        adapter = new UsernameAdapter(activity, historyList, position -> {
            // 处理 delete 按钮点击事件
            historyList.remove(position);
            SdCard.setList(activity, historyList);
            adapter.notifyDataSetChanged();
        }, username -> {
            // 处理分项被点击的逻辑
            nameEdit.setText(username);
            popupWindow.dismiss(); // 关闭弹窗
        });
        listView.setAdapter(adapter);

        // 创建弹出菜单
        int popupWidth = nameEdit.getWidth();
        // Converts 300 dp to pixels: at density 2.0 this gives 600 pixels.
        int popupHeight = (int) (300 * nameEdit.getResources().getDisplayMetrics().density);
        popupWindow = new PopupWindow(popupView, popupWidth, popupHeight, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(nameEdit);
    }

    /**
     * Focuses the field and sets the whole window's soft input mode to keep the keyboard visible.
     */
    public static void showSoftInputFromWindow(Activity activity, EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();

        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

}
