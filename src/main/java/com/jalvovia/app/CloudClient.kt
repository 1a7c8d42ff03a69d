/*
 * Sends JSON and raw-byte HTTP requests to one fixed cloud origin, and wraps the authentication
 * and device-pairing calls on top of them. The constructor checks the origin once; after that,
 * every call goes through request, which turns JSON into bytes, and then through transfer, which
 * does the I/O, caps the response size and turns non-2xx replies into CloudException. Pairing
 * takes two steps in order: claimPairing makes the claim secret, and completePairing must later be
 * given that same secret. Each successful authentication or pairing returns a CloudSession tied to
 * this origin.
 */
package com.jalvovia.app

import com.jalvovia.domain.Domain
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** TLS-by-default cloud HTTP client. Debug cleartext is limited to the Android emulator host. */
class CloudClient(
    val origin: String,
    private val debug: Boolean = false,
) {
    /**
     * The origin must be only a scheme, host and optional port, because transfer builds URLs by
     * joining it with the path as plain strings; any user info, query, fragment or path here would
     * corrupt every request URL.
     */
    init {
        val uri = URI(origin)
        require(
            uri.rawUserInfo == null &&
                uri.rawQuery == null &&
                uri.rawFragment == null &&
                uri.path.orEmpty().isEmpty(),
            { "INVALID_CLOUD_ORIGIN" }
        )
        // Cleartext is allowed only when all three match: debug mode, the emulator host alias and
        // port 8796; any other http origin fails the next check.
        val insecureEmulator = debug &&
            uri.scheme == "http" &&
            uri.host == "10.0.2.2" &&
            uri.port == 8796
        require(uri.scheme == "https" || insecureEmulator) { "HTTPS_REQUIRED" }
    }

    fun request(
        method: String,
        path: String,
        token: String? = null,
        body: JsonElement? = null,
    ): JsonObject {
        val bytes = body?.toString()?.toByteArray(Charsets.UTF_8)
        // The snapshot object listing gets a 2 MiB cap (2048 * 1024 = 2,097,152 bytes); every
        // other JSON call gets 8 MiB.
        val responseLimit = if (path.contains("/snapshot/objects?")) 2048 * 1024 else 8192 * 1024
        val response = transfer(method, path, token, bytes, "application/json", responseLimit)
        // A reply that is valid JSON but not an object, such as an array, throws here.
        return Json.parseToJsonElement(response.toString(Charsets.UTF_8)).jsonObject
    }

    fun transfer(
        method: String,
        path: String,
        token: String? = null,
        body: ByteArray? = null,
        contentType: String = "application/octet-stream",
        maxResponse: Int = 25 * 1024 * 1024,
    ): ByteArray {
        // Paths must stay under /api/ with no backslash or "..", so that joining them to the
        // origin cannot climb out of the API prefix.
        require(path.startsWith("/api/") && !path.contains("\\") && !path.contains("..")) {
            "INVALID_API_PATH"
        }
        val connection = URL(origin + path).openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = method
                // Redirects are not followed, so a 3xx reply lands in the error branch and
                // surfaces as http_3xx.
                instanceFollowRedirects = false
                connectTimeout = 15_000
                readTimeout = 30_000
                setRequestProperty("X-JalvoVia-Client", "android")
                setRequestProperty("User-Agent", "JalvoVia/0.1.0-alpha.24 Android")
                setRequestProperty("Accept", "application/json")
                token?.let { setRequestProperty("Authorization", "Bearer $it") }
                body?.let {
                    doOutput = true
                    setRequestProperty("Content-Type", contentType)
                    // The body is streamed with its exact length and written before responseCode
                    // is read, which is the call that sends the request.
                    setFixedLengthStreamingMode(it.size)
                    outputStream.use { stream -> stream.write(it) }
                }
            }
            val code = connection.responseCode
            // errorStream can be null, for example with an empty error body; the elvis below then
            // gives an empty array.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    // The cap is checked against the running total before each write; with
                    // 2,090,000 bytes already read and a 2,097,152 cap, a 16,384-byte read fails
                    // here with IllegalArgumentException, not CloudException.
                    require(output.size() + read <= maxResponse) { "RESPONSE_TOO_LARGE" }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            } ?: ByteArray(0)
            if (code !in 200..299) {
                // Error bodies are parsed loosely: malformed JSON or a missing error object just
                // yields null.
                val parsed = runCatching {
                    Json.parseToJsonElement(
                        response.toString(Charsets.UTF_8)
                    ).jsonObject["error"]?.jsonObject
                }.getOrNull()
                val errorCode = parsed?.get("code")?.jsonPrimitive?.contentOrNull
                // The body's retryAfterSeconds comes first; otherwise a Retry-After header is used
                // only if it has 1 to 6 digits, so HTTP-date values give null.
                val retryAfterSeconds = parsed?.get("retryAfterSeconds")?.jsonPrimitive?.longOrNull
                    ?: connection.getHeaderField("Retry-After")
                        ?.takeIf { it.matches(Regex("[0-9]{1,6}")) }
                        ?.toLong()
                // Server codes that are not lowercase letters, digits or underscores of up to 80
                // characters are replaced by the status, e.g. a 429 with no body becomes
                // "http_429".
                throw CloudException(
                    status = code,
                    code = errorCode?.takeIf { it.matches(Regex("[a-z0-9_]{1,80}")) }
                        ?: "http_$code",
                    retryAfterSeconds = retryAfterSeconds,
                )
            }
            return response
        } finally {
            // Runs both on return and when CloudException or the size check throws.
            connection.disconnect()
        }
    }

    /**
     * The register flag picks the endpoint; invite is sent only when non-empty. A reply missing
     * identity or token throws from getValue, while recoveryKey is optional and becomes null.
     */
    internal fun authenticate(
        username: String,
        password: String,
        deviceId: String,
        register: Boolean,
        invite: String = "",
    ): AuthenticationResult {
        val path = if (register) "/api/auth/register" else "/api/auth/login"
        val response = request(
            method = "POST",
            path = path,
            body = buildJsonObject {
                put("username", username)
                put("password", password)
                put("deviceId", deviceId)
                put("label", "JalvoVia Android")
                if (invite.isNotEmpty()) put("invite", invite)
            }
        )
        return AuthenticationResult(
            session = CloudSession(
                origin = origin,
                identity = Domain.json.decodeFromJsonElement(
                    CloudIdentity.serializer(),
                    response.getValue("identity")
                ),
                token = response.getValue("token").jsonPrimitive.content,
            ),
            recoveryKey = response["recoveryKey"]?.jsonPrimitive?.contentOrNull,
        )
    }

    fun claimPairing(payload: PairingPayload, deviceId: String): PairingClaim {
        // Rejects a pairing payload issued by a different server than this client talks to.
        require(payload.origin == origin) { "PAIRING_ORIGIN_MISMATCH" }
        val claimSecret = newPairingClaimSecret()
        val response = request(
            method = "POST",
            path = "/api/auth/pairings/${payload.pairingId}:claim",
            body = buildJsonObject {
                put("secret", payload.secret)
                put("claimSecret", claimSecret)
                put("deviceId", deviceId)
                put("label", "JalvoVia Android")
            }
        )
        // The server must confirm the claim explicitly and return exactly six digits; the caller
        // keeps the returned claimSecret for completePairing.
        require(response["claimed"]?.jsonPrimitive?.booleanOrNull == true) { "PAIRING_NOT_CLAIMED" }
        val confirmCode = response.getValue("confirmCode").jsonPrimitive.content
        require(confirmCode.matches(Regex("[0-9]{6}"))) { "INVALID_CONFIRM_CODE" }
        return PairingClaim(confirmCode = confirmCode, claimSecret = claimSecret)
    }

    fun completePairing(payload: PairingPayload, claimSecret: String): CloudSession {
        require(payload.origin == origin) { "PAIRING_ORIGIN_MISMATCH" }
        // Accepts only 64 lowercase hex characters, the same secret that claimPairing returned.
        require(claimSecret.matches(Regex("[a-f0-9]{64}"))) { "INVALID_CLAIM_SECRET" }
        val response = request(
            method = "POST",
            path = "/api/auth/pairings/${payload.pairingId}:complete",
            body = buildJsonObject {
                put("secret", payload.secret)
                put("claimSecret", claimSecret)
            }
        )
        return CloudSession(
            origin = origin,
            identity = Domain.json.decodeFromJsonElement(
                CloudIdentity.serializer(),
                response.getValue("identity")
            ),
            token = response.getValue("token").jsonPrimitive.content,
        )
    }
}
