/*
 * Parses a pairing link into origin, pairing id and secret, throwing IllegalArgumentException with
 * an error-code message on any mismatch. It checks length, then link shape, then decodes each
 * query pair once. The origin must be the production https host or, only when debug is set, the
 * emulator loopback.
 */
package com.jalvovia.app

import java.net.URI
import java.net.URLDecoder

data class PairingPayload(val origin: String, val pairingId: String, val secret: String) {
  companion object {
    private val pairingIdPattern = Regex("")
    private val secretPattern = Regex("")

    fun parse(raw: String, debug: Boolean = false): PairingPayload {
      // The range is inclusive, so a 79-character input fails before any URI parsing.
      require(raw.length in 80..1024) { "INVALID_PAIRING_PAYLOAD" }
      // URI throws URISyntaxException rather than the error codes on malformed syntax.
      val uri = URI(raw)
      require(uri.scheme == "jalvovia" && uri.host == "pair" && uri.port == -1 && uri.rawUserInfo == null && (uri.path ?: "").isEmpty() && uri.rawFragment == null) { "INVALID_PAIRING_PAYLOAD" }
      val values = linkedMapOf<String, String>()
      for (pair in uri.rawQuery?.split(*charArrayOf()).orEmpty()) {
        require(pair.isNotEmpty()) { "INVALID_PAIRING_PAYLOAD" }
        val parts = pair.split(*charArrayOf(), limit = 2)
        require(parts.size == 2) { "INVALID_PAIRING_PAYLOAD" }
        val name = URLDecoder.decode(parts[0], "UTF-8")
        val value = URLDecoder.decode(parts[1], "UTF-8")
        // put returns the earlier value, so a repeated name fails.
        require(name in setOf("", "", "", "") && values.put(name, value) == null) { "INVALID_PAIRING_PAYLOAD" }
      }
      require(values.keys == setOf("", "", "", "") && values[""] == "1") { "INVALID_PAIRING_PAYLOAD" }
      val origin = URI(values.getValue("origin"))
      val production = origin.scheme == "https" && origin.host == "app.example" && origin.port == -1 && origin.rawUserInfo == null && origin.rawQuery == null && origin.rawFragment == null && (origin.path ?: "").isEmpty()
      // Emulator host loopback, accepted only in debug builds.
      val development = debug && origin.scheme == "http" && origin.host == "10.0.2.2" && origin.port == 8796 && origin.rawUserInfo == null && origin.rawQuery == null && origin.rawFragment == null && (origin.path ?: "").isEmpty()
      require(production || development) { "UNTRUSTED_PAIRING_ORIGIN" }
      val pairingId = values.getValue("")
      val secret = values.getValue("secret")
      require(pairingId.matches(pairingIdPattern) && secret.matches(secretPattern)) { "INVALID_PAIRING_PAYLOAD" }
      // Returns the raw origin string, not the parsed URI.
      return PairingPayload(values.getValue("origin"), pairingId, secret)
    }
  }
}
