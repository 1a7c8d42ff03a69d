/*
 * Adapts CloudClient to SyncTransport by sending the session token with every JSON request, upload
 * and download, all directed at the session's origin.
 */
package com.jalvovia.app

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal class AuthenticatedTransport(
    private val session: CloudSession,
    debug: Boolean,
) : SyncTransport {
    private val client = CloudClient(session.origin, debug)

    override fun request(method: String, path: String, body: JsonElement?): JsonObject =
        client.request(method, path, session.token, body)

    override fun upload(path: String, bytes: ByteArray, mediaType: String) {
        client.transfer("PUT", path, session.token, bytes, mediaType)
    }

    override fun download(path: String): ByteArray = client.transfer("GET", path, session.token)
}
