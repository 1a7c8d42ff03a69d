/*
 * Pairs a byte buffer with its width and height; equality compares the array by reference.
 */
package com.jalvovia.app

internal data class LuminanceFrame(
    val bytes: ByteArray,
    val width: Int,
    val height: Int,
)
