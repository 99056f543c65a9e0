/*
 * Gates SDK diagnostic output behind one static flag that is on by default, and writes each
 * message at verbose level under a fixed tag.
 */
package com.jaltavio.core;

import android.util.Log;

public class JaltavioLog {

    private static boolean isLog = true;

    /**
     * Jaltavio SDK logs can be visible or not using this method.true will make visible, false will not. Default is true.
     * @param isLog whether to make sdk logs visible or not.
     */
    public static void setLogVisible(boolean isLog) {
        JaltavioLog.isLog = isLog;
    }

    /**
     * Shared message for calls made before init has set up the handler.
     */
    public static void needInit() {
        v("Jaltavio Pay is not initialized yet. Call JaltavioPay.init()");
    }

    public static void v(String message) {
        if (isLog)
            Log.v("Jaltavio SDK ::", message);
    }
}
