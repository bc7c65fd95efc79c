package ai.dalnorio.companion

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.speech.SpeechRecognizer
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FloatingServiceTest {
    private var bubble: ServiceController<FloatingService>? = null
    private val s get() = bubble!!.get()

    @Before fun setUp() { serve(); Bot.set(app, "name", "Chiku") }
    @After fun tearDown() { bubble?.destroy() }

    /** The bubble as the app starts it: FloatingService.start, then Android runs that intent. */
    private fun start() {
        FloatingService.start(app)
        bubble = Robolectric.buildService(FloatingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    private fun views() = Shadow.extract<ShadowWindowManagerImpl>(s.wm).views
    private fun bot() = views().filterIsInstance<BotView>().single()
    private fun panel() = views().singleOrNull { it.findViewById<View>(R.id.turn_off) != null }
    private fun result() = panel()!!.findViewById<TextView>(R.id.result).text.toString()
    private fun type(text: String) {
        panel()!!.findViewById<EditText>(R.id.input).setText(text)
        panel()!!.findViewById<View>(R.id.analyze).performClick()
    }
    private fun opened() = shadowOf(app).nextStartedActivity
    private fun look(field: String) = BotView::class.java.getDeclaredField(field).apply { isAccessible = true }.get(bot())
    private fun touch(v: View, action: Int, x: Float, y: Float) =
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))

    @Test fun theBubbleShowsWithItsNotificationFollowsADragAndOpensItsPanelOnATap() {
        start()
        assertTrue(FloatingService.running)
        assertEquals(s.getString(R.string.notif_on), shadowOf(shadowOf(s).lastForegroundNotification).contentTitle)
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        val b = bot()
        val lp = b.layoutParams as WindowManager.LayoutParams
        val from = lp.x to lp.y
        touch(b, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(b, MotionEvent.ACTION_MOVE, 110f, 60f)
        assertEquals(from.first + 100 to from.second + 50, lp.x to lp.y)
        assertEquals(1f, look("lookX"))
        touch(b, MotionEvent.ACTION_UP, 110f, 60f)
        assertNull(panel())
        touch(b, MotionEvent.ACTION_DOWN, 20f, 20f)
        touch(b, MotionEvent.ACTION_UP, 20f, 20f)
        panel()!!.findViewById<View>(R.id.close).performClick()
        assertNull(panel())
    }

    @Test fun aPlanPreviewIsTriedOnTheFloatingBotFor15Seconds() {
        start()
        launch(Intent().putExtra(MainActivity.EXTRA_SCREEN, "support"))
        (dialog().all<TextView>().first { it.text == "Try on" }.parent as View).performClick()
        assertEquals("👀 Look at your floating bot (15 s)", ShadowToast.getTextOfLatestToast())
        idle()
        assertEquals("square", look("shape"))
        idle(15_000)
        assertEquals("circle", look("shape"))
    }

    @Test fun aMessageTypedInThePanelGetsTheServicesVerdict() {
        start()
        bot().performClick()
        type(" ")
        assertEquals(s.getString(R.string.need_text), result())
        type("Your KYC expires today, send the OTP")
        until { result().startsWith("Scam warning") }
        assertEquals(BotView.Mood.CAUTIOUS, bot().mood)
        assertEquals(listOf("message", "scam"), checked(s))
    }

    @Test fun panelCommandsShowTheScoreTheTipAndFamilyModeAndCheckClaims() {
        start()
        bot().performClick()
        type("history")
        assertTrue(result().startsWith("Safety score: –"))
        type("tips")
        assertEquals(Bot.tipOfDay(Bot.lang(s)), result())
        type("family")
        assertEquals(I18n.t(s, "family_on") to true, result() to Bot.flag(s, "family", false))
        type("family")
        assertEquals(I18n.t(s, "family_off") to false, result() to Bot.flag(s, "family", false))
        type("is it true the moon landing was staged")
        until { Bot.history(s).isNotEmpty() }
        assertEquals(listOf("claim", "unverified"), checked(s))
    }

    @Test fun panelCommandsAndScreenButtonsOpenTheApp() {
        start()
        for ((said, extra) in listOf("scan qr" to "qr", "change bot" to "appearance", "screenshot" to "image")) {
            bot().performClick()
            type(said)
            assertNull(panel())
            assertEquals(said, extra, opened().getStringExtra(MainActivity.EXTRA_SCREEN))
        }
        bot().performClick()
        type("paste a message")
        assertTrue(opened().getBooleanExtra(MainActivity.EXTRA_FOCUS, false))
        bot().performClick()
        type("settings")
        assertEquals(MainActivity::class.java.name, opened().component!!.className)
        bot().performClick()
        all<Button>(panel()!!).single { it.text == I18n.t(s, "m_support") }.performClick()
        val i = opened()
        assertEquals("support" to Intent.FLAG_ACTIVITY_NEW_TASK, i.getStringExtra(MainActivity.EXTRA_SCREEN) to (i.flags and Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    @Test fun fullFliesThePaperPlaneThenTheAppShowsTheResult() {
        start()
        bot().performClick()
        type("You won a lottery prize")
        until { result().startsWith("Scam warning") }
        panel()!!.findViewById<View>(R.id.full).performClick()
        assertEquals(1, views().filterIsInstance<ImageView>().size)
        idle(1000)
        assertTrue(views().none { it is ImageView })
        assertEquals(listOf(bot()), views())
        val i = opened()
        assertEquals("scam", JSONObject(i.getStringExtra(MainActivity.EXTRA_RESULT)!!).getString("verdict"))
        val a = Robolectric.buildActivity(MainActivity::class.java, i).setup().get()
        assertTrue(a.text(R.id.result).startsWith("Scam warning"))
    }

    @Test fun hiddenTheBubbleComesBackFromTheAppAndTurnsOff() {
        Prefs.setEnabled(app, true)
        start()
        bot().performClick()
        panel()!!.findViewById<View>(R.id.hide).performClick()
        assertTrue(FloatingService.hidden)
        assertTrue(views().isEmpty())
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.notif_hidden), shadowOf(n).contentTitle)
        assertEquals(FloatingService::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)

        val a = launch().get()
        idle(300)
        assertEquals(a.getString(R.string.show_bot), a.text(R.id.toggle))
        a.click(R.id.toggle)
        bubble!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertFalse(FloatingService.hidden)
        assertNotNull(bot())

        bot().performClick()
        panel()!!.findViewById<View>(R.id.turn_off).performClick()
        assertFalse(Prefs.enabled(app))
        assertTrue(shadowOf(s).isStoppedBySelf)
    }

    @Test fun sayingTheBotsNameAnswersAndTheNextWordsGoToThePanel() {
        Bot.setFlag(app, "wake", true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        start()
        val ear = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        val hear = { words: String ->
            ear.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words)) })
            idle()
        }
        hear("what a lovely day")
        assertNull(panel())
        hear("hey chiku")
        assertEquals(I18n.t(s, "yes_master"), result())
        hear("tips")
        assertEquals(Bot.tipOfDay(Bot.lang(s)), result())
        assertNotNull(ear.lastRecognizerIntent)
    }

    @Test fun afterARebootTheBubbleReturnsOnlyIfItWasOnAndMayDrawOverApps() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        app.sendBroadcast(boot)
        idle()
        assertNull(shadowOf(app).nextStartedService)
        Prefs.setEnabled(app, true)
        app.sendBroadcast(boot)
        idle()
        assertNull(shadowOf(app).nextStartedService)
        ShadowSettings.setCanDrawOverlays(true)
        app.sendBroadcast(boot)
        idle()
        assertEquals(FloatingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
