/*
 * Tests both web screens: BrowserActivity for type webview and BrowserSwitchActivity for type
 * browser. Each screen is launched with the intent that CmdWebview builds from the host. Checks
 * cover page loading and options, the close sequence, back handling, the browser navigation bar,
 * link routing, the error-page fallback, file choosers, download prompts and low-memory handling.
 * The close sequence notifies the page through JavaScript and finishes within 200 ms. Tests reach
 * the WebView through R.id.webView and its ShadowWebView, and they run queued main-looper work
 * with idle().
 */
package com.quanoza.cmd_webview.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;
import com.quanoza.cmd_webview.CmdWebview;
import com.quanoza.cmd_webview.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** Both web screens, started from the intents that CmdWebview.openActivity builds. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
  private static final String PAGE = "https://game.test/index.html";
  private static final String ERROR = "https://game.test/error.html";
  private Activity host;

  @Before
  public void startHost() {
    host = Robolectric.buildActivity(Activity.class).setup().get();
  }

  private Activity open(String type, String extra) {
    String options = "{type:'" + type + "',page_url:'" + PAGE + "',page_error:'" + ERROR + "'" + extra + "}";
    // Asserting a 201 reply here makes a refused option set fail at once instead of later on a
    // null intent.
    assertEquals("201", new CmdWebview().openActivity(host, JSON.parseObject(options)).getString("code"));
    Intent intent = shadowOf(host).getNextStartedActivity();
    // The screen class is chosen from type to match the two screens CmdWebview starts.
    Class<? extends Activity> screen = "webview".equals(type) ? BrowserActivity.class : BrowserSwitchActivity.class;
    return Robolectric.buildActivity(screen, intent).setup().get();
  }

  private static WebView webView(Activity screen) {
    return screen.findViewById(R.id.webView);
  }

  private static ShadowWebView shadow(Activity screen) {
    return shadowOf(webView(screen));
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static WebResourceRequest request(boolean mainFrame) {
    // Every request is for PAGE; the only varying property is whether it targets the main frame,
    // which decides whether an error leads to the error page.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(PAGE); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  /**
   * A fixed failure fed to onReceivedError; the tests judge the screens only by where the view
   * navigates afterwards.
   */
  private static final WebResourceError OFFLINE = new WebResourceError() {
    public int getErrorCode() { return -2; }
    public CharSequence getDescription() { return "offline"; }
  };

  private static void assertClosesAfterNotifyingThePage(Activity screen) {
    // Closing first evaluates JavaScript that contains beforeNativeClose and finishes only later.
    // The not-yet-finishing check shows the delay exists, and advancing 200 ms of main-looper time
    // lets the finish run.
    assertTrue(shadowOf(webView(screen)).getLastEvaluatedJavascript().contains("beforeNativeClose"));
    assertFalse(screen.isFinishing());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertTrue(screen.isFinishing());
  }

  @Test
  public void webviewScreenOpensThePageFullScreenWithItsOptions() {
    // fits_status_color sets the layout_browser background, hide_status_bar adds FLAG_FULLSCREEN,
    // and show_scroll_bar enables the vertical scroll bar; #FF0000 must come out as Color.RED.
    Activity screen = open("webview", ",fits_status_color:'#FF0000',hide_status_bar:true,show_scroll_bar:true");
    assertEquals(PAGE, shadow(screen).getLastLoadedUrl());
    assertEquals(Color.RED, ((ColorDrawable) screen.findViewById(R.id.layout_browser).getBackground()).getColor());
    assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    assertTrue(webView(screen).isVerticalScrollBarEnabled());
    // The page bridge is registered under the name cmd_webview and behaves like the module:
    // copyText accepts real text and saveBase64JPG refuses the undefined placeholder.
    BrowserJS bridge = (BrowserJS) shadow(screen).getJavascriptInterface("cmd_webview");
    assertTrue(bridge.copyText("from page"));
    assertFalse(bridge.saveBase64JPG("undefined"));

    screen.findViewById(R.id.iv_close_top).performClick();
    assertClosesAfterNotifyingThePage(screen);
  }

  @Test
  public void webviewBackGoesBackThenClosesOrNeedsADoublePress() {
    Activity screen = open("webview", "");
    // While history is available, back calls goBack once and the screen stays open; only when the
    // view cannot go back does back start the close sequence.
    shadow(screen).setCanGoBack(true);
    screen.onBackPressed();
    assertEquals(1, shadow(screen).getGoBackInvocations());
    shadow(screen).setCanGoBack(false);
    screen.onBackPressed();
    assertClosesAfterNotifyingThePage(screen);

    // With either double_exit or destroy, the first back press only arms the exit, and after
    // idling the screen must still be open. The second press sets result code 204 and starts the
    // normal close.
    for (String press : new String[] {",double_exit:true", ",destroy:true"}) {
      screen = open("webview", press);
      screen.onBackPressed();
      idle();
      assertFalse(press, screen.isFinishing());
      screen.onBackPressed();
      assertEquals(press, 204, shadowOf(screen).getResultCode());
      assertClosesAfterNotifyingThePage(screen);
    }
  }

  @Test
  public void browserScreenNavigationBar() {
    Activity plain = open("browser", "");
    // Without nav options, the home and link buttons are hidden.
    assertEquals(View.GONE, plain.findViewById(R.id.iv_home).getVisibility());
    assertEquals(View.GONE, plain.findViewById(R.id.iv_link).getVisibility());

    Activity screen = open("browser", ",nav_home_link:'https://game.test/home',nav_out_link:true,nav_out_browser:true,nav_bg_color:'#0000FF'");
    assertEquals(PAGE, shadow(screen).getLastLoadedUrl());
    assertEquals(Color.BLUE, ((ColorDrawable) screen.findViewById(R.id.line_web_btn).getBackground()).getColor());
    // Pushed history entries give the back and forward buttons something to act on; each of the
    // three buttons must be counted exactly once by the shadow.
    shadow(screen).pushEntryToHistory(ERROR);
    shadow(screen).pushEntryToHistory(PAGE);
    screen.findViewById(R.id.iv_back).performClick();
    screen.findViewById(R.id.iv_forward).performClick();
    screen.findViewById(R.id.iv_refresh).performClick();
    assertEquals(1, shadow(screen).getGoBackInvocations());
    assertEquals(1, shadow(screen).getGoForwardInvocations());
    assertEquals(1, shadow(screen).getReloadInvocations());
    // The progress bar follows onProgressChanged directly, so 40 from the chrome client shows as
    // progress 40.
    shadow(screen).getWebChromeClient().onProgressChanged(webView(screen), 40);
    assertEquals(40, ((android.widget.ProgressBar) screen.findViewById(R.id.progressBar)).getProgress());

    // With nav_out_link and nav_out_browser set, the link button opens the current page in the
    // com.android.browser package.
    screen.findViewById(R.id.iv_link).performClick();
    Intent out = shadowOf(screen).getNextStartedActivity();
    assertEquals(PAGE, out.getDataString());
    assertEquals("com.android.browser", out.getComponent().getPackageName());

    screen.findViewById(R.id.iv_home).performClick();
    assertEquals("https://game.test/home", shadow(screen).getLastLoadedUrl());

    // The power button asks for confirmation first; the positive button sets result code 204 and
    // starts the close sequence.
    screen.findViewById(R.id.iv_power).performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(204, shadowOf(screen).getResultCode());
    assertClosesAfterNotifyingThePage(screen);
  }

  @Test
  public void bothScreensKeepWebLinksInsideAndSendOtherSchemesOut() {
    for (String type : new String[] {"webview", "browser"}) {
      Activity screen = open(type, "");
      WebViewClient client = shadow(screen).getWebViewClient();
      // http and https links return false, so the WebView loads them itself and no activity
      // starts.
      assertFalse(type, client.shouldOverrideUrlLoading(webView(screen), "http://game.test/next"));
      assertFalse(type, client.shouldOverrideUrlLoading(webView(screen), "https://game.test/next"));
      assertNull(type, shadowOf(screen).getNextStartedActivity());
      // Every other scheme returns true and goes to a VIEW intent whose data is the URL unchanged.
      for (String out : new String[] {"tel:10086", "sms:10086", "mailto:a@game.test", "weixin://dl/chat"}) {
        assertTrue(type + out, client.shouldOverrideUrlLoading(webView(screen), out));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(out, intent.getDataString());
      }
      // checkActivities(true) makes Robolectric refuse starts that no activity resolves; the tel:
      // link must still return true, so an unhandled scheme is not passed back to the WebView.
      // Switching it off again keeps the next loop round unaffected.
      shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
      assertTrue(type, client.shouldOverrideUrlLoading(webView(screen), "tel:10086"));
      shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
    }
  }

  @Test
  public void bothScreensLoadTheErrorPageOnceAndNotForItself() {
    for (String type : new String[] {"webview", "browser"}) {
      Activity screen = open(type, "");
      WebView view = webView(screen);
      WebViewClient client = shadow(screen).getWebViewClient();
      idle();
      // A sub-resource error must schedule nothing: the main looper stays idle.
      client.onReceivedError(view, request(false), OFFLINE);
      assertTrue(type, shadowOf(Looper.getMainLooper()).isIdle());
      // Main-frame errors post the load of ERROR to the main looper instead of loading inline;
      // after idling, ERROR is the last loaded URL.
      client.onReceivedError(view, request(true), OFFLINE);
      client.onReceivedError(view, request(true), OFFLINE);
      idle();
      assertEquals(type, ERROR, shadow(screen).getLastLoadedUrl());
      // While ERROR itself is loading, an error for it schedules nothing, so a failing error page
      // does not reload itself.
      client.onPageStarted(view, ERROR, null);
      client.onReceivedError(view, -2, "offline", ERROR);
      assertTrue(type, shadowOf(Looper.getMainLooper()).isIdle());

      view.loadUrl(PAGE);
      client.onPageStarted(view, PAGE, null);
      boolean[] cancelled = {false};
      SslErrorHandler handler = new SslErrorHandler() {
        @Override
        public void cancel() {
          cancelled[0] = true;
        }
      };
      // An untrusted certificate on PAGE cancels the handler, so the load does not proceed, and
      // after idling the screen falls back to ERROR as it does for a load error.
      client.onReceivedSslError(view, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, PAGE));
      idle();
      assertTrue(type, cancelled[0]);
      assertEquals(type, ERROR, shadow(screen).getLastLoadedUrl());
    }
  }

  @Test
  public void bothScreensAnswerFileInputsAndAskBeforeDownloads() {
    for (String type : new String[] {"webview", "browser"}) {
      Activity screen = open(type, "");
      List<Object> received = new ArrayList<>();
      ValueCallback<Uri[]> input = value -> received.add(value == null ? null : Arrays.asList(value));
      WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[0]; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(); }
      };
      Uri picked = Uri.parse("content://files/1");
      Uri second = Uri.parse("content://files/2");
      ClipData several = ClipData.newRawUri(null, picked);
      several.addItem(new ClipData.Item(second));
      // Four chooser rounds: one data URI, a ClipData holding two URIs, a cancel with no intent,
      // and OK with an empty intent. The callback must receive [picked], [picked, second], null
      // and null, in that order.
      Intent[] results = {new Intent().setData(picked), new Intent(), null, new Intent()};
      results[1].setClipData(several);
      int[] codes = {Activity.RESULT_OK, Activity.RESULT_OK, Activity.RESULT_CANCELED, Activity.RESULT_OK};
      for (int i = 0; i < codes.length; i++) {
        // Each round must return true and start ACTION_GET_CONTENT; receiveResult feeds the code
        // and intent back to the screen, which answers the pending callback.
        assertTrue(shadow(screen).getWebChromeClient().onShowFileChooser(webView(screen), input, params));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        shadowOf(screen).receiveResult(chooser, codes[i], results[i]);
      }
      assertEquals(type, Arrays.asList(Arrays.asList(picked), Arrays.asList(picked, second), null, null), received);

      // A download starts only after the positive button of the confirmation dialog, and an https
      // URL is then opened with a VIEW intent.
      shadow(screen).getDownloadListener().onDownloadStart("https://game.test/a.zip", "ua", "", "application/zip", 10);
      ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      idle();
      assertEquals("https://game.test/a.zip", shadowOf(screen).getNextStartedActivity().getDataString());
      shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
      // With checkActivities on, an unresolvable start is refused; confirming a blob: download
      // must leave no started activity and must not throw.
      shadow(screen).getDownloadListener().onDownloadStart("blob:https://game.test/1", "ua", "", "image/png", 10);
      ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      idle();
      assertNull(type, shadowOf(screen).getNextStartedActivity());
      shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
    }
  }

  @Test
  public void bothScreensKeepTheVisiblePageRunningWhenMemoryIsLow() {
    for (String type : new String[] {"webview", "browser"}) {
      Activity screen = open(type, "");
      // Neither memory callback may pause the WebView, so the visible page keeps running.
      screen.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
      screen.onLowMemory();
      assertFalse(type, shadow(screen).wasOnPauseCalled());
    }
  }
}
