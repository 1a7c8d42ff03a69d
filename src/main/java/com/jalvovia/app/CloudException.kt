/*
 * HTTP failure carrying its status, short code and optional retry delay.
 */
package com.jalvovia.app

class CloudException(
    val status: Int,
    val code: String,
    val retryAfterSeconds: Long? = null,
) : Exception(code)
