package ai.dalnorio.companion

import ai.dalnorio.standin.StandInServer
import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore
import android.speech.RecognizerIntent
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.google.mlkit.vision.barcode.common.Barcode
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Before fun setUp() = serve()
    /**
     * The camera property is cleared after each test so a picture fed to the scanner doesn't carry
     * into the next test.
     */
    @After fun tearDown() { System.clearProperty("dalnorio.camera") }

    private fun screen(key: String) = Intent().putExtra(MainActivity.EXTRA_SCREEN, key)
    private fun alert() = dialog() as AlertDialog
    private fun status(a: Activity) = a.text(R.id.status)

    @Test fun aVoiceNoteIsCheckedAsVoice() {
        val a = launch(screen("voice")).get()
        // The voice screen starts the speech recogniser for a result. The transcript handed back
        // is checked and recorded as voice with verdict scam.
        val asked = shadowOf(a).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.action)
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("the caller wanted my card PIN")))
        until { Bot.history(a).isNotEmpty() }
        assertEquals(listOf("voice", "scam"), checked(a))
    }

    @Test fun withoutASpeechRecogniserTheVoiceScreenSaysSo() {
        // With activity checking on, starting an intent that no registered activity handles fails.
        // The voice screen reports that as voice_missing.
        shadowOf(app).checkActivities(true)
        val a = launch(screen("voice")).get()
        assertEquals(a.getString(R.string.voice_missing), status(a))
    }

    @Test fun theNewestScreenshotIsReadOnlyWithGalleryAccessOrOneIsPicked() {
        val a = launch(screen("image")).get()
        // On the image screen, the neutral button falls back to the content picker.
        alert().press(AlertDialog.BUTTON_NEUTRAL)
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(a).nextStartedActivityForResult.intent.action)

        Screens.open(a, "image")
        // The positive button leads first to an explanation dialog titled media_title. Its own
        // positive button requests READ_MEDIA_IMAGES.
        alert().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(a.getString(R.string.media_title), shadowOf(alert()).title)
        alert().press(AlertDialog.BUTTON_POSITIVE)
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, asked.requestedPermissions.single())
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // A denial shows media_denied in the status.
        assertEquals(a.getString(R.string.media_denied), status(a))

        // The grant is made both in the app and in the result. With no pictures in the media
        // store, the screen reports no_screenshot.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(a.getString(R.string.no_screenshot), status(a))
    }

    @Test fun aPastedUpiLinkShowsItsFlagsAndIsCheckedAsQr() {
        val a = launch(screen("qr")).get()
        alert().all<EditText>().single().setText("upi://pay?pa=9876543210@ybl&pn=Lucky%20Draw&am=500&tn=lottery%20prize")
        // On the QR screen, the negative button checks the pasted link. The status lists payee,
        // amount, bait wording and the mobile-number handle before history records qr with verdict
        // scam.
        alert().press(AlertDialog.BUTTON_NEGATIVE)
        for (flag in listOf("Payee: 9876543210@ybl (Lucky Draw)", "PAY ₹500", "classic scam bait", "personal mobile-number"))
            assertTrue(flag, status(a).contains(flag))
        until { Bot.history(a).isNotEmpty() }
        assertEquals(listOf("qr", "scam"), checked(a))
    }

    @Test fun aPickedQrPictureIsReadAndOneWithoutACodeSaysSo() {
        val c = launch(screen("qr"))
        val a = c.get()
        // The neutral button opens the picker. A picked QR picture is decoded and its link
        // checked, so the status starts with the payee line.
        alert().press(AlertDialog.BUTTON_NEUTRAL)
        a.pick(qrPicture("upi://pay?pa=shop@okaxis&pn=Corner%20Shop&am=20"))
        until { status(a).startsWith("Payee: shop@okaxis (Corner Shop)") }

        // newIntent reopens the QR screen on the same activity. A blank picture then gives
        // qr_none.
        c.newIntent(screen("qr"))
        alert().press(AlertDialog.BUTTON_NEUTRAL)
        a.pick(picture(300, 300))
        until { status(a) == a.getString(R.string.qr_none) }
    }

    @Test fun theCameraScannerReadsWhatItIsPointedAt() {
        val c = launch(screen("qr"))
        val a = c.get()
        alert().press(AlertDialog.BUTTON_POSITIVE)
        // With no camera property set, the scanner ends with qr_failed.
        until { status(a) == a.getString(R.string.qr_failed) }

        // The property names a QR picture file, and the scanner's status then starts with that
        // link's payee line.
        System.setProperty("dalnorio.camera", qrPicture("upi://pay?pa=fees@oksbi&pn=School").path!!)
        c.newIntent(screen("qr"))
        alert().press(AlertDialog.BUTTON_POSITIVE)
        until { status(a).startsWith("Payee: fees@oksbi (School)") }
    }

    @Test fun theWakeWordAsksForANameThenTheMicThenRestartsTheBubble() {
        // Overlays allowed and the bubble enabled, so that granting the mic leads to the bubble
        // being restarted.
        ShadowSettings.setCanDrawOverlays(true)
        Prefs.setEnabled(app, true)
        // Launched unnamed, the wake-word screen first asks for a name. The next dialog's message
        // shows that name with an arrow.
        val a = launch(screen("mic"), name = null).get()
        alert().all<EditText>().single().setText("Chiku")
        alert().press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(shadowOf(alert()).message.contains("“Chiku” → "))
        // Confirming requests RECORD_AUDIO.
        alert().press(AlertDialog.BUTTON_POSITIVE)
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions.single())

        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // A denial shows mic_denied and leaves the wake flag off.
        assertEquals(a.getString(R.string.mic_denied) to false, status(a) to Bot.flag(a, "wake", false))
        // A grant turns the wake flag on, and the floating service is stopped and then started.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(Bot.flag(a, "wake", false))
        assertEquals(FloatingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(FloatingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun aFreeLookIsSavedAtOnceWhileALockedOneIsOnlyPreviewed() {
        val a = launch(screen("appearance")).get()
        // Options are found anywhere in the dialog's view tree by a tag equal to their key.
        val option = { key: String -> tree(dialog().window!!.decorView).first { it.tag == key } }
        option("rounded").performClick()
        assertEquals("rounded", Bot.get(a, "shape"))
        option("star").performClick()
        assertEquals("rounded", Bot.get(a, "shape"))
        // A free shape is saved at once. A locked one leaves the saved shape unchanged and toasts
        // the lock message.
        assertEquals("🔒 " + I18n.c(a, "premium.skinsLocked"), ShadowToast.getTextOfLatestToast())
    }

    @Test fun theNameScreenRenamesTheBotAndSwitchesItsLanguage() {
        val a = launch(screen("name")).get()
        val name = alert().all<EditText>().single()
        // The name field opens holding the current name. Renaming and choosing hi saves both and
        // shows the hi greeting in the status.
        assertEquals("Chiku", name.text.toString())
        name.setText("Bubbles")
        alert().all<Spinner>().single().setSelection(I18n.names(a).keys.indexOf("hi"))
        alert().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Bubbles" to "hi", Bot.get(a, "name") to Bot.lang(a))
        assertEquals(I18n.t(a, "hi"), status(a))
    }

    @Test fun aPlansQrCodeScansToItsUpiLinkAndIsSavedToTheGallery() {
        val a = launch(screen("support")).get()
        // The button labelled with the plan's price shows that plan's QR code.
        alert().button("QR ₹49").performClick()
        val saved = ByteArrayOutputStream()   // the first picture inserted here gets id 1
        // Registering a stream for that content URI captures the bytes the app writes when it
        // saves the picture.
        shadowOf(a.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved)
        alert().button("Save QR").performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved to Pictures/DalnoRio"))
        val insert = shadowOf(a.contentResolver).insertStatements.single().contentValues
        // Saving inserts exactly one row, whose display name carries the plan and price.
        assertEquals("dalnorio-skins-49.png", insert.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        // The saved bytes decode to exactly one code. Its raw value is the skins plan's UPI link,
        // with amount 49 and the payee taken from BuildConfig.UPI_ID.
        val link = Barcode.decode(saved.toByteArray()).single().rawValue!!
        assertEquals(Premium.upi("skins", 49), link)
        assertTrue(link.contains("am=49"))
        assertTrue(Bot.checkUpi(link)!!.first().startsWith("Payee: " + BuildConfig.UPI_ID))
    }

    @Test fun anUnlockCodeIsRefused() {
        val a = launch(screen("support")).get()
        // The unlock-code field is found by its hint among the dialog's text fields.
        alert().all<EditText>().single { it.hint == "SB-…" }.setText("SB-ANYTHING")
        alert().button(I18n.c(a, "support.apply")).performClick()
        until { alert().all<TextView>().any { it.text == I18n.c(a, "support.codeBad") } }
        assertTrue(Premium.unlocks(a).isEmpty())
    }

    @Test fun anUploadedProofStaysAPendingClaimUntilThePaymentDeskApprovesIt() {
        val a = launch(screen("support")).get()
        val sent = "✅ " + I18n.c(a, "support.up.ok")
        alert().button("Send proof").performClick()
        // Sending with no photo attached shows the photo warning instead.
        assertTrue(alert().all<TextView>().any { it.text == "⚠️ " + I18n.c(a, "support.up.photo") })
        alert().button("🖼️ " + I18n.c(a, "support.up.photo")).performClick()
        // The photo button opens the picker. A 300×600 picture and a 12-digit UTR complete the
        // proof.
        a.pick(picture(300, 600))
        alert().all<EditText>().first { it.hint.startsWith("UTR") }.setText("412345678901")
        alert().button("Send proof").performClick()
        until { alert().all<TextView>().any { it.text == sent } }
        val claim = Premium.claims(a).single()
        var asked = false
        // A claims refresh runs through its callback. Before approval the claim stays pending and
        // the star shape stays locked.
        Api.refreshClaims(a) { asked = true }
        until { asked }
        assertEquals("pending", Premium.claims(a).single().getString("status"))
        assertTrue(Premium.locked(a, "shape", "star"))

        // Reopened with the claim pending, the screen polls once this dialog has sent something.
        StandInServer.approve(claim.getString("id"))
        Screens.open(a, "support")
        alert().button("Send proof").performClick()
        // The long idle gives the reopened screen time to poll the approved claim.
        idle(8000)
        val forever = I18n.c(a, "support.plans.skins.name") + " — " + I18n.c(a, "support.forever")
        until { alert().all<TextView>().any { it.text.contains(forever) } }
        assertTrue(Premium.claims(a).isEmpty())
        // Approval shows skins unlocked forever, removes the stored claim and opens the star
        // shape.
        assertFalse(Premium.locked(a, "shape", "star"))
    }

    @Test fun anApprovedClaimIsRecoveredOnResume() {
        var claim: JSONObject? = null
        // The proof is uploaded straight through Api for the bundle plan, with a UTR and a
        // three-byte image. The callback hands back the claim's id and token.
        Api.uploadProof("bundle", "412345678901", "", byteArrayOf(1, 2, 3), "image/png") { claim = it.getOrThrow() }
        until { claim != null }
        // The claim is stored locally, as after an upload, then approved on the server before the
        // launch.
        Premium.addClaim(app, claim!!.getString("id"), claim!!.getString("token"))
        StandInServer.approve(claim!!.getString("id"))
        launch()
        // On launch the approved claim is recovered: the codeOk toast appears and a single bundle
        // unlock is stored.
        until { ShadowToast.getTextOfLatestToast() == "🎉 " + I18n.c(app, "support.codeOk") }
        assertEquals("bundle", Premium.unlocks(app).single().getString("plan"))
    }
}
