package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app host's JS callback; the host hands one in with each async call.
 */
public interface UniJSCallback {
  void invoke(Object data);
}
