/*
 * Adds no code; all pay-callback handling comes from AbsWXPayCallbackActivity.
 */
package cn.melvotro.app.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {

}
