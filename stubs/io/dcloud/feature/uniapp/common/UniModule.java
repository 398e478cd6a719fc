package io.dcloud.feature.uniapp.common;

import android.content.Context;

/**
 * Stand-in for the uni-app host's module base class. The host binds each module to its page
 * through mUniSDKInstance and calls the Activity lifecycle hooks.
 */
public class UniModule {

  /** The host's page instance; modules read its context. */
  public SDKInstance mUniSDKInstance;

  public void onActivityCreate() {}

  public void onActivityDestroy() {}

  /** The part of the host's page instance that modules use: the context it runs in. */
  public static class SDKInstance {
    private final Context context;

    public SDKInstance(Context context) {
      this.context = context;
    }

    public Context getContext() {
      return context;
    }
  }
}
