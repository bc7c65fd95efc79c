/*
 * Keeps the companion bot's settings and helper logic in one singleton. Appearance and personality
 * values are strings stored in the "dalnorio" SharedPreferences under keys prefixed "bot_", with
 * defaults and a legacy fallback when nothing is stored, and set() notifies registered listeners.
 * Each finished check is prepended to a JSON history capped at 100 entries, and stats() turns that
 * list into a score, streak and badges. The rest are pure helpers: verdict-based playbooks and
 * wording, a daily tip, offline inspection of UPI links and image bytes, and first-match command
 * parsing of user text.
 */
package ai.dalnorio.companion

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bot customization and helpers in one place: appearance config, check
 * history + safety score + badges, playbooks, tip-of-the-day, UPI link and
 * image checks, command parsing.
 */
object Bot {

    // ---- theme ----------------------------------------------------------
    class Theme(val label: String, val body: IntArray, val hand: IntArray, val face: Int)
    /**
     * Turns hex colour strings into packed ARGB ints; Color.parseColor throws
     * IllegalArgumentException on a malformed string, and these lists are built when the object
     * initialises.
     */
    private fun c(vararg h: String) = h.map(Color::parseColor).toIntArray()
    /**
     * Insertion-ordered, so iteration follows the order written here; each theme has four body
     * colours, two hand colours and one face colour, and theme() falls back to "pastel" for an
     * unknown stored key.
     */
    val THEMES = linkedMapOf(
        "pastel" to Theme("Pastel", c("#FFE3F4", "#FF9FD6", "#B56CFF", "#4B1D9E"), c("#FFD0EE", "#A35CF0"), Color.parseColor("#1D0A44")),
        "vibrant" to Theme("Vibrant", c("#FFF3B0", "#FFB020", "#FF4F7B", "#8A1238"), c("#FFF0A8", "#FF6B4A"), Color.parseColor("#2A0816")),
        "dark" to Theme("Dark", c("#9AA4C7", "#4A5578", "#262C47", "#0C0F1D"), c("#8E98BB", "#2D3453"), Color.parseColor("#05070F")),
        "gradient" to Theme("Soft gradient", c("#E0F4FF", "#9AD7FF", "#B9A4FF", "#5A3FB8"), c("#D4EFFF", "#8F7CF0"), Color.parseColor("#14133A")),
        "mint" to Theme("Mint", c("#EAFFF5", "#8EF0C6", "#3BBF9A", "#0F5A4A"), c("#D6FFEF", "#36B591"), Color.parseColor("#06241F")),
        "sunset" to Theme("Sunset", c("#FFE9D6", "#FF9A6B", "#E0508A", "#5B1A5E"), c("#FFD9C2", "#E0607A"), Color.parseColor("#250B26")),
    )

    // ---- nature ----------------------------------------------------------
    class Nature(val label: String, val emoji: String, val pitch: Float, val rate: Float, val head: String, val hand: String)
    /**
     * The head and hand strings of each nature are keys that exist in HEAD and HELD below, so they
     * can be looked up there directly.
     */
    val NATURES = linkedMapOf(
        "playful" to Nature("Playful", "🎈", 1.4f, 1.1f, "bow", "none"),
        "guardian" to Nature("Calm Guardian", "\uD83D\uDEE1\uFE0F", 0.9f, 0.92f, "none", "stick"),
        "detective" to Nature("Cheeky Detective", "\uD83D\uDD75\uFE0F", 1.1f, 1.05f, "cap", "magnifier"),
        "helper" to Nature("Soft Helper", "🌸", 1.2f, 0.95f, "headphones", "mic"),
    )

