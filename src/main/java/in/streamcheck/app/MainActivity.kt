/*
 * Runs a single-screen stream checker: the user enters a link or server address, the app posts it
 * with a mode to the check endpoint, and the returned JSON is shown as a status, ping gauge,
 * jitter, channel count, expiry, account label and buffering-risk verdict. A check always runs
 * when no result has been rendered yet or an email is stored; otherwise an email dialog must
 * succeed first, and its address is saved and posted in the background. Network calls run on the
 * IO dispatcher inside lifecycleScope, and their results are applied back on the main thread. Each
 * rendered check raises a stored test counter and an in-memory ad counter that decides when a
 * preloaded interstitial appears. A separate form builds an Xtream-style get.php playlist URL from
 * host, username and password, which can then be copied or shared.
 */
package `in`.streamcheck.app

import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    // ----------------------------------------------------------------
    // CONFIG
    // ----------------------------------------------------------------
    // The JVM system property streamcheck.site points the app at another server, e.g. a local one.
    private val siteBase        = System.getProperty("streamcheck.site", "https://probe.example/")
    /**
     * Both endpoints are formed by plain concatenation onto siteBase, so siteBase must end with a
     * slash; without it the path is glued straight onto the host part.
     */
    private val checkApiUrl     = "${siteBase}wp-json/probe/v1/check"
    private val subscribeApiUrl = "${siteBase}wp-json/probe/v1/subscribe"
    private val siteUrl         = siteBase

    // AdMob: an interstitial is shown every adFrequency completed checks (0 disables ads).
    private val adFrequency = 3
    /**
     * Ad unit passed to InterstitialAd.load; it is used only while adFrequency is above zero.
     */
    private val interstitialAdUnitId = "ca-app-pub-0000000000000000/0000000000"
    /**
     * Holds at most one loaded ad. The load callback sets it, and it is cleared after a failed
     * load, a dismissal or a failed show, so a non-null value means an ad is ready.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Counts rendered checks for this activity instance only; unlike test_count it is not
     * persisted, so ad timing starts over when the activity is recreated.
     */
    private var adShowCount = 0

    // Preferences
    private val prefsName = "streamcheck_prefs"
    /**
     * Incremented only after a response is rendered, so checks that never reach the server do not
     * use up the free first check.
     */
    private val keyTestCount = "test_count"
    private val keyEmail = "user_email"

    // ----------------------------------------------------------------
    // VIEWS
    // ----------------------------------------------------------------
    private lateinit var btnModeFull: Button
    private lateinit var btnModeServer: Button
    private lateinit var tvModeNote: TextView
    private lateinit var etInput: EditText
    private lateinit var btnStart: Button
    private lateinit var progressBar: ProgressBar

    private lateinit var resultsCard: LinearLayout
    private lateinit var tvVerdict: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvPing: TextView
    private lateinit var tvChannels: TextView
    private lateinit var tvJitter: TextView
    private lateinit var tvExpiry: TextView
    private lateinit var tvAccount: TextView
    private lateinit var tvOpenSite: TextView

    private lateinit var gaugeContainer: FrameLayout
    private lateinit var pingGauge: PingGaugeView
    private lateinit var tvGaugeValue: TextView
    private var idlePulseAnimator: ValueAnimator? = null

    // M3U link generator
    private lateinit var etM3uHost: EditText
    private lateinit var etM3uUser: EditText
    private lateinit var etM3uPass: EditText
    private lateinit var btnM3uGenerate: Button
    private lateinit var m3uOutputBox: LinearLayout
    private lateinit var etM3uOutput: EditText
    private lateinit var btnM3uCopy: Button
    private lateinit var btnM3uShare: Button

    /**
     * Either "full" or "server"; runCheck reads it to decide whether the input is cut down to its
     * host, and sends it as the mode parameter.
     */
    private var currentMode = "full"

    /**
     * Opened on each call under prefsName in private mode; the test counter and the stored email
     * share this one file.
     */
    private fun prefs() = getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Initialization starts with an empty completion callback; loadInterstitial below does not
        // wait for it to finish.
        MobileAds.initialize(this) {}

        // Bind views
        btnModeFull    = findViewById(R.id.btnModeFull)
        btnModeServer  = findViewById(R.id.btnModeServer)
        tvModeNote     = findViewById(R.id.tvModeNote)
        etInput        = findViewById(R.id.etInput)
        btnStart       = findViewById(R.id.btnStart)
        progressBar    = findViewById(R.id.progressBar)
        resultsCard    = findViewById(R.id.resultsCard)
        tvVerdict      = findViewById(R.id.tvVerdict)
        tvStatus       = findViewById(R.id.tvStatus)
        tvPing         = findViewById(R.id.tvPing)
        tvChannels     = findViewById(R.id.tvChannels)
        tvJitter       = findViewById(R.id.tvJitter)
        tvExpiry       = findViewById(R.id.tvExpiry)
        tvAccount      = findViewById(R.id.tvAccount)
        tvOpenSite     = findViewById(R.id.tvOpenSite)
        gaugeContainer = findViewById(R.id.gaugeContainer)
        pingGauge      = findViewById(R.id.pingGauge)
        tvGaugeValue   = findViewById(R.id.tvGaugeValue)

        etM3uHost      = findViewById(R.id.etM3uHost)
        etM3uUser      = findViewById(R.id.etM3uUser)
        etM3uPass      = findViewById(R.id.etM3uPass)
        btnM3uGenerate = findViewById(R.id.btnM3uGenerate)
        m3uOutputBox   = findViewById(R.id.m3uOutputBox)
        etM3uOutput    = findViewById(R.id.etM3uOutput)
        btnM3uCopy     = findViewById(R.id.btnM3uCopy)
        btnM3uShare    = findViewById(R.id.btnM3uShare)

        btnModeFull.setOnClickListener   { setMode("full") }
        btnModeServer.setOnClickListener { setMode("server") }
        btnStart.setOnClickListener      { onStartTapped() }
        tvOpenSite.setOnClickListener    { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(siteUrl))) }

        btnM3uGenerate.setOnClickListener { onGenerateM3uTapped() }
        btnM3uCopy.setOnClickListener     { copyM3uLink() }
        btnM3uShare.setOnClickListener    { shareM3uLink() }

        // Preloads an ad before any check so that one can be ready when adShowCount reaches
        // adFrequency; setMode("full") then applies the default styling and hint.
        loadInterstitial()
        setMode("full")
        startIdlePulse()
    }

    /**
     * The idle pulse repeats without end, so it is cancelled here to keep its listener from
     * touching pingGauge after destruction.
     */
    override fun onDestroy() {
        idlePulseAnimator?.cancel()
        super.onDestroy()
    }

    // ----------------------------------------------------------------
    // MODE SWITCHING
    // ----------------------------------------------------------------
    private fun setMode(mode: String) {
        // Any value other than "full" takes the server branch.
        currentMode = mode
        if (mode == "full") {
            btnModeFull.setBackgroundResource(R.drawable.bg_mode_selected)
            btnModeFull.setTextColor(0xFF0A0E1A.toInt())
            btnModeServer.setBackgroundColor(0x00000000)
            btnModeServer.setTextColor(0xFF7C88AB.toInt())
            etInput.hint = "Enter your M3U link or panel URL…"
            tvModeNote.text = "Paste your M3U link or panel URL for the full check — ping, expiry, channels, and connections."
        } else {
            btnModeServer.setBackgroundResource(R.drawable.bg_mode_selected)
            btnModeServer.setTextColor(0xFF0A0E1A.toInt())
            btnModeFull.setBackgroundColor(0x00000000)
            btnModeFull.setTextColor(0xFF7C88AB.toInt())
            etInput.hint = "Enter just your server address, e.g. http://example.com:8080"
            tvModeNote.text = "Server Only checks ping and status with no login required — nothing but the server address is ever sent."
        }
    }

    // ----------------------------------------------------------------
    // FIRST CHECK FREE, THEN EMAIL REQUIRED
    // ----------------------------------------------------------------
    private fun onStartTapped() {
        // This only checks that the trimmed input is not empty; runCheck re-reads the field itself
        // rather than taking this value.
        val rawInput = etInput.text.toString().trim()
        if (rawInput.isEmpty()) {
            Toast.makeText(this, "Enter a link or server address first", Toast.LENGTH_SHORT).show()
            return
        }

        val count = prefs().getInt(keyTestCount, 0)
        val hasEmail = !prefs().getString(keyEmail, null).isNullOrBlank()

        // Example: on a fresh install count is 0, so the first tap runs directly; after one
        // rendered result count is 1, and with no stored email the dialog appears instead.
        if (count == 0 || hasEmail) {
            runCheck()
        } else {
            showEmailDialog()
        }
    }

    /**
     * Builds the email prompt in code. A valid address is saved, posted in the background and
     * followed at once by a check, while an invalid one reopens the prompt.
     */
    private fun showEmailDialog() {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            hint = "you@example.com"
        }
        // Converts 16dp to pixels, e.g. 16 × 2.0 = 32px on a density-2.0 screen, giving 32px side
        // padding and 16px top padding.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val container = LinearLayout(this).apply {
            setPadding(pad, pad / 2, pad, 0)
            addView(input)
        }

        // Back press and outside taps do not close it, so it ends only through Continue or Cancel;
        // Cancel just dismisses it without running a check.
        AlertDialog.Builder(this)
            .setTitle("One more thing")
            .setMessage("Your first check was free. For further checks, enter your email once — we'll remember it after that.")
            .setView(container)
            .setCancelable(false)
            .setPositiveButton("Continue") { dialog, _ ->
                val email = input.text.toString().trim()
                // The whole trimmed string must match the pattern; an empty entry fails and takes
                // the retry branch.
                val valid = Patterns.EMAIL_ADDRESS.matcher(email).matches()
                if (valid) {
                    // Saved before the network post, so later checks skip the dialog even if
                    // submitEmail never reaches the server.
                    prefs().edit().putString(keyEmail, email).apply()
                    submitEmail(email)
                    runCheck()
                } else {
                    Toast.makeText(this, "Enter a valid email address", Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                    // Each retry builds a new dialog with an empty field; the loop ends only on a
                    // valid address or Cancel.
                    showEmailDialog()  // ask again until they enter a valid one
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Posts the address form-encoded to the subscribe endpoint on the IO dispatcher; the caller
     * does not wait, so the check starts alongside it.
     */
    private fun submitEmail(email: String) {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    val conn = (URL(subscribeApiUrl).openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                        doOutput = true
                        connectTimeout = 10000
                        readTimeout = 10000
                    }
                    // URLEncoder escapes reserved characters, e.g. a+b@c becomes a%2Bb%40c, so the
                    // address survives as a single form field.
                    val body = "email=${URLEncoder.encode(email, "UTF-8")}"
                    OutputStreamWriter(conn.outputStream).use { it.write(body) }
                    // Reading responseCode makes the connection finish the exchange and wait for
                    // the server's reply; the value itself is discarded.
                    conn.responseCode  // fire-and-forget; the response is not inspected
                } catch (e: Exception) {
                    // Failures are ignored so the check itself is never affected.
                }
            }
        }
    }

    // ----------------------------------------------------------------
    // API CALL + RESULT RENDERING
    // ----------------------------------------------------------------
    private fun runCheck() {
        // Re-read here so the check uses the field's contents at the moment it starts, including
        // when it is launched from the email dialog.
        val rawInput = etInput.text.toString().trim()
        // In server mode only the scheme, host and port leave the device; full mode sends the text
        // unchanged.
        val urlToSend = if (currentMode == "server") stripToHost(rawInput) else rawInput

        // The pulse stops here for good, since startIdlePulse is called only from onCreate.
        stopIdlePulse()
        progressBar.visibility = View.VISIBLE
        resultsCard.visibility = View.GONE
        gaugeContainer.visibility = View.VISIBLE
        pingGauge.reset()
        tvGaugeValue.text = "0"
        // Disabling the button keeps a second tap from starting a parallel request while this one
        // is pending.
        btnStart.isEnabled = false
        btnStart.text = "Testing…"

        lifecycleScope.launch {
            // callApi blocks on the IO dispatcher; the rest of this block resumes on the main
            // thread, where the view updates below run.
            val json = withContext(Dispatchers.IO) { callApi(urlToSend, currentMode) }

            progressBar.visibility = View.GONE
            btnStart.isEnabled = true
            btnStart.text = "Start Test"

            // null stands for every failure in callApi (no connection, timeout, or a body that is
            // not JSON), and both counters are left unchanged.
            if (json == null) {
                Toast.makeText(this@MainActivity, "Couldn't reach StreamCheck. Check your connection.", Toast.LENGTH_LONG).show()
                return@launch
            }

            renderResult(json)
            // Counted after rendering, so a result that was shown counts even when its status is
            // offline.
            prefs().edit().putInt(keyTestCount, prefs().getInt(keyTestCount, 0) + 1).apply()

            // Example with adFrequency 3: after the 3rd, 6th and 9th rendered checks the count
            // divides by 3, and an ad is shown if one has loaded.
            adShowCount += 1
            maybeShowInterstitial()
        }
    }

    private fun stripToHost(input: String): String {
        return try {
            val withScheme = if (Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(input)) input else "http://$input"
            val u = URL(withScheme)
            // URL.port is -1 when no port was written, so no port is added then; an explicit port
            // such as :80 is kept.
            val port = if (u.port != -1) ":${u.port}" else ""
            "${u.protocol}://${u.host}$port"
        } catch (e: Exception) {
            input
        }
    }

    /**
     * Posts url and mode form-encoded and parses the reply as a JSONObject, returning null on any
     * exception. It does blocking I/O, so it must be called off the main thread, as runCheck does.
     */
    private fun callApi(url: String, mode: String): JSONObject? {
        return try {
            val conn = (URL(checkApiUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                doOutput = true
                connectTimeout = 15000
                readTimeout = 20000
            }
            val body = "url=${URLEncoder.encode(url, "UTF-8")}&mode=${URLEncoder.encode(mode, "UTF-8")}"
            OutputStreamWriter(conn.outputStream).use { it.write(body) }

            val code = conn.responseCode
            // Replies outside 200..299 are still read and parsed, so a JSON error body with status
            // and reason reaches renderResult; a null errorStream ends in the catch.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = BufferedReader(InputStreamReader(stream)).use { it.readText() }
            JSONObject(text)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Maps the check JSON onto the results card. Each field is optional, and missing or JSON-null
     * values show as "--", except channels, which shows N/A for online results.
     */
    private fun renderResult(data: JSONObject) {
        resultsCard.visibility = View.VISIBLE

        val status  = data.optString("status", "offline")
        // isNull is true for both absent keys and JSON null, so ping stays null rather than 0; a
        // non-numeric value still reads as 0 through optInt.
        val ping    = if (data.isNull("ping")) null else data.optInt("ping")
        val jitter  = if (data.isNull("jitter")) null else data.optInt("jitter")
        val channels = if (data.isNull("channels")) null else data.optInt("channels")

        // Gauge fill: ping 0ms = full arc, ping 600ms+ = empty arc. Falls back
        // to an empty gauge when the API returned null ping.
        val gaugeFull = 600f
        // Example: ping 150 gives 1 - 150/600 = 0.75 of the arc; ping 900 gives -0.5, which is
        // clamped to 0.
        val gaugeProgress = when {
            ping != null -> (1f - (ping / gaugeFull)).coerceIn(0f, 1f)
            else -> 0f
        }
        pingGauge.animateTo(gaugeProgress)
        // A missing ping animates the number to 0, while tvPing below shows "--" for the same
        // case.
        animateGaugeNumber(ping ?: 0)

        if (status == "online") {
            tvStatus.text = "Online"
            tvStatus.setTextColor(0xFF34D399.toInt())
        } else {
            val reason = data.optString("reason", "")
            // Any reason other than the four known codes, including an absent one, shows as
            // Offline.
            tvStatus.text = when (reason) {
                "not_found"   -> "Not found"
                "timeout"     -> "Timed out"
                "blocked"     -> "Blocked"
                "invalid_url" -> "Invalid URL"
                else          -> "Offline"
            }
            tvStatus.setTextColor(0xFFF87171.toInt())
        }

        tvPing.text     = ping?.let { "$it ms" } ?: "--"
        tvChannels.text = channels?.toString() ?: if (status == "online") "N/A" else "--"
        tvJitter.text   = jitter?.let { "$it ms" } ?: "--"

        // The block runs only when xtream is an object; optJSONObject returns null for any other
        // value type, which skips it as well.
        val xtream = if (data.isNull("xtream")) null else data.optJSONObject("xtream")
        var expirySet = false
        var accountSet = false
        xtream?.let {
            if (!it.isNull("days_left")) {
                tvExpiry.text = "${it.optInt("days_left")} days"
                expirySet = true
            }
            if (!it.isNull("account_status")) {
                var label = it.optString("account_status")
                // The suffix needs is_trial to be present and true, e.g. account_status Active
                // with is_trial true shows "Active (Trial)".
                if (!it.isNull("is_trial") && it.optBoolean("is_trial")) label += " (Trial)"
                tvAccount.text = label
                accountSet = true
            }
        }
        // These flags make sure values left over from a previous result are cleared when this
        // response lacks them.
        if (!expirySet) tvExpiry.text = "--"
        if (!accountSet) tvAccount.text = "--"

        // Verdict band: Low / Medium / High buffering risk
        val j = jitter ?: 0
        // A missing ping becomes 9999, so an online result without a ping falls into High; a
        // missing jitter counts as 0.
        val p = ping ?: 9999
        // Bands are tested in order and both limits must hold: ping 100 with jitter 50 fails Low
        // (50 > 30) but meets Medium, and ping 200 with jitter 20 is Medium.
        tvVerdict.text = when {
            status != "online" -> "Could not reach this link — check the address and try again."
            p <= 150 && j <= 30 -> "Low buffering risk — this connection looks stable."
            p <= 300 && j <= 80 -> "Medium buffering risk — mostly workable, occasional stutter possible."
            else -> "High buffering risk — expect noticeable freezing."
        }
    }

    // ----------------------------------------------------------------
    // ADS
    // ----------------------------------------------------------------
    private fun loadInterstitial() {
        // A non-positive adFrequency turns off both loading and showing.
        if (adFrequency <= 0) return
        InterstitialAd.load(
            this,
            interstitialAdUnitId,
            AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                // Only the newest loaded ad is kept; a failed load leaves the slot empty, and
                // maybeShowInterstitial tries again after the next check.
                override fun onAdLoaded(ad: InterstitialAd) { interstitialAd = ad }
                override fun onAdFailedToLoad(error: LoadAdError) { interstitialAd = null }
            }
        )
    }

    private fun maybeShowInterstitial() {
        if (adFrequency <= 0) return
        // An ad shows only on a multiple of adFrequency and only if one is ready; a due turn with
        // no ad loaded is skipped, not deferred.
        if (adShowCount % adFrequency == 0 && interstitialAd != null) {
            // The callback clears the reference and loads a replacement after the ad closes or
            // fails to show, because an interstitial can be shown only once.
            interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    interstitialAd = null
                    loadInterstitial()
                }
                override fun onAdFailedToShowFullScreenContent(error: AdError) {
                    interstitialAd = null
                    loadInterstitial()
                }
            }
            interstitialAd?.show(this)
        } else if (interstitialAd == null) {
            // Reached on turns that are not due, or that are due with nothing loaded; a loaded ad
            // is kept for its turn.
            loadInterstitial() // preload the next one
        }
    }

    // ----------------------------------------------------------------
    // ANIMATION HELPERS
    // ----------------------------------------------------------------
    private fun animateGaugeNumber(target: Int) {
        // Counts the gauge label up from 0 to the ping over 700 ms, slowing toward the end; a
        // target of 0 just shows 0.
        ValueAnimator.ofInt(0, target).apply {
            duration = 700
            interpolator = DecelerateInterpolator()
            addUpdateListener { tvGaugeValue.text = (it.animatedValue as Int).toString() }
            start()
        }
    }

    private fun startIdlePulse() {
        idlePulseAnimator?.cancel()
        // Swings the gauge alpha between 0.45 and 1 and back every 1.1 s until cancelled; any
        // previous animator is cancelled first, so only one runs.
        idlePulseAnimator = ValueAnimator.ofFloat(0.45f, 1f).apply {
            duration = 1100
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { pingGauge.alpha = it.animatedValue as Float }
            start()
        }
    }

    /**
     * Alpha is reset because cancelling leaves the gauge at whatever partial alpha the pulse had
     * reached.
     */
    private fun stopIdlePulse() {
        idlePulseAnimator?.cancel()
        pingGauge.alpha = 1f
    }

    // ----------------------------------------------------------------
    // M3U LINK GENERATION — username/password Xtream format
    // ----------------------------------------------------------------
    private fun buildM3uUrl(): String? {
        // Trailing slashes are trimmed so that appending /get.php never produces a double slash.
        var host = etM3uHost.text.toString().trim().trimEnd('/')
        val user = etM3uUser.text.toString().trim()
        val pass = etM3uPass.text.toString().trim()
        if (host.isEmpty() || user.isEmpty() || pass.isEmpty()) return null
        if (!Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(host)) host = "http://$host"
        // Credentials are URL-encoded, e.g. user "a b" becomes a+b and password p&w becomes p%26w,
        // so they cannot break the query string; the host is not encoded.
        val encUser = URLEncoder.encode(user, "UTF-8")
        val encPass = URLEncoder.encode(pass, "UTF-8")
        return "$host/get.php?username=$encUser&password=$encPass&type=m3u_plus&output=ts"
    }

    /**
     * When a field is missing, each empty one gets a Required error, and any earlier output is
     * left as it was.
     */
    private fun onGenerateM3uTapped() {
        val url = buildM3uUrl()
        if (url == null) {
            listOf(etM3uHost, etM3uUser, etM3uPass).forEach {
                if (it.text.toString().trim().isEmpty()) it.error = "Required"
            }
            return
        }
        etM3uOutput.setText(url)
        m3uOutputBox.visibility = View.VISIBLE
    }

    /**
     * Copies the output field's current text; an empty field is ignored.
     */
    private fun copyM3uLink() {
        val text = etM3uOutput.text.toString()
        if (text.isEmpty()) return
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("M3U Link", text))
        Toast.makeText(this, "Copied to clipboard", Toast.LENGTH_SHORT).show()
    }

    /**
     * Sends the link as plain text through the system chooser, which lets the user pick the
     * receiving app; an empty field does nothing.
     */
    private fun shareM3uLink() {
        val text = etM3uOutput.text.toString()
        if (text.isEmpty()) return
        val share = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        startActivity(Intent.createChooser(share, "Share M3U link"))
    }
}
