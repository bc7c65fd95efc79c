// Plain stand-in for Play services' camera code scanner (a device): what the camera sees is the
// picture file that the system property dalnorio.camera names; with none set, the scan fails.
package com.google.mlkit.vision.codescanner

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.background
import java.io.File
import java.io.IOException

object GmsBarcodeScanning {
    @JvmStatic
    fun getClient(ctx: Context) = GmsBarcodeScanner()
}

class GmsBarcodeScanner internal constructor() {
    fun startScan(): Task<Barcode> = background {
        val seen = System.getProperty("dalnorio.camera") ?: throw IOException("No camera")
        Barcode.decode(File(seen).readBytes()).firstOrNull() ?: throw IOException("No code in view")
    }
}
