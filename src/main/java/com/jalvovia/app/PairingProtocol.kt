/*
 * Produces a pairing claim secret: 32 bytes from SecureRandom written as 64 lowercase hex
 * characters.
 */
package com.jalvovia.app

import java.security.SecureRandom

fun newPairingClaimSecret(): String {
    val bytes = ByteArray(32)
    SecureRandom().nextBytes(bytes)
    // Masking with 0xff keeps negative bytes to two digits: byte -1 becomes 255 and prints "ff",
    // not "ffffffff".
    return bytes.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
}
