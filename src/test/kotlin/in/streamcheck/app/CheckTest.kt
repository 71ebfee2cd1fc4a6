/*
 * Drives MainActivity under Robolectric against two backends chosen through the "streamcheck.site"
 * system property: the ProbeServer script, started as a separate java process on a free port,
 * which probes a local HttpServer posing as an IPTV panel, and a second local HttpServer that
 * answers each posted check with the next JSON queued in replies. The servers start once for the
 * class and stop after it, and the request lists are emptied before each test. A check types into
 * etInput, clicks btnStart and pumps the main looper until btnStart is enabled again, then reads
 * TextViews, toasts, dialogs, shared preferences and logs.
 */
package `in`.streamcheck.app

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue

/** The checks against ProbeServer (started as the README says) and a test-local IPTV panel. */
@RunWith(RobolectricTestRunner::class)
class CheckTest {
    companion object {
        /**
         * Binds port 0 so the system picks a free port, then closes the socket so ProbeServer can
         * bind that number itself.
         */
        private val freePort = ServerSocket(0).use { it.localPort }
        private val probeSite = "http://127.0.0.1:$freePort/"
        /**
         * The probe's reader thread and the HTTP server threads add to these while tests read
         * them, hence copy-on-write lists; probeOut is searched for the startup line and for
         * "subscribed: " lines.
         */
        private val probeOut = CopyOnWriteArrayList<String>()
        private val panelRequests = CopyOnWriteArrayList<String>()
        /**
         * Each request to the api server takes the head of this queue; an empty queue makes it
         * answer "{}".
         */
        private val replies = LinkedBlockingQueue<String>()
        private val apiRequests = CopyOnWriteArrayList<String>()
        private lateinit var probe: Process
        private lateinit var panel: HttpServer
        private lateinit var api: HttpServer

        /**
         * Listens on loopback with port 0, so the real port is read back later from address; every
         * path gets status 200 and the string from answer, with its byte count as the length.
         */
        private fun serve(answer: (HttpExchange) -> String) =
            HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/") { ex ->
                    val out = answer(ex).toByteArray()
                    ex.sendResponseHeaders(200, out.size.toLong())
                    ex.responseBody.use { it.write(out) }
                }
                start()
            }

        @BeforeClass @JvmStatic
        fun startServers() {
            // Runs ProbeServer.java in source-file mode with the current JVM's java launcher;
            // stderr is merged, so compile or bind errors also land in probeOut.
            probe = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/probe/ProbeServer.java", "$freePort")
                .redirectErrorStream(true).start()
            Thread { probe.inputStream.bufferedReader().forEachLine { probeOut += it } }.start()
            // Thirty days and one hour ahead in epoch seconds; ProbeServer floors (exp - now) /
            // 86400, so while less than an hour passes the result stays 30, e.g. (2595600 - 5) /
            // 86400 floors to 30 and tvExpiry reads "30 days".
            val expires = System.currentTimeMillis() / 1000 + 30 * 86400 + 3600
            // get.php answers an M3U with two #EXTINF entries, giving 2 channels; player_api.php
            // answers status Active with is_trial "1", shown as "Active (Trial)".
            panel = serve { ex ->
                panelRequests += ex.requestURI.toString()
                when (ex.requestURI.path) {
                    "/get.php" -> "#EXTM3U\n#EXTINF:-1,One\nhttp://tv/1.ts\n#EXTINF:-1,Two\nhttp://tv/2.ts\n"
                    "/player_api.php" -> """{"user_info":{"status":"Active","exp_date":"$expires","is_trial":"1"},"server_info":{}}"""
                    else -> "ok"
                }
            }
            // Records each raw form body, so tests can assert whether the app posted at all.
            api = serve { ex -> apiRequests += ex.requestBody.readBytes().decodeToString(); replies.poll() ?: "{}" }
            val end = System.nanoTime() + 30_000_000_000
            // Gives the probe up to 30 seconds to print its listening line; on timeout setup goes
            // on, and tests on probeSite then fail in their own waits.
            while (probeOut.none { it.startsWith("ProbeServer listening") } && System.nanoTime() < end) Thread.sleep(50)
        }

        @AfterClass @JvmStatic
        fun stopServers() {
            probe.destroy()
            panel.stop(0)
            api.stop(0)
        }
    }

    /**
     * No trailing slash, so paths such as /get.php can be appended; apiSite and probeSite end in
     * one.
     */
    private val panelSite get() = "http://127.0.0.1:${panel.address.port}"
    private val apiSite get() = "http://127.0.0.1:${api.address.port}/"
    private lateinit var activity: MainActivity

    @Before
    fun clear() {
        // replies is not cleared here; each test that queues replies consumes them with its own
        // checks.
        panelRequests.clear()
        apiRequests.clear()
        ShadowLog.clear()
    }

    private fun open(site: String, email: String? = null) {
        System.setProperty("streamcheck.site", site)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // putString with null removes the key, so open without an email leaves no stored address;
        // commit writes synchronously before the test goes on.
        activity.getSharedPreferences("streamcheck_prefs", Context.MODE_PRIVATE).edit().putString("user_email", email).commit()
    }

    /**
     * Polls done, running every pending main-looper task between polls so results posted back to
     * the main thread arrive; fails with "timed out" after 30 seconds.
     */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.nanoTime() + 30_000_000_000
        while (!done()) {
            assertTrue("timed out", System.nanoTime() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Types the input, taps Start and waits for the check to end, animations included. */
    private fun check(input: String) {
        activity.findViewById<EditText>(R.id.etInput).setText(input)
        activity.findViewById<View>(R.id.btnStart).performClick()
        waitUntil { activity.findViewById<Button>(R.id.btnStart).isEnabled }
        // Moves the looper clock a second so the gauge's 700 ms animation reaches its target
        // before values are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun press(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        // Runs whatever the click handler posted to the main looper, so its effect is visible when
        // press returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun fullCheckShowsTheProbedLink() {
        open(probeSite)
        check("$panelSite/get.php?username=u&password=p&type=m3u_plus")
        assertEquals("Online", text(R.id.tvStatus))
        // tvPing reads like "120 ms"; the number is kept to check the gauge against it.
        val ping = text(R.id.tvPing).removeSuffix(" ms").toInt()
        assertTrue(text(R.id.tvJitter).matches(Regex("\\d+ ms")))
        assertEquals("2", text(R.id.tvChannels))
        assertEquals("30 days", text(R.id.tvExpiry))
        assertEquals("Active (Trial)", text(R.id.tvAccount))
        assertTrue(text(R.id.tvVerdict).endsWith("buffering risk — this connection looks stable."))
        // Gauge fill falls linearly with ping over 600 ms, e.g. 120 ms gives 1 - 0.2 = 0.8.
        assertEquals(1f - ping / 600f, activity.findViewById<PingGaugeView>(R.id.pingGauge).progress, 0.001f)
        assertEquals(ping.toString(), text(R.id.tvGaugeValue))
        // Alpha back at 1 shows the idle pulse no longer dims the gauge after a check.
        assertEquals(1f, activity.findViewById<View>(R.id.pingGauge).alpha)
    }

    @Test
    fun serverOnlySendsTheHostAlone() {
        open(probeSite)
        // In server mode the panel must see only requests for "/", so the path and query were
        // dropped before probing, and the full-mode fields stay N/A and --.
        activity.findViewById<View>(R.id.btnModeServer).performClick()
        check("$panelSite/get.php?username=u&password=p")
        assertEquals("Online", text(R.id.tvStatus))
        assertTrue(panelRequests.isNotEmpty())
        assertTrue(panelRequests.toString(), panelRequests.all { it == "/" })
        assertEquals("N/A", text(R.id.tvChannels))
        assertEquals("--", text(R.id.tvAccount))
    }

    @Test
    fun emptyInputAndNoServerLeaveTheFreeCheck() {
        open(apiSite)
        // Empty input must stop at a toast without posting to the api.
        check("")
        assertEquals("Enter a link or server address first", ShadowToast.getTextOfLatestToast())
        assertTrue(apiRequests.isEmpty())

        // Points the site at a port just bound and released, so nothing listens there and the post
        // fails; the results card stays hidden and test_count stays 0.
        open(site = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
        check("http://panel.example/")
        assertEquals("Couldn't reach StreamCheck. Check your connection.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.resultsCard).visibility)
        assertEquals(0, activity.getSharedPreferences("streamcheck_prefs", Context.MODE_PRIVATE).getInt("test_count", 0))
    }

    @Test
    fun resultRules() {
        open(apiSite, "me@example.com")
        // From the cases below: ping 150 with jitter 30 is still low risk while jitter 31 is
        // medium, ping 300 with jitter 80 is medium and 301 is high, a missing ping counts as
        // high, and each offline reply gives the unreachable verdict with its reason mapped to a
        // label.
        val stable = "Low buffering risk — this connection looks stable."
        val medium = "Medium buffering risk — mostly workable, occasional stutter possible."
        val high = "High buffering risk — expect noticeable freezing."
        val unreachable = "Could not reach this link — check the address and try again."
        // reply -> status, ping, channels, expiry, account, verdict
        listOf(
            """{"status":"offline","reason":"not_found"}""" to listOf("Not found", "--", "--", "--", "--", unreachable),
            """{"status":"offline","reason":"timeout","ping":40}""" to listOf("Timed out", "40 ms", "--", "--", "--", unreachable),
            """{"status":"offline","reason":"blocked"}""" to listOf("Blocked", "--", "--", "--", "--", unreachable),
            """{"status":"offline","reason":"invalid_url"}""" to listOf("Invalid URL", "--", "--", "--", "--", unreachable),
            """{"status":"offline","reason":"gone"}""" to listOf("Offline", "--", "--", "--", "--", unreachable),
            """{"status":"online","ping":150,"jitter":30,"channels":0,"xtream":{"days_left":5,"account_status":"Active","is_trial":false}}"""
                to listOf("Online", "150 ms", "0", "5 days", "Active", stable),
            """{"status":"online","ping":150,"jitter":31}""" to listOf("Online", "150 ms", "N/A", "--", "--", medium),
            """{"status":"online","ping":300,"jitter":80,"xtream":null}""" to listOf("Online", "300 ms", "N/A", "--", "--", medium),
            """{"status":"online","ping":301,"jitter":0}""" to listOf("Online", "301 ms", "N/A", "--", "--", high),
            """{"status":"online","jitter":0}""" to listOf("Online", "--", "N/A", "--", "--", high),
        ).forEach { (reply, expected) ->
            replies += reply
            check("http://panel.example/")
            // Each case runs one check that consumes exactly its queued reply; the raw reply is
            // the assertion message, so a failing case names itself.
            assertEquals(reply, expected, listOf(R.id.tvStatus, R.id.tvPing, R.id.tvChannels, R.id.tvExpiry, R.id.tvAccount, R.id.tvVerdict).map(::text))
        }
    }

    @Test
    fun emailGateAsksOnceForAValidAddress() {
        open(probeSite)
        // No email is stored, yet the first check runs with no dialog; the gate appears only from
        // the second Start on.
        check("$panelSite/")
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())

        activity.findViewById<View>(R.id.btnStart).performClick()
        val first = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(first).view as LinearLayout).getChildAt(0).let { (it as EditText).setText("not-an-email") }
        // An invalid address gives a toast and a new dialog rather than keeping the old one open.
        press(first, AlertDialog.BUTTON_POSITIVE)
        assertEquals("Enter a valid email address", ShadowToast.getTextOfLatestToast())
        val second = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertNotSame(first, second)
        assertTrue(second.isShowing)

        panelRequests.clear()
        // Cancelling re-enables Start without the check running, which the empty panelRequests
        // shows.
        press(second, AlertDialog.BUTTON_NEGATIVE)
        assertTrue(activity.findViewById<Button>(R.id.btnStart).isEnabled)
        assertTrue(panelRequests.isEmpty())

        activity.findViewById<View>(R.id.btnStart).performClick()
        val third = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(third).view as LinearLayout).getChildAt(0).let { (it as EditText).setText("me+tv@example.com") }
        // A plus in the address is accepted and stored as typed, and the check then runs.
        press(third, AlertDialog.BUTTON_POSITIVE)
        waitUntil { activity.findViewById<Button>(R.id.btnStart).isEnabled }
        assertEquals("me+tv@example.com",
            activity.getSharedPreferences("streamcheck_prefs", Context.MODE_PRIVATE).getString("user_email", null))
        assertTrue(panelRequests.isNotEmpty())
        // The probe prints the decoded form field, so the plus survived the app's encoding.
        waitUntil { "subscribed: me+tv@example.com" in probeOut }
    }

    @Test
    fun everyThirdCheckShowsAnInterstitial() {
        open(apiSite, "me@example.com")
        repeat(3) {
            // The ads stub logs "Interstitial ... shown" under tag Ads; none may appear before the
            // third check ends, and exactly one after it.
            assertTrue(ShadowLog.getLogsForTag("Ads").none { it.msg.contains("shown") })
            replies += """{"status":"online","ping":20,"jitter":1}"""
            check("http://panel.example/")
        }
        assertEquals(1, ShadowLog.getLogsForTag("Ads").count { it.msg.contains("shown") })
    }
}
