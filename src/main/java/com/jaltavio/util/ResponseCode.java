/*
 * String result codes for the SDK's payment listener, starting at 1000 for success;
 * FUtils.cancelTransaction reports CANCEL_CODE.
 */
package com.jaltavio.util;

public class ResponseCode {
    public static final String SUCCESS_CODE = "1000";
    public static final String FAILURE_CODE = "1001";
    public static final String CANCEL_CODE = "1002";
    public static final String INTEGRATION_SETTINGS_CODE = "1003";
    public static final String INVALID_REFERENCE_CODE = "1004";
    public static final String NO_RESPONSE_CODE = "1005";
    public static final String INVALID_ORDER_DATA_CODE = "1006";
}
