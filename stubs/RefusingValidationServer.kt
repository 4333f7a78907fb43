// Stand-in for the validation server, a licence server that can't be had here.
// It refuses every request with a 403 and an error body, as the real server does for a session it
// doesn't accept. It never answers with plugin details: those need the server's private key.
package stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class RefusingValidationServer : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse =
        MockResponse()
            .setResponseCode(403)
            .setHeader("Content-Type", "application/json")
            .setBody("""{"error":{"errorCode":"403","message":"$MESSAGE"}}""")

    companion object {
        const val MESSAGE = "Session not accepted by the validation server"
    }
}
