/*
 * Checks MainActivity's own screen with no backend: the start state, the mode switch texts, the
 * M3U link builder's encoding and field checks, the copy, share and open-site actions, and that
 * destroying the activity stops the gauge's idle pulse. JUnit builds a new instance for each test,
 * so each test gets its own activity created through setup.
 */
package `in`.streamcheck.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup takes the activity through create, start and resume, so its views exist and are
     * attached.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun tap(id: Int) = activity.findViewById<View>(id).performClick()
    private fun type(id: Int, value: String) = activity.findViewById<EditText>(id).setText(value)

    @Test
    fun startShowsFullModeAndPulsesTheGauge() {
        // Reads every static field of R.id by reflection and requires a view for each id, so an id
        // defined in resources but absent from this activity's layout fails the test.
        R.id::class.java.fields.forEach { assertNotNull(it.name, activity.findViewById<View>(it.getInt(null))) }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.resultsCard).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.m3uOutputBox).visibility)
        assertEquals("Enter your M3U link or panel URL…", activity.findViewById<EditText>(R.id.etInput).hint)
        assertTrue(text(R.id.tvModeNote).startsWith("Paste your M3U link"))

        // The idle pulse fades the gauge between 0.45 and 1 (Robolectric caps its repeats).
        assertTrue(activity.findViewById<View>(R.id.pingGauge).alpha < 1f)
    }

    @Test
    fun destroyStopsThePulse() {
        ShadowChoreographer.setPaused(true) // frames run only as the clock is moved
        // Built after pausing, so the pulse's frames advance only as idleFor moves the clock.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val gauge = controller.get().findViewById<View>(R.id.pingGauge)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        controller.destroy()
        // The alpha taken right after destroy must be unchanged 300 ms later, showing the pulse
        // stopped at destroy.
        val alpha = gauge.alpha
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(alpha, gauge.alpha)
    }

    @Test
    fun modeSwitchChangesHintAndNote() {
        tap(R.id.btnModeServer)
        assertEquals("Enter just your server address, e.g. http://example.com:8080", activity.findViewById<EditText>(R.id.etInput).hint)
        assertTrue(text(R.id.tvModeNote).startsWith("Server Only checks ping"))
        tap(R.id.btnModeFull)
        assertEquals("Enter your M3U link or panel URL…", activity.findViewById<EditText>(R.id.etInput).hint)
        assertTrue(text(R.id.tvModeNote).startsWith("Paste your M3U link"))
    }

    @Test
    fun m3uLinkIsEncodedAndEmptyFieldsAreFlagged() {
        type(R.id.etM3uHost, "panel.example:8080/")
        type(R.id.etM3uPass, "p+ss")
        tap(R.id.btnM3uGenerate)
        assertNull(activity.findViewById<EditText>(R.id.etM3uHost).error)
        // Only the empty username is marked, and the output box stays hidden while it is empty.
        assertEquals("Required", activity.findViewById<EditText>(R.id.etM3uUser).error)
        assertNull(activity.findViewById<EditText>(R.id.etM3uPass).error)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.m3uOutputBox).visibility)

        type(R.id.etM3uUser, "a&b c")
        tap(R.id.btnM3uGenerate)
        // Form encoding turns "&" into %26, the space into "+" and the password's "+" into %2B, so
        // the values cannot split the query.
        assertEquals("http://panel.example:8080/get.php?username=a%26b+c&password=p%2Bss&type=m3u_plus&output=ts",
            text(R.id.etM3uOutput))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.m3uOutputBox).visibility)
    }

    @Test
    fun copyShareAndOpenSite() {
        val link = "http://panel.example/get.php?username=u&password=p&type=m3u_plus&output=ts"
        // Typed straight into the output field, so copy and share take that field's text, not a
        // generated link.
        type(R.id.etM3uOutput, link)
        tap(R.id.btnM3uCopy)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast())

        tap(R.id.btnM3uShare)
        // nextStartedActivity hands back started intents one at a time in order, so the share
        // chooser comes first and the site view next.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT))

        tap(R.id.tvOpenSite)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://probe.example/", view.dataString)
    }
}
