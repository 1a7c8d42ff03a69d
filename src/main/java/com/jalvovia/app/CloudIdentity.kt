/*
 * Holds account, username, vault, session and device identifiers with an expiry value,
 * serializable through kotlinx.serialization.
 */
package com.jalvovia.app

import kotlinx.serialization.Serializable

@Serializable
data class CloudIdentity(
    val accountId: String,
    val username: String,
    val vaultId: String,
    val sessionId: String,
    val deviceId: String,
    val expiresAt: Long,
)
