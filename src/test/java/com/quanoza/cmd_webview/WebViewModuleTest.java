/*
 * Exercises WebViewModule as the uni-app host binds it. Each test gets a fresh Robolectric host
 * Activity and a module bound to it through mUniSDKInstance, and it starts with the native debug
 * log switched off and emptied. Tests call the module's JS methods directly and read the effects
 * from the host's started-activity queue, its finishing state, the clipboard, dialogs, external
 * storage and the drained debug log. openActivity replies through a callback that appends to
 * answers, and the helper returns the newest reply.
 */
package com.quanoza.cmd_webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quanoza.cmd_webview.browser.BrowserActivity;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The module as the uni-app host joins it: bound to the host Activity through mUniSDKInstance. */
@RunWith(RobolectricTestRunner.class)
public class WebViewModuleTest {
  private Activity host;
  private WebViewModule module;
  /**
   * Collects every callback reply across a test; open reads only the newest, so replies from
   * earlier calls are ignored.
   */
  private final List<Object> answers = new ArrayList<>();

  @Before
  public void bindToHost() {
    host = Robolectric.buildActivity(Activity.class).setup().get();
    module = bound(host);
    module.onActivityCreate();
    // The debug bridge is driven through static calls, so its switch and buffer would carry over
    // between tests; resetting both here keeps the log assertions independent of test order.
    NativeDebugBridge.setDebugEnabled(false);
    NativeDebugBridge.drain();
  }

  /**
   * Binding through a bare SDKInstance lets a test give the module an Application or a custom
   * Activity instead of the host, to reach the paths where no Activity is available or the start
   * fails.
   */
  private static WebViewModule bound(Context context) {
    WebViewModule bound = new WebViewModule();
    bound.mUniSDKInstance = new UniModule.SDKInstance(context);
    return bound;
  }

  private JSONObject open(WebViewModule caller, String options) {
    caller.openActivity(JSON.parseObject(options), answers::add);
    // This assumes openActivity called back at least once; with no replies, answers.get(-1) throws
    // IndexOutOfBoundsException.
    return (JSONObject) answers.get(answers.size() - 1);
  }

  private static String clipText(Context context) {
    ClipData clip = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
    // Returns null when nothing has ever been copied, which lets the copyText test show that the
    // refused inputs wrote nothing.
    return clip == null ? null : clip.getItemAt(0).getText().toString();
  }

  @Test
  public void openActivityStartsTheScreenOfItsType() {
    // destroy:true is included so the test can also check that the host finishes after the screen
    // starts.
    JSONObject answer = open(module, "{type:'webview',page_url:'https://a.test/',page_error:'https://a.test/e',destroy:true}");
    assertEquals("201", answer.getString("code"));
    Intent started = shadowOf(host).getNextStartedActivity();
    assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("https://a.test/", started.getStringExtra("page_url"));
    assertTrue(host.isFinishing());
  }

  @Test
  public void openActivityRefusesMissingFieldsAndUnknownTypes() {
    // Each row pairs an options string with the msg it must be refused with; for example,
    // {type:'browser',page_url:'u'} has a known type and page_url but lacks page_error.
    String[][] cases = {
      {"{}", "type undefined"},
      {"{type:'video'}", "type undefined"},
      {"{type:'webview',page_error:'e'}", "page_url undefined"},
      {"{type:'browser',page_url:'u'}", "page_error undefined"},
      {"{type:'upgrade',pkg_name:'p',pkg_version:'1'}", "pkg_url undefined"},
      {"{type:'upgrade',pkg_url:'u',pkg_version:'1'}", "pkg_name undefined"},
      {"{type:'upgrade',pkg_url:'u',pkg_name:'p'}", "pkg_version undefined"},
    };
    for (String[] c : cases) {
      JSONObject answer = open(module, c[0]);
      assertEquals(c[0], "202", answer.getString("code"));
      assertEquals(c[0], c[1], answer.getString("msg"));
    }
    // CmdWebview.openActivity takes the Activity and the options directly and returns the reply. A
    // null activity gives code 500 even for empty options, so the activity is checked before type.
    assertEquals("options undefined", new CmdWebview().openActivity(host, null).getString("msg"));
    assertEquals("500", new CmdWebview().openActivity(null, new JSONObject()).getString("code"));
    // With a null callback the call starts no screen and leaves the host running.
    module.openActivity(JSON.parseObject("{type:'webview',page_url:'u',page_error:'e'}"), null);
    assertNull(shadowOf(host).getNextStartedActivity());
    assertFalse(host.isFinishing());
  }

