/*
 * Receives device connection details from two sources and forwards them to MainActivity as intent
 * extras: query parameters of a URI in the launching intent, and the JSON messageExt of a WeChat
 * show-message request. Both paths read the same keys (three ip values, pin, devicecode,
 * devicename, version, pass) and end in startMainActivity(), which renames devicecode and
 * devicename to the camel-case extras deviceCode and deviceName. The WeChat SDK's handleIntent()
 * dispatches incoming requests to onReq() and responses to onResp(). Only onCreate reads the URI;
 * onNewIntent passes a new intent to the SDK alone.
 */
package com.ixtavik.bjcastsender.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.ixtavik.bjcastsender.ui.MainActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSON;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = WXEntryActivity.class.getSimpleName();

    private IWXAPI api;


    private void startMainActivity(String ip1, String ip2,String ip3, boolean pin, String deviceCode, String deviceName, String version,String pass) {


        // Logs every field except pass, which is written only as "***".
        Log.i(TAG, "ip1:" + ip1 + ";ip2:" + ip2 + ";ip3:" + ip3
                + ";pin:" + pin + ";deviceCode:" + deviceCode + ";deviceName:" + deviceName + ";version:" + version + ";pass:***");

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("ip1", ip1);
        intent.putExtra("ip2", ip2);
        intent.putExtra("ip3", ip3);
        intent.putExtra("pin", pin);
        intent.putExtra("deviceCode", deviceCode);
        intent.putExtra("deviceName", deviceName);
        intent.putExtra("version", version);
        intent.putExtra("pass", pass);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true); // 最后一个参数为是否校验签名
        Intent intent = getIntent();
        // Lets the SDK inspect the intent first, then the URI is read separately, so the URI path
        // does not depend on the SDK.
        api.handleIntent(intent, this);

        Uri uri = intent.getData();
        if (uri != null) {
            // getQueryParameter returns null for an absent key, so a missing parameter becomes a
            // null string extra.
            String deviceCode = uri.getQueryParameter("devicecode");
            String pass = uri.getQueryParameter("pass");
            String version = uri.getQueryParameter("version");
            String ip1 = uri.getQueryParameter("ip1");
            String ip2 = uri.getQueryParameter("ip2");
            String ip3 = uri.getQueryParameter("ip3");
            String deviceName = uri.getQueryParameter("devicename");
            // Boolean.parseBoolean is true only for "true" in any case; an absent or other value
            // gives pin = false.
            boolean pin = Boolean.parseBoolean(uri.getQueryParameter("pin"));

            startMainActivity(ip1, ip2,ip3, pin,deviceCode, deviceName, version,pass);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        switch (baseReq.getType()) {
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                if (baseReq instanceof ShowMessageFromWX.Req) {
                    ShowMessageFromWX.Req showReq = (ShowMessageFromWX.Req) baseReq;
                    WXMediaMessage wxMsg = showReq.message;
                    // The show-message payload is expected to be a JSON object whose keys match
                    // the URI query parameters.
                    JSONObject msg = (JSONObject) JSON.parse(wxMsg.messageExt);

                    String ip1 = msg.getString("ip1");
                    String ip2 = msg.getString("ip2");
                    String ip3 = msg.getString("ip3");
                    String deviceCode = msg.getString("devicecode");
                    String deviceName = msg.getString("devicename");
                    // Read as a primitive boolean, unlike the string fields, which are passed on
                    // as they come.
                    boolean pin = msg.getBooleanValue("pin");
                    String version = msg.getString("version");
                    String pass  = msg.getString("pass");


                    startMainActivity(ip1, ip2,ip3, pin, deviceCode, deviceName, version,pass);
                }
                break;
            // A launch from WeChat carries no device data here, so it starts nothing.
            case ConstantsAPI.COMMAND_LAUNCH_BY_WX:
                break;
            default:
                break;
        }
    }

    @Override
    public void onResp(BaseResp baseResp) {

    }
}
