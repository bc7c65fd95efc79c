// Stand-in for ML Kit's barcode scanning (com.google.mlkit:barcode-scanning): ZXing decodes the
// codes in the picture.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.background

object BarcodeScanning {
    @JvmStatic
    fun getClient() = BarcodeScanner()
}

class BarcodeScanner internal constructor() {
    fun process(image: InputImage): Task<List<Barcode>> = background { Barcode.decode(image.bytes) }
}
