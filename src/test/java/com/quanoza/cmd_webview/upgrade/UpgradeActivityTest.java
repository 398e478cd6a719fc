/*
 * Tests UpgradeActivity, the screen CmdWebview opens for type upgrade, against the package manager
 * and a local HTTP server on the loopback interface. Before each test a host starts and the
 * Download folder is created in external storage, and after each test any server is stopped. The
 * screen is opened through CmdWebview with a package name and version. It either launches an
 * installed package whose versionName equals that version, or downloads
 * Download/<pkg>_<version>.apk; once the file is past one MiB, it starts an install through the
 * app's file provider.
 */
package com.quanoza.cmd_webview.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.quanoza.cmd_webview.CmdWebview;
import com.quanoza.cmd_webview.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {
  private static final String PKG = "com.game.test";
  private Activity host;
  private HttpServer server;

  @Before
  public void startHost() {
    host = Robolectric.buildActivity(Activity.class).setup().get();
    // mkdirs must return true, so each test starts without a Download folder and creates it for
    // the screen to write into.
    assertTrue(new File(Environment.getExternalStorageDirectory(), "Download").mkdirs());
  }

  @After
  public void stopServer() {
    // server stays null in tests that use no HTTP; stop(0) closes it without waiting for open
    // exchanges.
    if (server != null) {
      server.stop(0);
    }
  }

  private ActivityController<UpgradeActivity> open(String url, String version) {
    String options = "{type:'upgrade',pkg_url:'" + url + "',pkg_name:'" + PKG + "',pkg_version:'" + version + "'}";
    new CmdWebview().openActivity(host, JSON.parseObject(options));
    // setup() runs create, start and resume, so the screen has begun its version check or download
    // before the test continues.
    return Robolectric.buildActivity(UpgradeActivity.class, shadowOf(host).getNextStartedActivity()).setup();
  }

  private String base() {
    // The server is bound to port 0 so the system picks a free port, and the URL uses the port
    // actually bound.
    return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
  }

  private static File apk(String version) {
    return new File(Environment.getExternalStorageDirectory(), "Download/" + PKG + "_" + version + ".apk");
  }

  @Test
  public void anInstalledSameVersionIsLaunched() {
    // An installed package with the requested versionName and a launcher activity makes the screen
    // launch it instead of downloading.
    PackageInfo installed = new PackageInfo();
    installed.packageName = PKG;
    installed.versionName = "1.2.0";
    installed.applicationInfo = new ApplicationInfo();
    installed.applicationInfo.packageName = PKG;
    ShadowPackageManager packages = shadowOf(host.getPackageManager());
    packages.installPackage(installed);
    ComponentName launcher = new ComponentName(PKG, PKG + ".Main");
    packages.addActivityIfNotPresent(launcher);
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    packages.addIntentFilterForActivity(launcher, filter);

    Activity screen = open("https://unused.test/a.apk", "1.2.0").get();
    assertEquals(launcher, shadowOf(screen).getNextStartedActivity().getComponent());
    assertTrue(screen.isFinishing());
    // No APK file is written when the installed version matches.
    assertFalse(apk("1.2.0").exists());
  }

  @Test
  public void otherwiseTheApkIsDownloadedAndInstalledOnlyPastOneMiB() throws Exception {
    // One MiB plus 4096 bytes, just past the install threshold; every other path is answered with
    // 1000 bytes.
    byte[] big = new byte[1024 * 1024 + 4096];
    Arrays.fill(big, (byte) 7);
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = exchange.getRequestURI().getPath().equals("/big.apk") ? big : new byte[1000];
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();

    Activity small = open(base() + "/small.apk", "2.0.1").get();
    awaitDownloaded(small);
    // The extra wait gives a late install start time to appear, so the null check shows that the
    // 1000-byte file was not offered for install.
    Thread.sleep(300);
    assertNull(shadowOf(small).getNextStartedActivity());
    assertEquals(1000, apk("2.0.1").length());

    Activity screen = open(base() + "/big.apk", "2.0.0").get();
    awaitDownloaded(screen);
    Intent install = null;
    // The install may be started after the download completes, so the queue is polled up to 100
    // times, 50 ms apart.
    for (int i = 0; i < 100 && install == null; i++) {
      Thread.sleep(50);
      install = shadowOf(screen).getNextStartedActivity();
    }
    assertNotNull(install);
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    // The install URI uses the app's file provider authority and grants read permission, and
    // reading it back must give exactly the served bytes.
    assertEquals("com.galretix.earth.dc.fileprovider", install.getData().getAuthority());
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    try (InputStream in = screen.getContentResolver().openInputStream(install.getData())) {
      assertArrayEquals(big, in.readAllBytes());
    }
  }

  @Test
  public void aRunningDownloadIsNotStartedAgainOnResumeAndACutOffOneIsNotKept() throws Exception {
    AtomicInteger requests = new AtomicInteger();
    CountDownLatch release = new CountDownLatch(1);
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      requests.incrementAndGet();
      // The response announces 4 MiB, but once released it sends only 2 MiB and closes, cutting
      // the download short.
      exchange.sendResponseHeaders(200, 4 * 1024 * 1024);
      try (OutputStream out = exchange.getResponseBody()) {
        release.await();
        out.write(new byte[2 * 1024 * 1024]);
      } catch (InterruptedException e) {
        throw new java.io.IOException(e);
      }
    });
    server.start();
    ActivityController<UpgradeActivity> screen = open(base() + "/cut.apk", "3.0.0");
    for (int i = 0; i < 100 && requests.get() == 0; i++) {
      Thread.sleep(50);
    }
    // Pausing and resuming while the first request is still held must not open a second request,
    // checked after 300 ms.
    screen.pause().resume();
    Thread.sleep(300);
    assertEquals(1, requests.get());

    // Releasing lets the short body arrive; the partial APK must then be removed, which is polled
    // for up to 5 seconds (100 times 50 ms).
    release.countDown();
    for (int i = 0; i < 100 && apk("3.0.0").exists(); i++) {
      Thread.sleep(50);
    }
    assertFalse(apk("3.0.0").exists());
  }

  private static void awaitDownloaded(Activity screen) throws InterruptedException {
    TextView progress = screen.findViewById(R.id.tv_pak);
    // Polls up to 200 times, 50 ms apart, idling the main looper each round so posted progress
    // updates reach tv_pak, until it shows the finished-download text.
    for (int i = 0; i < 200 && !"已完成下载".equals(progress.getText().toString()); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals("已完成下载", progress.getText().toString());
  }
}
