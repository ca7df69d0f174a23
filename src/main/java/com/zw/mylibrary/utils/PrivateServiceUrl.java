/*
 * Shows a web page in a dialog built from a layout that holds a WebView and a confirm view that
 * closes the dialog. The WebView keeps all navigation inside itself, stops loading on certificate
 * errors and answers page alerts with native dialogs. The method does nothing when the class was
 * built with a null activity.
 */
package com.zw.mylibrary.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zw.xiyou.R;

public class PrivateServiceUrl {
    private final Activity activity;

    public PrivateServiceUrl(Activity activity) {
        this.activity = activity;
    }

    /**
     * Each call inflates a new layout and dialog, so two calls stack two dialogs.
     */
    public void showPrivateWebContent(String url) {
        if (activity == null) {
            return;
        }
        Dialog dialog = new Dialog(activity, R.style.CustomerTheme);
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        WebView webView;
        View dialog_layout = layoutInflater.inflate(R.layout.priv_alert_web, null);
        webView = dialog_layout.findViewById(R.id.priv_web);
        //配置WebView
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);  //JS加载
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT); //设置缓存模式，能存就存，不能存就联网刷新页面
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setUseWideViewPort(true); // 将图片调整到适合webView的大小
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);  //允许http请求

        //加载展示网页
        webView.loadUrl(url);
        //设置Web视图
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps navigation inside this WebView
                // instead of handing the URL elsewhere.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                //证书无效时不继续加载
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
        //设置js弹窗拦截
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Shows the page's alert text in a native dialog that only its button closes.
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setMessage(message).setPositiveButton("确定", null);
                builder.setCancelable(false);
                builder.create().show();
                // Confirming right away lets the page's script go on without waiting for the
                // native dialog to close.
                result.confirm();
                return true;
            }
        });

        TextView sure = dialog_layout.findViewById(R.id.sure);
        // The dialog keeps its default cancelable state, so the back key can also close it.
        sure.setOnClickListener(v -> dialog.dismiss());

        dialog.setContentView(dialog_layout);
        dialog.show();
    }
}
