// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common), whose engines need Play
// services and Android-native libraries: it holds the picture's bytes, read through the content resolver.
package com.google.mlkit.vision.common

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.IOException
import kotlin.concurrent.thread

class InputImage private constructor(val bytes: ByteArray) {
    companion object {
        /** Throws when the picture can't be read. */
        @JvmStatic
        fun fromFilePath(ctx: Context, uri: Uri): InputImage {
            val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw IOException("Can't open $uri")
            if (bytes.isEmpty()) throw IOException("Empty image $uri")
            return InputImage(bytes)
        }
    }
}

/** Runs [work] off the main thread; the task's listeners then run on the main thread, as ML Kit's do. */
fun <T> background(work: () -> T): Task<T> {
    val source = TaskCompletionSource<T>()
    thread(name = "mlkit-stand-in") {
        try { source.setResult(work()) } catch (e: Exception) { source.setException(e) }
    }
    return source.task
}
