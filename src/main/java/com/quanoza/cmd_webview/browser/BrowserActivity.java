/*
 * Hosts a landscape WebView that loads the "page_url" intent extra, with status-bar padding,
 * fullscreen mode, background color and scroll bars set from other extras. Every navigation passes
 * through handleUrlLoading, which keeps http/https pages in the view and hands other schemes to
 * external apps. Main-frame, SSL and legacy load errors switch once to the "page_error" URL.
 * Button and back-press closes go through requestClose, which runs the page's unload hooks and
 * then, after a short delay, calls releaseWebView and finishes; onDestroy and a renderer crash
 * call releaseWebView directly.
 */
package com.quanoza.cmd_webview.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.quanoza.cmd_webview.NativeDebugBridge;
import com.quanoza.cmd_webview.R;

@SuppressLint("SetJavaScriptEnabled")
public class BrowserActivity extends Activity {
    private static final String TAG = "cmd_webview.webview";
    /**
     * Links the launch in onShowFileChooser to its result in onActivityResult; any value works as
     * long as both sides use this constant.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 1024;

    private WebView webView;
    private FrameLayout frameLayout;
    /**
     * The page's pending file-chooser callback; set when the chooser opens and cleared once a
     * result is delivered or the WebView is released, so a later result with no callback is
     * ignored.
     */
    private ValueCallback<Uri[]> fileChooserCall;
    /**
     * Time in milliseconds of the back press that opened the double-press window; starting at 0
     * makes the first press always fall outside the 2000 ms window.
     */
    private long firstTime = 0;
    /**
     * Makes loadErrorPage act once per navigation even when several errors arrive; onPageStarted
     * resets it.
     */
    private boolean errorPageLoading = false;
    /**
     * Set by the first requestClose so later close requests do not schedule a second teardown.
     */
    private boolean closing = false;
    /**
     * True between onResume and onPause, so memory trimming does not pause a page that is on
     * screen.
     */
    private boolean resumed = false;
    /**
     * Runs the delayed close; onDestroy removes its pending callbacks so that teardown cannot run
     * after destruction.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_browser);

        webView = findViewById(R.id.webView);
        findViewById(R.id.iv_close_top).setOnClickListener(view -> requestClose());
        frameLayout = findViewById(R.id.frameLayout);
        frameLayout.setVisibility(View.GONE);

        // "hide_status_bar" wins over "fits_status_bar": padding is applied only when the bar is
        // shown and fitting is requested.
        boolean fitsStatusBar = getIntent().getBooleanExtra("fits_status_bar", false);
        boolean hideStatusBar = getIntent().getBooleanExtra("hide_status_bar", false);
        applyStatusBarLayout(fitsStatusBar, hideStatusBar);
        String fitsStatusColor = getIntent().getStringExtra("fits_status_color");

        // An absent or empty "fits_status_color" gives white; any other string goes to
        // Color.parseColor, which throws IllegalArgumentException for text it cannot parse.
        int statusColor = (fitsStatusColor != null && !fitsStatusColor.isEmpty()) ? Color.parseColor(fitsStatusColor) : Color.WHITE;
        findViewById(R.id.layout_browser).setBackgroundColor(statusColor);

        if (hideStatusBar) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setWebView(getIntent().getStringExtra("page_url"));
    }

    /**
     * System-window fitting is turned off so this manual top padding is the only inset; the
     * view-missing case returns without change.
     */
    private void applyStatusBarLayout(boolean fitsStatusBar, boolean hideStatusBar) {
        View layoutBrowser = findViewById(R.id.layout_browser);
        if (layoutBrowser == null) {
            return;
        }

        layoutBrowser.setFitsSystemWindows(false);
        if (!hideStatusBar && fitsStatusBar) {
            // Landscape gets no padding even with fitting on; in portrait a status bar of, say, 72
            // px gives padding (0, 72, 0, 0).
            int topPadding = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? 0
                    : getStatusBarHeight();
            layoutBrowser.setPadding(0, topPadding, 0, 0);
        } else {
            layoutBrowser.setPadding(0, 0, 0, 0);
        }
    }

