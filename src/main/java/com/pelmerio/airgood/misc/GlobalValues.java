/*
 * Holds app-wide constants: the request endpoint, device and type ids, HTTP timeouts in
 * milliseconds, air-state levels, and server result codes.
 */
package com.pelmerio.airgood.misc;

public class GlobalValues {
    public static final String PELMERIO_URL_ENTRY = "https://vendor-portal.example/reseller-api.php";
    public static final int DEVICE_ID = 306;
    public static final int HTTP_CONNECTION_TIME_OUT = 15 * 1000;
    /**
     * Derived from the connect timeout: 15000 * 2 + 10000 = 40000 ms, so changing the connect
     * timeout changes this one too.
     */
    public static final int HTTP_READ_OUT_TIME_OUT = (HTTP_CONNECTION_TIME_OUT * 2) + 10 * 1000;
    public static final int LIST_CALLBACK_ID = 1;
    public static final String PI_SMART_LIGHT_ID = "0903";
    public static final String PI_DOC_CHAIR_ID = "0901";

    /**
     * Air states rise from 0 for unknown to 3 for bad.
     */
    public static final int AIR_STATE_UNKNOWN = 0;
    public static final int AIR_STATE_GOOD = 1;
    public static final int AIR_STATE_MODERATE = 2;
    public static final int AIR_STATE_BAD = 3;

    //Server Error ID
    public static final int SERVER_RESULT_CODE_OK = 0;
    /**
     * The server result codes cover 0 to 10 with each value used once, and only 0 means success.
     */
    public static final int SERVER_RESULT_CODE_ACCOUNT_BLOCKED = 5;
    public static final int SERVER_UNKNOWN_REQ_ID = 1;
    public static final int SERVER_PARAMETER_ERROR = 2;
    public static final int SERVER_AUTH_ERROR = 3;
    public static final int SERVER_DB_ERROR = 4;
    public static final int SERVER_ACCOUNT_NOT_ACTIVE = 6;
    public static final int SERVER_DEVICE_NOT_FREE = 7;
    public static final int SERVER_DATA_NOT_FOUND = 8;
    public static final int SERVER_ACTIVATION_EXCEED = 9;
    public static final int SERVER_ERROR_INTERN = 10;


    //Server Messages
    public enum SERVER_MESSAGES{
        accountBlocked
    };
}
