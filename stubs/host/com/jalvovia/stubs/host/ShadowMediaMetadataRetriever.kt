// Host stand-in: Robolectric's MediaMetadataRetriever parses no file; it only answers metadata
// registered for a path in advance. On a phone the platform reads the file. This shadow,
// registered for every run in robolectric.properties, reads the file's own header: WAV (RIFF/WAVE
// byte rate and data size) and MP3 (MPEG audio Layer III frame header after any ID3v2 tag).
// Anything else gives no metadata, as the platform does for a file that it cannot read.
package com.jalvovia.stubs.host

import android.media.MediaMetadataRetriever
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaMetadataRetriever::class)
class ShadowMediaMetadataRetriever {
    private var metadata: Map<Int, String> = emptyMap()

    @Implementation
    fun setDataSource(path: String) {
        val bytes = File(path).readBytes()
        val found = wav(bytes) ?: mp3(bytes)
        metadata = found?.let { (mime, duration) ->
            mapOf(MediaMetadataRetriever.METADATA_KEY_MIMETYPE to mime, MediaMetadataRetriever.METADATA_KEY_DURATION to duration.toString())
        } ?: emptyMap()
    }

    @Implementation
    fun extractMetadata(keyCode: Int): String? = metadata[keyCode]

    @Implementation
    fun release() {
        metadata = emptyMap()
    }

    private fun ascii(bytes: ByteArray, offset: Int) = String(bytes, offset, 4, Charsets.US_ASCII)

    /** Chunks after the 12-byte RIFF/WAVE header: "fmt " gives the byte rate, "data" the size. */
    private fun wav(bytes: ByteArray): Pair<String, Long>? {
        if (bytes.size < 12 || ascii(bytes, 0) != "RIFF" || ascii(bytes, 8) != "WAVE") return null
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        var byteRate = 0L
        var offset = 12
        while (offset + 8 <= bytes.size) {
            val size = buffer.getInt(offset + 4).toLong() and 0xffffffffL
            when (ascii(bytes, offset)) {
                "fmt " -> if (offset + 16 <= bytes.size) byteRate = buffer.getInt(offset + 16).toLong() and 0xffffffffL
                "data" -> return if (byteRate > 0) "audio/x-wav" to size * 1000 / byteRate else null
            }
            if (size > bytes.size) return null
            offset += 8 + size.toInt() + (size.toInt() and 1)
        }
        return null
    }

    private fun mp3(bytes: ByteArray): Pair<String, Long>? {
        var offset = 0
        // ID3v2: "ID3", version (2 bytes), flags, then a 28-bit size in four 7-bit bytes; a footer
        // (flag 0x10) adds ten more bytes.
        if (bytes.size >= 10 && String(bytes, 0, 3, Charsets.US_ASCII) == "ID3") {
            val size = (0 until 4).fold(0) { total, i -> (total shl 7) or (bytes[6 + i].toInt() and 0x7f) }
            offset = 10 + size + if (bytes[5].toInt() and 0x10 != 0) 10 else 0
        }
        if (offset + 4 > bytes.size) return null
        val header = (0 until 4).fold(0) { total, i -> (total shl 8) or (bytes[offset + i].toInt() and 0xff) }
        // 11 sync bits, version (3 = MPEG 1, 2 = MPEG 2, 0 = MPEG 2.5), layer (1 = Layer III).
        val version = header ushr 19 and 3
        if (header ushr 21 and 0x7ff != 0x7ff || version == 1 || header ushr 17 and 3 != 1) return null
        val kbps = (if (version == 3) MPEG1_KBPS else MPEG2_KBPS)[header ushr 12 and 0xf]
        val sampleRateIndex = header ushr 10 and 3
        if (kbps <= 0 || sampleRateIndex == 3) return null
        // A bit rate in kbit/s is bits per millisecond.
        return "audio/mpeg" to (bytes.size - offset) * 8L / kbps
    }

    companion object {
        private val MPEG1_KBPS = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, -1)
        private val MPEG2_KBPS = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, -1)
    }
}
