/*
 * Broadcast receiver that, for any intent it receives, creates a WeChat open SDK API object and
 * registers the app identifier with it.
 */
package com.ixtavik.bjcastsender.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        //将应用注册到微信公众平台
        IWXAPI api = WXAPIFactory.createWXAPI(context, null, false);
        // 将APP_ID替换为你的应用从官方网站申请到的合法appID
        api.registerApp("YOUR_WECHAT_APP_ID");
    }
}
