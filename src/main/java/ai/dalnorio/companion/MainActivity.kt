package ai.dalnorio.companion

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.MediaStore
import android.provider.Settings
import android.speech.RecognizerIntent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

import java.io.InputStream
import java.util.concurrent.Future

import org.json.JSONObject

/**
 * The control panel: permission setup, the bubble toggle, and the full
 * checker for quick paste checks.
 */
class MainActivity : Activity() {

    companion object {
        const val EXTRA_RESULT = "result_json"   // show this result straight away
        const val EXTRA_FOCUS = "focus_input"    // focus the input box
        const val EXTRA_SCREEN = "screen"        // open a specific screen
        private const val PICK_IMAGE = 11
        private const val PICK_QR = 12
        private const val VOICE = 13
        private const val PERM_MEDIA = 14
        private const val PERM_MIC = 15
        private const val PICK_PROOF = 16
    }

    var onProof: ((Uri) -> Unit)? = null

    // ── checker panel ──
    private lateinit var input: EditText
    private lateinit var status: TextView
    private lateinit var result: TextView
    private lateinit var progress: ProgressBar
    private lateinit var analyze: Button

    // ── control panel ──
    private lateinit var toggle: Button
    private lateinit var permInfo: TextView
    private lateinit var bot: BotView

    private var kind = "message"
    private var request: Future<*>? = null
    private var voice: Voice? = null
    private var wantsEnable = false
    private var stepped = false   // a permission result took the walk's step before this resume

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        input = findViewById(R.id.input)
        status = findViewById(R.id.status)
        result = findViewById(R.id.result)
        progress = findViewById(R.id.progress)
        analyze = findViewById(R.id.analyze)
        toggle = findViewById(R.id.toggle)
        permInfo = findViewById(R.id.perm_info)
        bot = findViewById(R.id.bot)

        bot.setOnClickListener {
            bot.mood = BotView.Mood.ACTIVE
            input.requestFocus()
        }
        toggle.setOnClickListener { onToggle() }
        // The bubble button summons the bubble; if it isn't out yet, it walks
        // the user through permissions first.
        findViewById<View>(R.id.fab).setOnClickListener {
            // Only when the bubble is enabled, running and on-screen does the button just move the
            // task back. Otherwise it starts the permission walkthrough.
            if (Prefs.enabled(this) && FloatingService.running && !FloatingService.hidden) {
                goHome() // bubble is already out — just step aside
            } else {
                activate()
            }
        }
        findViewById<View>(R.id.settings).setOnClickListener {
            Oem.openPermissionScreen(this)
        }

