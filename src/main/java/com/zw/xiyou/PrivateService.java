/*
 * Shows a non-cancelable consent dialog whose message contains two tappable links, and reports the
 * user's choice through the TermsofServiceListener passed to the constructor. showPrivate builds
 * the text, marks two character ranges as links and wires up the agree and decline buttons.
 * Tapping a link calls showPrivWebContent, which opens a WebView dialog on top of the consent
 * dialog. Closing that web dialog only dismisses it, so the consent dialog stays up until one of
 * its buttons is pressed. The activity and the listener are both held for the life of this object.
 */
package com.zw.xiyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class PrivateService {

    private Activity activity;
    private TermsofServiceListener listener;
    /**
     * Neither argument is checked here. The listener must not be null, because both buttons call
     * it, and so does showPrivWebContent when there is no activity.
     */
    public PrivateService(Activity activity, TermsofServiceListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * 显示 隐私政策 用户协议 网页
     */
    private void showPrivWebContent(String content) {
        // A null activity is reported to the listener as a cancel, the same outcome as the decline
        // button.
        if (activity == null) {
            listener.onCancel();
            return;
        }
        // A plain Dialog with a custom theme is used instead of an AlertDialog, so the inflated
        // layout (WebView plus close button) is the whole content.
        final Dialog dialog = new Dialog(activity, R.style.CustomerTheme);
        View view = activity.getLayoutInflater().inflate(R.layout.priv_alert_web, null);
        WebView webView = view.findViewById(R.id.priv_web);
        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are turned on for the loaded page. Wide viewport with
        // overview mode zooms the page out to fit the dialog's width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // content is treated as a URL to load, not as HTML markup.
        webView.loadUrl(content);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each navigated URL is loaded into this same view and true is returned, so links
                // stay inside the dialog instead of going to an external browser.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling makes the WebView stop loading on any certificate error, so such a
                // page stays blank; only a warning is logged.
                handler.cancel();
                Log.w("WEBVIEW", "onReceivedSslError: ");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.w("WEBVIEW", "onPageStarted: " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.w("WEBVIEW", "onPageFinished: " + url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // A JavaScript alert from the page is shown as a native non-cancelable dialog.
                // Returning true tells the WebView the alert was handled, so it shows none of its
                // own.
                AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
                b.setMessage(message).setPositiveButton("确定",null);
                b.setCancelable(false);
                b.create().show();
                // The JsResult is confirmed right away, before the user taps the button, so the
                // page script resumes at once instead of waiting for the dialog.
                result.confirm();
                return true;
            }
        });

        TextView sure = view.findViewById(R.id.sure);
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the web dialog closes and the listener is not called, so the consent dialog
                // underneath is still waiting for a choice.
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }

    public void showPrivate() {
        // Unlike showPrivWebContent, a null activity here returns silently without calling the
        // listener, so the caller gets no callback at all.
        if (activity == null) return;

        // Created bare and given a custom content view later, so no builder title or buttons are
        // used.
        final AlertDialog alertPrivate = new AlertDialog.Builder(activity).create();
        String str = "尊敬的游戏用户:\n" +
                "感谢您体验本游戏。为了给您提供更优质的游戏体验，我们将会使用您的个人信息，并按法律法规要求，采取严格的安全保护措施，保护您的个人隐私。在此，我们郑重提醒您:\n" +
                "1、请您在使用游戏前，务必仔细阅读、充分理解《用户服务协议》和《隐私保护指引》特别是其中的加粗条款，当您点击同意并进入游戏后，即表示您已经同意并遵守上述协议。如果您不同意上述协议，我们将无法为您提供游戏服务。谢谢!\n" +
                "2、本游戏内嵌了第三方SDK，用于提供和优化我们的服务。这些第三方SDK在配合我们向您提供更全面的服务时，可能会收集您的个人信息。具体第三方SDK及信息收集内容请详见《隐私政策》附件一部分。\n";

        str = str + "3、我们尊重您的选择权，您可随时访问、更正、删除您的个人信息或获取您的个人信息副本，我们也在隐私政策中为您提供注销账户和更正信息渠道。\n" ;


        str = str + "4、请您知悉，为保障App的安全稳定运行及正常数据统计，在您同意APP隐私政策后，我们将进行集成的初始化工作，我们会收集并记录您的设备信息，包括SIM卡信息、IP、设备信息 (含AndroidID、OAID、IMEI、MAC地址、IMSI、设备硬件序列号、软件安装列表)。";

        // The spans below are set by character index into str. Any edit to the text before those
        // indices shifts which characters become links.
        SpannableStringBuilder style = new SpannableStringBuilder(str);

        // Characters 110 up to, but not including, 118 become the first link, which opens the
        // first policy page in the web dialog.
        style.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                showPrivWebContent("https://www.developer.example/yszc/xiyou/yhxy.html");
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {

                // Only the color is set and super is not called, so the link is drawn in this blue
                // without the default underline.
                ds.setColor(Color.parseColor("#2a90d7"));
            }
        }, 110, 118, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // 将点击后执行的操作写在 onClick 中


        // The second link covers characters 119 through 126 and opens the other policy page. The
        // single character at index 118 between the two links stays plain text.
        style.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                showPrivWebContent("https://www.developer.example/yszc/xiyou/ysxy.html");
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {

                ds.setColor(Color.parseColor("#2a90d7"));
            }
        }, 119, 127, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // 将点击后执行的操作写在 onClick 中


        // Inflated with a null parent, so layout parameters on the root of priv_alert are not
        // applied.
        ViewGroup group = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.priv_alert, null);

        TextView pri_alert_dialog_message = group.findViewById(R.id.pri_alert_dialog_message);
        TextView pri_alert_dialog_yes = group.findViewById(R.id.pri_alert_dialog_yes);
        TextView pri_alert_dialog_pri = group.findViewById(R.id.pri_alert_dialog_pri);

        pri_alert_dialog_message.setText(style);
        // Without LinkMovementMethod, the TextView would not pass taps on to the ClickableSpans.
        pri_alert_dialog_message.setMovementMethod(LinkMovementMethod.getInstance());

        pri_alert_dialog_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs before dismiss. In SplashActivity it saves the agreement flag
                // and starts the hot-fix step.
                listener.onAgree();
                alertPrivate.dismiss();
            }
        });
        pri_alert_dialog_pri.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Decline dismisses first and then calls onCancel, which SplashActivity uses to
                // finish itself.
                alertPrivate.dismiss();
                listener.onCancel();
            }
        });
        // Non-cancelable, so neither back nor an outside tap can close it without a choice.
        alertPrivate.setCancelable(false);
        alertPrivate.show();
        // AlertDialog installs its own layout when it is first shown. Setting the content after
        // show replaces that layout; setting it before show would be overwritten.
        alertPrivate.setContentView(group);
    }


}
