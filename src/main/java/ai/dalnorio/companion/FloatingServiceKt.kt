package ai.dalnorio.companion

/** Maps a language button id to its language code; English by default. */
fun langOf(id: Int) = when (id) {
    // Any id other than the two listed maps to "en".
    R.id.lang_hi -> "hi"; R.id.lang_hinglish -> "hinglish"; else -> "en"
}
