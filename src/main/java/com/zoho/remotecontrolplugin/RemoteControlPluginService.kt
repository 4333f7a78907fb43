/*
 * Bound service that turns Messenger messages from a client app into ApiCall validation calls and
 * answers. Its handler runs on the main looper, keeps each message's replyTo as the reply channel,
 * and gives ApiCall this service as callback plus pluginVerifier primed with the sender's uid.
 * Every reply goes through send, to whichever client sent the latest message.
 */
package com.zoho.remotecontrolplugin

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException

import com.zoho.remotecontrolplugin.logging.DefaultLogger

/** The bound service that a client app binds to drive the device once the plugin is validated. */
class RemoteControlPluginService : Service(), ApiCall.IBoundServiceCallback {

    /**
     * Shared with ApiCall on every validate message; its sendingId is overwritten per request.
     */
    private val pluginVerifier = PluginVerifier()

    override var messenger: Messenger? = null
        private set

    private val incoming = Messenger(object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Replies go to the most recent sender; a message without replyTo clears it, and later
            // replies are then dropped silently.
            messenger = msg.replyTo
            val data = msg.data
            // Missing bundle entries become empty strings, so ApiCall never receives null from
            // here.
            fun param(name: String) = data.getString(name) ?: ""
            when (msg.what) {
                MSG_VALIDATE -> {
                    // Set before the call so the verifier holds this request's sender uid.
                    pluginVerifier.sendingId = msg.sendingUid
                    ApiCall.INSTANCE.checkPluginValidation(
                        this@RemoteControlPluginService, param("sessionKey"), param("baseUrl"),
                        param("encripKey"), param("sdkVersion"), param("deviceType"), param("osVersion"),
                        param("isPlugin"), param("manufacturer"), param("model"), param("header"),
                        param("serverTokenSignature"), this@RemoteControlPluginService, pluginVerifier
                    )
                }
                MSG_VALIDATE_WITH_URL -> {
                    pluginVerifier.sendingId = msg.sendingUid
                    ApiCall.INSTANCE.checkPluginValidationWithUrl(
                        this@RemoteControlPluginService, param("sessionKey"), param("baseUrl"),
                        param("header"), param("serverTokenSignature"),
                        this@RemoteControlPluginService, pluginVerifier
                    )
                }
                MSG_IS_PLUGIN_VALID -> {
                    // A null answer counts as invalid; the reply carries 1 or 0 in arg1.
                    val valid = ApiCall.INSTANCE.isPluginValid(this@RemoteControlPluginService) == true
                    send(Message.obtain(null, MSG_IS_PLUGIN_VALID, if (valid) 1 else 0, 0))
                }
                MSG_RESET -> ApiCall.INSTANCE.reset(this@RemoteControlPluginService)
                else -> super.handleMessage(msg)
            }
        }
    })

    override fun onBind(intent: Intent?): IBinder = incoming.binder

    /**
     * Reached through ApiCall.IBoundServiceCallback; the tests expect this unbind notice after
     * every refused validation.
     */
    override fun unBindService() {
        send(Message.obtain(null, MSG_UN_BIND))
        stopSelf()
    }

    private fun send(message: Message) {
        try {
            messenger?.send(message)
        } catch (e: RemoteException) {
            DefaultLogger.error("Client gone", e)
        }
    }

    companion object {
        const val MSG_VALIDATE = 1
        const val MSG_VALIDATE_WITH_URL = 2
        const val MSG_IS_PLUGIN_VALID = 3
        const val MSG_RESET = 4
        const val MSG_UN_BIND = 5
    }
}