    // ---- face / wardrobe options -----------------------------------------
    val SHAPES = linkedMapOf("circle" to "Circle", "rounded" to "Rounded square", "square" to "Square", "triangle" to "Triangle", "blob" to "Blob", "star" to "Soft star")
    /**
     * These option maps go from stored key to display label, keeping insertion order; the key, not
     * the label, is what set() stores.
     */
    val EARS = linkedMapOf("none" to "None", "round" to "Round", "pointy" to "Pointy", "floppy" to "Floppy")
    val EYES = linkedMapOf("dot" to "Dot", "sparkle" to "Sparkle", "sleepy" to "Sleepy", "big" to "Big")
    val HANDS = linkedMapOf("wave" to "Wave", "thumbs" to "Thumbs-up", "shield" to "Hold shield")
    /**
     * HEAD and HELD also decide which legacy "bot_accessory" values get() accepts for the "head"
     * and "hand" keys.
     */
    val HEAD = linkedMapOf("none" to "No hat", "cap" to "Cap", "bow" to "Bow", "headphones" to "Headphones")
    val FACE = linkedMapOf("none" to "No glasses", "glasses" to "Glasses")
    val NECK = linkedMapOf("none" to "No scarf", "scarf" to "Scarf")
    val HELD = linkedMapOf("none" to "Empty hand", "stick" to "Stick", "mic" to "Mic", "magnifier" to "Magnifier")

    // ---- storage ----------------------------------------------------------
    private fun p(ctx: Context): SharedPreferences = ctx.getSharedPreferences("dalnorio", Context.MODE_PRIVATE)

    /**
     * Used only when neither the "bot_" pref nor the legacy accessory applies; "name" is empty so
     * botName() substitutes its own default.
     */
    private val DEFAULTS = mapOf(
        "theme" to "pastel", "nature" to "playful", "shape" to "circle", "ears" to "round",
        "eyes" to "sparkle", "hands" to "wave", "head" to "bow", "face" to "none", "neck" to "none",
        "hand" to "none", "lang" to "hinglish", "name" to "",
    )

    /**
     * A stored value is returned as-is, even if it is not a key of the matching option map;
     * callers like theme() and nature() handle unknown keys themselves.
     */
    fun get(ctx: Context, key: String): String {
        p(ctx).getString("bot_$key", null)?.let { return it }
        // fall back to the old single "accessory" pref
        p(ctx).getString("bot_accessory", null)?.let { if (key == "head" && it in HEAD) return it else if (key == "hand" && it in HELD) return it }
        // Reached also when the legacy accessory fits neither map, e.g. bot_accessory="cap" gives
        // "cap" for "head" but falls through to "none" for "hand"; keys absent from DEFAULTS give
        // "".
        return DEFAULTS[key].orEmpty()
    }

    // Callbacks run whenever a config value is changed through set().
    val listeners = mutableSetOf<() -> Unit>()

    /**
     * A blank stored name falls back to "DalnoRio".
     */
    fun botName(ctx: Context): String = get(ctx, "name").ifBlank { "DalnoRio" }
    /**
     * An override entry wins even if it is an empty string; only a null map or a missing key reads
     * the saved value.
     */
    fun cfg(ctx: Context, key: String, override: Map<String, String>?): String = override?.get(key) ?: get(ctx, key)
    /**
     * apply() updates the in-memory prefs at once, so listeners run synchronously afterwards
     * already see the new value through get().
     */
    fun set(ctx: Context, key: String, v: String) { p(ctx).edit().putString("bot_$key", v).apply(); listeners.forEach { it() } }
    /**
     * Flags share the "bot_" namespace with string settings, so a key stored as a string must not
     * be read here, as getBoolean would throw ClassCastException.
     */
    fun flag(ctx: Context, key: String, def: Boolean = true) = p(ctx).getBoolean("bot_$key", def)
    /**
     * Unlike set(), changing a flag does not notify the listeners.
     */
    fun setFlag(ctx: Context, key: String, v: Boolean) = p(ctx).edit().putBoolean("bot_$key", v).apply()

    fun lang(ctx: Context) = get(ctx, "lang")
    fun nature(ctx: Context) = NATURES[get(ctx, "nature")] ?: NATURES.getValue("playful")
    fun theme(ctx: Context) = THEMES[get(ctx, "theme")] ?: THEMES.getValue("pastel")

    // ---- history + stats ---------------------------------------------------
    fun history(ctx: Context): List<JSONObject> = runCatching {
        // Any parse failure, including a corrupt stored string, is caught by runCatching and
        // yields an empty list; index 0 is the newest entry because addHistory prepends.
        val a = JSONArray(p(ctx).getString("bot_history", "[]"))
        (0 until a.length()).map { a.getJSONObject(it) }
    }.getOrDefault(emptyList())

