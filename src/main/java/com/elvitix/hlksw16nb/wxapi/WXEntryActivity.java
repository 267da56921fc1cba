/*
 * Receives WeChat SDK callbacks: onCreate passes the launching intent to the app's IWXAPI, which
 * calls onReq or onResp. On a successful authorization response, the returned code is exchanged
 * for an access token over HTTP. The result is posted on the default EventBus as a
 * WXLoginResultInfo. Cancel, denial and other error codes only log, and the first two also show a
 * toast.
 */
package com.elvitix.hlksw16nb.wxapi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.aliyun.iot.ilop.demo.DemoApplication;
import com.aliyun.iot.sw16nb.http.HttpHelperByWXUserInfo;
import com.elvitix.hlksw16nb.R;
import com.zalleLia.data.WXLoginResultInfo;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.greenrobot.eventbus.EventBus;

public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DemoApplication.getInstance().iwxapi.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.e("onReq","onReq SomeThing！！！");
    }

    @Override
    public void onResp(BaseResp resp) {

        // Whatever the outcome, the finish() after the switch closes this screen at once. The
        // token request keeps running, and its callbacks call finish() again and toast through the
        // application context.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                Log.e("WXTest", "onResp OK");

                // Only authorization responses carry a code; any other successful response just
                // closes the screen.
                if(resp instanceof SendAuth.Resp){
                    showToast(getString(R.string.shouquan_chenggong));
                    String code = ((SendAuth.Resp) resp).code;
                    Log.e("WXTest", "onResp Code received");

                    getAccessTokenByHttp(code);
                    break;
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Log.e("WXTest", "onResp ERR_USER_CANCEL ");
                showToast(getString(R.string.quxiao_caozuo));
                finish();
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                showToast(getString(R.string.jujue_caozuo));
                Log.e("WXTest", "onResp ERR_AUTH_DENIED");
                finish();
                break;
            default:
                Log.e("WXTest", "onResp default errCode " + resp.errCode);
                break;
        }
        finish();
    }

    private void getAccessTokenByHttp(String code){
        // On success the raw response data is wrapped with type
        // I_TYPE_ACCOUNT_LOGIN_SUCCESS_OTHER_WX, so subscribers can tell it apart from other login
        // results.
        HttpHelperByWXUserInfo.getInstance().getAccessToken("YOUR_WX_APP_ID", "YOUR_WX_APP_SECRET", code, new HttpHelperByWXUserInfo.HttpHelperCallBack() {
            @Override
            public void onSuccess(int code, Object data) {
                Log.e("getAccessTokenByHttp","onSuccess!");
                WXLoginResultInfo wxLoginResultInfo=new WXLoginResultInfo(WXLoginResultInfo.I_TYPE_ACCOUNT_LOGIN_SUCCESS_OTHER_WX, data);
                EventBus.getDefault().post(wxLoginResultInfo);
                finish();
            }

            @Override
            public void onError(int code, String message) {
                Log.e("getAccessTokenByHttp","error code:"+code+","+message);

                showToast("getAccessToken,error code:"+code+","+message);
                finish();
            }
        });

    }

    /**
     * Uses the application context so messages still appear after this activity has finished.
     */
    private void showToast(String s){
        Toast.makeText(DemoApplication.getInstance(),s, Toast.LENGTH_SHORT).show();
    }

}
