package ai.dalnorio.companion

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

/** Text-to-speech voice tuned by [Bot.Nature]. */
class Voice(ctx: Context) {
    private var ready = false
    private val tts: TextToSpeech

    init { tts = TextToSpeech(ctx.applicationContext) { status -> ready = status == TextToSpeech.SUCCESS } }

    fun say(ctx: Context, text: String, force: Boolean = false, done: (() -> Unit)? = null) {
        val t = tts
        // Callers still get done when speech is skipped.
        if (!ready || (!force && !Bot.flag(ctx, "voice"))) { done?.invoke(); return }
        val n = Bot.nature(ctx)
        t.language = I18n.locale(ctx)
        // Pitch is scaled by 1.25 and capped at 2.0: 1.2 gives 1.5, 1.8 gives 2.0.
        t.setPitch((n.pitch * 1.25f).coerceAtMost(2.0f))
        t.setSpeechRate(n.rate)
        t.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {}
            // Engine callbacks arrive off the main thread, so done is posted to the main looper.
            override fun onDone(id: String?) { done?.let { Handler(Looper.getMainLooper()).post { it() } } }
            // Errors go through onDone so done still fires when speech fails.
            @Deprecated("Deprecated in Java") override fun onError(id: String?) { onDone(id) }
        })
        val params = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f) }
        // never let the engine pronounce emoji glyphs
        val clean = text.replace(Regex("[\\p{So}\\p{Cs}\\uFE0F\\u200D]"), "").trim()
        t.speak(clean, TextToSpeech.QUEUE_FLUSH, params, "sb")
    }

    fun shutdown() { tts.shutdown() }
}
