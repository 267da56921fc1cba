package com.aliyun.iot.gicisky.service;

/**
 * NB服务器的会话数据
 */
public class BaseServiceData {
    /**
     * userToken the NB server gave at login (HttpUtl sets it and sends it with each request).
     * Empty until a login succeeds, because a null parameter would be left out of the request.
     */
    public static String strUserLoginToken = "";
}
