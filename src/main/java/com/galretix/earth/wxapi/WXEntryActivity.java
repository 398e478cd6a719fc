/*
 * Adds no members; all behaviour is inherited from AbsWXCallbackActivity.
 */
package com.galretix.earth.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
