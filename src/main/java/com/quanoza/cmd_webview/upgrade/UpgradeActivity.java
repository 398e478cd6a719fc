/*
 * Checks whether the package named by the launching intent is installed at the requested version,
 * and launches it if so; otherwise it downloads an APK from the intent's URL into the external
 * Download folder, shows progress, and opens the system installer. onResume drives the flow
 * through verifyPackage, hasFileInstall and downloadApp. srcFileApk is the shared target file, and
 * httpCall is non-null only while a download runs. clearFile cancels any running call and deletes
 * the file on back press, on destroy and on failure.
 */
package com.quanoza.cmd_webview.upgrade;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanoza.cmd_webview.R;

import dc.squareup.okhttp3.Call;
import dc.squareup.okhttp3.Callback;
import dc.squareup.okhttp3.OkHttpClient;
import dc.squareup.okhttp3.Request;
import dc.squareup.okhttp3.Response;

import io.dcloud.common.util.DCloud_FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 升级activity
 */
public class UpgradeActivity extends Activity {

  private static final String TAG = "cmd_webview.upgrade";
  private TextView tv_pak;
  private ProgressBar bar_pak;

  /**
   * Target APK named "<pkg_name>_<pkg_version>.apk"; stays null when the path check or file
   * creation fails.
   */
  private File srcFileApk = null;
  // 下载进行中时不为空，结束后置空
  private volatile Call httpCall = null;

