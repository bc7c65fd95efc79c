// Stand-in for ML Kit's text recognition (com.google.mlkit:text-recognition): Debian's tesseract
// reads the picture and its text is the answer.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.background
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException

/**
 * Holds only the whole text, trimmed; ML Kit's Text also gives text blocks, lines and elements
 * with their positions.
 */
class Text(val text: String)

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions) = TextRecognizer(options)
}

class TextRecognizer internal constructor(private val options: TextRecognizerOptions) {
    fun process(image: InputImage): Task<Text> = background {
        val file = File.createTempFile("ocr", ".img")
        try {
            file.writeBytes(image.bytes)
            val p = ProcessBuilder("tesseract", file.path, "stdout", "-l", options.language)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val out = p.inputStream.bufferedReader().use { it.readText() }
            if (p.waitFor() != 0) throw IOException("tesseract failed on the picture")
            Text(out.trim())
        } finally {
            file.delete()
        }
    }
}
