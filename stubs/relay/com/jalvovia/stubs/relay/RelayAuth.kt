// Test stand-in for the JalvoVia cloud relay, which cannot be had here: a plain sign-in service.
// Accounts, QR pairings (claimed with their secret, approved once claimed, completed with the claim
// secret) and bearer sessions, as CloudClient calls them. No real authentication logic.
package com.jalvovia.stubs.relay

import java.security.SecureRandom
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class RelayAuth(private val newVault: (String) -> Unit) {
    class Account(val accountId: String, val username: String, val password: String?, val vaultId: String)
    class Session(val vaultId: String, val expiresAt: Long)
    private class Pairing(val id: String, val secret: String, val account: Account, val approveOnClaim: Boolean, var expiresAt: Long) {
        var claimSecret: String? = null
        var confirmCode: String? = null
        var deviceId = ""
        var approved = false
        var completed = false
    }

    private val accounts = LinkedHashMap<String, Account>()
    private val pairings = HashMap<String, Pairing>()
    private val sessions = HashMap<String, Session>()

    @Synchronized
    fun account(username: String, password: String? = null): Account = accounts.getOrPut(username) {
        Account(RelayJson.newId("acct"), username, password, RelayJson.newId("vault")).also { newVault(it.vaultId) }
    }

    @Synchronized
    fun createPairing(username: String, approveOnClaim: Boolean): Pair<String, String> {
        val pairing = Pairing(RelayJson.newId("pair"), RelayJson.hex(32), account(username), approveOnClaim,
            System.currentTimeMillis() + 10 * 60_000L)
        pairings[pairing.id] = pairing
        return pairing.id to pairing.secret
    }

    @Synchronized
    fun approve(pairingId: String) { pairings.getValue(pairingId).approved = true }

    @Synchronized
    fun confirmCode(pairingId: String): String? = pairings[pairingId]?.confirmCode

    @Synchronized
    fun expirePairing(pairingId: String) { pairings.getValue(pairingId).expiresAt = 0 }

    private fun pairing(id: String, body: JsonObject): Pairing {
        val pairing = pairings[id] ?: throw RelayError(404, "pairing_not_found")
        if (body.str("secret") != pairing.secret) throw RelayError(403, "invalid_pairing")
        if (pairing.completed || pairing.expiresAt <= System.currentTimeMillis()) throw RelayError(410, "pairing_expired")
        return pairing
    }

    @Synchronized
    fun claim(id: String, body: JsonObject): JsonObject {
        val pairing = pairing(id, body)
        val claimSecret = body.str("claimSecret")
        val deviceId = body.str("deviceId")
        if (!RelayJson.isHex64(claimSecret) || deviceId.isNullOrEmpty() || deviceId.length > 200) throw RelayError(400, "invalid_pairing")
        when (pairing.claimSecret) {
            null -> {
                pairing.claimSecret = claimSecret
                pairing.deviceId = deviceId
                pairing.confirmCode = "%06d".format(SecureRandom().nextInt(1_000_000))
                if (pairing.approveOnClaim) pairing.approved = true
            }
            claimSecret -> Unit
            else -> throw RelayError(409, "pairing_already_claimed")
        }
        return buildJsonObject { put("claimed", true); put("confirmCode", pairing.confirmCode) }
    }

    @Synchronized
    fun complete(id: String, body: JsonObject): JsonObject {
        val pairing = pairing(id, body)
        if (pairing.claimSecret == null || body.str("claimSecret") != pairing.claimSecret) throw RelayError(403, "invalid_pairing")
        if (!pairing.approved) throw RelayError(409, "pairing_not_approved")
        pairing.completed = true
        return signIn(pairing.account, pairing.deviceId)
    }

    @Synchronized
    fun login(body: JsonObject, register: Boolean): JsonObject {
        val username = body.str("username").orEmpty()
        val password = body.str("password").orEmpty()
        val deviceId = body.str("deviceId").orEmpty()
        if (username.isEmpty() || username.length > 64 || password.isEmpty() || deviceId.isEmpty()) throw RelayError(400, "invalid_request")
        val account = if (register) {
            if (username in accounts) throw RelayError(409, "username_taken")
            account(username, password)
        } else accounts[username]?.takeIf { it.password == password } ?: throw RelayError(401, "invalid_credentials")
        val result = signIn(account, deviceId)
        return if (register) JsonObject(result + ("recoveryKey" to JsonPrimitive(RelayJson.hex(20)))) else result
    }

    /** A session for an account, as pairing or login would give it: {identity, token}. */
    @Synchronized
    fun signIn(account: Account, deviceId: String): JsonObject {
        val token = RelayJson.hex(32)
        val expiresAt = System.currentTimeMillis() + 30L * 24 * 3600_000
        val identity = buildJsonObject {
            put("accountId", account.accountId); put("username", account.username); put("vaultId", account.vaultId)
            put("sessionId", RelayJson.newId("sess")); put("deviceId", deviceId); put("expiresAt", expiresAt)
        }
        sessions[token] = Session(account.vaultId, expiresAt)
        return buildJsonObject { put("identity", identity); put("token", token) }
    }

    @Synchronized
    fun authorize(authorization: String?, vaultId: String) {
        val session = sessions[authorization?.removePrefix("Bearer ")] ?: throw RelayError(401, "session_invalid")
        if (session.expiresAt <= System.currentTimeMillis()) throw RelayError(401, "session_expired")
        if (session.vaultId != vaultId) throw RelayError(403, "vault_forbidden")
    }

    @Synchronized
    fun revoke(token: String?) { if (token == null) sessions.clear() else sessions.remove(token) }
}
