/*
 * Keeps OkHttp cookies in memory per host and copies each one into WebView's CookieManager as it
 * is received. loadForRequest returns only cookies stored under the exact request host that are
 * unexpired or have expiresAt of 0. clear empties both the in-memory store and CookieManager.
 */
package com.ixdavan.airlertliveboard.data

import android.webkit.CookieManager
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import java.util.concurrent.ConcurrentHashMap

/**
 * Mirrors OkHttp cookies into [CookieManager] so WebView sees the same session.
 */
class CookieSyncJar : CookieJar {
    /**
     * Keyed by host, then by cookie name, so a new cookie with an existing name replaces the old
     * one.
     */
    private val store = ConcurrentHashMap<String, ConcurrentCookieMap>()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val host = url.host
        val map = store.getOrPut(host) { ConcurrentCookieMap() }
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        for (c in cookies) {
            map.put(c.name, c)
            val base = "${c.name}=${c.value}"
            val path = if (c.path.isNotBlank()) c.path else "/"
            val full = buildString {
                append(base)
                append("; Path=")
                append(path)
                if (c.secure) append("; Secure")
            }
            // Set on the origin both with and without a trailing slash. Only name, value, Path and
            // Secure are carried over.
            cm.setCookie("${url.scheme}://${url.host}/", full)
            cm.setCookie("${url.scheme}://${url.host}", full)
        }
        // flush() persists the CookieManager changes to storage.
        cm.flush()
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val map = store[url.host] ?: return emptyList()
        val now = System.currentTimeMillis()
        return map.values.filter { it.expiresAt >= now || it.expiresAt == 0L }
    }

    fun clear() {
        store.clear()
        val cm = CookieManager.getInstance()
        cm.removeAllCookies(null)
        cm.flush()
    }

    /**
     * Every access goes through one lock. values returns a copied list, so the filter in
     * loadForRequest iterates a snapshot while puts continue.
     */
    private class ConcurrentCookieMap {
        private val lock = Object()
        private val map = mutableMapOf<String, Cookie>()
        fun put(name: String, cookie: Cookie) = synchronized(lock) { map[name] = cookie }
        val values: Collection<Cookie>
            get() = synchronized(lock) { map.values.toList() }
    }
}
