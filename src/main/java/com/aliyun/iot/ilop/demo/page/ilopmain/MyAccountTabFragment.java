/*
 * Shows the account tab: the stored phone number as the user name, the app version, a link to
 * ServerInfoActivity, and a bottom slide menu for logging out or closing the account. Logout
 * branches on AccountLoginHelper's login status. Status 1 clears the saved password and login type
 * locally and restarts at FirstActivity in a cleared task; any other status first logs out through
 * LoginBusiness and does the same cleanup on success. Closing the account chains a confirm dialog,
 * an /account/unregister request and a HttpUtl deleteAccount call, then logOut. A shared
 * LoadingDialog covers each step and is dismissed on every path that ends the flow.
 */
package com.aliyun.iot.ilop.demo.page.ilopmain;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientFactory;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.emuns.Scheme;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder;
import com.aliyun.iot.aep.sdk.login.ILogoutCallback;
import com.aliyun.iot.aep.sdk.login.LoginBusiness;
import com.aliyun.iot.aep.sdk.login.data.UserInfo;
import com.aliyun.iot.ilop.demo.DemoApplication;
import com.aliyun.iot.ilop.demo.dialog.ASlideDialog;
import com.aliyun.iot.ilop.demo.view.LoadingDialog;
import com.aliyun.iot.sw16nb.data.AccountLoginHelper;
import com.aliyun.iot.sw16nb.http.HttpUtl;
import com.aliyun.iot.sw16nb.https.HttpHelperByUser;
import com.aliyun.iot.sw16nb.loginInfo.ServerInfoActivity;
import com.aliyun.iot.sw16nb.util.Utils;
import com.aliyun.iot.sw16nb.view.AreaRandomNumberWindow;
import com.elvitix.hlksw16nb.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyAccountTabFragment extends Fragment {
    private String TAG = "MyAccountTabFragment";
    /**
     * Bound to the looper of the thread that constructs the fragment. The IoT API callbacks post
     * to it before they touch toasts or the loading dialog.
     */
    private Handler mHandler = new Handler();

    private View myInfoView;
    private RelativeLayout rl_Privacy;
    private TextView myUserNameTV;
    /**
     * Built on the first open and kept for reuse. accountHideMenuDialog only hides it, and only
     * logOut's status-1 branch dismisses it.
     */
    ASlideDialog menuDialog;
    private TextView tvVersion;
    /**
     * Created in onViewCreated; the menu actions that show it can only be reached through views
     * set up there, so it is non-null by then.
     */
    private LoadingDialog loadingDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with a null root, so the layout params on the root of the XML are
        // not applied.
        return inflater.inflate(R.layout.myaccounttab_fragment_layout, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        myInfoView = view.findViewById(R.id.my_userinfo);
        myUserNameTV = (TextView) view.findViewById(R.id.my_username_textview);

        myInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accountShowMenuDialog();
            }
        });
        // The name shown is the phone number saved under this preference key, and the menu title
        // later reads it back from this TextView.
        String strPhone=DemoApplication.getInstance().getValueBySharedPreferences("STR_CTR_PWD_HEX_strPhone");
        myUserNameTV.setText(strPhone);
        tvVersion=(TextView) view.findViewById(R.id.tvVersion);
        tvVersion.setText(Utils.getVersion(getContext()));
        rl_Privacy = (RelativeLayout) view.findViewById(R.id.rlPrivacy);
        rl_Privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), ServerInfoActivity.class));
            }
        });

        loadingDialog = new LoadingDialog(getContext(), R.style.dialog_style);
    }

    /**
     * 返回昵称
     * 登录情况下返回昵称，无用户信息时返回空字符串
     * 未登录情况下返回null
     */
    private String getUserNick() {
        if (LoginBusiness.isLogin()) {
            UserInfo userInfo = LoginBusiness.getUserInfo();
            if (userInfo != null) {
                return userInfo.userNick;
            } else {
                return "";
            }
        }
        return null;
    }

    private void getIDByPhone(String phone) {
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("opType", 2);
        IoTRequest request = new IoTRequestBuilder()
                .setPath("/user/account/identity/query")
                .setScheme(Scheme.HTTPS)
                .setApiVersion("1.0.0")
                .setAuthType("iotAuth")
                .setParams(params)
                .build();

        // Sent asynchronously. A failure is only logged; on code 200 the data is cast to
        // JSONObject, which throws ClassCastException if it has another type.
        new IoTAPIClientFactory().getClient().send(request, new IoTCallback() {
            @Override
            public void onFailure(IoTRequest request, Exception e) {
                Log.e("", "onFailure: ");
            }

            @Override
            public void onResponse(IoTRequest request, IoTResponse response) {
                int code = response.getCode();
                String localizedMsg = response.getLocalizedMsg();
                if (code == 200) {
                    JSONObject data = (JSONObject) response.getData();

                }
            }
        });

    }

    private void accountShowMenuDialog() {
        // Listeners are attached only when the dialog is first built. Later opens reuse them and
        // only refresh the title line.
        if (menuDialog == null) {
            //菜单的弹出菜单Dialog
            menuDialog = ASlideDialog.newInstance(getContext(), ASlideDialog.Gravity.Bottom, R.layout.menu_dialog);

            menuDialog.findViewById(R.id.menu_logout_textview).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The loading dialog is shown before logOut, which dismisses it on every
                    // outcome.
                    loadingDialog.show();
                    loadingDialog.updateStatusText(getString(R.string.tuichu_denglu));
                    logOut();
                }
            });
            menuDialog.findViewById(R.id.tvCloseAccount).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing the account needs confirmation in AreaRandomNumberWindow, and only
                    // its refreshListener goes on. It shows the loading dialog, starts
                    // aliRemoveAccount and hides the menu while the request runs.
                    AreaRandomNumberWindow areaRandomNumberWindow = new AreaRandomNumberWindow(getContext(), R.style.dialog_style, new AreaRandomNumberWindow.PeriodListener() {
                        @Override
                        public void refreshListener() {
                            Log.e(TAG, "注销按钮refreshListener: ");
                            loadingDialog.show();
                            loadingDialog.updateStatusText(getString(R.string.zhuxiao_zhanghao));
                            aliRemoveAccount();
                            accountHideMenuDialog();
                        }

                        @Override
                        public void cancelListener() {

                        }
                    }, getString(R.string.zhuxiao_zhanghao_tishi));
                    areaRandomNumberWindow.show();
                }
            });
            menuDialog.findViewById(R.id.menu_cancel_textview).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    accountHideMenuDialog();
                }
            });
            menuDialog.setCanceledOnTouchOutside(true);
        }
        ((TextView) menuDialog.findViewById(R.id.menu_name_textview)).setText(getString(R.string.dangqian_zhanghao) + "-" + myUserNameTV.getText().toString());
        menuDialog.show();
    }

    private void accountHideMenuDialog() {
        if (menuDialog != null) {
            // hide keeps the dialog object alive so the next accountShowMenuDialog can show it
            // again without rebuilding it.
            menuDialog.hide();
        }
    }


    private void logOut() {
        // Status 1 is handled entirely locally, with no LoginBusiness logout: the saved password
        // and login type are blanked and FirstActivity starts before the host activity finishes.
        if (AccountLoginHelper.Companion.getInstance().getINowLoginStatus() == 1) {
            loadingDialog.dismiss();
            DemoApplication.getInstance().saveValueBySharedPreferences("SHARED_USER_PWD", "");
            DemoApplication.getInstance().saveValueBySharedPreferences("SHARED_LAST_LOGIN_TYPE", "");
            // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK. With CLEAR_TASK
            // the whole existing task is removed, so Back cannot return to this screen.
            startActivity(new Intent(getActivity().getApplicationContext(),
                    FirstActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            if (menuDialog != null) {
                menuDialog.dismiss();
            }

            getActivity().finish();
        } else {
            //阿里登录情况下

            accountHideMenuDialog();
            // Success runs the same cleanup as the status-1 branch and also passes logOut=true to
            // FirstActivity. Failure only dismisses the loading dialog and toasts the returned
            // message, leaving the user logged in.
            LoginBusiness.logout(new ILogoutCallback() {
                @Override
                public void onLogoutSuccess() {
                    loadingDialog.dismiss();
                    Toast.makeText(getActivity(), getContext().getString(R.string.account_logout_success), Toast.LENGTH_SHORT).show();

                    DemoApplication.getInstance().saveValueBySharedPreferences("SHARED_USER_PWD", "");
                    DemoApplication.getInstance().saveValueBySharedPreferences("SHARED_LAST_LOGIN_TYPE", "");

                    startActivity(new Intent(getActivity().getApplicationContext(),
                            FirstActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).putExtra("logOut", true));
                    getActivity().finish();
                }

                @Override
                public void onLogoutFailed(int code, String message) {
                    loadingDialog.dismiss();
                    Toast.makeText(getActivity(), getContext().getString(R.string.account_logout_failed) + message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    //阿里云服务器注销用户
    private void aliRemoveAccount() {
        Map<String, Object> params = new HashMap<>();
        IoTRequest request = new IoTRequestBuilder()
                .setPath("/account/unregister")
                .setApiVersion("1.0.6")
                .setScheme(Scheme.HTTPS)
                .setAuthType("iotAuth")
                .setParams(null)
                .build();

        new IoTAPIClientFactory().getClient().send(request, new IoTCallback() {
            @Override
            public void onFailure(IoTRequest r, final Exception e) {
                // Both callbacks post to mHandler, so the toast and dialog work runs on the
                // handler's thread rather than the one delivering the callback.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "run: 阿里注销账号失败");
                        Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        loadingDialog.dismiss();
                    }
                });
            }

            @Override
            public void onResponse(IoTRequest r, final IoTResponse response) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "run: " + response.getCode());
                        // Only code 200 goes on to removeAccount. Any other code toasts
                        // response.getMessage() and ends the flow with the loading dialog
                        // dismissed and the user still logged in.
                        if (response.getCode() == 200) {
                            Log.e(TAG, "run: 阿里注销账号成功");
                            removeAccount();
                        } else {
                            Log.e(TAG, "run: 阿里注销账号失败");
                            Toast.makeText(getContext(), response.getMessage(), Toast.LENGTH_LONG).show();
                            loadingDialog.dismiss();
                        }
                    }
                });
            }
        });

    }

    /**
     * Both callbacks call logOut, so once the unregister request has succeeded the user is logged
     * out even if this deletion fails.
     */
    private void removeAccount() {
        //注销账号
        HttpUtl.getInstance().deleteAccount(new HttpHelperByUser.HttpHelperCallBack() {
            @Override
            public void onSuccess(int code, Object object) {
                Log.e(TAG, "run: 我们后台注销账号成功");
                logOut();

            }

            @Override
            public void onError(int code, String description) {
                Log.e(TAG, "run: 我们后台注销账号失败");

                logOut();
            }
        });
    }

    private String getVersionName() throws Exception {
        // 获取packagemanager的实例
        PackageManager packageManager =getContext().getPackageManager();

        return "";
    }

}
