/*
 * Stand-in for the Alibaba Cloud IoT SDK's account module (LoginBusiness): signs the app in to the
 * cloud stand-in with the userToken the account server stand-in issued (the app passes it as the
 * auth code), through standin.Accounts.userIdForToken. A wrong or empty code fails through the
 * callback. The session lives in com.aliyun.standin.IoTCloud; callbacks come on the main thread.
 */
package com.aliyun.iot.aep.sdk.login;

import com.aliyun.iot.aep.sdk.login.data.UserInfo;
import com.aliyun.standin.IoTCloud;
import com.aliyun.standin.SdkThreads;

import standin.Accounts;

public class LoginBusiness {

    public static boolean isLogin() {
        return IoTCloud.currentUser() != null;
    }

    public static UserInfo getUserInfo() {
        String user = IoTCloud.currentUser();
        if (user == null) {
            return null;
        }
        UserInfo info = new UserInfo();
        info.userNick = user;
        return info;
    }

    public static void authCodeLogin(String authCode, final ILoginCallback callback) {
        if (authCode == null || authCode.trim().isEmpty()) {
            final String msg = IoTCloud.text("授权码为空", "auth code is empty");
            SdkThreads.onMain(() -> callback.onLoginFailed(IoTCloud.BAD_REQUEST, msg));
            return;
        }
        String userId = Accounts.userIdForToken(authCode.trim());
        if (userId == null) {
            final String msg = IoTCloud.text("授权码无效", "auth code is invalid");
            SdkThreads.onMain(() -> callback.onLoginFailed(IoTCloud.NOT_SIGNED_IN, msg));
            return;
        }
        IoTCloud.signIn(userId);
        SdkThreads.onMain(callback::onLoginSuccess);
    }

    public static void logout(final ILogoutCallback callback) {
        IoTCloud.signOut();
        SdkThreads.onMain(callback::onLogoutSuccess);
    }
}
