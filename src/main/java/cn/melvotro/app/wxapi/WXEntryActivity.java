/*
 * Adds no code; all callback handling comes from AbsWXCallbackActivity.
 */
package cn.melvotro.app.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
