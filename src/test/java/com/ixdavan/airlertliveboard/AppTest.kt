package com.ixdavan.airlertliveboard

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.webkit.WebResourceRequest
import com.ixdavan.airlertliveboard.ui.AirlertLogoBadgeView
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.AfterClass
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Base of the app's tests: the API on a local MockWebServer, answered by path, as the app joins itself. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        const val API = "/php/api/v1/live_board/"
        lateinit var server: MockWebServer
        val routes = ConcurrentHashMap<String, MockResponse>()
        val requests = CopyOnWriteArrayList<RecordedRequest>()

        @BeforeClass @JvmStatic
        fun startServer() {
            server = MockWebServer()
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    requests += request
                    val path = request.path.orEmpty().substringBefore('?')
                    return routes[path] ?: MockResponse().setResponseCode(404).setBody("{\"error\":\"no route $path\"}")
                }
            }
            server.start()
            System.setProperty("airlert.apiBaseUrl", server.url(API).toString().trimEnd('/'))
            System.setProperty("airlert.updatesBaseUrl", server.url("/php").toString())
        }

        /**
         * Robolectric moves its clock on for each frame an animation asks for, so idle() never ends while the logo
         * badge's endless heartbeat runs: the tests and the start command keep each screen's badge still.
         */
        fun stillBadges(app: Application) = app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                activity.findViewById<AirlertLogoBadgeView?>(R.id.logoBadge)?.setIdleStill()
            }
            override fun onActivityCreated(activity: Activity, state: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })

        @AfterClass @JvmStatic
        fun stopServer() {
            server.shutdown()
            routes.clear()
            requests.clear()
        }
    }

    @Before
    fun resetServer() {
        routes.clear()
        requests.clear()
        stillBadges(app)
    }

    val app: AirlertLiveBoardApp get() = RuntimeEnvironment.getApplication() as AirlertLiveBoardApp

    /** Answers [endpoint] (e.g. "whoami.php", or a path from "/") with [body] until changed. */
    fun respond(endpoint: String, body: String, code: Int = 200) {
        val path = if (endpoint.startsWith("/")) endpoint else API + endpoint
        routes[path] = MockResponse().setResponseCode(code).setBody(body)
    }

    fun requestsTo(endpoint: String): List<RecordedRequest> =
        requests.filter { it.path.orEmpty().substringBefore('?').endsWith("/$endpoint") }

    /** A WebView navigation request for [url], as the WebView hands it to its client. */
    fun req(url: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
        if (m.name == "getUrl") Uri.parse(url) else true
    } as WebResourceRequest

    fun storeKey(keyId: String = "k1", secret: String = "s1") = app.keyStore.save(keyId, secret, "Desk")

    /** Runs the main looper (and real waits for IO work) until [done] holds. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("condition not met within ${timeoutMs}ms")
    }
}
