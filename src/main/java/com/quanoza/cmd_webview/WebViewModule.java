/*
 * Exposes CmdWebview to uni-app JavaScript as module methods and finds an Android Context for
 * them. safeContext reads the module's SDK instance by reflection and falls back to the current
 * Application. safeActivity unwraps that context to an Activity and caches it in a static weak
 * reference, which onActivityCreate refreshes and onActivityDestroy clears. openActivity runs on
 * the UI thread and insists on an Activity, while the other methods run off it and accept whatever
 * context is found. Each call that reaches CmdWebview uses a new instance.
 */
package com.quanoza.cmd_webview;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WebViewModule extends UniModule {
  private static final String TAG = "cmd_webview";
  /**
   * Static, so it is shared by all module instances; weak, so a cached activity is not kept alive.
   * It starts out empty.
   */
  private static WeakReference<Activity> sActivityRef = new WeakReference<>(null);

  /**
   * Follows the getBaseContext chain for at most 10 steps and stops on a null or self-referencing
   * base. For example, a ContextThemeWrapper around an Activity yields the Activity on the second
   * step. A null input, or an Application, gives null.
   */
  private Activity unwrapActivity(Context context) {
    Context current = context;
    int guard = 0;
    while (current instanceof ContextWrapper && guard++ < 10) {
      if (current instanceof Activity) {
        return (Activity) current;
      }
      Context base = ((ContextWrapper) current).getBaseContext();
      if (base == null || base == current) {
        break;
      }
      current = base;
    }
    return current instanceof Activity ? (Activity) current : null;
  }

  /**
   * Prefers an activity found now, caching it for later calls. Otherwise it returns the cached
   * activity, which may be null.
   */
  private Activity safeActivity() {
    Activity activity = unwrapActivity(safeContext());
    if (activity != null) {
      sActivityRef = new WeakReference<>(activity);
      return activity;
    }
    return sActivityRef.get();
  }

  /**
   * getDeclaredField sees only the fields declared on the class itself, so the loop walks up the
   * superclasses until it finds mUniSDKInstance. A failure at one level is ignored and the search
   * moves on to the next.
   */
  private Context safeContext() {
    try {
      Class<?> moduleClass = getClass();
      while (moduleClass != null) {
        try {
          Field field = moduleClass.getDeclaredField("mUniSDKInstance");
          field.setAccessible(true);
          Object sdk = field.get(this);
          if (sdk != null) {
            // getContext is called reflectively; if the result is not a Context, the search
            // continues upward.
            Method method = sdk.getClass().getMethod("getContext");
            Object context = method.invoke(sdk);
            if (context instanceof Context) {
              return (Context) context;
            }
          }
        } catch (Throwable ignored) {
          // Keep searching superclasses.
        }
        moduleClass = moduleClass.getSuperclass();
      }
    } catch (Throwable ignored) {
      // Fall through to app context.
    }
    // The last resort is the Application from ActivityThread.currentApplication, reached by
    // reflection. If that fails too, the method returns null.
    try {
      Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
      Method currentApplication = activityThreadClass.getMethod("currentApplication");
      Object application = currentApplication.invoke(null);
      if (application instanceof Context) {
        return (Context) application;
      }
    } catch (Throwable ignored) {
      // No context available.
    }
    return null;
  }

  /**
   * async function openActivity, runs on main thread
   *
   * @param options JSONObject
   * @param callback UniJSCallback Instance
   */
  @UniJSMethod(uiThread = true)
  public void openActivity(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "=> openActivity");
    // Without a callback the call returns at once, and the options are not checked.
    if (callback == null) {
      return;
    }
    // Falls back to safeContext so the two 500 messages can be told apart. If only an Application
    // is found, the result is "activity context unavailable"; if nothing is found, it is "context
    // unavailable".
    Context context = safeActivity();
    if (context == null) {
      context = safeContext();
    }
    if (context == null) {
      JSONObject result = new JSONObject();
      result.put("code", "500");
      result.put("msg", "context unavailable");
      callback.invoke(result);
      return;
    }
    if (!(context instanceof Activity)) {
      JSONObject result = new JSONObject();
      result.put("code", "500");
      result.put("msg", "activity context unavailable");
      callback.invoke(result);
      return;
    }
    // Any Throwable from CmdWebview, such as a failing startActivity, becomes a 500 result.
    // String.valueOf turns a null message into "null".
    try {
      callback.invoke(new CmdWebview().openActivity(context, options));
    } catch (Throwable e) {
      JSONObject result = new JSONObject();
      result.put("code", "500");
      result.put("msg", "openActivity exception");
      result.put("error", String.valueOf(e.getMessage()));
      callback.invoke(result);
    }
  }

  /**
   * sync function copyText
   *
   * @param text text content
   * @return Boolean
   */
  @UniJSMethod(uiThread = false)
  public Boolean copyText(String text) {
    Log.i(TAG, "=> copyText");
    // This may be the Application context rather than an Activity.
    Context context = safeContext();
    if (context == null) {
      return false;
    }
    return new CmdWebview().copyText(context, text);
  }

  /**
   * sync function launchActivity
   *
   * @param url browser link
   * @param useAndroidBrowser use Android Browser
   * @param finishOnLaunch destroy context on launch
   * @return Boolean
   */
  @UniJSMethod(uiThread = false)
  public Boolean launchActivity(
      String url, Boolean useAndroidBrowser, Boolean finishOnLaunch) {
    Log.i(TAG, "=> launchActivity");
    // The same context, possibly the Application, is used to build the browser chooser dialog and
    // to start intents.
    Context context = safeContext();
    if (context == null) {
      return false;
    }
    return new CmdWebview().launchActivity(context, url, useAndroidBrowser, finishOnLaunch);
  }

  /**
   * sync function saveBase64JPG
   *
   * @param base64 base64 image data
   * @return Boolean
   */
  @UniJSMethod(uiThread = false)
  public Boolean saveBase64JPG(String base64) {
    Log.i(TAG, "=> saveBase64JPG");
    Context context = safeContext();
    if (context == null) {
      return false;
    }
    return new CmdWebview().saveBase64JPG(context, base64);
  }

  /**
   * sync function setDebugEnabled
   *
   * @param enable Optional boolean. Disabled unless true.
   */
  @UniJSMethod(uiThread = false)
  public void setDebugEnabled(Boolean enable) {
    Log.i(TAG, "=> setDebugEnabled");
    // Needs no context; it only sets NativeDebugBridge's static flag.
    new CmdWebview().setDebugEnabled(enable);
  }

  /**
   * sync function drainDebugLogs
   *
   * @return JSONObject with logs and size
   */
  @UniJSMethod(uiThread = false)
  public JSONObject drainDebugLogs() {
    Log.i(TAG, "=> drainDebugLogs");
    // Empties the shared log buffer on every call.
    return new CmdWebview().drainDebugLogs();
  }

  @Override
  public void onActivityCreate() {
    Log.w(TAG, " => onActivityCreate");
    // Caches the activity so that safeActivity has a fallback if a later context lookup does not
    // yield an Activity.
    Activity activity = unwrapActivity(safeContext());
    if (activity != null) {
      sActivityRef = new WeakReference<>(activity);
    }
    super.onActivityCreate();
  }

  @Override
  public void onActivityDestroy() {
    Log.w(TAG, " => onActivityDestroy");
    // Replaced with an empty reference, not left to the garbage collector, so safeActivity stops
    // returning the destroyed activity right away.
    sActivityRef = new WeakReference<>(null);
    super.onActivityDestroy();
  }
}
