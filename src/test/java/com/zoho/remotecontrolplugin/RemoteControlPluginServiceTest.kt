/*
 * Robolectric tests that bind to the plugin service through a Messenger and drive each message
 * type against a MockWebServer answering as the validation endpoint. Replies to the test's client
 * land in a list that awaitReply polls while idling the main looper. Refusals are checked by an
 * unbind reply, the exact toast text and a later validity answer of 0.
 */
package com.zoho.remotecontrolplugin

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger

import com.zoho.remotecontrolplugin.RemoteControlPluginService.Companion.MSG_IS_PLUGIN_VALID
import com.zoho.remotecontrolplugin.RemoteControlPluginService.Companion.MSG_RESET
import com.zoho.remotecontrolplugin.RemoteControlPluginService.Companion.MSG_UN_BIND
import com.zoho.remotecontrolplugin.RemoteControlPluginService.Companion.MSG_VALIDATE
import com.zoho.remotecontrolplugin.RemoteControlPluginService.Companion.MSG_VALIDATE_WITH_URL

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import stubs.RefusingValidationServer

@RunWith(RobolectricTestRunner::class)
class RemoteControlPluginServiceTest {

    private val server = MockWebServer()
    private val replies = mutableListOf<Message>()
    /**
     * Each reply is copied because the looper recycles a message once its handler returns.
     */
    private val client = Messenger(Handler(Looper.getMainLooper()) { replies.add(Message.obtain(it)); true })
    private lateinit var service: Messenger

    /**
     * Fields common to every validate call; baseUrl and serverTokenSignature are added per test.
     */
    private val session = arrayOf(
        "sessionKey" to "session-1", "encripKey" to "enc-key", "sdkVersion" to "35", "deviceType" to "phone",
        "osVersion" to "15", "isPlugin" to "true", "manufacturer" to "maker", "model" to "model-1", "header" to "client-agent"
    )

    @Before
    fun bind() {
        // showToast needs the application's onCreate to have set its instance, so this application
        // class must be the one running.
        assertTrue(RuntimeEnvironment.getApplication() is RemoteControlPluginApplication)
        server.start()
        service = Messenger(Robolectric.setupService(RemoteControlPluginService::class.java).onBind(Intent()))
    }

    @After
    fun shutdown() = server.shutdown()

    private fun send(what: Int, vararg params: Pair<String, String>) {
        service.send(Message.obtain(null, what).apply {
            data = Bundle().apply { params.forEach { (key, value) -> putString(key, value) } }
            replyTo = client
        })
        // Idling runs the service handler at once, so its synchronous work is done when send
        // returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Polls for up to five seconds because replies after a network call come later; a match clears
     * every stored reply, and a timeout returns null.
     */
    private fun awaitReply(what: Int): Message? {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            replies.firstOrNull { it.what == what }?.let { replies.clear(); return it }
            Thread.sleep(10)
        }
        return null
    }

    private fun isPluginValid(): Int {
        send(MSG_IS_PLUGIN_VALID)
        return awaitReply(MSG_IS_PLUGIN_VALID)!!.arg1
    }

    private fun validate(baseUrl: String, serverTokenSignature: String = "") =
        send(MSG_VALIDATE, *session, "baseUrl" to baseUrl, "serverTokenSignature" to serverTokenSignature)

    /**
     * A refusal must unbind the client, show exactly this toast text and leave the plugin invalid.
     */
    private fun assertRefusedWith(message: String) {
        assertNotNull(awaitReply(MSG_UN_BIND))
        assertTrue(ShadowToast.showedToast(message))
        assertEquals(0, isPluginValid())
    }

    @Test
    fun validateIsRefusedByTheValidationServer() {
        server.dispatcher = RefusingValidationServer()
        validate(server.url("/api/").toString())

        assertRefusedWith(RefusingValidationServer.MESSAGE)
        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("/api/validatePluginToken", request.path)
        // The client's header param is expected as User-Agent, and the POST path is resolved under
        // the /api/ base URL.
        assertEquals("client-agent", request.getHeader("User-Agent"))
        // Form fields are compared as a set of key=value pairs, so their order does not matter.
        val body = request.body.readUtf8().split("&").toSet()
        assertTrue(body.containsAll(listOf("sessionKey=session-1", "encripKey=enc-key", "isPlugin=true", "model=model-1")))
    }

    @Test
    fun validateWithUrlIsRefusedByTheValidationServer() {
        server.dispatcher = RefusingValidationServer()
        send(MSG_VALIDATE_WITH_URL, "sessionKey" to "session-2", "baseUrl" to server.url("/validate/session-2").toString(), "header" to "client-agent")

        assertRefusedWith(RefusingValidationServer.MESSAGE)
        val request = server.takeRequest()
        assertEquals("GET", request.method)
        assertEquals("/validate/session-2", request.path)
    }

    @Test
    fun isPluginValidAnswersTheStoredState() {
        server.dispatcher = RefusingValidationServer()
        validate(server.url("/").toString())
        assertRefusedWith(RefusingValidationServer.MESSAGE)

        // A signature of "true" is expected to validate without a second request, as requestCount
        // stays at 1.
        validate(server.url("/").toString(), serverTokenSignature = "true")
        assertEquals(1, isPluginValid())
        assertEquals(1, server.requestCount)
    }

    @Test
    fun resetClearsTheValidation() {
        validate(server.url("/").toString(), serverTokenSignature = "true")
        assertEquals(1, isPluginValid())

        send(MSG_RESET)
        assertEquals(0, isPluginValid())
    }

    @Test
    fun validationRules() {
        // A base URL containing /-1/ and a baseUrl of "null" are expected to be dropped with no
        // request and no unbind; waiting for that null spends the full five seconds.
        validate(server.url("/-1/").toString())
        send(MSG_VALIDATE_WITH_URL, "baseUrl" to "null")
        assertNull(awaitReply(MSG_UN_BIND))
        assertEquals(0, server.requestCount)

        // Each enqueued response answers one validate; expected texts differ in case and
        // punctuation, e.g. "Internal error." for a 404 but "Internal Error" for a failed
        // connection.
        server.enqueue(MockResponse().setResponseCode(500))
        validate(server.url("/").toString())
        assertRefusedWith("500 : GateWayError")

        server.enqueue(MockResponse().setResponseCode(404).setBody("<html>Not found</html>"))
        validate(server.url("/").toString())
        assertRefusedWith("Internal error.")

        // A 200 reply whose pluginDetails the plugin cannot use is expected to be refused as
        // corrupted.
        server.enqueue(MockResponse().setBody("""{"representation":{"pluginDetails":"AAECAwQ="}}"""))
        validate(server.url("/").toString())
        assertRefusedWith("Plugin details corrupted")

        // The URL is read while the server still runs; after shutdown the connection fails.
        val url = server.url("/").toString()
        server.shutdown()
        validate(url)
        assertRefusedWith("Internal Error")
    }
}
