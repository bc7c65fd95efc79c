// Stand-in for ML Kit's Barcode (com.google.mlkit:barcode-scanning): a code's raw value, and the
// ZXing decoder that the barcode stand-ins share.
package com.google.mlkit.vision.barcode.common

import android.graphics.BitmapFactory
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.io.IOException

class Barcode(val rawValue: String?) {
    companion object {
        /** Every code in the picture; empty when there is none. */
        fun decode(bytes: ByteArray): List<Barcode> {
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IOException("Not a picture")
            val px = IntArray(bmp.width * bmp.height)
            bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
            val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))
            return try {
                GenericMultipleBarcodeReader(MultiFormatReader())
                    .decodeMultiple(image, mapOf(DecodeHintType.TRY_HARDER to true))
                    .map { Barcode(it.text) }
            } catch (_: NotFoundException) {
                emptyList()
            }
        }
    }
}
