/*
 * Hosts a full-screen, landscape-locked WebView page. The page URL, colours, navigation-bar
 * options and error page all come from the launching Intent's extras. onCreate applies layout and
 * colours, wires the navigation buttons in findViewKit, then configures and loads the WebView in
 * setWebView. The webViewClient, webChromeClient and downloadListener fields route URL handling,
 * errors, progress, fullscreen video, file picking and downloads back into this activity. Closing
 * passes through requestClose, which runs page hooks before a delayed releaseWebView and finish.
 * The closing, errorPageLoading, resumed and fileChooserCall fields carry state between those
 * callbacks.
 */
package com.quanoza.cmd_webview.browser;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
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
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.quanoza.cmd_webview.CmdWebview;
import com.quanoza.cmd_webview.NativeDebugBridge;
import com.quanoza.cmd_webview.R;

public class BrowserSwitchActivity extends Activity {
  private static final String TAG = "cmd_webview.browser";

  private WebView webView;
  private FrameLayout frameLayout;
  private ProgressBar progressBar;
  /**
   * Pending page callback from onShowFileChooser, answered once in onActivityResult; null when no
   * chooser is open.
   */
  private ValueCallback<Uri[]> fileChooserCall;
  /**
   * Request code that lets onActivityResult recognise the file chooser's result.
   */
  private static final int FILE_CHOOSER_RESULT_CODE = 1024;
  /**
   * Guard so several error callbacks for one failed load queue the error page only once;
   * onPageStarted clears it again.
   */
  private boolean errorPageLoading = false;
  /**
   * One-way flag: once set, later close requests (button, back key, dialog) are ignored for this
   * activity instance.
   */
  private boolean closing = false;
  /**
   * True between onResume and onPause; releaseWebViewMemory reads it to avoid pausing a visible
   * page.
   */
  private boolean resumed = false;
  /**
   * Main-looper handler that runs the delayed close; onDestroy clears it so a pending close never
   * runs after destruction.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Landscape is forced here, and the custom-view callbacks re-request it when entering and
    // leaving fullscreen video.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    // 设置显示内容
    setContentView(R.layout.activity_browser_switch);
    // 右上角关闭
    findViewById(R.id.iv_close_top).setOnClickListener((v -> {
      requestClose();
    }));
    // 状态栏适配
    applyStatusBarLayout(getIntent().getBooleanExtra("fits_status_bar", false));
    String fitsStatusColor = getIntent().getStringExtra("fits_status_color");
    int fitsStatusColorInt = Color.WHITE;
    if(fitsStatusColor != null && ! fitsStatusColor.isEmpty()) {
      // Color.parseColor throws IllegalArgumentException for text it cannot parse, so a malformed
      // extra stops onCreate; only null or empty falls back to white.
      fitsStatusColorInt = Color.parseColor(fitsStatusColor);
    }
    findViewById(R.id.layout_browser_switch).setBackgroundColor(fitsStatusColorInt);
    // 初始化控件
    findViewKit();
    // 打开网页
    String pageUrl = getIntent().getStringExtra("page_url");
    // Must follow findViewKit, which assigns webView; calling it earlier would dereference a null
    // field.
    setWebView(pageUrl);
  }

  /**
   * Top padding equals the status bar height only when fitsStatusBar is true and the current
   * orientation is not landscape. For example, portrait with a 72-pixel status bar gives padding
   * (0,72,0,0), while landscape or false gives 0.
   */
  private void applyStatusBarLayout(boolean fitsStatusBar) {
    View root = findViewById(R.id.layout_browser_switch);
    if(root == null) {
      return;
    }
    // System insets are switched off so the manual padding below is the only offset applied.
    root.setFitsSystemWindows(false);
    if(!fitsStatusBar) {
      root.setPadding(0, 0, 0, 0);
      return;
    }

    int topInset = 0;
    if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
      topInset = getStatusBarHeight();
    }
    root.setPadding(0, topInset, 0, 0);
  }

  private int getStatusBarHeight() {
    // getIdentifier returns 0 when the system dimension is not found, and then the height falls
    // back to 0.
    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    if(resourceId > 0) {
      return getResources().getDimensionPixelSize(resourceId);
    }
    return 0;
  }

  private void setWebView(String url) {
    WebSettings webViewSetting = webView.getSettings();
    webViewSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    webViewSetting.setJavaScriptEnabled(true); // 支持js
    webViewSetting.setUseWideViewPort(true); // 将图片调整到适合webview大小
    webViewSetting.setLoadWithOverviewMode(true); // 缩放最小尺寸
    webViewSetting.setSupportZoom(true); // 支持缩放
    webViewSetting.setBuiltInZoomControls(true); // 設置内置的缩放控件
    webViewSetting.setDisplayZoomControls(false); // 隐藏缩放控件
    webViewSetting.setBlockNetworkImage(false); // 同步網路圖片和資源
    webViewSetting.setAllowFileAccess(true); // 支持文件访问
    webViewSetting.setJavaScriptCanOpenWindowsAutomatically(true); // 允许使用js弹窗
    webViewSetting.setLoadsImagesAutomatically(true); // 支持自动加载图片
    webViewSetting.setDefaultTextEncodingName("utf-8"); // 设置编码格式
    webViewSetting.setCacheMode(WebSettings.LOAD_DEFAULT); // 默认网络优先策略
    webViewSetting.setDomStorageEnabled(true);
    webViewSetting.setDatabaseEnabled(true);
    webViewSetting.setSavePassword(false);
    webViewSetting.setSaveFormData(false);

    // Scroll bars stay hidden unless the caller passes show_scroll_bar=true.
    boolean showScrollBar = getIntent().getBooleanExtra("show_scroll_bar", false);
    webView.setHorizontalScrollBarEnabled(showScrollBar);
    webView.setVerticalScrollBarEnabled(showScrollBar);

    // set webView callback.
    webView.setWebViewClient(webViewClient);
    webView.setWebChromeClient(webChromeClient);
    webView.setDownloadListener(downloadListener);

    // webView addJS
    BrowserJS javaScriptInterface = new BrowserJS(this);
    // Page scripts reach the BrowserJS object under the name cmd_webview; releaseWebView removes
    // the same name.
    webView.addJavascriptInterface(javaScriptInterface, "cmd_webview");

    // start loading
    webView.loadUrl(url);
    // identityHashCode lets this log line be matched with the release and close logs for the same
    // WebView instance.
    NativeDebugBridge.i(TAG, "open webView=" + System.identityHashCode(webView) + ", url=" + url);
  }

  /**
   * 初始化视图控件
   */
  private void findViewKit() {
    webView = findViewById(R.id.webView);
    frameLayout = findViewById(R.id.frameLayout);
    // The overlay stays hidden until onShowCustomView puts a fullscreen view into it.
    frameLayout.setVisibility(View.GONE);
    progressBar = findViewById(R.id.progressBar);
    // 设置导航栏背景颜色
    String navBgColor = getIntent().getStringExtra("nav_bg_color");
    int navBgColorInt = Color.WHITE;
    if(navBgColor != null && ! navBgColor.isEmpty()) {
      navBgColorInt = Color.parseColor(navBgColor);
    }
    findViewById(R.id.line_web_btn).setBackgroundColor(navBgColorInt);
    // 设置导航动作按钮颜色
    String navBtnColor = getIntent().getStringExtra("nav_btn_color");
    int navBtnColorInt = Color.BLACK;
    if(navBtnColor != null && ! navBtnColor.isEmpty()) {
      navBtnColorInt = Color.parseColor(navBtnColor);
    }
    // 前进
    ImageView ivForward = findViewById(R.id.iv_forward);
    // Every navigation icon is tinted with the same colour, black unless nav_btn_color is given.
    ivForward.getDrawable().setTint(navBtnColorInt); // 修改tint颜色
    ivForward.setOnClickListener((v -> {
      webView.goForward();
    }));
    // 后退
    ImageView ivBack = findViewById(R.id.iv_back);
    ivBack.getDrawable().setTint(navBtnColorInt);
    ivBack.setOnClickListener((v -> {
      webView.goBack();
    }));
    // 首页
    ImageView ivHome = findViewById(R.id.iv_home);
    String navHomeLink = getIntent().getStringExtra("nav_home_link");
    // The home button is shown only when nav_home_link is non-empty, so its click handler never
    // loads an empty link.
    if(TextUtils.isEmpty(navHomeLink)) {
      ivHome.setVisibility(View.GONE);
    } else {
      ivHome.setVisibility(View.VISIBLE);
    }
    ivHome.getDrawable().setTint(navBtnColorInt);
    ivHome.setOnClickListener((v -> {
      webView.loadUrl(navHomeLink);
    }));
    // 刷新
    ImageView ivRefresh = findViewById(R.id.iv_refresh);
    ivRefresh.getDrawable().setTint(navBtnColorInt);
    ivRefresh.setOnClickListener((v -> {
      webView.reload();
    }));
    // 关闭
    ImageView ivPower = findViewById(R.id.iv_power);
    ivPower.getDrawable().setTint(navBtnColorInt);
    // Tapping opens a confirmation dialog; only the positive button sets result code 204 with code
    // and msg extras and then starts the close sequence.
    ivPower.setOnClickListener((v -> {
      // 关闭Activity
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("提示");
      builder.setMessage("Need to open external downloader?");
      builder.setIcon(getApplicationInfo().icon);
      builder.setPositiveButton("确认", (dialog, which) -> {
        Intent intent = new Intent();
        intent.putExtra("code", "204");
        intent.putExtra("msg", "close success");
        setResult(204, intent);
        requestClose();
      });
      builder.setNegativeButton("取消", null);
      builder.create().show();
    }));
    // 链接
    ImageView ivLink = findViewById(R.id.iv_link);
    // nav_out_link only controls the link button's visibility. The other two flags are passed
    // unchanged to CmdWebview.launchActivity together with the page's current URL.
    boolean navOutLink = getIntent().getBooleanExtra("nav_out_link", false);
    boolean navOutBrowser = getIntent().getBooleanExtra("nav_out_browser", false);
    boolean navOutDestroy = getIntent().getBooleanExtra("nav_out_destroy", false);
    ivLink.setVisibility(navOutLink ? View.VISIBLE : View.GONE);
    ivLink.getDrawable().setTint(navBtnColorInt);
    ivLink.setOnClickListener((v -> {
      new CmdWebview().launchActivity(
        this,
        webView.getUrl(),
        navOutBrowser,
        navOutDestroy
      );
    }));
  }

  /**
   * WebViewClient 处理页面的加载，当页面加载失败的时候，会回调onReceivedError方法，在该方法中加载错误页。
   */
  private final WebViewClient webViewClient = new WebViewClient() {
    // Returning true stops the WebView from loading the URL itself; handleUrlLoading decides this
    // for both overloads.
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      return handleUrlLoading(url);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // A null request becomes a null URL, which handleUrlLoading blocks by returning true.
      String url = request == null ? null : request.getUrl().toString();
      return handleUrlLoading(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // Resetting here lets a failure on any later page show the error page again. This includes
      // the error page's own start, after which the URL equality check in loadErrorPage prevents a
      // reload loop.
      errorPageLoading = false;
      super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      NativeDebugBridge.e(TAG, "ReceivedError => " + errorCode + "," + description + "," + failingUrl);
      // On newer platforms the default request-based onReceivedError also calls this overload for
      // main-frame errors; errorPageLoading makes that second call a no-op.
      loadErrorPage(view);
      super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      // Sub-resource failures such as images or scripts are logged nowhere and do not replace the
      // page; only main-frame errors do.
      if(request != null && request.isForMainFrame()) {
        NativeDebugBridge.e(TAG, "ReceivedMainFrameError => " + (error == null ? "" : error.getDescription()));
        loadErrorPage(view);
      }
      super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      NativeDebugBridge.e(TAG, "ReceivedSslError => "+error.getPrimaryError());
      // 证书错误一律拒绝
      handler.cancel();
      loadErrorPage(view);
      super.onReceivedSslError(view, handler, error);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      NativeDebugBridge.e(TAG, "RenderProcessGone => " + (detail != null && detail.didCrash()));
      // Returning true tells the system the loss was handled so the app process is not killed. The
      // WebView cannot be used afterwards, so it is released and the activity finished.
      releaseWebView();
      finish();
      return true;
    }
  };

  /**
   * WebChromeClient 辅助 WebView 处理 Javascript 的对话框 , 网站图标 , 网站标题 , 加载进度
   */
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
    public void onProgressChanged(WebView view, int newProgress) {
      // 加载中显示进度，加载完成后进度归零
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // Progress below 100 is shown as is, and 100 resets the bar to 0. For example, 45 shows 45
        // and 100 shows 0; the animated setter exists only from Android N.
        progressBar.setProgress(newProgress < 100 ? newProgress : 0, true);
      } else {
        progressBar.setProgress(newProgress < 100 ? newProgress : 0);
      }
      super.onProgressChanged(view, newProgress);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
      // 全屏后拉伸满屏幕
      applyStatusBarLayout(false);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      frameLayout.addView(view); // 添加到全屏视图
      frameLayout.setVisibility(View.VISIBLE); // 显示全屏视图
      super.onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
      // 退出全屏后还原状态栏
      boolean fitsStatusBar = getIntent().getBooleanExtra("fits_status_bar", false);
      applyStatusBarLayout(fitsStatusBar);
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      frameLayout.setVisibility(View.GONE); // 隐藏全屏视图
      // Removing the views releases the fullscreen view the WebView handed over in
      // onShowCustomView.
      frameLayout.removeAllViews(); // 移除全屏视图
      super.onHideCustomView();
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
      // Any earlier pending callback is replaced; the new one is answered in onActivityResult.
      fileChooserCall = filePathCallback;
      Intent intent = fileChooserParams.createIntent();// 获得启动系统文件选择器的Intent
      intent.setAction(Intent.ACTION_GET_CONTENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("*/*");
      startActivityForResult(intent, FILE_CHOOSER_RESULT_CODE);// 打开系统文件选择器
      // Returning true takes ownership of filePathCallback, which must then receive exactly one
      // value.
      return true;
    }
  };

  /**
   * 只支持文件下载，不支持blob下载
   */
  private final DownloadListener downloadListener = (url, userAgent, contentDisposition, mimetype, contentLength) -> {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("提示");
    builder.setMessage("Need to open external downloader?");
    builder.setIcon(getApplicationInfo().icon);
    builder.setPositiveButton("确认", (dialog, which) -> {
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      } catch (ActivityNotFoundException ex) {
        NativeDebugBridge.e(TAG, "DownloadException => " + ex.getLocalizedMessage());
      }
    });
    builder.setNegativeButton("取消", null);
    builder.create().show();
  };

  /**
   * Null or empty URLs are blocked, and tel:, sms: and mailto: go to a system handler. http and
   * https return false so the WebView loads them itself. Any other scheme, such as a custom app
   * link, is sent out as ACTION_VIEW in a new task and blocked in the WebView even when no app can
   * handle it.
   */
  private boolean handleUrlLoading(String url) {
    NativeDebugBridge.i(TAG, "Url => " + url);
    if(url == null || url.isEmpty()) {
      return true;
    }
    if(url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("mailto:")) {
      try {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
      } catch (ActivityNotFoundException ex) {
        NativeDebugBridge.e(TAG, "UrlException => " + ex.getLocalizedMessage());
      }
      return true;
    }
    if(url.startsWith("http://") || url.startsWith("https://")) {
      return false;
    }
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(url));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    } catch (Exception ex) {
      NativeDebugBridge.e(TAG, "UrlException => " + ex.getLocalizedMessage());
    }
    return true;
  }

  /**
   * Nothing happens when the view is null, a load is already queued, page_error is missing, or the
   * view already shows page_error. The last check stops a failing error page from reloading
   * itself.
   */
  private void loadErrorPage(WebView view) {
    if(view == null || errorPageLoading) {
      return;
    }
    String pageError = getIntent().getStringExtra("page_error");
    if(pageError == null || pageError.isEmpty() || pageError.equals(view.getUrl())) {
      return;
    }
    errorPageLoading = true;
    // Posting defers the load until after the current WebViewClient callback returns.
    view.post(() -> view.loadUrl(pageError));
  }

  /**
   * Each optional page hook is called only if defined and wrapped in a JS try, so a missing
   * function or a script error does not interrupt closing.
   */
  private void notifyBeforeNativeClose() {
    if(webView == null) {
      return;
    }
    try {
      webView.evaluateJavascript("try{window.unloadUnity&&window.unloadUnity();}catch(e){}", null);
      webView.evaluateJavascript("try{window.beforeNativeClose&&window.beforeNativeClose();}catch(e){}", null);
    } catch(Throwable throwable) {
      NativeDebugBridge.w(TAG, "beforeNativeClose callback failed => " + throwable.getLocalizedMessage());
    }
  }

  private void requestClose() {
    if(closing) {
      return;
    }
    closing = true;
    NativeDebugBridge.i(TAG, "close requested, webView=" + (webView == null ? "null" : System.identityHashCode(webView)) + ", url=" + (webView == null ? "" : webView.getUrl()));
    notifyBeforeNativeClose();
    // The 180 ms delay lets the hooks evaluated above run before the WebView is blanked and
    // destroyed.
    mainHandler.postDelayed(() -> {
      releaseWebView();
      finish();
    }, 180);
  }

  /**
   * Teardown order: stop and blank the page, detach the listeners and the JS interface, remove the
   * view from its parent, clear its state, then destroy it. Any failure skips the remaining steps
   * but the fields are still cleared.
   */
  private void releaseWebView() {
    if(webView == null) {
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
      webView.setWebViewClient(null);
      try {
        webView.removeJavascriptInterface("cmd_webview");
      } catch(Throwable ignored) {
      }
      if(webView.getParent() instanceof ViewGroup) {
        ((ViewGroup) webView.getParent()).removeView(webView);
      }
      webView.removeAllViews();
      webView.clearHistory();
      webView.clearCache(false);
      try {
        // freeMemory is called by reflection; if the method is absent, the exception is ignored.
        WebView.class.getMethod("freeMemory").invoke(webView);
      } catch(Throwable ignored) {
      }
      webView.destroy();
    } catch(Throwable ignored) {
    }
    // Nulling the field turns later lifecycle, back and memory calls into no-ops through their
    // null checks.
    webView = null;
    fileChooserCall = null;
  }

  /**
   * 文件上传回调
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    Log.i(TAG, "onActivityResult => " + requestCode + " : " + resultCode);
    // Only this activity's chooser request with a pending callback is answered.
    if(requestCode == FILE_CHOOSER_RESULT_CODE && fileChooserCall != null) {
      // 取消选择或无结果也要回调（null），否则无法再次打开文件选择器
      fileChooserCall.onReceiveValue(BrowserActivity.chosenFiles(resultCode, intent));
      // Clearing prevents a second result from invoking the same callback again.
      fileChooserCall = null;
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed() {
    // The back key walks WebView history first and closes the activity only when there is nothing
    // to go back to.
    if(webView != null && webView.canGoBack()) {
      webView.goBack();
      return;
    }
    // 无可后退页面时关闭
    requestClose();
  }

  @Override
  protected void onPause() {
    super.onPause();
    resumed = false;
    if(webView != null) {
      webView.onPause();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    resumed = true;
    if(webView != null) {
      webView.onResume();
    }
  }

  @Override
  protected void onDestroy() {
    // The pending delayed close is dropped, and release is done directly instead.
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
    // Levels are numeric, so RUNNING_LOW and every higher level, such as RUNNING_CRITICAL,
    // UI_HIDDEN or COMPLETE, trigger the release. RUNNING_MODERATE, which is lower, does not.
    if(level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
      releaseWebViewMemory();
    }
  }

  private void releaseWebViewMemory() {
    if(webView == null) {
      return;
    }
    try {
      // 前台显示时不暂停，否则页面会停到下次 onResume
      if(!resumed) {
        webView.onPause();
      }
      webView.clearCache(false);
      // The same reflective freeMemory call as in releaseWebView; any exception is ignored.
      WebView.class.getMethod("freeMemory").invoke(webView);
    } catch(Throwable ignored) {
    }
  }

}
