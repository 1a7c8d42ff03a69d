/*
 * Holds a cloud session and an optional recovery key from authentication.
 */
package com.jalvovia.app

internal data class AuthenticationResult(val session: CloudSession, val recoveryKey: String?)
