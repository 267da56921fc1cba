/*
 * Five distinct int constants, numbered 0 to 4, shared as state codes.
 */
package com.aliyun.iot.sw16nb.NewBLE;

public class AppConstants {
    public final static int LIST = 0;

    public final static int EMPTY = 1;

    public final static int ERROR = 2;

    public final static int LOADING = 3;

    public final static int ALLOW_PULL_IN_EMPTY_PAGE = 4;
}
