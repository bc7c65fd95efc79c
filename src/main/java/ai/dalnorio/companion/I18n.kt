package ai.dalnorio.companion

import android.content.Context
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** UI text for all languages, from assets/i18n.json. */
object I18n {
    // Read and parsed once, then cached.
    private var data: JSONObject? = null

    /**
     * A missing asset or malformed JSON throws here, and again on each later call, since nothing
     * is cached until parsing succeeds.
     */
    private fun load(ctx: Context): JSONObject = data ?: JSONObject(
        ctx.assets
            .open("i18n.json")
            .bufferedReader()
            .use { it.readText() },
    ).also { data = it }

    fun json(ctx: Context): JSONObject = load(ctx)

    /** Localized value of a "section.key" path; falls back to English, then [fallback]/the path.
     * `**` markers are dropped. */
    fun c(
        ctx: Context,
        path: String,
        vararg vars: Pair<String, String>,
        fallback: String? = null,
    ): String {
        val all = load(ctx).getJSONObject("content")
        // A path missing in the chosen language falls back to the English tree.
        val node = find(path, all, Bot.lang(ctx)) ?: find(path, all, "en")
        // Non-string nodes (objects, arrays, numbers) come back as their JSON text.
        var s = node?.toString() ?: fallback ?: path
        // E.g. vars ("n" to "3") turn "{n} left" into "3 left".
        for ((k, v) in vars) s = s.replace("{$k}", v)
        return s.replace("**", "")
    }

    private fun find(
        path: String,
        all: JSONObject,
        lang: String,
    ): Any? {
        var n: Any? = all.optJSONObject(lang)
        for (p in path.split(".")) {
            n =
                when (n) {
                    is JSONObject -> n.opt(p)
                    is JSONArray -> {
                        // numeric segment indexes into the array
                        val i = p.toIntOrNull()
                        // A non-numeric or out-of-range index gives null, and the rest of the walk
                        // stays null.
                        i?.let { n.opt(it) }
                    }
                    else -> null
                }
        }
        return n
    }

    /** Language id → display name, from the "names" table. */
    fun names(ctx: Context): LinkedHashMap<String, String> {
        val obj = load(ctx).getJSONObject("names")
        // Entries keep the order in which keys() returns them.
        return LinkedHashMap<String, String>().apply { obj.keys().forEach { put(it, obj.getString(it)) } }
    }

    fun t(
        ctx: Context,
        key: String,
        name: String? = null,
    ): String {
        val langs = load(ctx).getJSONObject("langs")
        val d = langs.optJSONObject(Bot.lang(ctx)) ?: langs.getJSONObject("en")
        // Missing in the chosen language → English value → the key itself.
        val s = d.optString(key, langs.getJSONObject("en").optString(key, key))
        return s.replace("{name}", name ?: Bot.botName(ctx))
    }

    /** Locale for the chosen language. */
    fun locale(ctx: Context): Locale =
        when (val l = Bot.lang(ctx)) {
            "en" -> Locale("en", "IN")
            "hinglish" -> Locale("hi", "IN")
            else -> Locale(l, "IN")
        }
}