    fun addHistory(ctx: Context, kind: String, r: JSONObject) {
        val a = JSONArray()
        // Only time, kind, verdict and a headline cut to 120 characters are kept; a missing
        // verdict or headline is stored as "".
        a.put(JSONObject().put("t", System.currentTimeMillis()).put("kind", kind).put("verdict", r.optString("verdict")).put("headline", r.optString("headline").take(120)))
        // The new entry comes first, then at most 99 older ones, so the list never exceeds 100 and
        // the oldest drop off.
        history(ctx).take(99).forEach { a.put(it) }
        p(ctx).edit().putString("bot_history", a.toString()).apply()
    }
    /**
     * With the key removed, history() reads its "[]" default and returns an empty list.
     */
    fun clearHistory(ctx: Context) = p(ctx).edit().remove("bot_history").apply()

    /**
     * Verdicts counted as risks in stats() and treated as risky by suggestedReply() and isRisky().
     */
    private val RISKY = setOf("scam", "likely_false", "misleading")

    /**
     * Depends only on the given list and clock, so it can be tested by passing a fixed now.
     */
    fun stats(h: List<JSONObject>, now: Long = System.currentTimeMillis()): String {
        val DAY = 86_400_000L
        // A rolling seven-day window, not a calendar week; entries without "t" read as 0 and fall
        // outside it.
        val week = h.filter { now - it.optLong("t") < 7 * DAY }
        val weekRisks = week.count { it.optString("verdict") in RISKY }
        // Days are epoch-day numbers from integer division of millis, so they roll over at UTC
        // midnight.
        val days = h.map { it.optLong("t") / DAY }.toSet()
        var streak = 0; var d = now / DAY
        // Counts back from today's day while each day has a check, e.g. checks on days 19000,
        // 19001 and 19002 with now in 19002 give 3; no check today gives 0.
        while (days.contains(d)) { streak++; d -= 1 }
        // Example: 4 checks this week, 1 risky gives 60+20+5 = 85; eight clean checks reach the
        // cap of 100, and a history with nothing this week scores 60.
        val score = if (h.isEmpty()) "–" else (60 + week.size * 5 + weekRisks * 5).coerceAtMost(100).toString()
        // Badges come from the whole stored history, which is capped at 100 entries, while the
        // score uses only the week.
        val badges = listOfNotNull(
            if (h.isNotEmpty()) "🔍 First check" else null,
            if (h.any { it.optString("verdict") == "scam" }) "\uD83D\uDEE1\uFE0F Scam spotter" else null,
            if (h.size >= 10) "🏅 10 checks" else null,
            if (streak >= 3) "🔥 3-day streak" else null,
            if (h.any { it.optString("kind") == "qr" }) "📷 QR inspector" else null,
        )
        // Badges go on a third line, separated by two spaces, and only when at least one is
        // earned.
        return "Safety score: $score\nChecks this week: ${week.size} · Risks caught: $weekRisks · Streak: $streak🔥" +
            if (badges.isNotEmpty()) "\n" + badges.joinToString("  ") else ""
    }

    // ---- playbooks ---------------------------------------------------------
    val PLAYBOOKS = linkedMapOf(
        "clicked" to ("Already clicked or paid?" to listOf("Call 1930 (cyber helpline) or your bank right away.", "Block your card/UPI in the bank app; change passwords.", "Uninstall any app they asked you to install (AnyDesk etc.).")),
        "report" to ("How to report" to listOf("File at cybercrime.gov.in or call 1930.", "Report the number on Sanchar Saathi → Chakshu.", "Keep screenshots, UTR/transaction IDs.")),
        "kyc" to ("Safe KYC" to listOf("KYC is done only in your bank's app or branch.", "Never share OTP, PIN, or CVV — banks never ask.", "Ignore links that say your account will be blocked.")),
        "redflags" to ("Red flags" to listOf("Romance: never send money to someone you haven't met.", "Investment: 'guaranteed' high returns = scam.", "Job: real jobs never ask for a registration fee."))
    )
    /**
     * Every key returned here exists in PLAYBOOKS; any other verdict, including "" and
     * "supported", gets the KYC playbook.
     */
    fun playbooksFor(v: String) = when (v) {
        "scam" -> listOf("clicked", "report", "redflags")
        "misleading", "likely_false" -> listOf("report", "redflags")
        else -> listOf("kyc")
    }
    /**
     * getValue throws NoSuchElementException for an unknown key; each playbook renders as its
     * title, then one "• step" line per step, with a blank line between playbooks.
     */
    fun playbookText(keys: List<String>) = keys.joinToString("\n\n") { k -> PLAYBOOKS.getValue(k).let { (t, steps) -> "$t\n" + steps.joinToString("\n") { "• $it" } } }

