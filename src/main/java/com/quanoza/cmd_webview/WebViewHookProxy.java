/*
 * A hook that the uni-app runtime calls when the application and a sub-process are created; both
 * callbacks only write a warning-level Logcat line.
 */
package com.quanoza.cmd_webview;

import android.app.Application;
import android.util.Log;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class WebViewHookProxy implements UniAppHookProxy {

  private final String TAG = "cmd_webview";

  @Override
  public void onCreate(Application application) {
    Log.w(TAG, "module hook proxy create");
  }

  @Override
  public void onSubProcessCreate(Application application) {
    Log.w(TAG, "module sub process create");
  }
}