        // ── checker panel wiring ──
        findViewById<View>(R.id.paste).setOnClickListener { paste() }
        findViewById<View>(R.id.pick).setOnClickListener {
            startActivityForResult(
                Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE), PICK_IMAGE)
        }
        analyze.setOnClickListener { runCheck() }

        // Show the last recorded crash once, then clear it.
        val crash = getSharedPreferences("dalnorio", MODE_PRIVATE).getString("lastCrash", null)
        // Shown once: the key is removed after it is read.
        if (crash != null) {
            status.text = getString(R.string.last_error, crash)
            getSharedPreferences("dalnorio", MODE_PRIVATE).edit().remove("lastCrash").apply()
        }

        // First ever open: introduce the bot by name.
        if (Bot.get(this, "name").isBlank() && intent?.getStringExtra(EXTRA_SCREEN) == null) {
            bot.post { Screens.name(this) {} }
        }
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces getIntent() so later reads see this intent, not the one that first started the
        // activity.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // While the walkthrough is active, resuming only advances it. Service start, toggle
        // refresh and claim recovery are skipped until it finishes.
        if (wantsEnable) {          // returning from a Settings page
            if (stepped) stepped = false else nextStep()
            return
        }
        // Start the service if it should be on and permissions are done.
        if (Prefs.enabled(this) && !FloatingService.running &&
            Settings.canDrawOverlays(this)) {
            FloatingService.start(this)
        }
        toggle.postDelayed({ refreshToggle() }, 300)

        // Recover pending premium claims silently.
        if (Premium.hasClaims(this)) {
            Premium.checkClaims(this) {
                Toast.makeText(this, "🎉 " + I18n.c(this, "support.codeOk"),
                    Toast.LENGTH_LONG).show()
                bot.mood = BotView.Mood.HAPPY
            }
        }
    }

    override fun onDestroy() {
        // Cancels any in-flight analysis and shuts down speech output created by sayHi.
        request?.cancel(true)
        voice?.shutdown()
        super.onDestroy()
    }

    private fun refreshToggle() {
        val on = Prefs.enabled(this) && FloatingService.running
        toggle.setText(
            if (on && FloatingService.hidden) R.string.show_bot
            else if (on) R.string.disable_bot else R.string.enable_bot)
        // The permission hint is only shown while the bubble is off.
        permInfo.visibility = if (on) View.GONE else View.VISIBLE
    }

    private fun onToggle() {
        // Bubble is off-screen but alive → bring it back instead of toggling off.
        if (Prefs.enabled(this) && FloatingService.running && FloatingService.hidden) {
            FloatingService.start(this)
            toggle.postDelayed({ refreshToggle() }, 300)
            toggle.postDelayed({ goHome() }, 900)  // let it show, then step out
            return
        }
        if (!Prefs.enabled(this) || !FloatingService.running) { activate(); return }
        FloatingService.start(this, "stop")
        Prefs.setEnabled(this, false)
        toggle.postDelayed({ refreshToggle() }, 300)
    }

    /** The single entry point to "give me the bubble": runs the permission guide
     *  in order. */
    private fun activate() {
        // The battery and maker steps are reset each time so they are offered again. The
        // notification step keeps its flag.
        wantsEnable = true
        // Fresh walkthrough every time this is pressed.
        getSharedPreferences("dalnorio", MODE_PRIVATE).edit()
            .putBoolean("askedBattery", false).putBoolean("askedOem", false).apply()
        nextStep()
    }

    /** One permission at a time: notifications → display-over-apps → battery →
     *  the maker's own extras (Xiaomi) → turn the bubble on. */
    private fun nextStep() {
        val prefs = getSharedPreferences("dalnorio", MODE_PRIVATE)
        val power = getSystemService(PowerManager::class.java)

        // Steps run in a fixed order and each returns after starting its screen or request. Since
        // wantsEnable stays true, onResume or onRequestPermissionsResult calls this again and the
        // walk resumes at the first step still unmet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !prefs.getBoolean("askedNotif", false) &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
            // The flag is saved before the request, so a denial is not asked again in a loop. The
            // request code is 1, which falls through to nextStep in onRequestPermissionsResult.
            prefs.edit().putBoolean("askedNotif", true).apply()
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            return
        }
        // This step has no asked flag, so it repeats on every return until overlay permission is
        // granted. The bubble cannot be shown without it.
        if (!Settings.canDrawOverlays(this)) {
            say(R.string.step_overlay)
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")))
            return
        }
        if (!prefs.getBoolean("askedBattery", false) &&
            !power.isIgnoringBatteryOptimizations(packageName)) {
            prefs.edit().putBoolean("askedBattery", true).apply()
            say(R.string.step_battery)
            // If the settings screen can't be opened, move on instead of crashing.
            val opened = runCatching {
                startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName")))
            }.isSuccess
            // If the screen failed to open, no resume will follow, so continue straight to the
            // next step.
            if (!opened) nextStep()
            return
        }
        // Shown when the popup check reports false, or when it is unknown (null) and more than one
        // maker permission screen exists.
        if (!prefs.getBoolean("askedOem", false) &&
            (Oem.xiaomiPopupAllowed(this) == false ||
                (Oem.xiaomiPopupAllowed(this) == null && Oem.permissionIntents(this).size > 1))) {
            prefs.edit().putBoolean("askedOem", true).apply()
            say(R.string.step_oem)
            // Same as the battery step: if no screen opened, carry on rather than wait for a
            // resume.
            if (!Oem.openPermissionScreen(this)) nextStep()
            return
        }
        // Cleared before enabling so later resumes stop re-entering the walkthrough.
        wantsEnable = false
        enable()
    }

    private fun say(id: Int) = Toast.makeText(this, id, Toast.LENGTH_LONG).show()

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERM_MIC) {
            val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
            Bot.setFlag(this, "wake", granted)
            if (!granted) status.text = getString(R.string.mic_denied)
            else if (Prefs.enabled(this) && Settings.canDrawOverlays(this)) {
                // Restart the service so the wake-word recognizer attaches now
                // that the mic permission is granted.
                stopService(Intent(this, FloatingService::class.java))
                FloatingService.start(this)
            }
            return
        }
        if (requestCode == PERM_MEDIA) {
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) lastScreenshot()
            else status.text = getString(R.string.media_denied)
            return
        }
        // Any other request code, including the notification request (code 1), belongs to the
        // permission walkthrough. The resume that follows skips its step while the walk goes on.
        if (wantsEnable) { nextStep(); stepped = wantsEnable }
    }

    private fun enable() {
        Prefs.setEnabled(this, true)
        FloatingService.start(this)
        // The refresh is delayed 300 ms so it reads the service state after the start request.
        // Stepping aside waits 900 ms so the bubble can appear first.
        toggle.postDelayed({ refreshToggle() }, 300)
        toggle.postDelayed({ goHome() }, 900)
    }

    private fun goHome() {
        Toast.makeText(this, R.string.floating_now, Toast.LENGTH_LONG).show()
        moveTaskToBack(true)
    }

    // ── incoming intents ─────────────────────────────────────────────────────

    private fun handleIntent(i: Intent?) {
        if (i == null) return
        i.getStringExtra(EXTRA_RESULT)?.let {
            showFull(JSONObject(it))
            return
        }
        // Straight to the requested screen.
        i.getStringExtra(EXTRA_SCREEN)?.let {
            // The extra is removed after use so a later pass over the same intent does not open
            // the screen again.
            i.removeExtra(EXTRA_SCREEN)
            Screens.open(this, it)
            return
        }
        // Focus the input and bring up the keyboard.
        if (i.getBooleanExtra(EXTRA_FOCUS, false)) {
            i.removeExtra(EXTRA_FOCUS)
            input.requestFocus()
            input.post {
                getSystemService(InputMethodManager::class.java)
                    .showSoftInput(input, 0)
            }
            // Scroll the page so the input is in view.
            findViewById<View>(R.id.scroll).post {
                findViewById<ScrollView>(R.id.scroll).smoothScrollTo(0, input.top)
            }
            return
        }
        // A dalnorio: link summons the bubble.
        if (i.action == Intent.ACTION_VIEW && i.data?.scheme == "dalnorio") {
            // The data is cleared so the same link is not acted on twice.
            i.data = null
            if (Prefs.enabled(this) && FloatingService.running && !FloatingService.hidden) goHome()
            else activate()
            return
        }
        when (i.action) {
            Intent.ACTION_SEND -> {
                if (i.type == "text/plain") {
                    val shared = i.getStringExtra(Intent.EXTRA_TEXT)
                    if (shared != null) {
                        // Shared, pasted, recognised and spoken text is capped at 5000 characters.
                        input.setText(shared.take(5000))
                        status.text = getString(R.string.review_then_check)
                    }
                } else if (i.type?.startsWith("image/") == true) {
                    @Suppress("DEPRECATION")
                    val uri = i.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                    if (uri != null) ocr(uri)
                    // Removed after use, so a recreated activity does not check the image again.
                    i.removeExtra(Intent.EXTRA_STREAM)
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled pickers or recogniser results are ignored.
        if (resultCode != RESULT_OK) return
        when (requestCode) {
            PICK_IMAGE -> data?.data?.let { ocr(it) }
            PICK_QR -> data?.data?.let { scanQrImage(it) }
            VOICE -> data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()?.let {
                    input.setText(it.take(5000))
                    // A voice note is checked as described media, not as an SMS.
                    check("voice", "Voice note / call description: $it")
                }
            PICK_PROOF -> data?.data?.let { onProof?.invoke(it) }
        }
    }

    // ── voice, wake word, screenshots ────────────────────────────────────────

    /** Open the system speech recogniser. */
    fun startVoice() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE,
                if (Bot.lang(this) == "en") "en-IN" else "hi-IN")
            .putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.voice_prompt))
        // Starting the recogniser throws when no speech app can handle the intent. The failure is
        // reported in the status line instead.
        val ok = runCatching { startActivityForResult(intent, VOICE) }.isSuccess
        if (!ok) status.text = getString(R.string.voice_missing)
    }

    /** The mic permission behind the wake word, requested at runtime. */
    fun requestMic() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED) {
            // If the mic is already granted, feed a synthetic grant through the normal result path
            // so the wake flag and service restart logic run in one place.
            onRequestPermissionsResult(PERM_MIC, arrayOf(), intArrayOf(PackageManager.PERMISSION_GRANTED))
        } else {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), PERM_MIC)
        }
    }

    /** The bot says hello, on screen and out loud. */
    fun sayHi() {
        val hi = I18n.t(this, "hi")
        status.text = hi
        bot.mood = BotView.Mood.HAPPY
        (voice ?: Voice(this).also { voice = it }).let { v ->
            bot.postDelayed({ v.say(this, hi) }, 600)
        }
    }

    fun pickImage() =
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE), PICK_IMAGE)

    /** Pick a screenshot to support a report. */
    fun pickProof(then: (Uri) -> Unit) {
        onProof = then
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE), PICK_PROOF)
    }

    fun pickQrImage() =
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE), PICK_QR)

    /** Read the newest screenshot automatically, asking for the gallery
     *  permission only when it can't be read. */
    fun lastScreenshot() {
        val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES
                   else Manifest.permission.READ_EXTERNAL_STORAGE
        if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder(this)
                .setTitle(R.string.media_title)
                .setMessage(R.string.media_why)
                .setPositiveButton(R.string.allow) { _, _ ->
                    requestPermissions(arrayOf(perm), PERM_MEDIA)
                }
                .setNegativeButton(R.string.pick_instead) { _, _ -> pickImage() }
                .show()
            return
        }
        // Newest image whose path looks like a screenshot.
        val coll = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // RELATIVE_PATH needs API 29+. Rows are sorted newest first, so the first row is the
        // latest match. A null cursor or no match leaves newest null.
        val newest = contentResolver.query(coll, arrayOf(MediaStore.Images.Media._ID),
            MediaStore.Images.Media.RELATIVE_PATH + " LIKE ?", arrayOf("%Screenshot%"),
            MediaStore.Images.Media.DATE_ADDED + " DESC")?.use {
                if (it.moveToFirst()) it.getLong(0) else null
            }
        if (newest == null) { status.text = getString(R.string.no_screenshot); return }
        ocr(ContentUris.withAppendedId(coll, newest))
    }

    /** Live scan via Play Services' module — no camera permission, no UI of our own. */
    fun scanQrCamera() {
        GmsBarcodeScanning.getClient(this).startScan()
            .addOnSuccessListener { code -> code.rawValue?.let { checkLink(it) } }
            .addOnFailureListener { status.text = getString(R.string.qr_failed) }
    }

    private fun scanQrImage(uri: Uri) {
        // fromFilePath throws on unreadable URIs, hence runCatching. Only the first detected code
        // is checked.
        runCatching { InputImage.fromFilePath(this, uri) }
            .onSuccess { image ->
                BarcodeScanning.getClient().process(image)
                    .addOnSuccessListener { codes ->
                        val value = codes.firstOrNull()?.rawValue
                        if (value != null) checkLink(value)
                        else status.text = getString(R.string.qr_none)
                    }
                    .addOnFailureListener { status.text = getString(R.string.qr_failed) }
            }
            .onFailure { status.text = getString(R.string.image_failed) }
    }

    fun checkLink(raw: String) {
        input.setText(raw)
        val upi = Bot.checkUpi(raw)
        if (upi != null) {
            // The whole UPI result goes to the status line. The flags text drops the first entry;
            // for ["A", "B", "C"] it reads "Flags: B; C", and for a single entry it reads "Flags:
            // none".
            status.text = upi.joinToString("\n")
            check("qr", "UPI payment QR: $raw" +
                "\nFlags: ${upi.drop(1).joinToString("; ").ifEmpty { "none" }}", keepStatus = true)
        } else {
            check("qr", "QR / payment link: $raw")
        }
    }

    private fun ocr(uri: Uri) {
        status.text = getString(R.string.reading_image)
        bot.mood = BotView.Mood.THINKING
        runCatching { InputImage.fromFilePath(this, uri) }
            .onSuccess { image ->
                TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                    .process(image)
                    .addOnSuccessListener {
                        // Blank recognised text ends here and never reaches the checker.
                        if (it.text.isBlank()) {
                            status.text = getString(R.string.image_no_text)
                            bot.mood = BotView.Mood.UNSURE
                        } else {
                            input.setText(it.text.take(5000))
                            // The recognised text is checked right away; offline
                            // forensics are shown in the status line.
                            val fx = forensics(uri)
                            status.text = fx.joinToString("\n")
                            check("image",
                                "Is this conversation or post leading to a scam? Screenshot text:\n" +
                                    it.text, keepStatus = true)
                        }
                    }
                    .addOnFailureListener {
                        status.text = getString(R.string.image_failed)
                        bot.mood = BotView.Mood.UNSURE
                    }
            }
            .onFailure {
                status.text = getString(R.string.image_failed)
                bot.mood = BotView.Mood.UNSURE
            }
    }

    /** Offline forensics flags for the screenshot — empty if the image
     *  is unreadable, so this can never break the OCR path. */
    private fun forensics(uri: Uri): List<String> = runCatching {
        // At most 200,000 bytes are read for forensics. A null stream throws inside runCatching
        // and gives an empty list.
        val bytes = contentResolver.openInputStream(uri)!!.use { it.readNBytesCompat(200_000) }
        // Bounds-only decoding fills outWidth/outHeight without allocating a bitmap. Both stay -1
        // if the image cannot be decoded.
        val bounds = BitmapFactory.Options()
            .apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(uri)
            ?.use { BitmapFactory.decodeStream(it, null, bounds) }
        Bot.imageForensics(bytes, bounds.outWidth, bounds.outHeight)
    }.getOrDefault(emptyList())

    /** Reads up to [n] bytes, stopping early at end of stream. */
    private fun InputStream.readNBytesCompat(n: Int): ByteArray {
        val buf = ByteArray(n)
        var off = 0
        while (off < n) {
            // read may return fewer bytes than asked, so loop until n bytes are read or -1 signals
            // end of stream.
            val r = read(buf, off, n - off)
            if (r < 0) break
            off += r
        }
        // Trims to the bytes actually read: a 50,000-byte stream with n = 200,000 yields 50,000
        // bytes.
        return buf.copyOf(off)
    }

    /** Paste from the clipboard; if nothing can be read, show a message
     *  instead. */
    private fun paste() {
        // Reading the clipboard can fail or return null when access is restricted. Either way it
        // ends in the paste_blocked message.
        val clip = runCatching {
            (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
        }.getOrNull()
        val text = if (clip != null && clip.itemCount > 0)
            // coerceToText also turns URI or intent clips into text. Only the first item is used.
            clip.getItemAt(0)?.coerceToText(this)?.toString() else null
        if (text.isNullOrBlank()) {
            status.text = getString(R.string.paste_blocked)
        } else {
            input.setText(text.take(5000)); status.text = ""
        }
    }

    private fun runCheck() = check("message", input.text.toString())

    private fun check(k: String, raw: String, keepStatus: Boolean = false) {
        val text = raw.trim()
        if (text.isEmpty()) { status.text = getString(R.string.need_text); return }
        // Any earlier request is cancelled so only the newest check drives the UI. The kind stored
        // here is what the callback records in history.
        kind = k; request?.cancel(true)

        analyze.isEnabled = false; progress.visibility = View.VISIBLE
        result.visibility = View.GONE
        // keepStatus for OCR/voice/QR: leave the status line as it is.
        if (!keepStatus) status.text = getString(R.string.thinking)
        bot.mood = BotView.Mood.THINKING

        request = Api.analyze(text, langOf(findViewById<RadioGroup>(R.id.lang).checkedRadioButtonId),
            Premium.header(this)) { r ->
            analyze.isEnabled = true; progress.visibility = View.GONE
            r.onSuccess {
                if (!keepStatus) status.text = ""
                Bot.addHistory(this, kind, it)
                showFull(it)
            }.onFailure {
                status.text = it.message ?: getString(R.string.error_generic)
                bot.mood = BotView.Mood.UNSURE
            }
        }
    }

    /** Detailed result, the matching playbooks and a suggested reply. */
    private fun showFull(json: JSONObject) {
        val verdict = json.optString("verdict")
        // The simplified explanation is added only when the family flag is on.
        val simple = if (Bot.flag(this, "family", false))
            Bot.simple(this, verdict) + "\n\n" else ""
        result.text = Api.full(json) + "\n\n" + simple +
            Bot.playbookText(Bot.playbooksFor(verdict)) +
            // A reply that can be pasted back to the sender.
            "\n\n💬 " + Bot.suggestedReply(this, verdict)
        result.visibility = View.VISIBLE
        bot.mood = moodOf(verdict)
        // Posted so the scroll uses result.top after the layout pass that makes the result
        // visible.
        result.post {
            findViewById<ScrollView>(R.id.scroll).smoothScrollTo(0, result.top)
        }
    }
}