  /**
   * Throws from every startActivity so the module's failure path can be checked; the exception
   * message comes back in the reply's error field.
   */
  public static class RefusingActivity extends Activity {
    @Override
    public void startActivity(Intent intent) {
      throw new IllegalStateException("no start");
    }
  }

  @Test
  public void openActivityAnswers500WithoutAnActivityOrWhenStartingFails() {
    Activity refusing = Robolectric.buildActivity(RefusingActivity.class).setup().get();
    JSONObject answer = open(bound(refusing), "{type:'upgrade',pkg_url:'u',pkg_name:'p',pkg_version:'1'}");
    assertEquals("500", answer.getString("code"));
    assertEquals("no start", answer.getString("error"));

    // Destroying the first module drops the cached host Activity, so a module bound only to the
    // Application has nothing to start from and replies activity context unavailable.
    module.onActivityDestroy();
    answer = open(bound(RuntimeEnvironment.getApplication()), "{type:'webview',page_url:'u',page_error:'e'}");
    assertEquals("500", answer.getString("code"));
    assertEquals("activity context unavailable", answer.getString("msg"));
  }

  @Test
  public void hostHooksAndModuleAreRegisteredAndTheModuleUsesTheCachedHostActivity() throws Exception {
    Application application = RuntimeEnvironment.getApplication();
    JSONObject plugin;
    try (InputStream in = application.getAssets().open("dcloud_uniplugins.json")) {
      plugin = JSON.parseObject(in, JSONObject.class).getJSONArray("nativePlugins").getJSONObject(0);
    }
    UniAppHookProxy hooks = (UniAppHookProxy) Class.forName(plugin.getString("hooksClass")).getDeclaredConstructor().newInstance();
    hooks.onCreate(application);
    // Both hook entry points must run on the bare Application without throwing before the registry
    // entry is checked.
    hooks.onSubProcessCreate(application);
    JSONObject registered = plugin.getJSONArray("plugins").getJSONObject(0);
    assertEquals("module", registered.getString("type"));
    assertEquals("cmd_webview", registered.getString("name"));
    assertEquals(WebViewModule.class.getName(), registered.getString("class"));

    // appBound sees only the Application, yet its start lands on host: the Activity cached by the
    // first module's onActivityCreate is shared across module instances until onActivityDestroy
    // clears it.
    WebViewModule appBound = bound(application);
    assertEquals("201", open(appBound, "{type:'webview',page_url:'u',page_error:'e'}").getString("code"));
    assertEquals(BrowserActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    module.onActivityDestroy();
    assertEquals("500", open(appBound, "{type:'webview',page_url:'u',page_error:'e'}").getString("code"));
  }

  @Test
  public void copyTextPutsTheTextOnTheClipboardUnderTheAppLabel() {
    // The empty string, the placeholder strings "undefined" and "null", and a real null are all
    // refused, and the null check that follows shows none of them reached the clipboard.
    for (String refused : Arrays.asList("", "undefined", "null", null)) {
      assertFalse(module.copyText(refused));
    }
    assertNull(clipText(host));
    assertTrue(module.copyText("invite-42"));
    assertEquals("invite-42", clipText(host));
    ClipData clip = ((ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
    // The clip is labelled with the app's name as built for tests.
    assertEquals("Earth", clip.getDescription().getLabel().toString());
  }

  @Test
  public void launchActivityListsOnlyTheInstalledBrowsers() {
    ComponentName chrome = new ComponentName("com.android.chrome", "com.android.chrome.Main");
    // Registering a package with an https VIEW filter makes it a resolvable browser; the chooser
    // lists such handlers by their label.
    shadowOf(host.getPackageManager()).addActivityIfNotPresent(chrome);
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addDataScheme("https");
    shadowOf(host.getPackageManager()).addIntentFilterForActivity(chrome, filter);

    // With the second flag false and the third true, a chooser dialog opens. Clicking item 0
    // starts a VIEW intent pinned to that package with the URL as data, and the host finishes.
    assertTrue(module.launchActivity("https://a.test/page", false, true));
    AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(Arrays.asList("Google Chrome"), Arrays.asList(shadowOf(chooser).getItems()));
    shadowOf(chooser).clickOnItem(0);
    Intent started = shadowOf(host).getNextStartedActivity();
    assertEquals("com.android.chrome", started.getPackage());
    assertEquals("https://a.test/page", started.getDataString());
    assertTrue(host.isFinishing());
  }

  @Test
  public void launchActivityGoesDirectForOtherSchemesOrTheStockBrowser() {
    for (String refused : Arrays.asList("", "undefined", "null")) {
      assertFalse(module.launchActivity(refused, false, false));
    }
    // A non-http scheme goes straight to a VIEW intent with FLAG_ACTIVITY_NEW_TASK, and no chooser
    // dialog appears.
    assertTrue(module.launchActivity("tel:10086", false, false));
    Intent started = shadowOf(host).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals("tel:10086", started.getDataString());
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    // With the second flag true, an https URL goes directly to the com.android.browser package,
    // and the host keeps running.
    assertTrue(module.launchActivity("https://a.test/", true, false));
    assertEquals("com.android.browser", shadowOf(host).getNextStartedActivity().getComponent().getPackageName());
    assertFalse(host.isFinishing());
  }

  @Test
  public void saveBase64JpgWritesTheDecodedBytesIntoPictures() throws Exception {
    File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
    // The bytes only need to survive the Base64 round trip unchanged, because the saved file is
    // compared with them byte for byte.
    byte[] jpg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0x01, 0x02};
    String base64 = Base64.encodeToString(jpg, Base64.DEFAULT);
    // While Pictures is missing the save fails rather than creating the folder, so the mkdirs on
    // the next line must return true.
    assertFalse("no Pictures folder", module.saveBase64JPG(base64));
    assertTrue(pictures.mkdirs());
    // A data URI carrying a PNG prefix is refused, like the empty and placeholder strings.
    for (String refused : Arrays.asList("", "undefined", "null", "data:image/png;base64,iVBORw0KGgo=")) {
      assertFalse(module.saveBase64JPG(refused));
    }
    assertTrue(module.saveBase64JPG(base64));
    File[] saved = pictures.listFiles();
    assertEquals(1, saved.length);
    // The file name is cmd_base64_ followed by digits and .jpg, and this one call produced exactly
    // one file.
    assertTrue(saved[0].getName().matches("cmd_base64_\\d+\\.jpg"));
    assertTrue(Arrays.equals(jpg, Files.readAllBytes(saved[0].toPath())));
  }

  private static List<String> messages(JSONObject drained) {
    List<String> out = new ArrayList<>();
    for (Object entry : drained.getJSONArray("logs")) {
      out.add(((JSONObject) entry).getString("message"));
    }
    // The reported size must agree with the number of returned entries on every drain.
    assertEquals(out.size(), drained.getIntValue("size"));
    return out;
  }

  @Test
  public void debugLogKeepsWarningsAndErrorsAlwaysAndInfoOnlyWhileEnabled() {
    NativeDebugBridge.i("t", "info while off");
    NativeDebugBridge.w("t", "warn");
    NativeDebugBridge.e("t", "error");
    // Enabling through the module logs its own debugEnabled=true line, which is why that message
    // comes between error and info while on.
    module.setDebugEnabled(true);
    NativeDebugBridge.i("t", "info while on");
    // A null argument switches debugging off, as shown by info after off being dropped while the
    // warnings and errors are kept.
    module.setDebugEnabled(null);
    NativeDebugBridge.i("t", "info after off");
    assertEquals(Arrays.asList("warn", "error", "debugEnabled=true", "info while on"), messages(module.drainDebugLogs()));
    // A second drain reports size 0, so draining empties the buffer.
    assertEquals(0, module.drainDebugLogs().getIntValue("size"));
  }

  @Test
  public void debugLogHoldsTheNewest200Entries() {
    // 201 warnings, m0 to m200, go into a buffer that keeps 200 entries. The oldest, m0, is
    // dropped, so the kept list runs from m1 to m200 in insertion order.
    for (int i = 0; i <= 200; i++) {
      NativeDebugBridge.w("t", "m" + i);
    }
    // Draining through a new CmdWebview still sees these entries, so the buffer is not tied to one
    // instance.
    List<String> kept = messages(new CmdWebview().drainDebugLogs());
    assertEquals(200, kept.size());
    assertEquals("m1", kept.get(0));
    assertEquals("m200", kept.get(199));
  }
}
