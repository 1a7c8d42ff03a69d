// Test stand-in for the JalvoVia cloud relay, which cannot be had here: an HTTPS server on
// localhost with a key made at run time (JDK keytool), serving the sign-in, pairing and sync calls
// the client makes, plus a Kotlin API for tests to act as another device, inject errors and read
// what the server holds. Start by hand with main (prints the origin and trust store settings).
package com.jalvovia.stubs.relay

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class RelayStandIn @JvmOverloads constructor(
    /** Where the key store and trust store are kept (made if absent). */
    val directory: File = File("target/relay"),
    port: Int = 0,
    /** How many build:advance calls a new snapshot answers "building" before it is ready. */
    private val snapshotBuildSteps: Int = 1,
) : AutoCloseable {
    /** A pairing as the web page would show it in its QR code: build PairingPayload(origin, pairingId, secret). */
    data class Pairing(val origin: String, val pairingId: String, val secret: String, val username: String, val vaultId: String)

    private class Injection(val error: RelayError, val pathContains: String)

    val storePassword = "relay-stand-in"
    val keyStore = File(directory, "relay-key.p12")
    val trustStore = File(directory, "relay-trust.p12")
    val trustStoreType = "PKCS12"

    private val vaults = HashMap<String, RelayVault>()
    private val auth = RelayAuth { id -> synchronized(vaults) { vaults[id] = RelayVault(id, snapshotBuildSteps) } }
    private val injections = ArrayList<Injection>()
    private val executor = Executors.newCachedThreadPool { task -> Thread(task, "relay-stand-in").apply { isDaemon = true } }
    private val server: HttpsServer

    init {
        ensureKeys()
        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, storePassword.toCharArray()) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, storePassword.toCharArray()) }.keyManagers
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("localhost"), port), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers, null, null) })
        server.createContext("/") { handle(it) }
        server.executor = executor
        server.start()
    }

    val port: Int get() = server.address.port
    val origin: String get() = "https://localhost:$port"

    /** javax.net.ssl.trustStore, trustStorePassword and trustStoreType, to set before the first TLS use. */
    val trustStoreProperties: Map<String, String>
        get() = mapOf(
            "javax.net.ssl.trustStore" to trustStore.absolutePath,
            "javax.net.ssl.trustStorePassword" to storePassword,
            "javax.net.ssl.trustStoreType" to trustStoreType,
        )

    /** Sets the trust store properties and makes new HttpsURLConnections trust this relay, even after TLS was used. */
    fun trustInThisJvm() {
        trustStoreProperties.forEach { (key, value) -> System.setProperty(key, value) }
        val trusted = KeyStore.getInstance(trustStoreType).apply { trustStore.inputStream().use { load(it, storePassword.toCharArray()) } }
        val managers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }.trustManagers
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, managers, null) }.socketFactory)
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    override fun close() = stop()

    // Sign-in and pairing.

    fun createPairing(username: String = "tester", approveOnClaim: Boolean = true): Pairing {
        val (id, secret) = auth.createPairing(username, approveOnClaim)
        return Pairing(origin, id, secret, username, vaultId(username))
    }

    fun approvePairing(pairingId: String) = auth.approve(pairingId)
    fun confirmCode(pairingId: String): String? = auth.confirmCode(pairingId)
    fun expirePairing(pairingId: String) = auth.expirePairing(pairingId)

    /** A new session as a completed pairing gives it: {identity, token}. */
    fun signIn(username: String = "tester", deviceId: String = "device_test"): JsonObject = auth.signIn(auth.account(username), deviceId)

    fun vaultId(username: String = "tester"): String = auth.account(username).vaultId

    /** Later sync calls with this token (or with any token, when null) answer 401. */
    fun revokeSession(token: String) = auth.revoke(token)
    fun revokeAllSessions() = auth.revoke(null)

    // Errors.

    /** The next request whose path contains pathContains answers this error once (e.g. github_ref_changed). */
    fun failNext(code: String, status: Int = 409, pathContains: String = "/api/sync/", retryAfterSeconds: Long? = null) {
        synchronized(injections) { injections += Injection(RelayError(status, code, retryAfterSeconds), pathContains) }
    }

    /** The next pushed operation of the vault gets a retryable receipt with this code. */
    fun retryNextOperation(vaultId: String, code: String = "github_rate_limited") = vault(vaultId) { retryableCode = code }

    /** Change cursors handed out so far answer 410 (the client then bootstraps again). */
    fun expireChangeCursors(vaultId: String) = vault(vaultId) { expireCursors() }

    // Server-side edits, as another device would make them; each takes a new sequence.

    /** Creates (memoId null or unknown) or changes a memo; null arguments keep the current values. */
    fun putMemo(vaultId: String, text: String, memoId: String? = null, tagIds: List<String>? = null,
                attachmentIds: List<String>? = null, deleted: Boolean? = null): JsonObject =
        vault(vaultId) { putMemo(memoId, text, tagIds, attachmentIds, deleted) }

    /** Creates or changes a tag; parentId is always the new parent (null: a root tag). */
    fun putTag(vaultId: String, name: String, tagId: String? = null, parentId: String? = null, archived: Boolean? = null): JsonObject =
        vault(vaultId) { putTag(tagId, name, parentId, archived) }

    fun putAsset(vaultId: String, bytes: ByteArray, mediaType: String = "image/png", fileName: String = "attachment.png"): JsonObject =
        vault(vaultId) { putAsset(bytes, mediaType, fileName) }

    // What the server holds.

    fun memos(vaultId: String): List<JsonObject> = vault(vaultId) { memos.values.map { it.value } }
    fun memo(vaultId: String, memoId: String): JsonObject? = vault(vaultId) { memos[memoId]?.value }
    fun tags(vaultId: String): List<JsonObject> = vault(vaultId) { tags.values.map { it.value } }
    fun assets(vaultId: String): List<JsonObject> = vault(vaultId) { assets.values.map { it.value } }
    fun assetBytes(vaultId: String, assetId: String): ByteArray? = vault(vaultId) { assets[assetId]?.bytes }
    /** Revision records, each with its provenance ("authority" or "client_checkpoint") added. */
    fun revisions(vaultId: String): List<JsonObject> =
        vault(vaultId) { revisions.values.map { JsonObject(it.value + ("provenance" to JsonPrimitive(it.provenance))) } }
    fun receipts(vaultId: String): Map<String, JsonObject> = vault(vaultId) { receipts.toMap() }
    fun sequence(vaultId: String): Long = vault(vaultId) { sequence }

    private fun <T> vault(vaultId: String, block: RelayVault.() -> T): T {
        val vault = synchronized(vaults) { vaults[vaultId] } ?: throw RelayError(404, "vault_not_found")
        return synchronized(vault) { vault.block() }
    }

    // HTTP.

    private fun handle(exchange: HttpExchange) {
        try {
            var status = 200
            var type = "application/json"
            val bytes = try {
                when (val result = route(exchange)) {
                    is ByteArray -> result.also { type = "application/octet-stream" }
                    else -> result.toString().toByteArray()
                }
            } catch (exception: Exception) {
                val error = exception as? RelayError ?: RelayError(500, "internal_error").also { exception.printStackTrace() }
                status = error.status
                errorBody(error).toString().toByteArray()
            }
            exchange.responseHeaders.add("Content-Type", type)
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        } finally {
            exchange.close()
        }
    }

    private fun decode(text: String): String = URLDecoder.decode(text, Charsets.UTF_8)

    private fun route(exchange: HttpExchange): Any {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
        val body = exchange.requestBody.readBytes()
        if (exchange.requestHeaders.getFirst("X-JalvoVia-Client") != "android") throw RelayError(400, "client_header_required")
        synchronized(injections) { injections.firstOrNull { it.pathContains in path }?.also { injections.remove(it) } }?.let { throw it.error }
        fun json(): JsonObject = runCatching { Json.parseToJsonElement(body.decodeToString()) as JsonObject }.getOrNull()
            ?: throw RelayError(400, "invalid_json")
        fun limit(max: Int): Int = query["limit"]?.let { it.toIntOrNull()?.takeIf { limit -> limit in 1..max } ?: throw RelayError(400, "invalid_limit") } ?: 100

        if (method == "POST" && path == "/api/auth/login") return auth.login(json(), register = false)
        if (method == "POST" && path == "/api/auth/register") return auth.login(json(), register = true)
        if (method == "POST" && path.startsWith(PAIRINGS)) {
            val rest = decode(path.removePrefix(PAIRINGS))
            if (rest.endsWith(":claim")) return auth.claim(rest.removeSuffix(":claim"), json())
            if (rest.endsWith(":complete")) return auth.complete(rest.removeSuffix(":complete"), json())
        }
        if (!path.startsWith(VAULTS)) throw RelayError(404, "not_found")
        val vaultId = decode(path.removePrefix(VAULTS).substringBefore('/'))
        val sub = path.removePrefix(VAULTS).substringAfter('/', "")
        auth.authorize(exchange.requestHeaders.getFirst("Authorization"), vaultId)
        return vault(vaultId) {
            when {
                method == "GET" && sub == "bootstrap" ->
                    if (query["profile"] == "bounded-v1") bootstrap() else throw RelayError(400, "unsupported_profile")
                method == "GET" && sub == "snapshot/build" -> build(query["token"])
                method == "POST" && sub == "snapshot/build:advance" -> advance(json().str("token"))
                method == "GET" && sub == "snapshot/objects" -> objects(query["token"], limit(100), query["cursor"])
                method == "GET" && sub == "changes" -> changes(query["after"], limit(1000))
                method == "POST" && sub == "operations:push" -> push(json())
                method == "GET" && sub.startsWith("mutations/") -> mutation(decode(sub.removePrefix("mutations/")))
                method == "POST" && sub == "assets:initiate" -> initiate(json())
                method == "PUT" && sub.startsWith("assets/") && sub.endsWith("/bytes") ->
                    putBytes(decode(sub.removePrefix("assets/").removeSuffix("/bytes")), body)
                method == "POST" && sub.startsWith("assets/") && sub.endsWith(":complete") ->
                    complete(decode(sub.removePrefix("assets/").removeSuffix(":complete")))
                method == "GET" && sub.startsWith("assets/") -> download(decode(sub.removePrefix("assets/")))
                method == "POST" && sub == "history:import" -> importHistory(json())
                else -> throw RelayError(404, "not_found")
            }
        }
    }

    // The key: a self-signed localhost certificate made by the JDK's keytool, and a trust store
    // holding that certificate. A file lock keeps parallel test JVMs from making two.

    private fun ensureKeys() = synchronized(RelayStandIn::class.java) {
        directory.mkdirs()
        val lock = File(directory, "relay.lock").toPath()
        FileChannel.open(lock, StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
            channel.lock().use {
                if (!keyStore.exists()) {
                    val partial = File(directory, "relay-key.${RelayJson.hex(4)}.tmp")
                    keytool("-genkeypair", "-alias", "relay", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                        "-keystore", partial.path, "-storepass", storePassword, "-keypass", storePassword)
                    Files.move(partial.toPath(), keyStore.toPath(), StandardCopyOption.REPLACE_EXISTING)
                    trustStore.delete()
                }
                if (!trustStore.exists()) {
                    val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, storePassword.toCharArray()) } }
                    val partial = File(directory, "relay-trust.${RelayJson.hex(4)}.tmp")
                    val trusted = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("relay", keys.getCertificate("relay")) }
                    partial.outputStream().use { trusted.store(it, storePassword.toCharArray()) }
                    Files.move(partial.toPath(), trustStore.toPath(), StandardCopyOption.REPLACE_EXISTING)
                }
            }
        }
    }

    private fun keytool(vararg args: String) {
        val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, *args)
            .redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "keytool failed: $output" }
    }

    companion object {
        private const val PAIRINGS = "/api/auth/pairings/"
        private const val VAULTS = "/api/sync/v1/vaults/"

        /** Arguments: [port] [directory]. Runs until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val relay = RelayStandIn(File(args.getOrNull(1) ?: "target/relay"), args.getOrNull(0)?.toInt() ?: 0)
            val pairing = relay.createPairing()
            val session = relay.signIn(deviceId = "device_manual")
            println("origin ${relay.origin}")
            relay.trustStoreProperties.forEach { (key, value) -> println("-D$key=$value") }
            println("pairing id ${pairing.pairingId} secret ${pairing.secret} (user ${pairing.username}, vault ${pairing.vaultId})")
            println("session token ${session.str("token")} (same vault)")
            Thread.currentThread().join()
        }
    }
}
