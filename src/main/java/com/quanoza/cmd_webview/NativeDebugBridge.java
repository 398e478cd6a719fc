/*
 * Sends each log call to Logcat and also keeps recent entries in one process-wide in-memory
 * buffer, which CmdWebview.drainDebugLogs hands to JavaScript. Warn and error entries are always
 * buffered, while info entries are buffered only while debugging is enabled. The buffer keeps the
 * newest 200 entries, and draining returns them and empties it. Buffer access goes through
 * synchronized static methods, so all of it shares the class lock.
 */
package com.quanoza.cmd_webview;

import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class NativeDebugBridge {

  /**
   * When an append takes the buffer to 201 entries, the oldest entry is dropped.
   */
  private static final int MAX_LOGS = 200;
  /**
   * Entries are in insertion order, oldest first.
   */
  private static final List<JSONObject> LOG_BUFFER = new ArrayList<>();
  private static boolean debugEnabled = false;

  private NativeDebugBridge() {}

  /**
   * The flag is set before its own entry is appended. Enabling therefore records
   * "debugEnabled=true", while "debugEnabled=false" is dropped because info entries are no longer
   * kept.
   */
  public static synchronized void setDebugEnabled(boolean enabled) {
    debugEnabled = enabled;
    append("info", "cmd_webview.debug", "debugEnabled=" + enabled);
  }

  public static void i(String tag, String message) {
    Log.i(tag, message);
    append("info", tag, message);
  }

  public static void w(String tag, String message) {
    Log.w(tag, message);
    append("warn", tag, message);
  }

  public static void e(String tag, String message) {
    Log.e(tag, message);
    append("error", tag, message);
  }

  /**
   * Copying and clearing happen under one lock, so no entry is lost or returned twice between two
   * drains.
   */
  public static synchronized JSONArray drain() {
    JSONArray out = new JSONArray();
    out.addAll(LOG_BUFFER);
    LOG_BUFFER.clear();
    return out;
  }

  private static synchronized void append(String level, String tag, String message) {
    // Info entries are only kept while debugging is enabled
    if (!debugEnabled && !"warn".equals(level) && !"error".equals(level)) {
      return;
    }
    JSONObject entry = new JSONObject();
    entry.put("time", System.currentTimeMillis());
    entry.put("level", level);
    entry.put("tag", tag);
    entry.put("message", message);
    LOG_BUFFER.add(entry);
    // Adding one entry removes at most one, which keeps the size at or below MAX_LOGS.
    if (LOG_BUFFER.size() > MAX_LOGS) {
      LOG_BUFFER.remove(0);
    }
  }
}
