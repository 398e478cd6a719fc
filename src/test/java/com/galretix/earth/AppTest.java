/*
 * Checks two properties of the packaged app under Robolectric. The two wxapi entry activities must
 * be declared exported, and when opened by explicit class name they must finish at once with a
 * cancelled result. The ids compiled into both R classes must agree with what the app's resource
 * table returns for the same type and name.
 */
package com.galretix.earth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;

import com.galretix.earth.wxapi.WXEntryActivity;
import com.galretix.earth.wxapi.WXPayEntryActivity;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

  @Test
  public void weChatEntriesOpenByTheirNamesAndFinishUnpaid() {
    for (Class<? extends Activity> entry : Arrays.asList(WXEntryActivity.class, WXPayEntryActivity.class)) {
      Intent intent = new Intent().setClassName("com.galretix.earth", entry.getName());
      // resolveActivity works from the merged manifest, so this line fails with a
      // NullPointerException if either entry is not declared under the app package.
      ActivityInfo declared = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
      assertTrue(entry.getName(), declared.exported);
      Activity opened = Robolectric.buildActivity(entry, intent).setup().get();
      assertTrue(entry.getName(), opened.isFinishing());
      assertEquals(Activity.RESULT_CANCELED, shadowOf(opened).getResultCode());
    }
  }

  @Test
  public void everyIdInTheRClassesThatNamesADefinedResourceResolvesToIt() throws Exception {
    Resources resources = RuntimeEnvironment.getApplication().getResources();
    int resolved = 0;
    for (Class<?> r : Arrays.asList(R.class, com.quanoza.cmd_webview.R.class)) {
      for (Class<?> type : r.getDeclaredClasses()) {
        for (Field field : type.getDeclaredFields()) {
          // getIdentifier returns 0 for names that the app's resources lack; those fields are
          // skipped rather than failed.
          int id = resources.getIdentifier(field.getName(), type.getSimpleName(), "com.galretix.earth");
          if (id != 0) {
            assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), id);
            resolved++;
          }
        }
      }
    }
    // The exact count keeps the loop from passing while matching nothing: a wrong package or type
    // name would make every lookup return 0 and skip every per-field check.
    assertEquals(37, resolved);
  }
}
