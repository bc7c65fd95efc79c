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
    // Each utterance keeps its own done, so one flushed by a later say still reports back.
    private val dones = HashMap<String?, () -> Unit>()
    private var said = 0

    init { tts = TextToSpeech(ctx.applicationContext) { status -> ready = status == TextToSpeech.SUCCESS } }

    fun say(ctx: Context, text: String, force: Boolean = false, done: (() -> Unit)? = null) {
        // Callers still get done when speech is skipped.
        if (!ready || (!force && !Bot.flag(ctx, "voice"))) { done?.invoke(); return }
        val n = Bot.nature(ctx)
        tts.language = I18n.locale(ctx)
        // Pitch is scaled by 1.25 and capped at 2.0: 1.2 gives 1.5, 1.8 gives 2.0.
        tts.setPitch((n.pitch * 1.25f).coerceAtMost(2.0f))
        tts.setSpeechRate(n.rate)
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {}
            // Engine callbacks arrive off the main thread, so done is looked up on the main looper.
            override fun onDone(id: String?) { Handler(Looper.getMainLooper()).post { dones.remove(id)?.invoke() } }
            // Errors go through onDone so done still fires when speech fails.
            @Deprecated("Deprecated in Java") override fun onError(id: String?) { onDone(id) }
            // A flushed utterance stops, and its caller still gets done.
            override fun onStop(id: String?, interrupted: Boolean) { onDone(id) }
        })
        val params = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f) }
        // never let the engine pronounce emoji glyphs
        val clean = text.replace(Regex("[\\p{So}\\p{Cs}\\uFE0F\\u200D]"), "").trim()
        val id = "sb${++said}"
        done?.let { dones[id] = it }
        tts.speak(clean, TextToSpeech.QUEUE_FLUSH, params, id)
    }

    fun shutdown() { tts.shutdown() }
}
