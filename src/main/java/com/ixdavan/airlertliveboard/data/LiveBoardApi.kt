/*
 * Talks to a JSON-over-HTTPS backend. It redeems a pairing code for a key id and secret, then
 * sends those credentials with every other call to fetch status, identity, a board session,
 * inbound and outbound message pages and diagnostics, and to post heartbeats and events.
 * Authenticated calls go through getJson or postJson, which add the key headers, run execute and
 * retry with growing sleeps, evicting pooled connections when a failure looks like a dropped link.
 * Responses are read leniently: missing fields become empty strings, zero or null, and only
 * sessionBridge and execute throw on bad content. Every call blocks the calling thread, retry
 * sleeps included.
 */
package com.ixdavan.airlertliveboard.data

import com.ixdavan.airlertliveboard.BuildConfig
import com.ixdavan.airlertliveboard.data.AppKeyStore.Credentials
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Native LIVE client — HTTPS + X-Airlert-Key headers.
 */
class LiveBoardApi(
    private val baseUrl: String,
    private val cookieJar: CookieSyncJar,
) {
    /**
     * One client serves every request. The 75-second call timeout bounds a whole call, and the
     * pool keeps at most 5 idle connections for 8 seconds. Only HTTP/1.1 is offered, and cookies
     * pass through the given cookie jar.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(75, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .connectionPool(ConnectionPool(5, 8, TimeUnit.SECONDS))
        .protocols(listOf(Protocol.HTTP_1_1))
        .cookieJar(cookieJar)
        .build()

    /**
     * Media type for the claim body and for every postJson body.
     */
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Fields are empty strings and ok is false when the response lacks those keys or is not JSON
     * at all.
     */
    data class ClaimResult(
        val ok: Boolean,
        val keyId: String,
        val secret: String,
        val label: String,
        val message: String,
    )

    /**
     * Sent without key headers and tried once. The HTTP status is never checked, so an error
     * response is parsed like a success, while network exceptions reach the caller.
     */
    fun claimPairingCode(code: String): ClaimResult {
        val body = JSONObject().put("code", code).toString()
            .toRequestBody(jsonMedia)
        val req = Request.Builder()
            .url("$baseUrl/claim.php")
            .post(body)
            .build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A non-JSON body, such as an HTML error page, becomes an empty object instead of
            // throwing.
            val json = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
            return ClaimResult(
                ok = json.optBoolean("ok"),
                keyId = json.optString("key_id"),
                secret = json.optString("secret"),
                label = json.optString("label"),
                message = json.optString("message"),
            )
        }
    }

    /**
     * Returns the raw response object after up to 2 attempts.
     */
    fun arcStatus(credentials: Credentials): JSONObject = getJson("arc_status.php", credentials, retries = 2)

    fun whoAmI(credentials: Credentials): WhoAmI {
        val json = getJson("whoami.php", credentials, retries = 4)
        // bound_user may be absent, and then username and role are empty strings.
        val bound = json.optJSONObject("bound_user")
        return WhoAmI(
            ok = json.optBoolean("ok"),
            keyId = json.optString("key_id"),
            label = json.optString("label"),
            username = bound?.optString("username") ?: "",
            role = bound?.optString("role") ?: "",
        )
    }

    fun sessionBridge(credentials: Credentials): SessionBridge {
        val json = getJson("session_bridge.php", credentials, retries = 4)
        // Unlike whoAmI, a false ok or a blank board_url becomes an IOException. A returned
        // SessionBridge therefore always has a non-blank boardUrl.
        if (!json.optBoolean("ok")) {
            throw IOException(json.optString("error", "Session bridge failed"))
        }
        val bound = json.optJSONObject("bound_user")
        val boardUrl = json.optString("board_url")
        if (boardUrl.isBlank()) throw IOException("No board_url from session bridge")
        return SessionBridge(
            boardUrl = boardUrl,
            username = bound?.optString("username") ?: "",
            keyId = json.optString("key_id"),
            label = json.optString("label"),
        )
    }

    data class SessionBridge(
        val boardUrl: String,
        val username: String,
        val keyId: String,
        val label: String,
    )

    fun outboundLogs(credentials: Credentials, limit: Int = 80): MessagesPage {
        /**
         * The channel list is fixed, and limit is placed into the query string as given.
         */
        val json = getJson("outbound_logs.php?limit=$limit&channels=sms,voice,whatsapp", credentials, retries = 3)
        val arr = json.optJSONArray("logs")
        val out = ArrayList<LiveMessage>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val m = arr.optJSONObject(i) ?: continue
                // The label falls back to the upper-cased channel and then to "Outbound". For
                // example, a blank channel_label with channel "sms" gives "SMS".
                val channel = firstNonBlank(m.optString("channel_label"), m.optString("channel").uppercase(), "Outbound")
                out += LiveMessage(
                    id = m.optString("id"),
                    hubName = firstNonBlank(m.optString("hub_name"), "") + "" + channel,
                    message = firstNonBlank(m.optString("message"), "(no body)"),
                    severity = m.optString("severity", "info"),
                    location = jsonString(m, "destination"),
                    createdAt = jsonString(m, "created_at"),
                    outboundStatus = jsonString(m, "outbound_status"),
                )
            }
        }
        /**
         * Entries that are not objects are skipped, and total falls back to the number of parsed
         * entries when the server omits it.
         */
        return MessagesPage(out, json.optInt("total", out.size))
    }

    fun messages(credentials: Credentials, skip: Int = 0, limit: Int = 200): MessagesPage {
        val json = getJson("messages.php?skip=$skip&limit=$limit", credentials, retries = 4)
        val arr = json.optJSONArray("messages")
        val out = ArrayList<LiveMessage>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val m = arr.optJSONObject(i) ?: continue
                // Hub name prefers hub_name, then device_code. Message text prefers message, then
                // sensor_raw, then "(no text)".
                out += LiveMessage(
                    id = m.optString("id"),
                    hubName = firstNonBlank(m.optString("hub_name"), m.optString("device_code"), ""),
                    message = firstNonBlank(m.optString("message"), m.optString("sensor_raw"), "(no text)"),
                    severity = m.optString("severity", "info"),
                    location = jsonString(m, "location"),
                    createdAt = jsonString(m, "created_at"),
                    outboundStatus = jsonString(m, "outbound_status"),
                )
            }
        }
        return MessagesPage(out, json.optInt("total", out.size))
    }

    fun diag(credentials: Credentials): DiagSnapshot {
        return parseDiag(getJson("diag.php", credentials, retries = 3))
    }

    fun heartbeat(credentials: Credentials, body: JSONObject): DiagSnapshot {
        val json = postJson("heartbeat.php", credentials, body, retries = 3)
        // Diagnostics may come wrapped in a diag object. Otherwise the whole heartbeat response is
        // parsed as diagnostics.
        val diag = json.optJSONObject("diag") ?: json
        return parseDiag(diag)
    }

    fun postEvent(credentials: Credentials, body: JSONObject) {
        // The response is discarded, and the call throws only after both attempts fail.
        postJson("event.php", credentials, body, retries = 2)
    }

    private fun parseDiag(json: JSONObject): DiagSnapshot {
        // Each missing section becomes an empty object, so string fields default to empty and
        // counts to 0 instead of throwing.
        val key = json.optJSONObject("key") ?: JSONObject()
        val bound = json.optJSONObject("bound_user") ?: JSONObject()
        val device = json.optJSONObject("device") ?: JSONObject()
        val traffic = json.optJSONObject("traffic") ?: JSONObject()
        val events = json.optJSONArray("recent_events")
        val lines = ArrayList<String>()
        if (events != null) {
            for (i in 0 until events.length()) {
                val e = events.optJSONObject(i) ?: continue
                // created_at and event_type are joined with nothing between them, then a colon and
                // the message follow.
                lines += "${e.optString("created_at")}${e.optString("event_type")}: ${e.optString("message")}"
            }
        }
        // Battery, charging and background flags stay null when the key is absent or JSON null, so
        // callers can tell "unknown" from 0 or false. deviceModel joins only non-blank parts, so a
        // blank model leaves just the manufacturer. lastHeartbeat falls back to last_seen_at.
        return DiagSnapshot(
            connection = key.optString("connection"),
            needsRotate = key.optBoolean("needs_rotate"),
            needsReconnect = key.optBoolean("needs_reconnect"),
            keyId = key.optString("key_id"),
            label = key.optString("label"),
            status = key.optString("status"),
            createdAt = key.optString("created_at"),
            rotatedAt = key.optString("rotated_at"),
            expiresAt = key.optString("expires_at"),
            rotateDueAt = key.optString("rotate_due_at"),
            supportEmail = key.optString("support_email"),
            username = bound.optString("username"),
            apkVersion = device.optString("apk_version"),
            androidRelease = device.optString("android_release"),
            deviceModel = listOf(
                device.optString("device_manufacturer"),
                device.optString("device_model"),
            ).filter { it.isNotBlank() }.joinToString(" "),
            batteryPct = if (device.has("battery_pct") && !device.isNull("battery_pct"))
                device.optInt("battery_pct") else null,
            charging = if (device.has("charging") && !device.isNull("charging"))
                device.optBoolean("charging") else null,
            bgOk = if (device.has("bg_ok") && !device.isNull("bg_ok"))
                device.optBoolean("bg_ok") else null,
            lastHeartbeat = traffic.optString("last_heartbeat_at").ifBlank { traffic.optString("last_seen_at") },
            pollOk = traffic.optInt("poll_ok_count"),
            pollFail = traffic.optInt("poll_fail_count"),
            lastError = traffic.optString("last_error"),
            recentEvents = lines,
        )
    }

    private fun getJson(path: String, credentials: Credentials, retries: Int = 2): JSONObject {
        var last: Exception? = null
        // retries is raised to at least 1. With retries=4, attempts 0 to 3 run, sleeping 500, 1000
        // and 1500 ms after the first three failures and not after the last. The loop then throws
        // an IOException carrying the humanized text, with the last exception as its cause. Every
        // exception is retried, including JSON parse errors and non-2xx failures from execute.
        repeat(retries.coerceAtLeast(1)) { attempt ->
            try {
                val req = headers(Request.Builder().url(url(path)), credentials)
                    .get()
                    .header("Connection", "close")
                    .build()
                return execute(req)
            } catch (e: Exception) {
                last = e
                if (isTransientNetwork(e)) {
                    // Drops pooled connections so the next attempt opens a new socket instead of
                    // reusing a broken one.
                    client.connectionPool.evictAll()
                }
                if (attempt < retries - 1) {
                    Thread.sleep(500L * (attempt + 1))
                }
            }
        }
        throw IOException(humanizeError(last), last)
    }

    /**
     * Works like getJson but steps the sleeps by 450 ms and defaults to a single attempt. With
     * retries=3 it sleeps 450 and 900 ms. A retry resends the whole body, so an attempt that
     * reached the server before failing can deliver the same body twice.
     */
    private fun postJson(path: String, credentials: Credentials, body: JSONObject, retries: Int = 1): JSONObject {
        var last: Exception? = null
        repeat(retries.coerceAtLeast(1)) { attempt ->
            try {
                val req = headers(Request.Builder().url(url(path)), credentials)
                    .post(body.toString().toRequestBody(jsonMedia))
                    .header("Connection", "close")
                    .build()
                return execute(req)
            } catch (e: Exception) {
                last = e
                if (isTransientNetwork(e)) {
                    client.connectionPool.evictAll()
                }
                if (attempt < retries - 1) {
                    Thread.sleep(450L * (attempt + 1))
                }
            }
        }
        throw IOException(humanizeError(last), last)
    }

    /**
     * header replaces any earlier value, so each request carries exactly one of each header.
     */
    private fun headers(builder: Request.Builder, credentials: Credentials): Request.Builder {
        return builder
            .header("X-Airlert-Key-Id", credentials.keyId)
            .header("X-Airlert-Key-Secret", credentials.secret)
            .header("Accept", "application/json")
            .header("User-Agent", "AIRlertLIVE/${BuildConfig.VERSION_NAME} AirlertAndroidShell/1")
    }

    /**
     * Joins base and path with a slash. The path may carry its own query string.
     */
    private fun url(path: String): String = baseUrl.trimEnd(*charArrayOf()) + "/" + path.trimStart(*charArrayOf())

    // Non-2xx responses surface the server's "error" or "detail" text when present.
    private fun execute(request: Request): JSONObject {
        // The body is read before the status check so that both branches can use it. For example,
        // a 500 with a plain-text body has no JSON error or detail, which yields "HTTP 500". A
        // success must be a non-empty JSON object, or an IOException or JSON parse exception is
        // thrown.
        client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val err = runCatching { JSONObject(text).optString("error") }
                    .getOrDefault("")
                val msg = err.ifBlank { runCatching { JSONObject(text).optString("detail") }.getOrDefault("") }
                throw IOException(if (msg.isNotBlank()) msg else "HTTP ${resp.code}")
            }
            if (text.isBlank()) throw IOException("Empty response")
            return JSONObject(text)
        }
    }

    private fun jsonString(obj: JSONObject, key: String): String {
        // Returns "" for an absent key, a JSON null, or the text null or undefined in any letter
        // case. Any other value comes back trimmed.
        if (!obj.has(key) || obj.isNull(key)) return ""
        val v = obj.optString(key, "").trim()
        if (v.equals("null", ignoreCase = true) || v.equals("undefined", ignoreCase = true)) return ""
        return v
    }

    /**
     * Returns the first trimmed value that is neither blank nor the text "null". Returns "" when
     * none qualifies, so a literal last argument such as "(no body)" wins whenever all earlier
     * values are blank.
     */
    private fun firstNonBlank(vararg values: String): String {
        for (v in values) {
            val t = v.trim()
            if (t.isNotBlank() && !t.equals("null", ignoreCase = true)) return t
        }
        return ""
    }

    companion object {
        /**
         * Walks the cause chain. Returns true at the first SSLException, SocketTimeoutException or
         * SocketException, or at any message containing one of the listed phrases, compared in
         * lower case. Returns false when the chain ends.
         */
        fun isTransientNetwork(e: Throwable): Boolean {
            var cur: Throwable? = e
            while (cur != null) {
                when (cur) {
                    is SSLException,
                    is SocketTimeoutException,
                    is SocketException,
                    -> return true
                }
                val msg = cur.message.orEmpty().lowercase()
                if (
                    msg.contains("connection abort") ||
                    msg.contains("connection reset") ||
                    msg.contains("broken pipe") ||
                    msg.contains("software caused") ||
                    msg.contains("unexpected end of stream") ||
                    msg.contains("ssl=") ||
                    msg.contains("i/o error")
                ) {
                    return true
                }
                cur = cur.cause
            }
            return false
        }

        /**
         * Null gives "Connection failed", and transient network failures get a fixed text. Any
         * other error shows its message cut to 180 characters, with a blank or missing message
         * falling back to "Connection failed".
         */
        fun humanizeError(e: Throwable?): String {
            if (e == null) return "Connection failed"
            if (isTransientNetwork(e)) {
                return "Network blip (TLS) — retrying with a fresh connection"
            }
            return e.message?.take(180)?.ifBlank { null } ?: "Connection failed"
        }
    }
}
