package ai.dalnorio.companion

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before fun setUp() = serve()

    @Test fun firstOpenAsksForANameAndTheBotSaysHi() {
        // A null name leaves the bot unnamed, which is what makes the first-open dialog appear.
        val a = launch(name = null).get()
        val d = dialog() as AlertDialog
        val name = d.all<EditText>().single()
        name.setText("A")
        // A one-letter name is refused. The dialog stays open and the field's error shows the
        // allowed length range of 2 to 16.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(d.isShowing)
        assertEquals("2–16", name.error)

        name.setText("Chiku")
        // The index comes from the position of "en" among the language-name keys, so the selection
        // doesn't depend on a hard-coded spinner order.
        d.all<Spinner>().single().setSelection(I18n.names(a).keys.indexOf("en"))
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The greeting waits for text-to-speech. Firing onInit with SUCCESS on the last engine
        // created lets it speak, and idling a second lets the status, mood and speech settle.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        idle(1000)
        assertFalse(d.isShowing)
        assertEquals("Chiku" to "en", Bot.get(a, "name") to Bot.lang(a))
        assertTrue(a.text(R.id.status).contains("Chiku"))
        assertEquals(BotView.Mood.HAPPY, a.findViewById<BotView>(R.id.bot).mood)
        assertEquals(a.text(R.id.status), tts.lastSpokenText)

        // A second utterance flushes the first: each caller still hears back once.
        val said = mutableListOf<String>()
        // A fresh Voice creates its own engine, so the last instance is that engine and is
        // initialised on the spot.
        val v = Voice(a).also { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS) }
        v.say(a, "one", true) { said += "one" }
        v.say(a, "two", true) { said += "two" }
        idle()
        // Both callbacks run, in call order, even though the second utterance flushes the first.
        assertEquals(listOf("one", "two"), said)
    }

    @Test fun theLastCrashIsShownOnce() {
        // Passing an exception to the default handler plays the part of a crash. The next launch
        // shows its message, and the launch after that no longer does.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        assertTrue(launch().get().text(R.id.status).contains("boom"))
        assertFalse(launch().get().text(R.id.status).contains("boom"))
    }

    @Test fun theToggleWalksThePermissionsThenTurnsTheBubbleOnAndOff() {
        val c = launch()
        val a = c.get()
        a.click(R.id.toggle)
        val asked = shadowOf(a).lastRequestedPermission
        // The first click asks only for the notification permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions.single())
        // Cleared so that the next started activity seen comes from the grant, not from the click.
        shadowOf(a).clearNextStartedActivities()
        // The grant arrives while the activity is paused, as it would behind a system permission
        // dialog. The resume that follows moves on to the overlay settings.
        c.pause()
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        c.resume()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).nextStartedActivity.action)
        // Each resume opens at most one settings screen.
        assertNull(shadowOf(a).nextStartedActivity)
        c.pause().resume()
        // Every further resume without overlay permission sends the user to the overlay screen
        // again.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).nextStartedActivity.action)

        ShadowSettings.setCanDrawOverlays(true)
        c.pause().resume()
        // With overlays allowed, the next resume asks to be exempted from battery optimisation.
        // The resume after that enables the bubble.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).nextStartedActivity.action)
        c.pause().resume()
        assertTrue(Prefs.enabled(a))
        // The service is built from the intent the activity actually started, then created so the
        // activity can see it running.
        val bubble = Robolectric.buildService(FloatingService::class.java, shadowOf(app).nextStartedService).create()
        // The idle lets the toggle label and the permission info refresh after the service comes
        // up.
        idle(300)
        assertEquals(a.getString(R.string.disable_bot), a.text(R.id.toggle))
        assertEquals(View.GONE, a.findViewById<View>(R.id.perm_info).visibility)

        a.click(R.id.toggle)
        assertFalse(Prefs.enabled(a))
        // Turning the bubble off clears the preference and stops the same service class.
        assertEquals(FloatingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Destroying the service is what brings the enable label and the permission info back.
        bubble.destroy()
        idle(300)
        assertEquals(a.getString(R.string.enable_bot), a.text(R.id.toggle))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.perm_info).visibility)
    }

    @Test fun theBubbleButtonAndDalnorioLinksStepAsideOnlyWhenTheBubbleIsOut() {
        val c = launch()
        val a = c.get()
        a.click(R.id.fab)
        // While the bubble is off, the floating button starts the same permission walk as the
        // toggle.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).lastRequestedPermission.requestedPermissions.single())

        Prefs.setEnabled(a, true)
        val bubble = Robolectric.buildService(FloatingService::class.java).create()
        // With the preference on and a service alive, the button only toasts that the bubble is
        // already floating.
        a.click(R.id.fab)
        assertEquals(a.getString(R.string.floating_now), ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("dalnorio://bubble")))
        assertEquals(a.getString(R.string.floating_now), ShadowToast.getTextOfLatestToast())
        bubble.destroy()
    }

    @Test fun phoneSettingsOpensThisAppsSettingsLast() {
        val a = launch().get()
        a.click(R.id.settings)
        val i = shadowOf(a).nextStartedActivity
        // The settings button opens the app-details screen for this package's URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:ai.dalnorio.companion", i.action to i.dataString)
    }

    @Test fun pasteTakesTheClipboardOrSaysItIsBlocked() {
        val a = launch().get()
        a.click(R.id.paste)
        // An empty clipboard gives the paste_blocked status. A plain-text clip is copied into the
        // input.
        assertEquals(a.getString(R.string.paste_blocked), a.text(R.id.status))
        a.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("sms", "Your parcel is held"))
        a.click(R.id.paste)
        assertEquals("Your parcel is held", a.text(R.id.input))
    }

    @Test fun aCheckedMessageShowsItsVerdictPlaybooksAndReplyAndLandsInHistory() {
        val a = launch().get()
        a.click(R.id.analyze)
        // With no text, the status asks for text before anything is sent.
        assertEquals(a.getString(R.string.need_text), a.text(R.id.status))

        Bot.setFlag(a, "family", true)
        a.findViewById<EditText>(R.id.input).setText("Your KYC expired, share the OTP to keep the account")
        a.click(R.id.lang_hi)
        a.click(R.id.analyze)
        // Analysis runs off the main thread, so the test waits until the result view turns
        // visible.
        until { a.findViewById<View>(R.id.result).visibility == View.VISIBLE }
        val shown = a.text(R.id.result)
        for (part in listOf("Scam warning", "OTP", "KYC", Bot.simple(a, "scam"), "Already clicked or paid?", Bot.suggestedReply(a, "scam")))
            // Each expected part doubles as the assertion message, so a failure names the piece
            // that is missing.
            assertTrue(part, shown.contains(part))
        assertEquals(BotView.Mood.CAUTIOUS, a.findViewById<BotView>(R.id.bot).mood)
        // The check lands in history exactly once, as kind message with verdict scam.
        assertEquals(listOf("message", "scam"), checked(a))
    }

    @Test fun anUnreachableServiceShowsItsErrorInTheStatusLine() {
        // A port taken from a server socket that is closed at once has nothing listening, so the
        // app's request fails to connect.
        System.setProperty("dalnorio.api", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        val a = launch().get()
        a.findViewById<EditText>(R.id.input).setText("Is this true?")
        a.click(R.id.analyze)
        // The analyze button coming back on is the sign that the failed request has finished.
        until { a.findViewById<View>(R.id.analyze).isEnabled }
        assertNotEquals(a.getString(R.string.thinking), a.text(R.id.status))
        assertTrue(a.text(R.id.status).isNotBlank())
        assertEquals(BotView.Mood.UNSURE, a.findViewById<BotView>(R.id.bot).mood)
        // A failed request leaves an error in the status, an UNSURE mood and no history entry.
        assertTrue(Bot.history(a).isEmpty())
    }

    @Test fun aPickedScreenshotIsReadCheckedWithItsForensics() {
        val a = launch().get()
        a.click(R.id.pick)
        // A 1000×160 white picture with drawn text goes back through the picker. Its text is read
        // into the input and checked as kind image.
        a.pick(textPicture("Claim your lottery prize now"))
        until { a.findViewById<View>(R.id.result).visibility == View.VISIBLE }
        assertTrue(a.text(R.id.input).contains("lottery prize"))
        // A freshly drawn PNG carries no camera data, so the status reports the missing EXIF.
        assertTrue(a.text(R.id.status).contains("No camera data (EXIF)"))
        assertEquals("image", Bot.history(a).single().getString("kind"))
        assertTrue(a.text(R.id.result).contains("LOTTERY"))
    }

    @Test fun aSharedPictureWithoutTextSaysSo() {
        // A plain white 400×300 picture, shared with no text in it.
        val share = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, picture(400, 300))
        val a = launch(share).get()
        until { a.text(R.id.status) == a.getString(R.string.image_no_text) }
        assertEquals(BotView.Mood.UNSURE, a.findViewById<BotView>(R.id.bot).mood)
    }

    @Test fun sharedTextWaitsInTheInputForReview() {
        val a = launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Forward this to 10 groups")).get()
        // Shared text isn't sent at once. It waits in the input with a prompt to review it first.
        assertEquals("Forward this to 10 groups", a.text(R.id.input))
        assertEquals(a.getString(R.string.review_then_check), a.text(R.id.status))
    }

    @Test fun aResultExtraIsShownAndTheFocusExtraFocusesTheInput() {
        val c = launch(Intent().putExtra(MainActivity.EXTRA_RESULT, """{"verdict":"supported","headline":"Checks out"}"""))
        val a = c.get()
        // A JSON answer passed as EXTRA_RESULT is rendered directly: the headline, then the
        // verdict line.
        assertTrue(a.text(R.id.result).startsWith("Checks out\nVerdict: supported"))
        // The intent reaches the running activity through onNewIntent, and the focus extra moves
        // focus to the input.
        c.newIntent(Intent().putExtra(MainActivity.EXTRA_FOCUS, true))
        assertTrue(a.findViewById<View>(R.id.input).isFocused)
    }
}
