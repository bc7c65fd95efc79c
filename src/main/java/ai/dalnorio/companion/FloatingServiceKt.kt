package ai.dalnorio.companion

/** Maps a language button id to its language code; English by default. */
fun langOf(id: Int) = when (id) {
    // Any id other than the two listed maps to "en".
    R.id.lang_hi -> "hi"; R.id.lang_hinglish -> "hinglish"; else -> "en"
}

/** The bot's mood for a verdict; unknown or missing verdicts fall through to HAPPY. */
fun moodOf(verdict: String) = when (verdict) {
    "scam" -> BotView.Mood.CAUTIOUS
    "likely_false" -> BotView.Mood.CAUTIOUS
    "unverified" -> BotView.Mood.UNSURE
    else -> BotView.Mood.HAPPY
}