    private int getStatusBarHeight() {
        // Looks up the framework dimension by name; an identifier of 0 means the platform has
        // none, so the height is 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Settings, clients and the JavaScript bridge are all installed before loadUrl, so the first
     * navigation already passes through webViewClient.
     */
    private void setWebView(String pageUrl) {
        WebSettings webSettings = webView.getSettings();
        // Compatibility mode lets an https page load some http subresources instead of blocking
        // all of them.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setJavaScriptEnabled(true);
        //支持 viewport 宽度设置
        webSettings.setUseWideViewPort(true);
        //缩放至屏幕的大小
        webSettings.setLoadWithOverviewMode(true);
        //支持缩放，默认为true，是下面那个的前提
        webSettings.setSupportZoom(true);
        //设置内置的缩放控件，若为false，则该WebView不可缩放
        webSettings.setBuiltInZoomControls(true);
        //隐藏原生的缩放控件
        webSettings.setDisplayZoomControls(false);
        // 是否阻塞加载网络图片  协议http or https
        webSettings.setBlockNetworkImage(false);
        // 允许加载本地文件html  file协议
        webSettings.setAllowFileAccess(true);
        // 允许 Javascript 自动打开新窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //自动加载图片
        webSettings.setLoadsImagesAutomatically(true);
        //设置网页的默认编码格式
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 开启 DOM storage API 功能
        webSettings.setDomStorageEnabled(true);
        // 开启数据库
        webSettings.setDatabaseEnabled(true);
        // 设置是否禁止密码保存
        webSettings.setSavePassword(false);
        // 设置是否禁止表单数据保存
        webSettings.setSaveFormData(false);

        // One extra drives both scroll bars; when it is absent, both are hidden.
        boolean showScrollBar = getIntent().getBooleanExtra("show_scroll_bar", false);
        webView.setHorizontalScrollBarEnabled(showScrollBar);
        webView.setVerticalScrollBarEnabled(showScrollBar);

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        webView.setDownloadListener(downloadListener);
        // Exposes BrowserJS to page script as window.cmd_webview; releaseWebView removes it by the
        // same name.
        webView.addJavascriptInterface(new BrowserJS(BrowserActivity.this), "cmd_webview");
        webView.loadUrl(pageUrl);
        NativeDebugBridge.i(TAG, "open webView=" + System.identityHashCode(webView) + ", url=" + pageUrl);
    }

    private final WebViewClient webViewClient = new WebViewClient() {
        //覆写shouldOverrideUrlLoading，http/https 在内部加载，其他协议交给外部处理
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrlLoading(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // A null request maps to a null url, which handleUrlLoading consumes so nothing is
            // loaded.
            String url = request == null ? null : request.getUrl().toString();
            return handleUrlLoading(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap bitmap) {
            // Clearing the guard lets each new navigation fall back to the error page again.
            errorPageLoading = false;
            super.onPageStarted(view, url, bitmap);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            NativeDebugBridge.e(TAG, "ReceivedError => " + errorCode + "," + description + "," + failingUrl);
            loadErrorPage(view);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Subresource failures such as images or scripts are only passed on; only a main-frame
            // failure replaces the page.
            if (request != null && request.isForMainFrame()) {
                NativeDebugBridge.e(TAG, "ReceivedMainFrameError => " + (error == null ? "" : error.getDescription()));
                loadErrorPage(view);
            }
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            NativeDebugBridge.e(TAG, "ReceivedSslError => " + error.getPrimaryError());
            // Cancelling refuses the load that has the certificate error instead of proceeding;
            // the error page then takes its place.
            handler.cancel();
            loadErrorPage(view);
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true keeps the app process alive after the renderer is lost; the dead
            // WebView is released and the activity finished at once, without the page hooks that
            // requestClose runs.
            NativeDebugBridge.e(TAG, "RenderProcessGone => " + (detail != null && detail.didCrash()));
            releaseWebView();
            finish();
            return true;
        }
    };

    private final WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            Log.i(TAG, "ReceivedTitle => " + title);
            super.onReceivedTitle(view, title);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            NativeDebugBridge.i(TAG, "ConsoleMessage => " + consoleMessage.message());
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Fullscreen content such as video ignores the extras: padding is removed, the
            // fullscreen flag is set, and the supplied view is shown in frameLayout above the
            // page.
            applyStatusBarLayout(false, true);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            frameLayout.addView(view);
            frameLayout.setVisibility(View.VISIBLE);
            super.onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            boolean fitsStatusBar = getIntent().getBooleanExtra("fits_status_bar", false);
            boolean hideStatusBar = getIntent().getBooleanExtra("hide_status_bar", false);
            // Restores the layout from the same extras as onCreate; the fullscreen flag is cleared
            // only if the extras did not ask for a hidden bar, so onCreate's state returns.
            applyStatusBarLayout(fitsStatusBar, hideStatusBar);
            if (!hideStatusBar) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            frameLayout.setVisibility(View.GONE);
            // Dropping the old custom view lets the next onShowCustomView add a fresh one to an
            // empty container.
            frameLayout.removeAllViews();
            super.onHideCustomView();
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Only one chooser request is tracked, so a newer one replaces the stored callback;
            // returning true commits to calling it later from onActivityResult.
            fileChooserCall = filePathCallback;
            Intent intent = fileChooserParams.createIntent();
            // The accept types that createIntent took from the page are overridden: any openable
            // content of any MIME type is offered.
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, FILE_CHOOSER_RESULT_CODE);
            return true;
        }
    };

    /**
     * Downloads are not handled in-app; after the user confirms, the URL goes out as ACTION_VIEW
     * to whatever app handles it, and a missing handler is only logged.
     */
    private final DownloadListener downloadListener = (url, userAgent, contentDisposition, mimetype, contentLength) -> {
        AlertDialog.Builder builder = new AlertDialog.Builder(BrowserActivity.this);
        builder.setTitle("提示");
        builder.setMessage("需要打开外部下载器。");
        builder.setIcon(getApplicationInfo().icon);
        builder.setPositiveButton("确认", (dialog, which) -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                NativeDebugBridge.e(TAG, "DownloadException => " + e.getLocalizedMessage());
            }
        });
        builder.setNegativeButton("取消", null);
        builder.create().show();
    };

    private boolean handleUrlLoading(String url) {
        NativeDebugBridge.i(TAG, "Url => " + url);
        if (url == null || url.isEmpty()) {
            return true;
        }
        // Phone, SMS and mail links start in the current task; only a missing handler is caught,
        // and the url is consumed either way.
        if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("mailto:")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                NativeDebugBridge.e(TAG, "UrlException => " + e.getLocalizedMessage());
            }
            return true;
        }
        // Any other scheme that is not http(s) is consumed even if launching fails, so the WebView
        // never tries to load it; every exception from parsing or starting is caught.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                NativeDebugBridge.e(TAG, "UrlException => " + e.getLocalizedMessage());
            }
            return true;
        }
        return false;
    }

    /**
     * Skipped when no error page is configured or when the error page itself is the current URL,
     * which prevents a reload loop.
     */
    private void loadErrorPage(WebView view) {
        if (view == null || errorPageLoading) {
            return;
        }
        String pageError = getIntent().getStringExtra("page_error");
        if (pageError != null && !pageError.isEmpty() && !pageError.equals(view.getUrl())) {
            errorPageLoading = true;
            // Posted so the new load starts after the current error callback has returned.
            view.post(() -> view.loadUrl(pageError));
        }
    }

    /**
     * Runs the optional page hooks window.unloadUnity and then window.beforeNativeClose; each runs
     * only if it is defined and is wrapped in a script try/catch, and its result is ignored.
     */
    private void notifyBeforeNativeClose() {
        if (webView == null) {
            return;
        }
        try {
            String js = "try{window.unloadUnity&&window.unloadUnity();}catch(e){}";
            webView.evaluateJavascript(js, null);

            String notifyJs = "try{window.beforeNativeClose&&window.beforeNativeClose();}catch(e){}";
            webView.evaluateJavascript(notifyJs, null);
        } catch (Throwable e) {
            NativeDebugBridge.w(TAG, "beforeNativeClose callback failed => " + e.getLocalizedMessage());
        }
    }

    private void requestClose() {
        if (closing) {
            return;
        }
        // Set before any work, so a second press during the 180 ms wait returns early.
        closing = true;
        NativeDebugBridge.i(TAG, "close requested, webView=" + (webView == null ? "null" : System.identityHashCode(webView)) + ", url=" + (webView == null ? "" : webView.getUrl()));
        notifyBeforeNativeClose();
        // 给页面留出执行关闭回调的时间
        mainHandler.postDelayed(() -> {
            releaseWebView();
            finish();
        }, 180L);
    }

    /**
     * Tear-down steps share one catch-all, so if one call throws, the rest are skipped, but both
     * fields are still nulled; a second call returns at once because webView is null.
     */
    private void releaseWebView() {
        if (webView == null) {
            return;
        }

        NativeDebugBridge.i(TAG, "release webView=" + System.identityHashCode(webView) + ", url=" + webView.getUrl());
        try {
            webView.stopLoading();
            webView.loadUrl("about:blank");
            webView.onPause();
            webView.clearFormData();
            webView.clearMatches();
            webView.clearSslPreferences();
            webView.clearFocus();
            webView.setDownloadListener(null);
            webView.setWebChromeClient(null);
            // Detaching the clients stops further WebView callbacks from reaching this activity
            // before destroy.
            webView.setWebViewClient(null);
            try {
                webView.removeJavascriptInterface("cmd_webview");
            } catch (Throwable ignored) {
            }

            // The view is detached from its parent before destroy is called on it.
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.removeAllViews();
            webView.clearHistory();
            webView.clearCache(false);
            try {
                // Called reflectively; if the method is absent or fails, the error is swallowed
                // and teardown continues to destroy.
                WebView.class.getMethod("freeMemory").invoke(webView);
            } catch (Throwable ignored) {
            }
            webView.destroy();
        } catch (Throwable ignored) {
        }

        webView = null;
        // Dropped without being invoked, so a chooser result that arrives after release is ignored
        // in onActivityResult.
        fileChooserCall = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult => " + requestCode + " : " + resultCode);
        // Results with another request code, or with no pending callback, are passed to super
        // unchanged.
        if (requestCode == FILE_CHOOSER_RESULT_CODE && null != fileChooserCall) {
            // 取消或无结果也要回调（null），否则页面无法再次打开文件选择器
            fileChooserCall.onReceiveValue(chosenFiles(resultCode, data));
            fileChooserCall = null;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 文件选择器的结果：多选的文件在 ClipData 中返回，单选在 data 中，取消或无结果为 null
     */
    static Uri[] chosenFiles(int resultCode, Intent data) {
        // ClipData is checked before getData, so a result carrying two clip items yields an array
        // of length 2 even if getData is also set.
        if (resultCode != RESULT_OK || null == data) {
            return null;
        }
        ClipData clipData = data.getClipData();
        if (null != clipData) {
            Uri[] results = new Uri[clipData.getItemCount()];
            for (int i = 0; i < results.length; i++) {
                results[i] = clipData.getItemAt(i).getUri();
            }
            return results;
        }
        return null == data.getData() ? null : new Uri[]{data.getData()};
    }

    /**
     * Back press has three modes: with "destroy", the first press shows a toast and a second
     * within 2000 ms closes; with "double_exit", the same happens without the toast; otherwise it
     * goes back in history or closes.
     */
    @Override
    public void onBackPressed() {
        // 双击退出
        boolean destroy = getIntent().getBooleanExtra("destroy", false);
        if (destroy) {
            long secondTime = System.currentTimeMillis();
            // Example: presses at 10000 and 11500 ms differ by 1500, which is within 2000, so the
            // second closes; a press at 13000 ms after the first differs by 3000 and restarts the
            // window.
            if (secondTime - firstTime > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出应用", Toast.LENGTH_SHORT).show();
                firstTime = secondTime;
            } else {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("code", "204");
                resultIntent.putExtra("msg", "close success");
                // Result code 204 and the "code"/"msg" extras are set only on these double-press
                // exits; other closes keep the activity's default result.
                setResult(204, resultIntent);
                requestClose();
            }
        } else {
            // 二次确认关闭
            boolean doubleExit = getIntent().getBooleanExtra("double_exit", false);
            if (doubleExit) {
                long secondTime = System.currentTimeMillis();
                if (secondTime - firstTime > 2000) {
                    firstTime = secondTime;
                } else {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("code", "204");
                    resultIntent.putExtra("msg", "close success");
                    setResult(204, resultIntent);
                    requestClose();
                }
            } else {
                // In plain mode back walks the page history first and closes only when there is
                // none.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    requestClose();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        // The pending delayed close is dropped first, and teardown happens here directly instead.
        mainHandler.removeCallbacksAndMessages(null);
        releaseWebView();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        releaseWebViewMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Lower trim levels such as TRIM_MEMORY_RUNNING_MODERATE are ignored;
        // TRIM_MEMORY_RUNNING_LOW and every higher level free WebView memory.
        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            releaseWebViewMemory();
        }
    }

    /**
     * Frees cache and memory without destroying the WebView, so the page stays usable; a failing
     * reflective freeMemory is swallowed.
     */
    private void releaseWebViewMemory() {
        if (webView == null) {
            return;
        }
        try {
            // 前台显示时不暂停，否则页面会停到下次 onResume
            if (!resumed) {
                webView.onPause();
            }
            webView.clearCache(false);
            WebView.class.getMethod("freeMemory").invoke(webView);
        } catch (Throwable ignored) {
        }
    }
}
