/*
 * Carries shared text with its id and the time it was received.
 */
package com.jalvovia.app

import com.jalvovia.domain.ContentTime

data class PendingSharedText(
    val id: String,
    val text: String,
    val receivedTime: ContentTime,
)