    // ---- tip of the day -----------------------------------------------------
    val TIPS = mapOf(
        "en" to listOf("Banks never ask for OTP on call.", "Entering your UPI PIN means sending money, never receiving.", "Check the sender's full link before tapping.", "Real jobs never charge a fee.", "Pause before forwarding viral news.", "Scammers create urgency — slow down.", "Never install screen-share apps on a stranger's request."),
        "hi" to listOf("बैंक कभी कॉल पर OTP नहीं मांगता।", "UPI PIN डालना मतलब पैसे भेजना, पाना नहीं।", "टैप करने से पहले पूरा लिंक देखें।", "असली नौकरी कभी फीस नहीं मांगती।", "वायरल खबर फॉरवर्ड करने से पहले रुकें।", "ठग जल्दबा\u091c\u093cी कराते हैं — धीरे चलें।", "अजनबी के कहने पर स्क्रीन-शेयर ऐप न डालें।"),
        "hinglish" to listOf("Bank kabhi call pe OTP nahi maangta.", "UPI PIN daalna = paise bhejna, receive nahi.", "Tap karne se pehle poora link dekho.", "Asli job kabhi fee nahi maangti.", "Viral news forward karne se pehle ruko.", "Scammer jaldi karwate hain — slow down.", "Stranger ke kehne pe screen-share app mat daalo."),
    )
    /**
     * Any language other than "en", "hi" or "hinglish" gets the English tips.
     */
    fun tips(lang: String): List<String> = TIPS[lang] ?: TIPS.getValue("en")
    fun tipOfDay(lang: String): String {
        val t = tips(lang)
        // Index is epoch day modulo list size; with seven tips per language it cycles weekly,
        // changes at UTC midnight, and the same index is used in every language.
        return t[(System.currentTimeMillis() / 86_400_000 % t.size).toInt()]
    }

    // ---- verdict wording ----------------------------------------------------
    fun simple(ctx: Context, v: String) = I18n.t(ctx, when (v) { "supported", "likely_accurate" -> "simple_ok"; "scam", "likely_false" -> "simple_bad"; else -> "simple_mid" })
    fun suggestedReply(ctx: Context, v: String) = I18n.t(ctx, if (v in RISKY) "reply_bad" else "reply_ok")
    fun isRisky(v: String) = v in RISKY

