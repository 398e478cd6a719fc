/*
 * Adds no members; all behaviour is inherited from AbsWXPayCallbackActivity.
 */
package com.galretix.earth.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
