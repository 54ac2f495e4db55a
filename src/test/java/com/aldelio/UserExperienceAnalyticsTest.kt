/*
 * Tests UserExperienceAnalytics.send against a local HTTP server on a free port, which queues each
 * request body and answers with the status held in code. setUp must run first: it starts the
 * server, points the analytics.url property at it and sets ANDROID_ID. The send helper clears
 * alreadySent to mimic a fresh process, then waits for a body. Because the stored key and log
 * lines appear after send returns, tests poll for them with waitFor, for up to 10 seconds.
 */
package com.aldelio

import android.content.Context
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UserExperienceAnalyticsTest {
    private val key = "UserExperienceAnalytics.SplashScreen.analytics_sent_once"
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences(
        "sandoasis.kawaii.survivors.UserExperienceAnalytics_SplashScreen", Context.MODE_PRIVATE)
    /**
     * Filled from the server's thread; a poll that times out returns null, which tests use to
     * prove that no request was made.
     */
    private val bodies = LinkedBlockingQueue<String>()
    /**
     * Read when each request arrives, so a test sets it before calling send.
     */
    private var code = 200
    /**
     * Port 0 takes any free port, and setUp reads the real one back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @Before
    fun setUp() {
        server.createContext("/add_event_sand.php") { exchange ->
            bodies.add(String(exchange.requestBody.readBytes()))
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(code, -1)
            exchange.close()
        }
        server.start()
        System.setProperty("analytics.url", "http://127.0.0.1:${server.address.port}/add_event_sand.php")
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "abc")
    }

    @After
    fun tearDown() = server.stop(0)

    // A new process: the object's flag is cleared, as after a restart.
    private fun send(seconds: Long = 10): String? {
        // Passing null as the target only works on a static field.
        UserExperienceAnalytics::class.java.getDeclaredField("alreadySent").apply { isAccessible = true }.setBoolean(null, false)
        UserExperienceAnalytics.send(context)
        return bodies.poll(seconds, TimeUnit.SECONDS)
    }

    private fun waitFor(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(20)
        return done()
    }

    @Test
    fun sendsSplashScreenEventOnceAndRecordsKey() {
        assertEquals("event_id=1&device_id=900150983cd24fb0d6963f7d28e17f72&platform=1&version=1.0&player_id=" +
            "&progress=splashScreen&release=1&device_model=Robolectric&type_device=2", send())
        assertTrue(waitFor { prefs.getInt(key, 0) == 1 })
        // With the in-memory flag cleared, the stored key alone must stop the second send.
        assertNull(send(1))
    }

    @Test
    fun errorAnswerLeavesKeyAbsentAndIsNotRetriedInProcess() {
        code = 500
        send()
        assertTrue(waitFor { ShadowLog.getLogsForTag("UserExperienceAnalytics").any { it.msg.startsWith("Error send user experience, code: 500") } })
        assertFalse(prefs.contains(key))
        // This call keeps the flag, so one second with no body shows the flag blocks a retry after
        // a failure.
        UserExperienceAnalytics.send(context)
        assertNull(bodies.poll(1, TimeUnit.SECONDS))
    }

    // The server answers with a body; the socket must be released once the answer is read.
    @Test
    fun connectionIsClosedAfterTheAnswer() {
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { listener ->
            System.setProperty("analytics.url", "http://127.0.0.1:${listener.localPort}/add_event_sand.php")
            // The raw socket has no handler feeding the queue, so a zero wait returns at once.
            send(0)
            listener.accept().use { socket ->
                socket.soTimeout = 10_000
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".toByteArray())
                // Reading to -1 ends only when the client closes; soTimeout turns a held
                // connection into a failure.
                while (socket.getInputStream().read() != -1) {}
            }
        }
    }

    @Test
    fun deviceNameAndReleaseFlag() {
        // A 500 answer keeps the key unset, so every send in this test goes out.
        code = 500
        ShadowBuild.setManufacturer("acme")
        ShadowBuild.setModel("Acme X1")
        assertTrue(send()!!.contains("&device_model=Acme+X1&"))
        ShadowBuild.setModel("x1")
        // A model lacking the manufacturer gets it prefixed and capitalised; spaces encode as +.
        assertTrue(send()!!.contains("&device_model=Acme+x1&"))
        val app = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!
        app.metaData.putBoolean("DeveloperBuild", true)
        assertTrue(send()!!.contains("&release=0&"))
        // An app without any meta-data is a release build.
        app.metaData = null
        assertTrue(send()!!.contains("&release=1&"))
    }
}
