/*
 * Serializable asset reference; fileName is optional and byteState defaults to "ready" when
 * omitted.
 */
package com.jalvovia.domain

import kotlinx.serialization.Serializable

@Serializable
data class Attachment(
    val assetId: String,
    val sha256: String,
    val mediaType: String,
    val byteLength: Long,
    val fileName: String? = null,
    val byteState: String = "ready",
)
