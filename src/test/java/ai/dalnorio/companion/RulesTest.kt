/*
 * Tests the app's rules directly on the Robolectric application, without an activity. They cover
 * premium locks driven by stored unlocks, the plan list and UPI links, command parsing, UPI flags,
 * the weekly score, the history cap, picture forensics and wording fallback. The unlocks helper
 * writes the stored unlock list that Premium's lookups read, so a test can decide which plans are
 * active or expired before asking what is locked.
 */
package ai.dalnorio.companion

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: premium locks, commands, UPI flags, score, forensics and wording. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Replaces the whole "unlocks" list in the "dalnorio" preferences with plan/until pairs.
     * commit writes synchronously, so the next lookup sees the new list.
     */
    private fun unlocks(vararg plans: Pair<String, String>) = app.getSharedPreferences("dalnorio", 0).edit()
        .putString("unlocks", JSONArray(plans.map { JSONObject().put("plan", it.first).put("until", it.second) }).toString()).commit()

    @Test fun onlyAnActiveSkinsUnlockOpensTheLockedShapesAndThemes() {
        assertTrue(Bot.SHAPES.keys.any { Premium.locked(app, "shape", it) })
        assertTrue(Bot.THEMES.keys.any { Premium.locked(app, "theme", it) })
        // Free items and a head accessory stay open with no unlock stored at all.
        assertFalse(Premium.locked(app, "shape", "circle") || Premium.locked(app, "theme", "pastel"))
        assertFalse(Premium.locked(app, "head", "cap"))
        // An expired skins unlock plus an active unrelated plan still leave a locked theme locked.
        // Only the unexpired plan is listed.
        unlocks("skins" to "2001-01-01", "deep30" to "9999-12-31")
        assertTrue(Premium.locked(app, "theme", "sunset"))
        assertEquals(listOf("deep30"), Premium.unlocks(app).map { it.getString("plan") })
        unlocks("lifetime" to "9999-12-31")
        assertFalse(Premium.locked(app, "theme", "sunset"))
    }

    @Test fun plansAndTheirUpiLinksComeFromOnePlace() {
        assertEquals(listOf("skins", "lifetime", "anim", "deep30", "plusm", "plusy", "bundle"), Premium.plans(app).map { it.first })
        // With no plan, the link is a tip with no amount, and checkUpi reports only the payee
        // line.
        val tip = Premium.upi(null, null)
        assertTrue(Bot.checkUpi(tip)!!.size == 1)
        assertFalse(tip.contains("am="))
        // The plusy link ends with its price of 599, taken from the plan list.
        assertTrue(Premium.upi("plusy", Premium.plans(app).toMap().getValue("plusy")).endsWith("am=599"))
    }

    @Test fun commandsMatchInOrderAndAClaimKeepsItsText() {
        assertEquals("history" to "", Bot.parseCommand("search history"))
        assertEquals("qr" to "", Bot.parseCommand("check this qr"))
        // The question prefix is dropped and the rest of the claim is kept as written.
        assertEquals("claim" to "that onions cure flu", Bot.parseCommand("Is it true that onions cure flu"))
        assertNull(Bot.parseCommand("hello there"))
    }

    @Test fun upiLinksListWhatTheyShow() {
        assertNull(Bot.checkUpi("https://pay.example"))
        // An upper-case scheme is still parsed, and the first flag shows the handle with the
        // decoded payee name.
        val flags = Bot.checkUpi("UPI://pay?pa=refunds@okicici&pn=SBI%20Refund%20Desk")!!
        assertEquals("Payee: refunds@okicici (SBI Refund Desk)", flags[0])
        assertTrue(flags.any { it.contains("scam bait") })
        assertFalse(flags.any { it.contains("doesn't match") || it.contains("PAY") || it.contains("invalid") })
        // A one-letter handle paired with an authority-style name gets both the invalid flag and
        // the mismatch flag.
        assertTrue(Bot.checkUpi("upi://pay?pa=x&pn=RBI")!!.containsAll(listOf("Payee UPI ID looks invalid",
            "Name claims to be a bank/authority but the UPI handle doesn't match")))
    }

    @Test fun theScoreCountsThisWeeksChecksRisksAndTheStreak() {
        val day = 86_400_000L
        // Now is day 100 plus one second. Entries 0, 1, 2 and 9 days back give three checks inside
        // the week, one of them a scam, and consecutive days 0 to 2 give a streak of 3.
        val now = 100 * day + 1000
        val h = listOf(0L, 1L, 2L, 9L).map { JSONObject().put("t", now - it * day).put("verdict", if (it == 0L) "scam" else "supported") }
        val s = Bot.stats(h, now)
        assertTrue(s, s.startsWith("Safety score: 80\nChecks this week: 3 · Risks caught: 1 · Streak: 3"))
        assertTrue(s.contains("Scam spotter") && s.contains("3-day streak") && !s.contains("10 checks"))
        // With no history, the score shows a dash instead of a number.
        assertTrue(Bot.stats(emptyList(), now).startsWith("Safety score: –"))
    }

    @Test fun historyKeepsTheNewestHundred() {
        // After 101 entries the oldest is dropped, and the newest, #100, comes first.
        repeat(101) { Bot.addHistory(app, "message", JSONObject().put("verdict", "unverified").put("headline", "#$it")) }
        assertEquals(100, Bot.history(app).size)
        assertEquals("#100", Bot.history(app).first().getString("headline"))
    }

    @Test fun forensicsFlagGeneratorsEditorsAndCrops() {
        // Bytes naming an image generator and ending in a NUL give three findings, the first
        // quoting the generator's name.
        val ai = Bot.imageForensics("xmp Midjourney v6 parameters\u0000".toByteArray(), 1024, 1024)
        assertEquals(3, ai.size)
        assertTrue(ai[0].contains("\"Midjourney\""))
        assertEquals(listOf("No camera data (EXIF). Normal for screenshots/forwards, but origin can't be confirmed.",
            "Very tightly cropped — check if a seal, date or name was cut out."), Bot.imageForensics(ByteArray(10), 1000, 3000))
        // An EXIF marker and phone-screen proportions give no findings. Ten zero bytes at
        // 1000×3000 give the no-EXIF and tight-crop findings.
        assertTrue(Bot.imageForensics("Exif".toByteArray(), 1080, 2400).isEmpty())
    }

    @Test fun wordingFallsBackToEnglishAndNamesTheBot() {
        Bot.set(app, "lang", "hi")
        Bot.set(app, "name", "Chiku")
        // With Hindi chosen, a key missing from its wording falls back to English. An unknown key
        // comes back unchanged.
        assertEquals("Bot skins", I18n.c(app, "support.plans.skins.name"))
        assertEquals("until 2027-01-01", I18n.c(app, "support.until", "date" to "2027-01-01"))
        assertTrue(I18n.t(app, "hi").contains("Chiku"))
        assertEquals("no_such_key", I18n.t(app, "no_such_key"))
        assertEquals(listOf("kyc"), Bot.playbooksFor(""))
        // The verdict's underscore becomes a space, and sources are listed as bullets after a
        // blank line.
        assertTrue(Api.full(JSONObject().put("headline", "H").put("verdict", "likely_false").put("sources", JSONArray(listOf("a", "b"))))
            .endsWith("Verdict: likely false\n\nSources:\n• a\n• b"))
    }
}
