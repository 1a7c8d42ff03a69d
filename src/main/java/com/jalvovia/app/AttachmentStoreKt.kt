@file:JvmName("AttachmentStoreKt")

package com.jalvovia.app

/**
 * Codes without their own entry, such as ATTACHMENT_EMPTY and INVALID_AUDIO, get the generic
 * message.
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
