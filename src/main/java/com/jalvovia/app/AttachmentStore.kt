/*
 * Copies a picked URI into a staging file while hashing it with SHA-256, checks that it is a PNG
 * or JPEG image or an MP3 or WAV clip, then stores it under its hex digest so identical content
 * shares one file. It then records an Attachment in LocalStore. Failures throw exceptions whose
 * message is an error code, which attachmentImportMessage turns into user text.
 */
package com.jalvovia.app

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import com.jalvovia.domain.Attachment
import com.jalvovia.domain.Domain
import java.io.File
import java.security.MessageDigest

internal class AttachmentStore(
    private val context: Context,
    private val store: LocalStore,
) {
    /**
     * Created at construction so later staging writes and renames have a parent directory.
     */
    private val directory = store.attachmentDirectory.also { it.mkdirs() }

    fun file(asset: Attachment): File = File(directory, asset.sha256)

    fun import(uri: Uri): Attachment {
        val staging = File(directory, ".staging-${Domain.id("asset")}")
        val digest = MessageDigest.getInstance("SHA-256")
        // The finally block deletes the staging file on every outcome, including after a
        // successful rename.
        try {
        var size = 0L
        (context.contentResolver.openInputStream(uri) ?: throw IllegalStateException("ATTACHMENT_UNREADABLE")).use { input ->
            staging.outputStream().use { output ->
                val buffer = ByteArray(65536)
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    size += read
                    // Checked before writing, so a stream over 26,214,400 bytes stops at the first
                    // buffer that crosses it.
                    require(size <= 25L * 1024L * 1024L) { "ATTACHMENT_TOO_LARGE" }
                    output.write(buffer, 0, read)
                    digest.update(buffer, 0, read)
                }
                // Forces the copy to disk before it is inspected and renamed into place.
                output.fd.sync()
            }
        }
        require(size > 0) { "ATTACHMENT_EMPTY" }

        // A bounds-only decode reads the header without allocating pixels; non-images leave the
        // width or height non-positive and go to the audio branch.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(staging.absolutePath, options)
        val mime = if (options.outWidth > 0 && options.outHeight > 0) {
            // Images are limited to 10 MiB and 8,000,000 pixels, so 4000x2000 passes and 4000x2001
            // fails; the Long multiply avoids Int overflow.
            require(size <= 10L * 1024L * 1024L && options.outWidth.toLong() * options.outHeight <= 8_000_000L) {
                "IMAGE_TOO_LARGE"
            }
            val imageMime = capturedMime(options.outMimeType ?: throw IllegalStateException("UNSUPPORTED_ATTACHMENT_FORMAT"))
            require(imageMime.startsWith("image/")) { "UNSUPPORTED_ATTACHMENT_FORMAT" }
            imageMime
        } else {
            val metadata = MediaMetadataRetriever()
            try {
                metadata.setDataSource(staging.absolutePath)
                val audioMime = capturedMime(
                    metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
                        ?: throw IllegalStateException("UNSUPPORTED_ATTACHMENT_FORMAT")
                )
                // Duration is in milliseconds, so 1..300000 allows clips of up to five minutes.
                val duration = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                    ?: throw IllegalStateException("INVALID_AUDIO")
                require(audioMime in setOf("audio/mpeg", "audio/wav") && duration in 1L..300_000L) {
                    "UNSUPPORTED_ATTACHMENT_FORMAT"
                }
                audioMime
            } finally {
                metadata.release()
            }
        }
        // Checks the RIFF/WAVE magic in the first 12 bytes as well as the type the retriever
        // reports.
        if (mime == "audio/wav") {
            val header = ByteArray(12)
            val read = staging.inputStream().use { it.read(header) }
            require(read == 12 && String(header, 0, 4, Charsets.US_ASCII) == "RIFF" && String(header, 8, 4, Charsets.US_ASCII) == "WAVE") { "UNSUPPORTED_ATTACHMENT_FORMAT" }
        }

        val sha = digest.digest().joinToString("") { "%02x".format(it) }
        val destination = File(directory, sha)
        if (destination.exists()) {
            // A file that already has this digest is reused only if its length and rehash match.
            require(destination.length() == size && Domain.sha256(destination.readBytes()) == sha) { "ATTACHMENT_CORRUPT" }
        } else {
            require(staging.renameTo(destination)) { "ATTACHMENT_SAVE_FAILED" }
            // Sync the directory so the rename itself is durable.
            syncDirectory(directory)
        }
        // A null cursor or an empty row leaves the display name null.
        val displayName = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
        val asset = Attachment(Domain.id("a"), sha, mime, size, Domain.newAssetFileName(displayName, mime))
        store.addAsset(asset)
        return asset
        } finally {
            staging.delete()
        }
    }

    companion object {
        /**
         * Maps the detected type, ignoring case, onto four canonical types; the WAV aliases become
         * audio/wav and anything else throws.
         */
        internal fun capturedMime(detected: String): String = when (detected.lowercase()) {
            "image/jpeg", "image/png", "audio/wav", "audio/mpeg" -> detected.lowercase()
            "audio/x-wav", "audio/vnd.wave", "audio/wave" -> "audio/wav"
            else -> throw IllegalStateException("UNSUPPORTED_ATTACHMENT_FORMAT")
        }
    }
}

/**
 * Any code not listed here, including platform exception messages, gets the generic
 * unreadable-file text.
 */
internal fun attachmentImportMessage(error: Exception): String {
    return when (error.message) {
        "UNSUPPORTED_IMAGE", "UNSUPPORTED_AUDIO", "UNSUPPORTED_ATTACHMENT_FORMAT" ->
            "目前支持 PNG、JPEG 图片和 MP3、WAV 音频。这个文件未加入记录，系统中的原文件保持不变。"
        "IMAGE_TOO_LARGE", "ATTACHMENT_TOO_LARGE" ->
            "附件超过大小限制（图片最多 800 万像素）。文件未加入记录，原文件保持不变。"
        else ->
            "附件未能加入记录。请检查文件是否可读；已有输入与系统原文件仍保留。"
    }
}
