/*
 * Runs the app's native plugins without a device. It reads the plugin registry from the app
 * assets, creates each listed hooks class and each plugin of type module, and binds every module
 * to one Robolectric host Activity. It then replays a JSON array of calls against those modules.
 * After each call it prints the result, any new clipboard text and every activity the host was
 * asked to start, and it starts each such screen so the URL its web view loaded is printed too.
 * Modules get onActivityCreate before the first call and onActivityDestroy after the last.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quanoza.cmd_webview.R;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The program's start: plays the uni-app host's part, and no more, for the plugins that the app's
 * dcloud_uniplugins.json registers, then makes the JS calls listed in the file named by -Dcalls.
 *
 * <p>mvn -q test -Dtest=HostExample -Dcalls=example/calls.json
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

  @Test
  public void run() throws Exception {
    Application application = RuntimeEnvironment.getApplication();
    // The shared folders a phone has, which Robolectric's empty external storage lacks.
    new File(Environment.getExternalStorageDirectory(), "Pictures").mkdirs();
    new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
    JSONObject registry;
    // Reading the registry from the merged assets means only the plugins the app packages are
    // hosted; a missing file makes open throw and ends the run.
    try (InputStream in = application.getAssets().open("dcloud_uniplugins.json")) {
      registry = JSON.parseObject(new String(in.readAllBytes(), UTF_8));
    }
    // setup() takes the host through create, start and resume, so modules see a running Activity;
    // every module shares this one instance.
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    List<UniModule> modules = new ArrayList<>();
    for (Object entry : registry.getJSONArray("nativePlugins")) {
      JSONObject nativePlugin = (JSONObject) entry;
      // Each hooks class needs an accessible no-argument constructor, because newInstance goes
      // through getDeclaredConstructor; onCreate runs before any of that plugin's modules is
      // built.
      UniAppHookProxy hooks = (UniAppHookProxy) newInstance(nativePlugin.getString("hooksClass"));
      hooks.onCreate(application);
      for (Object item : nativePlugin.getJSONArray("plugins")) {
        JSONObject plugin = (JSONObject) item;
        if ("module".equals(plugin.getString("type"))) {
          UniModule module = (UniModule) newInstance(plugin.getString("class"));
          // Assigning mUniSDKInstance before onActivityCreate lets the module reach the host
          // Activity from its first lifecycle callback onward.
          module.mUniSDKInstance = new UniModule.SDKInstance(host);
          module.onActivityCreate();
          modules.add(module);
          System.out.println("module " + plugin.getString("name") + " => " + plugin.getString("class"));
        }
      }
    }

    ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
    // clipText holds the last printed clipboard text, so a clipboard line is printed only when a
    // call changed it; the first non-null text is always printed.
    String clipText = null;
    // The calls file is a JSON array of arrays, each holding a method name followed by its
    // arguments in order, for example ["copyText","abc"].
    JSONArray calls = JSON.parseArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))), UTF_8));
    for (Object item : calls) {
      JSONArray call = (JSONArray) item;
      System.out.println(call.toJSONString());
      Object result = invoke(modules, call);
      System.out.println("  result => " + JSON.toJSONString(result));
      ClipData clip = clipboard.getPrimaryClip();
      // String.valueOf turns a clip item that has no text into "null", and that string counts as a
      // change from the previous text.
      String text = clip == null ? null : String.valueOf(clip.getItemAt(0).getText());
      if (text != null && !text.equals(clipText)) {
        clipText = text;
        System.out.println("  clipboard => " + text);
      }
      Intent intent;
      // Looping until the queue is empty prints every start a call made, not just the first, and
      // leaves the queue empty for the next call.
      while ((intent = shadowOf(host).getNextStartedActivity()) != null) {
        System.out.println("  started => " + intent.toUri(0));
        start(intent);
      }
    }
    // Modules are destroyed only after the last call, so state set by one call is still there for
    // later calls.
    for (UniModule module : modules) {
      module.onActivityDestroy();
    }
  }

  /**
   * Used for both the hooks classes and the module classes named in the registry; a misnamed class
   * ends the run with ClassNotFoundException.
   */
  private static Object newInstance(String className) throws Exception {
    return Class.forName(className).getDeclaredConstructor().newInstance();
  }

  /** Calls the @UniJSMethod of that name, async ones with a callback that prints its data. */
  private static Object invoke(List<UniModule> modules, JSONArray call) throws Exception {
    // The method is chosen by name alone: the first match in module order and getMethods order is
    // called, and argument count and types play no part in the choice.
    String name = call.getString(0);
    for (UniModule module : modules) {
      for (Method method : module.getClass().getMethods()) {
        if (!method.getName().equals(name) || !method.isAnnotationPresent(UniJSMethod.class)) {
          continue;
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        // Parameter i takes call element i+1, because element 0 is the name, and a UniJSCallback
        // parameter still occupies its position. Parameters with no element stay null, so a
        // primitive parameter left unfilled makes invoke throw.
        for (int i = 0; i < types.length; i++) {
          if (types[i] == UniJSCallback.class) {
            args[i] = (UniJSCallback) data -> System.out.println("  callback => " + JSON.toJSONString(data));
          } else if (i + 1 < call.size()) {
            args[i] = call.getObject(i + 1, types[i]);
          }
        }
        // A void method yields null here, which run prints as the result; data from such methods
        // arrives only through the printing callback.
        return method.invoke(module, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  /** Starts a screen of this app as Android would, and prints the URL its web view loaded. */
  private static void start(Intent intent) throws Exception {
    // Intents without an explicit component are printed by run but not started here.
    if (intent.getComponent() == null) {
      return;
    }
    // The component is looked up by class name in this process, so only screens compiled into the
    // app can be started; any other class name throws.
    Class<? extends Activity> screen =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
    View webView = activity.findViewById(R.id.webView);
    if (webView instanceof WebView) {
      System.out.println("  loaded => " + shadowOf((WebView) webView).getLastLoadedUrl());
    }
  }
}
