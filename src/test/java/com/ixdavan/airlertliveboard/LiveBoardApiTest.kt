/*
 * Calls the API client in app.api directly against canned HTTP replies. The tests check how
 * endpoints read their ok flag and fields, and how rows and snapshots are mapped. They also check
 * how failures are retried and turned into readable messages, and which exceptions count as
 * transient network errors. One Credentials pair serves every call.
 */
package com.ixdavan.airlertliveboard

import com.ixdavan.airlertliveboard.data.AppKeyStore.Credentials
import com.ixdavan.airlertliveboard.data.LiveBoardApi.Companion.humanizeError
import com.ixdavan.airlertliveboard.data.LiveBoardApi.Companion.isTransientNetwork
import java.io.IOException
import java.net.SocketTimeoutException
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LiveBoardApiTest : AppTest() {
    private val c = Credentials("k1", "s1")
    /**
     * The humanized text expected for transient failures, shared by the retry and rule tests.
     */
    private val blip = "Network blip (TLS) — retrying with a fresh connection"

    @Test fun okFlagsAreRead() {
        respond("whoami.php", """{"ok":true,"key_id":"k1","bound_user":{"username":"ann"}}""")
        // whoAmI and claimPairingCode report ok=false as a result field. sessionBridge instead
        // throws with the error text, even when a board_url is present.
        assertTrue(app.api.whoAmI(c).let { it.ok && it.username == "ann" })
        respond("whoami.php", """{"ok":false}""")
        assertFalse(app.api.whoAmI(c).ok)
        respond("claim.php", """{"ok":true,"key_id":"k2","secret":"s2"}""")
        assertTrue(app.api.claimPairingCode("123456").ok)
        respond("claim.php", """{"ok":false,"message":"Expired"}""")
        assertEquals(false to "Expired", app.api.claimPairingCode("123456").let { it.ok to it.message })
        respond("session_bridge.php", """{"ok":true,"board_url":"https://b.example/board"}""")
        assertEquals("https://b.example/board", app.api.sessionBridge(c).boardUrl)
        respond("session_bridge.php", """{"ok":false,"error":"Revoked","board_url":"https://b.example/board"}""")
        assertEquals("Revoked", assertThrows(IOException::class.java) { app.api.sessionBridge(c) }.message)
    }

    @Test fun messagesAndLogsCarryIdAndHub() {
        respond("messages.php", """{"messages":[{"id":"7","hub_name":"Hub A","message":"Fire"}]}""")
        assertEquals("7" to "Hub A", app.api.messages(c).messages.single().let { it.id to it.hubName })
        // Outbound logs also map to LiveMessage, with the channel folded into the hub name and
        // ending it in upper case.
        respond("outbound_logs.php", """{"logs":[{"id":"8","hub_name":"Hub B","channel":"sms"}]}""")
        val log = app.api.outboundLogs(c).messages.single()
        assertEquals("8", log.id)
        assertTrue(log.hubName, log.hubName.startsWith("Hub B") && log.hubName.endsWith("SMS"))
    }

    @Test fun diagAndHeartbeatCarryUserDeviceAndPolls() {
        val d = """{"bound_user":{"username":"bob"},"device":{"apk_version":"1.4","android_release":"15",
            "device_manufacturer":"G","device_model":"P","battery_pct":55,"charging":true,"bg_ok":false},
            "traffic":{"poll_ok_count":3,"poll_fail_count":1}}"""
        respond("diag.php", d)
        // The heartbeat reply wraps the same diag object, and the later assertion requires it to
        // parse into a snapshot equal to diag's.
        respond("heartbeat.php", """{"ok":true,"diag":$d}""")
        val s = app.api.diag(c)
        // deviceModel joins manufacturer and model with a space, giving "G P".
        assertEquals(listOf("bob", "1.4", "15", "G P", 55, true, false, 3, 1),
            listOf(s.username, s.apkVersion, s.androidRelease, s.deviceModel, s.batteryPct, s.charging, s.bgOk, s.pollOk, s.pollFail))
        assertEquals(s, app.api.heartbeat(c, JSONObject()))
    }

    @Test fun failuresRetryThenEndInHumanizedError() {
        // Expects exactly two requests per failing call, a first try and one retry, and returns
        // the thrown message.
        fun fails(code: Int, body: String): String? {
            respond("arc_status.php", body, code)
            val before = requestsTo("arc_status.php").size
            val e = assertThrows(IOException::class.java) { app.api.arcStatus(c) }
            assertEquals(2, requestsTo("arc_status.php").size - before)
            return e.message
        }
        // Message order of preference: the error field, then detail, then the HTTP status for a
        // non-JSON body, and "Empty response" for a blank 200.
        assertEquals("Bad key", fails(403, """{"error":"Bad key","detail":"d"}"""))
        assertEquals("Down", fails(500, """{"detail":"Down"}"""))
        assertEquals("HTTP 502", fails(502, "<html>"))
        assertEquals("Empty response", fails(200, ""))
        // A dropped connection surfaces as the blip text rather than a raw socket message.
        routes[API + "arc_status.php"] = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        assertEquals(blip, assertThrows(IOException::class.java) { app.api.arcStatus(c) }.message)
    }

    @Test fun transientNetworkRules() {
        // A timeout counts as transient whether thrown directly or as a cause, and so does a
        // connection-reset message. An ordinary error message does not.
        assertTrue(isTransientNetwork(SocketTimeoutException()))
        assertTrue(isTransientNetwork(IOException("x", SocketTimeoutException())))
        assertTrue(isTransientNetwork(IOException("Connection reset by peer")))
        assertFalse(isTransientNetwork(IOException("Bad key")))
        assertEquals(blip, humanizeError(IOException("x", SocketTimeoutException())))
    }
}