  /**
   * Created with the activity on the UI thread, so runnables posted from the download callback may
   * touch the views.
   */
  private final Handler handler = new Handler();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_upgrade);

    tv_pak = findViewById(R.id.tv_pak);
    bar_pak = findViewById(R.id.bar_pak);

    // findFileAndMk creates an empty file when none exists, so this deletes any earlier file,
    // including a leftover partial download, before onResume runs.
    srcFileApk = findFileAndMk();
    if (srcFileApk != null && srcFileApk.exists()) {
      clearFile();
    }
  }

  /**
   * 查询应用和取apk写入权限
   * @return null->有安装/无权限
   */
  private File verifyPackage() {
    String pkg_name = getIntent().getStringExtra("pkg_name");
    String pkg_version = getIntent().getStringExtra("pkg_version");
    try {
      // Throws NameNotFoundException when the package is absent, which leads to a download.
      PackageInfo packageInfo = getPackageManager().getPackageInfo(pkg_name, PackageManager.GET_ACTIVITIES);
      Log.i(TAG, "package info => " + packageInfo.packageName + "_" + packageInfo.versionName);

      // 版本不一致则下载
      if (!pkg_version.equals(packageInfo.versionName)) {
        // onResume uses the return value only as a non-null signal; srcFileApk is not reassigned
        // here.
        return findFileAndMk();
      } else {
        // 直接启动
        startActivity(getPackageManager().getLaunchIntentForPackage(pkg_name));
        // Returning null after finish keeps onResume from starting a download.
        finish();
      }
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, "package name not found => " + e.getLocalizedMessage());
      return findFileAndMk();
    }
    return null;
  }

  /**
   * 文件不存在则创建
   * @return null->无权限
   */
  private File findFileAndMk() {
    String path = "/Download/" + getIntent().getStringExtra("pkg_name") + "_" + getIntent().getStringExtra("pkg_version") + ".apk";
    File file = new File(Environment.getExternalStorageDirectory(), path);
    File downloadDir = new File(Environment.getExternalStorageDirectory(), "Download");
    try {
      // Rejects names that escape the Download folder; for example, pkg_name "../x" with version
      // "1" resolves to "<storage>/x_1.apk", which lacks the "<storage>/Download/" prefix, so null
      // is returned.
      if (!file.getCanonicalPath().startsWith(downloadDir.getCanonicalPath() + File.separator)) {
        Log.e(TAG, "InvalidFilePath =>  " + path);
        return null;
      }
      if (!file.exists()) {
        // createNewFile returning false falls through to null.
        if (file.createNewFile()) {
          return file;
        }
      } else {
        return file;
      }
    } catch (IOException e) {
      Log.e(TAG, "CreateNewFileError =>  " + e.getLocalizedMessage());
    }
    return null;
  }

  /**
   * 有安装包则安装
   * @return true->有安装包
   */
  private boolean hasFileInstall() {
    Log.i(TAG, "hasFileInstall path=> " + srcFileApk.getAbsolutePath());
    Log.i(TAG, "hasFileInstall size=> " + srcFileApk.length());
    // Files of 1,048,576 bytes or fewer count as missing, so the empty placeholder from
    // findFileAndMk is never handed to the installer.
    if (srcFileApk.exists() && srcFileApk.length() > 1024 * 1024) {
      Intent intent = new Intent();
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setAction(Intent.ACTION_VIEW);
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
        intent.setDataAndType(Uri.fromFile(srcFileApk), "application/vnd.android.package-archive");
      } else {
        intent.setDataAndType(DCloud_FileProvider.getUriForFile(getApplicationContext(), getApplicationInfo().packageName + ".dc.fileprovider", srcFileApk), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      }
      startActivity(intent);
      return true;
    }
    return false;
  }

  /**
   * 下载安装包
   */
  private void downloadApp() {
    String url = getIntent().getStringExtra("pkg_url");
    Log.i(TAG, "DownloadUrl => " + url);
    // 创建请求
    Request request = new Request.Builder().url(url).build();
    // 发起异步请求
    httpCall = new OkHttpClient().newCall(request);
    // Callbacks run on an OkHttp background thread, which is why progress goes through handler.
    httpCall.enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException error) {
        Log.i(TAG, "DownloadFailure =>" + error.getLocalizedMessage());
        clearFile();
        httpCall = null;
      }

      @Override
      public void onResponse(Call call, Response response) {
        // A failed or body-less response leaves the file untouched and only closes the response.
        if (response.isSuccessful() && response.body() != null) {
          // 创建输入输出流(文件流)、定义缓冲区大小和变量
          try (FileOutputStream fileOutputStream = new FileOutputStream(srcFileApk)) {
            InputStream inputStream = response.body().byteStream();
            long fileSize = response.body().contentLength();
            byte[] buffer = new byte[1024];
            int hasRead = 0, readLen;
            // 开始读取
            while ((readLen = inputStream.read(buffer)) != -1) {
              // 写出内容
              fileOutputStream.write(buffer, 0, readLen);
              // 计算百分比
              hasRead += readLen;
              // Example: 524,288 of 2,097,152 bytes read gives 0.25 × 100 = 25.
              int bar = (int) ((float) hasRead / fileSize * 100f);
              // 进度条
              handler.post(() -> {
                // Only bar 100 or more shows the completed text.
                tv_pak.setText(bar < 100 ? "已下载 " + bar + " %" : "已完成下载");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                  bar_pak.setProgress(bar, true);
                } else {
                  bar_pak.setProgress(bar);
                }
              });
            }
            // 写入流
            fileOutputStream.flush();
            // 关闭流
            inputStream.close();
            // 安装包
            hasFileInstall();
          } catch (IOException e) {
            Log.e(TAG, "DownloadResponseError =>  " + e.getLocalizedMessage());
            // 不完整的安装包不能留下，否则下次 onResume 会当作完整包安装
            clearFile();
          }
        }
        // Clearing httpCall lets a later onResume start a new download.
        response.close();
        httpCall = null;
      }
    });
  }

  /**
   * 清理文件
   */
  private void clearFile() {
    // 取消下载调用
    if (httpCall != null && httpCall.isExecuted()) {
      // Cancelling mid-read makes the stream throw, which reaches the catch block and deletes the
      // partial file.
      httpCall.cancel();
    }
    // 删除安装包
    if (srcFileApk != null && srcFileApk.exists()) {
      Log.w(TAG, "ClearFile delete apk file=>  " + srcFileApk.delete());
    }
  }

  @Override
  public void onBackPressed() {
    boolean destroy = getIntent().getBooleanExtra("destroy", false);
    // With "destroy" true, back presses are ignored and the activity stays open.
    if (!destroy) {
      clearFile();
      super.onBackPressed();
    }
  }

  @Override
  protected void onResume() {
    // 下载进行中时不再重复下载
    if (httpCall == null && verifyPackage() != null && ! hasFileInstall()) {
      downloadApp();
    }
    super.onResume();
  }

  @Override
  protected void onDestroy() {
    // Cancels any running download and removes the APK when the activity goes away.
    clearFile();
    super.onDestroy();
  }

}
