/*
 * Holds the server result codes and builds each API URL from one base address. The base comes from
 * the sw16.server system property, with a built-in default. It is split once, at class load, into
 * SERVER_URL and SERVER_PORT. Each builder joins them back as SERVER_URL:SERVER_PORT/server/apiv2/
 * plus one endpoint name, rebuilding the string on every call.
 */
package com.aliyun.iot.sw16nb.http;

public class ProtocolHttpUtl {

    public final static int HTTP_RESPONSE_FAILE = -1;
    public final static int HTTP_RESPONSE_OK = 2;
    public final static int HTTP_RESPONSE_LOGIN_OK = 3;


    public final static String SERVER_URL = System.getProperty("sw16.server", "http://203.0.113.10:9090").replaceFirst(":[0-9]+$", "");

    public final static String SERVER_PORT = System.getProperty("sw16.server", "http://203.0.113.10:9090").replaceFirst("^.*:", "");
    /**
     * Path segment placed right after the port in every URL.
     */
    public final static String Server_Name = "server";

    /**
     * Private, so apiv2 is the only version any builder can produce.
     */
    private final static String VERSION = "apiv2";


    /**
     * Each name from here down is the last path segment of exactly one builder below.
     */
    public final static String Message_Name = "getmsg";
    public final static String Login_Name = "userlogin";
    public final static String Login_Name_WX = "wxLogin";

    public final static String Register_Name = "userRegister";
    public final static String SubBindDevice_Name = "subscription";
    public final static String UnBindDevice_Name = "unsubscribeDeviceWithUser";
    public final static String GetBindDeviceList_Name = "getBindDeviceList";
    public final static String Status_Name = "querydeviceState";
    public final static String Bind_Name = "addDeviceRelationBind";
    public final static String UnBind_Name = "unDeviceRelationBind";
    public final static String editmacName = "editmacName";
    public final static String updateMacName = "updateMacName";
    public final static String updateSortNum = "updateSortNum";
    public final static String deleteAppUser = "deleteAppUser";//用户删除
    public final static String updateAppUserPwd = "updateAppUserPwd";//修改密码
    public final static String getSmsCode = "getSmsCode";//获取验证码
    public final static String updateAppUserPwdToCode = "updateAppUserPwdToCode";//验证码修改密码
    public final static String userRegisterToCode = "userRegisterToCode";
    public final static String wxBindUserId = "wxBindUserId";//微信绑定

    public static String getMessageUrl() {
        return SERVER_URL + ":" + SERVER_PORT + "/" + Server_Name + "/" +VERSION +"/"+ Message_Name;
    }

    public static String getLoginUserUrl() {
        return SERVER_URL + ":" + SERVER_PORT + "/" + Server_Name + "/"+VERSION +"/"+ Login_Name;
    }
    public static String getLoginWXUrl() {
        return SERVER_URL + ":" + SERVER_PORT + "/" + Server_Name + "/"+VERSION +"/"+ Login_Name_WX;
    }
    public static String getRegisterUserUrl() {
        return SERVER_URL + ":" + SERVER_PORT + "/" + Server_Name + "/"+VERSION +"/"+ Register_Name;
    }

    /**
     * The remaining builders differ only in their final segment, so renaming one endpoint constant
     * changes only one URL.
     */
    public static String subDeviceUrl() {
        return SERVER_URL + ":" + SERVER_PORT + "/" + Server_Name + "/"+VERSION+"/"+SubBindDevice_Name;
    }

    public static String unBindDeviceUrl() {
        return SERVER_URL + ":" + SERVER_PORT + "/" + Server_Name + "/"+VERSION+"/"+UnBindDevice_Name;
    }

    public static String getBindDeviceListUrl() {
        return SERVER_URL + ":" + SERVER_PORT + "/" + Server_Name + "/"+VERSION+"/"+GetBindDeviceList_Name;
    }

    public static String getStatusUrl() {
        return SERVER_URL + ":" + SERVER_PORT + "/" + Server_Name + "/"+VERSION+"/"+ Status_Name;
    }

    public static String getModelBindUrl() {
        return SERVER_URL + ":" + SERVER_PORT + "/" + Server_Name + "/"+VERSION+"/"+Bind_Name;
    }

    public static String getModelUnBindUrl() {
        return SERVER_URL + ":" + SERVER_PORT + "/" + Server_Name + "/"+VERSION+"/"+UnBind_Name;
    }

    public static String getEditmacName() {
        return SERVER_URL + ":" + SERVER_PORT + "/" + Server_Name + "/"+VERSION+"/"+editmacName;
    }


    public static String getUpdateMacName() {
        return SERVER_URL + ":" + SERVER_PORT + "/" + Server_Name + "/"+VERSION+"/"+updateMacName;
    }


    public static String getUpdateSortNum() {
        return SERVER_URL + ":" + SERVER_PORT + "/" + Server_Name + "/"+VERSION+"/"+updateSortNum;
    }



    public static String getDeleteAppUser() {
        return SERVER_URL + ":" + SERVER_PORT + "/" + Server_Name + "/"+VERSION+"/"+deleteAppUser;
    }

    /**
     * The endpoint name is written inline here rather than taken from a constant above.
     */
    public static String getAddDeviceToDB() {
        return SERVER_URL + ":" + SERVER_PORT + "/" + Server_Name + "/" +VERSION +"/"+ "addmac";
    }


    public static String getUpdateAppUserPwd() {
        return SERVER_URL + ":" + SERVER_PORT + "/" + Server_Name + "/"+VERSION+"/"+updateAppUserPwd;
    }

    /**
     * The path ends in the getSmsCode endpoint name.
     */
    public static String getPhoneValidation() {
        return SERVER_URL + ":" + SERVER_PORT + "/" + Server_Name + "/"+VERSION+"/"+getSmsCode;
    }


    public static String getUpdateAppUserPwdToCode() {
        return SERVER_URL + ":" + SERVER_PORT + "/" + Server_Name + "/"+VERSION+"/"+updateAppUserPwdToCode;
    }

    public static String getUserRegisterToCode() {
        return SERVER_URL + ":" + SERVER_PORT + "/" + Server_Name + "/"+VERSION+"/"+userRegisterToCode;
    }


    public static String getwxBindUserId() {
        return SERVER_URL + ":" + SERVER_PORT + "/" + Server_Name + "/"+VERSION+"/"+wxBindUserId;
    }
}