    // ---- UPI safe-pay -------------------------------------------------------
    /** Inspect a upi:// deep link and list what it shows; null if the text isn't one. Never pays. */
    fun checkUpi(raw: String): List<String>? {
        val s = raw.trim()
        // The prefix check ignores case; anything else returns null, so callers can tell "not a
        // UPI link" apart from a link with findings.
        if (!s.startsWith("upi://", true)) return null
        // An exception while parsing becomes a single finding rather than null.
        val u = runCatching { Uri.parse(s) }.getOrNull() ?: return listOf("Malformed UPI link")
        val pa = u.getQueryParameter("pa").orEmpty()
        val pn = u.getQueryParameter("pn").orEmpty()
        val am = u.getQueryParameter("am").orEmpty()
        val tn = u.getQueryParameter("tn").orEmpty()
        // The payee line always comes first, showing "?" when "pa" is blank and adding the name in
        // brackets only if present.
        val out = mutableListOf("Payee: ${pa.ifBlank { "?" }}${if (pn.isNotBlank()) " ($pn)" else ""}")
        // Requires 2–256 word, dot or hyphen characters, then "@" and a handle starting with a
        // letter, e.g. "shop.name@okaxis" passes but "shop@1bank" does not.
        if (!Regex("^[\\w.\\-]{2,256}@[a-zA-Z][a-zA-Z0-9]{1,64}$").matches(pa)) out += "Payee UPI ID looks invalid"
        // A missing or non-numeric amount counts as 0, so no pay warning is added.
        if ((am.toDoubleOrNull() ?: 0.0) > 0) out += "Scanning will ask you to PAY ₹$am — you never pay to receive money"
        // Note and payee name are searched together, so bait words in either one trigger this.
        if (Regex("refund|prize|lottery|cashback|kyc|reward|receive", RegexOption.IGNORE_CASE).containsMatchIn("$tn $pn")) out += "Note mentions prize/refund/KYC — classic scam bait"
        // The handle is the text after the first "@", empty if there is none; e.g. name "SBI Help"
        // with "x@oksbi" passes, but with "x@axl" it is flagged.
        if (Regex("bank|sbi|rbi|paytm|phonepe|gpay|npci|govt|police", RegexOption.IGNORE_CASE).containsMatchIn(pn) &&
            !Regex("bank|sbi|paytm|ybl|okaxis|oksbi|okhdfcbank|okicici", RegexOption.IGNORE_CASE).containsMatchIn(pa.substringAfter("@", ""))) out += "Name claims to be a bank/authority but the UPI handle doesn't match"
        // Flags ten digits right at the start followed by "@"; an eleven-digit local part does not
        // match.
        if (Regex("^\\d{10}@").containsMatchIn(pa)) out += "Payee is a personal mobile-number UPI ID"
        return out
    }

    // ---- image forensics ----------------------------------------------------
    /** Heuristic, client-side checks on an image's bytes + bounds. */
    fun imageForensics(bytes: ByteArray, w: Int, h: Int): List<String> {
        // ISO-8859-1 maps every byte to exactly one char, so text regexes can scan binary
        // metadata; only the first 200,000 bytes are searched.
        val head = String(bytes, 0, minOf(bytes.size, 200_000), Charsets.ISO_8859_1)
        val findings = mutableListOf<String>()
        // Only the first match is reported, quoted as it appears in the bytes.
        Regex("(midjourney|dall[·\\-\\s]?e|stable diffusion|firefly|imagen|sdxl|comfyui|novelai|c2pa|trainedAlgorithmicMedia)", RegexOption.IGNORE_CASE).find(head)?.let { findings += "Metadata mentions \"${it.groupValues[1]}\" — likely AI-generated or AI-edited." }
        // Checks for the literal "parameters" followed by a NUL byte, or a quoted "prompt" key.
        if ("parameters\u0000" in head || "\"prompt\"" in head) findings += "Contains AI image-generator prompt data."
        if (Regex("photoshop|gimp|snapseed|picsart|canva", RegexOption.IGNORE_CASE).containsMatchIn(head)) findings += "Edited with a photo editor (Photoshop/Canva etc.)."
        // Matches only exact squares of the listed sizes; 1000×1000 adds nothing.
        if (w == h && w in listOf(512, 768, 1024, 1536, 2048)) findings += "Square ${w}×${h} — common AI-generator output size."
        // Must run after the checks above because it is added only when nothing else was found and
        // "Exif" does not appear.
        if ("Exif" !in head && findings.isEmpty()) findings += "No camera data (EXIF). Normal for screenshots/forwards, but origin can't be confirmed."
        // The positive-size guard avoids dividing by zero; 1080×2400 gives 2.22 and is not
        // flagged, while 1000×2700 gives 2.7 and is.
        if (w > 0 && h > 0 && (maxOf(w, h).toFloat() / minOf(w, h)) > 2.6f) findings += "Very tightly cropped — check if a seal, date or name was cut out."
        return findings
    }

