package io.dcloud.feature.uniapp;

import android.app.Application;

/**
 * Stand-in for the uni-app host's application hook type; the host calls these at app start.
 */
public interface UniAppHookProxy {
  void onCreate(Application application);

  void onSubProcessCreate(Application application);
}
