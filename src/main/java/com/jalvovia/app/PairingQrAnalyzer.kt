/*
 * Scans camera frames for a QR code whose text parses as a pairing payload and hands that text to
 * the callback once, on the main thread. For each frame, the luminance plane is packed into a
 * dense array and turned by the frame's rotation. It is then binarized and decoded by a ZXing
 * reader limited to QR codes. The delivered flag makes later frames return early and lets only one
 * frame post, even if frames race. Any decode, parse or rotation failure is swallowed so the next
 * frame can try, and every frame is closed in finally.
 */
package com.jalvovia.app

import android.os.Handler
import android.os.Looper
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.util.EnumMap
import java.util.concurrent.atomic.AtomicBoolean

@Suppress("DEPRECATION")
internal class PairingQrAnalyzer(
    private val result: (String) -> Unit,
) : ImageAnalysis.Analyzer {
    /**
     * Never reset, so one analyzer instance delivers at most one result.
     */
    private val delivered = AtomicBoolean(false)
    /**
     * Posting through this handler moves the callback off the analysis thread onto the main
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val reader = MultiFormatReader().apply {
        setHints(
            EnumMap<DecodeHintType, Any>(DecodeHintType::class.java).apply {
                put(DecodeHintType.POSSIBLE_FORMATS, listOf(BarcodeFormat.QR_CODE))
                put(DecodeHintType.CHARACTER_SET, "UTF-8")
            },
        )
    }

    @Suppress("TooGenericExceptionCaught")
    override fun analyze(image: ImageProxy) {
        try {
            // This return still runs finally, so the frame is closed and the camera can send more
            // frames.
            if (delivered.get()) return
            val luminance = image.planes.firstOrNull() ?: return
            val frame = image.pack(luminance).rotate(image.imageInfo.rotationDegrees)
            // The crop spans the whole frame, and false means no horizontal mirroring.
            val source = PlanarYUVLuminanceSource(
                frame.bytes, frame.width, frame.height,
                0, 0, frame.width, frame.height, false
            )
            val binary = BinaryBitmap(HybridBinarizer(source))
            val decoded = reader.decodeWithState(binary)
            // Only hand over codes that parse as a pairing payload.
            PairingPayload.parse(decoded.text, false)
            // compareAndSet lets just the first successful frame post, even if two finish
            // together.
            if (delivered.compareAndSet(false, true)) main.post { result(decoded.text) }
        } catch (_: Exception) {
        } finally {
            // decodeWithState keeps state in the reader between calls, so it is cleared after
            // every frame.
            reader.reset()
            image.close()
        }
    }

    // Copies the luminance plane into a tightly packed width * height array.
    private fun ImageProxy.pack(luminanceProxy: ImageProxy.PlaneProxy): LuminanceFrame {
        // A duplicate gets its own position, so the rewind does not disturb the plane's buffer.
        val buffer = luminanceProxy.buffer.duplicate()
        buffer.rewind()
        val output = ByteArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                // Rows may be padded: with rowStride 704 and pixelStride 1, pixel x=2, y=1 is read
                // at index 706.
                val rowIndex = y * luminanceProxy.rowStride + x * luminanceProxy.pixelStride
                output[y * width + x] = buffer.get(rowIndex)
            }
        }
        return LuminanceFrame(output, width, height)
    }

    // Rotates the frame clockwise by the given multiple of 90 degrees.
    private fun LuminanceFrame.rotate(rotation: Int): LuminanceFrame {
        if (rotation == 0) return this
        // Other angles throw here, and analyze skips that frame.
        require(rotation in setOf(90, 180, 270)) { "UNSUPPORTED_ROTATION" }
        // 90 and 270 swap the dimensions: a 640x480 frame becomes 480x640.
        val width = if (rotation == 180) this.width else this.height
        val height = if (rotation == 180) this.height else this.width
        val output = ByteArray(bytes.size)
        for (y in 0 until this.height) {
            for (x in 0 until this.width) {
                val nextX = when (rotation) {
                    90 -> this.height - 1 - y
                    270 -> y
                    else -> this.width - 1 - x
                }
                val nextY = when (rotation) {
                    90 -> x
                    180 -> this.height - 1 - y
                    else -> this.width - 1 - x
                }
                // At 90 in a 4x2 frame, pixel (0,0) goes to (1,0), the top-right of the new 2x4
                // frame.
                output[nextY * width + nextX] = bytes[y * this.width + x]
            }
        }
        return LuminanceFrame(output, width, height)
    }
}
