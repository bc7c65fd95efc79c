// Stand-in for ML Kit's Latin text recognizer options: tesseract's English model.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor(val language: String) {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions("eng")
    }
}
