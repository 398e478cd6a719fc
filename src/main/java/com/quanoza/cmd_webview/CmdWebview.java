/*
 * Carries out the native work behind the module's JavaScript calls: it opens one of three
 * activities from a JSON options object, copies text to the clipboard, opens a URL in a browser
 * the user picks, and writes base64 image data to a JPG file. Each method receives the Context
 * that WebViewModule found. openActivity reports back through a JSONObject whose code is a string
 * ("201" started, "202" bad or missing input, "500" no context), and the other actions return a
 * boolean. Errors are logged through NativeDebugBridge, so they stay buffered until drainDebugLogs
 * hands them to the caller. The class keeps no instance state, which is why a new instance for
 * every call works.
 */
package com.quanoza.cmd_webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quanoza.cmd_webview.browser.BrowserActivity;
import com.quanoza.cmd_webview.browser.BrowserSwitchActivity;
import com.quanoza.cmd_webview.upgrade.UpgradeActivity;

import io.dcloud.common.util.DCloud_FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CmdWebview {

  /**
   * Tag for the entries this class writes through NativeDebugBridge.
   */
  private static final String TAG = "cmd_webview.bridge";
  /**
   * open activity
   *
   * @param context Context
   * @param options JSONObject Object
   * @return JSONObject Object
   */
  public JSONObject openActivity(Context context, JSONObject options) {
    // Holds the result for the caller; every branch stores code and msg as strings, not numbers.
    JSONObject backJsonObject = new JSONObject();
    // A null context returns 500 before the options are read.
    if (context == null) {
      NativeDebugBridge.e(TAG, "openActivity context is null");
      backJsonObject.put("code", "500");
      backJsonObject.put("msg", "context is null");
      return backJsonObject;
    }
    if (options == null) {
      NativeDebugBridge.e(TAG, "openActivity options undefined");
      backJsonObject.put("code", "202");
      backJsonObject.put("msg", "options undefined");
      return backJsonObject;
    }
    NativeDebugBridge.i(TAG, "openActivity options => " + options.toJSONString());
    // Each type branch below fills in this intent's extras and target class; it is started only
    // after one branch has completed without returning early.
    Intent intent = new Intent();
    // Supported activity types
    List<String> list = Arrays.asList("webview", "browser", "upgrade");
    // Get field value
    String type = options.getString("type");
    // The type must be exactly one of the three listed values. A missing, empty or unknown type
    // goes to the else branch with code 202, and nothing is started.
    if (!TextUtils.isEmpty(type) && list.contains(type)) {
      // Read once, before the branches, because destroy serves two purposes: it is passed to the
      // new activity as an extra, and it decides below whether the calling activity is finished.
      // getBooleanValue gives false when the key is absent.
      boolean destroy = options.getBooleanValue("destroy");
      intent.putExtra("destroy", destroy);
      // webview
      if ("webview".equals(type)) {
        // Get field value
        String page_url = options.getString("page_url");
        if (TextUtils.isEmpty(page_url)) {
          NativeDebugBridge.e(TAG, "webview page_url undefined");
          backJsonObject.put("code", "202");
          backJsonObject.put("msg", "page_url undefined");
          return backJsonObject;
        }
        String page_error = options.getString("page_error");
        if (TextUtils.isEmpty(page_error)) {
          NativeDebugBridge.e(TAG, "webview page_error undefined");
          backJsonObject.put("code", "202");
          backJsonObject.put("msg", "page_error undefined");
          return backJsonObject;
        }
        intent.putExtra("page_url", page_url);
        intent.putExtra("page_error", page_error);
        // The optional keys never cause a rejection: an absent boolean arrives as false and an
        // absent string as null.
        intent.putExtra("show_scroll_bar", options.getBooleanValue("show_scroll_bar"));
        intent.putExtra("fits_status_bar", options.getBooleanValue("fits_status_bar"));
        intent.putExtra("fits_status_color", options.getString("fits_status_color"));
        intent.putExtra("hide_status_bar", options.getBooleanValue("hide_status_bar"));
        intent.putExtra("double_exit", options.getBooleanValue("double_exit"));
        // The webview type opens BrowserActivity.
        intent.setClass(context, BrowserActivity.class);
      }
      // browser
      if ("browser".equals(type)) {
        // Get field value
        String page_url = options.getString("page_url");
        // The browser type needs the same two required keys as webview; it differs only in its
        // optional extras and its target class.
        if (TextUtils.isEmpty(page_url)) {
          NativeDebugBridge.e(TAG, "browser page_url undefined");
          backJsonObject.put("code", "202");
          backJsonObject.put("msg", "page_url undefined");
          return backJsonObject;
        }
        String page_error = options.getString("page_error");
        if (TextUtils.isEmpty(page_error)) {
          NativeDebugBridge.e(TAG, "browser page_error undefined");
          backJsonObject.put("code", "202");
          backJsonObject.put("msg", "page_error undefined");
          return backJsonObject;
        }
        intent.putExtra("page_url", page_url);
        intent.putExtra("page_error", page_error);
        intent.putExtra("show_scroll_bar", options.getBooleanValue("show_scroll_bar"));
        intent.putExtra("fits_status_bar", options.getBooleanValue("fits_status_bar"));
        intent.putExtra("fits_status_color", options.getString("fits_status_color"));
        // The nav_* extras are sent only for the browser type.
        intent.putExtra("nav_out_link", options.getBooleanValue("nav_out_link"));
        intent.putExtra("nav_out_browser", options.getBooleanValue("nav_out_browser"));
        intent.putExtra("nav_out_destroy", options.getBooleanValue("nav_out_destroy"));
        intent.putExtra("nav_home_link", options.getString("nav_home_link"));
        intent.putExtra("nav_bg_color", options.getString("nav_bg_color"));
        intent.putExtra("nav_btn_color", options.getString("nav_btn_color"));
        // The browser type opens BrowserSwitchActivity.
        intent.setClass(context, BrowserSwitchActivity.class);
      }
      if ("upgrade".equals(type)) {
        // Get field value
        String pkg_url = options.getString("pkg_url");
        // The upgrade type needs pkg_url, pkg_name and pkg_version, checked in that order; the
        // first one missing returns 202 naming that key.
        if (TextUtils.isEmpty(pkg_url)) {
          NativeDebugBridge.e(TAG, "upgrade pkg_url undefined");
          backJsonObject.put("code", "202");
          backJsonObject.put("msg", "pkg_url undefined");
          return backJsonObject;
        }
        String pkg_name = options.getString("pkg_name");
        if (TextUtils.isEmpty(pkg_name)) {
          NativeDebugBridge.e(TAG, "upgrade pkg_name undefined");
          backJsonObject.put("code", "202");
          backJsonObject.put("msg", "pkg_name undefined");
          return backJsonObject;
        }
        String pkg_version = options.getString("pkg_version");
        if (TextUtils.isEmpty(pkg_version)) {
          NativeDebugBridge.e(TAG, "upgrade pkg_version undefined");
          backJsonObject.put("code", "202");
          backJsonObject.put("msg", "pkg_version undefined");
          return backJsonObject;
        }
        // upgrade
        intent.putExtra("pkg_url", pkg_url);
        intent.putExtra("pkg_name", pkg_name);
        intent.putExtra("pkg_version", pkg_version);
        // The upgrade intent carries only these three extras plus destroy.
        intent.setClass(context, UpgradeActivity.class);
      }
      // The success code is set before startActivity runs. If startActivity throws, the exception
      // leaves this method, and WebViewModule.openActivity reports it as 500 instead of this
      // result.
      backJsonObject.put("code", "201");
      backJsonObject.put("msg", "open success");
      // Android refuses to start an activity from a non-Activity context unless
      // FLAG_ACTIVITY_NEW_TASK is set.
      boolean isActivity = context instanceof Activity;
      if (!isActivity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      context.startActivity(intent);
      // The caller is finished only after the new activity has been requested. A non-Activity
      // context cannot be finished, so destroy has no effect on the caller in that case.
      if (destroy && isActivity) {
        ((Activity) context).finish();
      }
    } else {
      // Reached for any type outside the list; no intent is started.
      NativeDebugBridge.e(TAG, "openActivity type undefined");
      backJsonObject.put("code", "202");
      backJsonObject.put("msg", "type undefined");
    }

    return backJsonObject;
  }

  /**
   * Enable or disable native debug log buffering.
   *
   * @param enable Optional boolean. Disabled unless true.
   */
  public void setDebugEnabled(Boolean enable) {
    // Boolean.TRUE.equals treats both null and false as disabled.
    NativeDebugBridge.setDebugEnabled(Boolean.TRUE.equals(enable));
  }

  /**
   * Drain buffered native debug logs.
   *
   * @return JSONObject with logs and size
   */
  public JSONObject drainDebugLogs() {
    JSONObject backJsonObject = new JSONObject();
    // drain empties the shared buffer, so a second call made straight after returns size 0.
    JSONArray logs = NativeDebugBridge.drain();
    backJsonObject.put("logs", logs);
    // The size is the number of drained entries, which is at most NativeDebugBridge.MAX_LOGS
    // (200).
    backJsonObject.put("size", logs.size());
    return backJsonObject;
  }

  /**
   * copy text to ClipboardManager
   *
   * @param context Context
   * @param text content
   * @return Boolean
   */
  public boolean copyText(Context context, String text) {
    boolean backboolean = false;
    // Empty text and the literal strings "undefined" and "null" return false, and the clipboard is
    // left as it was.
    if ((!TextUtils.isEmpty(text)) && (!"undefined".equals(text)) && (!"null".equals(text))) {
      ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
      // The clip label is the app's label, read from its label resource.
      String clipLabel = context.getString(context.getApplicationInfo().labelRes);
      ClipData clip = ClipData.newPlainText(clipLabel, text);
      cmb.setPrimaryClip(clip);
      backboolean = true;
    }
    return backboolean;
  }

  /**
   * launch activity
   *
   * @param context Context
   * @param url browser link
   * @param useAndroidBrowser use Android Browser
   * @param finishOnLaunch destroy context on launch
   * @return Boolean
   */
  public boolean launchActivity(
      Context context, String url, Boolean useAndroidBrowser, Boolean finishOnLaunch) {
    boolean backboolean = false;
    try {
      // The same three input values are rejected as in copyText, and the method returns false
      // without starting anything.
      if ((!TextUtils.isEmpty(url)) && (!"undefined".equals(url)) && (!"null".equals(url))) {
        // Any URL starting with "http" (so https as well) goes to the chooser, unless
        // useAndroidBrowser is true. Other schemes, and forced use of the stock browser, take the
        // else branch.
        if (url.startsWith("http") && !Boolean.TRUE.equals(useAndroidBrowser)) {
          // Maps each candidate browser package to the name shown in the dialog. Because it is a
          // HashMap, the dialog lists the browsers in hash order, not in the order they are added
          // here.
          Map<String, String> browserPackages = new HashMap<>();
          browserPackages.put("com.android.browser", "浏览器");
          browserPackages.put("com.microsoft.emmx", "Edge");
          browserPackages.put("com.android.chrome", "Google Chrome");
          browserPackages.put("org.mozilla.firefox", "Firefox");
          browserPackages.put("com.oupeng.mini.android", "欧朋浏览器");
          browserPackages.put("com.quark.browser", "夸克");
          browserPackages.put("com.tencent.mtt", "QQ浏览器");
          browserPackages.put("com.baidu.browser.apps", "百度浏览器");
          browserPackages.put("sogou.mobile.explorer", "搜狗浏览器极速版");
          browserPackages.put("com.UCMobile", "UC浏览器");
          browserPackages.put("com.ucmobile.lite", "UC浏览器极速版");
          browserPackages.put("com.browser2345", "2345手机浏览器");
          browserPackages.put("mark.via", "Via");
          browserPackages.put("alook.browser", "Alook");
          Uri uri = Uri.parse(url);
          List<String> browserNames = new ArrayList<>();
          List<Intent> browserIntents = new ArrayList<>();
          for (Map.Entry<String, String> entry : browserPackages.entrySet()) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
            browserIntent.setPackage(entry.getKey());
            // Only packages with an activity that resolves ACTION_VIEW for this uri are kept. The
            // name and intent are appended together, so the dialog index "which" picks the
            // matching intent.
            if (context.getPackageManager().resolveActivity(browserIntent, 0) != null) {
              browserNames.add(entry.getValue());
              browserIntents.add(browserIntent);
            }
          }

          // The dialog is built on the given context. If no package resolved, it shows only the
          // title and no items.
          AlertDialog.Builder builder = new AlertDialog.Builder(context);
          builder.setTitle("选择浏览器");
          builder.setIcon(context.getApplicationInfo().icon);
          builder.setItems(
              browserNames.toArray(new String[0]),
              (dialog, which) -> {
                // A guard keeping the index within the intent list.
                if (which < browserIntents.size()) {
                  Intent intent = browserIntents.get(which);
                  // These intents have no FLAG_ACTIVITY_NEW_TASK, unlike the direct path below.
                  context.startActivity(intent);
                  // When the chooser is used, finishOnLaunch takes effect only after the user
                  // picks a browser, not when the dialog is shown.
                  if (Boolean.TRUE.equals(finishOnLaunch) && context instanceof Activity) {
                    ((Activity) context).finish();
                  }
                }
              });
          AlertDialog alertDialog = builder.create();
          alertDialog.show();
        } else {
          // A generic VIEW intent. It gets FLAG_ACTIVITY_NEW_TASK so that it can start from a
          // non-Activity context.
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(Uri.parse(url));
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          if (Boolean.TRUE.equals(useAndroidBrowser)) {
            // Pins the intent to the stock browser component. If that component is missing,
            // startActivity throws, and the catch below makes the method return false.
            ComponentName componentName =
                new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
            intent.setComponent(componentName);
          }
          context.startActivity(intent);
          if (Boolean.TRUE.equals(finishOnLaunch) && context instanceof Activity) {
            ((Activity) context).finish();
          }
        }
        // True means an intent was started or the dialog was shown. It does not mean a browser
        // actually opened.
        backboolean = true;
      }
    } catch (Exception e) {
      NativeDebugBridge.e(TAG, "launchActivity Error => " + e.getLocalizedMessage());
      Log.e("cmd_webview", "launchActivity Error=> " + e.getLocalizedMessage());
    }
    return backboolean;
  }

  /**
   * save base64 image to filesystem
   *
   * @param context Context
   * @param base64 base64 image data
   * @return Boolean
   */
  public boolean saveBase64JPG(Context context, String base64) {
    boolean backboolean = false;
    // Empty input and the literal strings "undefined" and "null" return false without touching
    // storage.
    if ((!TextUtils.isEmpty(base64)) && (!"undefined".equals(base64)) && (!"null".equals(base64))) {

      // Builds a path such as /Pictures/cmd_base64_12345.jpg under the external storage root; the
      // millisecond timestamp gives each call its own name.
      String saveDirectory = "/Pictures";
      String fileName = "/cmd_base64_" + System.currentTimeMillis() + ".jpg";
      String filePath = saveDirectory + fileName;
      File file = new File(Environment.getExternalStorageDirectory(), filePath);
      try {
        // Input must be raw base64; a data-URL prefix is not stripped here. Decoding comes before
        // the file is created, so text that is not base64 leaves no file behind.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        // An existing file at that path is overwritten. createNewFile throws IOException when the
        // directory cannot hold the file, and the catch below turns that into false.
        if (file.exists() || file.createNewFile()) {
          // Below API 24 the file is written directly. From API 24 on, the bytes go through a
          // content URI from DCloud_FileProvider, using the authority formed from the package name
          // plus ".dc.fileprovider".
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            try (FileOutputStream bos = new FileOutputStream(file)) {
              bos.write(bytes);
              bos.flush();
            }
          } else {
            Uri dataUri =
                DCloud_FileProvider.getUriForFile(
                    context, context.getPackageName() + ".dc.fileprovider", file);
            try (OutputStream outputStream =
                context.getContentResolver().openOutputStream(dataUri)) {
              // A null stream writes nothing, yet the method still returns true.
              if (outputStream != null) {
                outputStream.write(bytes);
                outputStream.flush();
              }
            }
          }
          backboolean = true;
        }
      } catch (IOException | IllegalArgumentException e) {
        NativeDebugBridge.e(TAG, "saveBase64JPG Error => " + e.getLocalizedMessage());
        Log.e("cmd_webview", "saveBase64JPG Error=> " + e.getLocalizedMessage());
        e.printStackTrace();
      }
    }
    return backboolean;
  }
}
