/*
 * Decodes image bytes in two passes: the first reads only the dimensions, and the second decodes
 * the pixels downsampled by boundedImageSample.
 */
package com.obletec.hermex.ui.features

import android.graphics.Bitmap
import android.graphics.BitmapFactory

internal fun decodeBoundedBitmap(bytes: ByteArray): Bitmap? {
    val bounds =
        BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
    // Data that cannot be read leaves the dimensions at zero or below, so null is returned without
    // a full decode.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    val options =
        BitmapFactory.Options().apply {
            inSampleSize = boundedImageSample(bounds.outWidth, bounds.outHeight)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
}
