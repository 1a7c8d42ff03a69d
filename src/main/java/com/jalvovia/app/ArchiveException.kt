/*
 * Carries a short error code string, used as both code and message.
 */
package com.jalvovia.app

class ArchiveException(val code: String) : Exception(code)
