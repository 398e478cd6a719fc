/*
 * Exposes copy-text, activity-launch and save-JPG calls to page script, each forwarding to one
 * CmdWebview together with the context the bridge was built with. The context is held weakly, so
 * once it has been collected every method returns false without calling CmdWebview.
 */
package com.quanoza.cmd_webview.browser;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.quanoza.cmd_webview.CmdWebview;

import java.lang.ref.WeakReference;

public class BrowserJS {
    /**
     * Weak, so the bridge does not keep the context reachable while the WebView holds the bridge.
     */
    private final WeakReference<Context> ctxRef;
    private final CmdWebview cmdWebview;

    public BrowserJS(Context ctx) {
        this.ctxRef = new WeakReference<>(ctx);
        // One CmdWebview per bridge, created up front and shared by all three calls.
        this.cmdWebview = new CmdWebview();
    }

    /**
     * 复制字符串
     */
    @JavascriptInterface
    public boolean copyText(String str) {
        // Methods marked @JavascriptInterface run on a WebView background thread, not the main
        // thread.
        Context ctx = ctxRef.get();
        if (ctx == null) {
            return false;
        }
        return cmdWebview.copyText(ctx, str);
    }

    /**
     * 启动 Activity
     */
    @JavascriptInterface
    public boolean launchActivity(String url, boolean useAndroidBrowser, boolean finishOnLaunch) {
        Context fromCtx = ctxRef.get();
        if (fromCtx == null) {
            return false;
        }
        return cmdWebview.launchActivity(fromCtx, url, useAndroidBrowser, finishOnLaunch);
    }

    /**
     * 存储base64字符串为JPG图片。
     */
    @JavascriptInterface
    public boolean saveBase64JPG(String base64Str) {
        Context ctx = ctxRef.get();
        if (ctx == null) {
            return false;
        }
        return cmdWebview.saveBase64JPG(ctx, base64Str);
    }
}
