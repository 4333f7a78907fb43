/*
 * Logs under one tag; info writes only when its flag is set, and a null error message logs as
 * empty.
 */
package com.zoho.remotecontrolplugin.logging

import android.util.Log

object DefaultLogger {
    private const val TAG = "RemoteControlPlugin"

    fun info(message: String, log: Boolean) {
        if (log) Log.i(TAG, message)
    }

    fun error(message: String?) {
        Log.e(TAG, message ?: "")
    }

    fun error(message: String, throwable: Throwable) {
        Log.e(TAG, message, throwable)
    }
}