    // ---- command parsing ----------------------------------------------------
    private val CMD = listOf(
        "qr" to Regex("\\b(qr|upi|scan)\\b|\u0938\u094d\u0915\u0948\u0928|\u0995\u09cd\u09af\u09be\u09a8|\u0bb8\u0bcd\u0b95\u0bc7\u0ba9\u0bcd|\u0c38\u0c4d\u0c15\u0c3e\u0c28\u0c4d|\u0ab8\u0acd\u0a95\u0ac7\u0aa8|\u0cb8\u0ccd\u0c95\u0ccd\u0caf\u0cbe\u0ca8\u0ccd|\u0d38\u0d4d\u0d15\u0d3e\u0d7b", RegexOption.IGNORE_CASE),
        "image" to Regex("screen ?shot|photo|image|\u092b\u094b\u091f\u094b|\u0938\u094d\u0915\u094d\u0930\u0940\u0928\u0936\u0949\u091f|\u099b\u09ac\u09bf|\u0baa\u0bc1\u0b95\u0bc8\u0baa\u0bcd\u0baa\u0b9f|\u0c2b\u0c4b\u0c1f\u0c4b|\u0aab\u0acb\u0a9f\u0acb|\u0cab\u0ccb\u0c9f\u0ccb|\u0d2b\u0d4b\u0d1f\u0d4d\u0d1f\u0d4b", RegexOption.IGNORE_CASE),
        "history" to Regex("history|score|\u0907\u0924\u093f\u0939\u093e\u0938|\u09b8\u09cd\u0995\u09cb\u09b0|\u0bb5\u0bb0\u0bb2\u0bbe\u0bb1\u0bc1|\u0c1a\u0c30\u0c3f\u0c24\u0c4d\u0c30|\u0a87\u0aa4\u0abf\u0ab9\u0abe\u0ab8|\u0c87\u0ca4\u0cbf\u0cb9\u0cbe\u0cb8|\u0d1a\u0d30\u0d3f\u0d24\u0d4d\u0d30\u0d02", RegexOption.IGNORE_CASE),
        "tips" to Regex("\\btips?\\b|\u091f\u093f\u092a|\u099f\u09bf\u09aa|\u0b95\u0bc1\u0bb1\u0bbf\u0baa\u0bcd\u0baa\u0bc1|\u0c1a\u0c3f\u0c1f\u0c4d\u0c15\u0c3e|\u0a9f\u0abf\u0aaa|\u0cb8\u0cb2\u0cb9\u0cc6|\u0d1f\u0d3f\u0d2a\u0d4d\u0d2a\u0d4d", RegexOption.IGNORE_CASE),
        "family" to Regex("family|grandma|\u0926\u093e\u0926\u0940|\u092b\u0948\u092e\u093f\u0932\u0940", RegexOption.IGNORE_CASE),
        "settings" to Regex("setting|\u0938\u0947\u091f\u093f\u0902\u0917", RegexOption.IGNORE_CASE),
        "appearance" to Regex("change (the )?bot|appearance|\u092c\u0949\u091f \u092c\u0926\u0932|bot badlo", RegexOption.IGNORE_CASE),
        "claim" to Regex("^(search|khojo|\u0916\u094b\u091c\u094b|\u0916\u094b\u091c|is it true|kya ye sach)\\b\\s*", RegexOption.IGNORE_CASE),
        "message" to Regex("check|paste|\u091c\u093e\u0901\u091a|\u091c\u093e\u0902\u091a|\u091a\u0947\u0915|\u09af\u09be\u099a\u09be\u0987|\u0924\u092a\u093e\u0938|\u0b9a\u0bb0\u0bbf\u0baa\u0bbe\u0bb0\u0bcd|\u0c24\u0c28\u0c3f\u0c16\u0c40|\u0aa4\u0aaa\u0abe\u0ab8|\u0caa\u0cb0\u0cbf\u0cb6\u0cc0\u0cb2|\u0d2a\u0d30\u0d3f\u0d36\u0d4b\u0d27", RegexOption.IGNORE_CASE),
    )
    /** Returns Pair(action, extra) for the first matching command, or null if none matches. */
    fun parseCommand(text: String): Pair<String, String>? {
        val s = text.trim()
        // Order of CMD decides ties: "scan this photo" yields "qr", and "check my history" yields
        // "history" before "message" is tried.
        for ((a, re) in CMD) {
            if (re.containsMatchIn(s)) {
                // Only "claim" carries extra text: the anchored prefix and following spaces are
                // removed, so "is it true that X" gives "that X".
                val extra = if (a == "claim") re.replace(s, "").trim() else ""
                return a to extra
            }
        }
        // Returned for blank or unmatched text, leaving the caller to choose a default.
        return null
    }
}
