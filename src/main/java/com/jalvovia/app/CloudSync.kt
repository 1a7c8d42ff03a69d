/*
 * Runs one sync pass for a vault against the cloud API: it pulls remote changes, moves attachment
 * bytes in both directions, pushes sealed local mutations, uploads revision history and then pulls
 * again. Every step goes through the transport for requests and through the sync store for local
 * state, cursors and receipts. Pulling uses the stored change cursor, or falls back to a staged,
 * resumable snapshot bootstrap. All instances share one process-wide lock, so passes never
 * overlap.
 */
package com.jalvovia.app

import android.content.Context
import android.graphics.BitmapFactory
import android.os.SystemClock
import com.jalvovia.domain.Attachment
import com.jalvovia.domain.Domain
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

class CloudSync(
    private val context: Context,
    private val store: LocalStore,
    private val session: CloudSession,
    private val transport: SyncTransport = AuthenticatedTransport(session, false),
    private val progress: (String) -> Unit = {},
) {
    private val sync = SyncStore(store)
    // Every endpoint is built from this vault-scoped prefix, so a pass only ever talks about the
    // session's own vault.
    private val base = "/api/sync/v1/vaults/${Domain.identifier(session.identity.vaultId)}"
    private val media = AttachmentStore(context, store)

    fun run(): SyncReport {
        // The lock lives in the companion object, so two CloudSync instances in the same process
        // still run one at a time.
        lock.withLock { return runLocked() }
    }

    private fun runLocked(): SyncReport {
        // The pass refuses to start while the store is flagged as restored for local use only, and
        // binds the session before any network call.
        check(!store.restoredLocalOnly()) { "RESTORE_LOCAL_ONLY" }
        sync.bind(session)
        pull()
        var uploadedAssets = 0
        var downloadedMedia = 0
        val messages = mutableListOf<String>()
        forEachAssetPage(sync::assetsToDownload) { asset ->
            val bytes = transport.download("$base/assets/${asset.assetId}")
            // The downloaded bytes are checked for length and SHA-256 before anything is written,
            // so a corrupt body never reaches disk.
            require(bytes.size.toLong() == asset.byteLength && Domain.sha256(bytes) == asset.sha256) { "ATTACHMENT_HASH_MISMATCH" }
            val file = media.file(asset)
            if (!file.exists()) {
                // Write to a temporary file first, then rename and fsync the directory.
                val partial = File(file.parentFile, ".download-${Domain.id("asset")}")
                try {
                    partial.outputStream().use { output -> output.write(bytes); output.fd.sync() }
                    require(partial.renameTo(file)) { "ATTACHMENT_SAVE_FAILED" }
                    syncDirectory(file.parentFile!!)
                } finally {
                    partial.delete()
                }
            } else require(file.length() == asset.byteLength && Domain.sha256(file.readBytes()) == asset.sha256)
            store.addAsset(asset)
            downloadedMedia += 1
        }
        forEachAssetPage(sync::assetsToUpload) { asset ->
            if (asset.mediaType !in setOf("image/png", "image/jpeg", "audio/mpeg", "audio/wav")) {
                messages += "unsupported_media_local_only"
                return@forEachAssetPage
            }
            val file = media.file(asset)
            if (asset.mediaType.startsWith("image/")) {
                // Only the image header is decoded to read its dimensions; the pixels are not
                // loaded into memory.
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.absolutePath, options)
                // The product is taken in Long to avoid Int overflow. For example, 4000×2000 is
                // exactly 8,000,000 and is uploaded, while 4000×2001 is skipped.
                if (options.outWidth.toLong() * options.outHeight.toLong() > 8_000_000L) {
                    messages += "image_exceeds_cloud_pixel_limit"
                    return@forEachAssetPage
                }
            }
            val bytes = file.readBytes()
            // The file is re-verified against the recorded length and hash, so edited or truncated
            // media is never sent under the old checksum.
            require(bytes.size.toLong() == asset.byteLength && Domain.sha256(bytes) == asset.sha256) { "ATTACHMENT_HASH_MISMATCH" }
            val initiate = buildJsonObject {
                put("assetId", asset.assetId); put("sha256", asset.sha256); put("mediaType", asset.mediaType)
                put("byteLength", asset.byteLength); put("fileName", asset.fileName ?: asset.assetId)
            }
            val upload = transport.request("POST", "$base/assets:initiate", initiate)
            // The server reports "ready" when it already holds these bytes.
            if (upload.getValue("state").jsonPrimitive.content != "ready") {
                val uploadId = Domain.identifier(upload.getValue("uploadId").jsonPrimitive.content)
                // Bytes are sent only when the server does not already have them, then the upload
                // is finished with an explicit complete call that must answer "ready".
                transport.upload("$base/assets/$uploadId/bytes", bytes, asset.mediaType)
                val completed = transport.request("POST", "$base/assets/$uploadId:complete", buildJsonObject {})
                require(completed.getValue("state").jsonPrimitive.content == "ready")
            }
            sync.assetUploaded(asset.assetId)
            uploadedAssets += 1
        }

        // A retryable receipt stops pushing for this run.
        rounds@ for (round in 0 until 20) {
            val batch = sync.sealBatch(session)
            if (batch.isEmpty()) break
            val sealedRetries = mutableListOf<SealedOperation>()
            for (operation in batch) {
                // Each sealed envelope must name this session's vault before it is sent or matched
                // to a receipt.
                require(operation.envelope.getValue("vaultId").jsonPrimitive.content == session.identity.vaultId)
                val mutationId = operation.envelope.getValue("mutationId").jsonPrimitive.content
                val cached = sync.pendingReceipt(operation)
                // The receipt is taken from the local cache first, then from the server. A 404
                // with mutation_not_found means the server never recorded the mutation, so it is
                // queued for pushing; any other error ends the pass.
                val old = cached ?: try {
                    transport.request("GET", "$base/mutations/$mutationId")
                } catch (error: CloudException) {
                    if (error.status == 404 && error.code == "mutation_not_found") null else throw error
                }
                if (old == null) sealedRetries += operation else {
                    sync.acknowledge(operation, old)
                    if (old.getValue("status").jsonPrimitive.content == "retryable") {
                        messages += old.getValue("code").jsonPrimitive.content
                        break@rounds
                    }
                }
            }
            if (sealedRetries.isNotEmpty()) {
                val response = transport.request("POST", "$base/operations:push", buildJsonObject {
                    put("operations", JsonArray(sealedRetries.map {
                        buildJsonObject { put("envelope", it.envelope); put("fingerprint", it.fingerprint) }
                    }))
                })
                val results = response.getValue("results").jsonArray
                // Results are matched to operations by position, so the server must return exactly
                // one result per pushed operation.
                require(results.size == sealedRetries.size) { "RECEIPT_BATCH_MISMATCH" }
                for ((index, sealed) in sealedRetries.withIndex()) {
                    val result = results[index].jsonObject
                    sync.acknowledge(sealed, result)
                    if (result.getValue("status").jsonPrimitive.content == "retryable") {
                        messages += result.getValue("code").jsonPrimitive.content
                        break@rounds
                    }
                }
            }
        }

        // History goes up in at most 20 batches per pass; an empty batch makes the remaining
        // iterations do nothing.
        repeat(20) {
            val historyBatch = sync.historyToUpload()
            if (historyBatch.isNotEmpty()) {
                val response = transport.request("POST", "$base/history:import", buildJsonObject {
                    put("revisions", JsonArray(historyBatch))
                })
                val durable = (response.getValue("imported").jsonArray + response.getValue("equivalent").jsonArray)
                    .map { it.jsonPrimitive.content }
                // Revisions the server imported and ones it already held as equivalent both count
                // as durable, and together they must cover exactly the batch sent before the batch
                // is marked uploaded.
                require(durable.toSet() == historyBatch.map { revision ->
                    revision.getValue("revisionId").jsonPrimitive.content
                }.toSet())
                sync.historyUploaded(durable)
            }
        }
        // A second pull picks up changes the server produced in response to this pass's pushes.
        pull()
        // The report lists each message once, whether it came from this pass or from the sync
        // store.
        return SyncReport(sync.pendingCount(), (messages + sync.errors()).distinct(), uploadedAssets, downloadedMedia)
    }

    // Walks assets page by page, passing the last asset id of each page as the start of the next;
    // the first empty page ends the walk.
    private fun forEachAssetPage(fetch: (String) -> List<Attachment>, action: (Attachment) -> Unit) {
        var after = ""
        while (true) {
            val page = fetch(after)
            if (page.isEmpty()) break
            page.forEach(action)
            after = page.last().assetId
        }
    }

    private fun pull() {
        // Without a stored cursor the device bootstraps from a snapshot; a 410 from the change
        // feed also falls back to a bootstrap.
        val cursor = sync.checkpoint("cursor") ?: return bootstrap()
        try { changes(cursor) } catch (error: CloudException) {
            if (error.status == 410) bootstrap() else throw error
        }
    }

    private fun bootstrap() {
        sync.collectSnapshotGarbage()
        // The deadline uses the monotonic clock, while snapshot expiry is compared with wall-clock
        // time because expiresAt is an epoch timestamp.
        val deadline = SystemClock.elapsedRealtime() + 3 * 60_000L
        var staged = sync.stagedSnapshot()
        // An expired staged snapshot is dropped so a fresh descriptor is requested. An unexpired
        // one is resumed through its build token.
        if (staged != null && staged.expiresAt <= System.currentTimeMillis()) {
            sync.discardSnapshot()
            staged = null
        }
        try {
            var snapshot = if (staged == null) {
                val descriptor = transport.request("GET", "$base/bootstrap?profile=bounded-v1")
                BoundedSnapshot.parse(descriptor, session.identity.vaultId).also(sync::beginSnapshot)
            } else {
                val descriptor = BoundedSnapshot.parse(
                    transport.request("GET", "$base/snapshot/build?token=${staged.token.encode()}"),
                    session.identity.vaultId,
                )
                sync.updateSnapshotDescriptor(descriptor)
                sync.stagedSnapshot()!!
            }
            if (snapshot.expiresAt <= System.currentTimeMillis()) throw CloudException(410, "snapshot_expired")
            progress("Cloudflare 正在从 GitHub 私仓准备完整同步；本机输入可继续保存")
            while (!snapshot.ready) {
                // Hitting the three-minute deadline throws SNAPSHOT_CONTINUING without discarding
                // the staged snapshot, so a later pass resumes where this one stopped.
                check(SystemClock.elapsedRealtime() < deadline) { "SNAPSHOT_CONTINUING" }
                if (snapshot.expiresAt <= System.currentTimeMillis()) throw CloudException(410, "snapshot_expired")
                // The wait between build steps is the retryAfterMs value from the latest
                // descriptor.
                Thread.sleep(snapshot.descriptor.getValue("retryAfterMs").jsonPrimitive.long)
                val advanced = transport.request("POST", "$base/snapshot/build:advance", buildJsonObject {
                    put("token", snapshot.token)
                })
                sync.updateSnapshotDescriptor(BoundedSnapshot.parse(advanced, session.identity.vaultId))
                snapshot = sync.stagedSnapshot()!!
            }
            while (!snapshot.downloaded) {
                check(SystemClock.elapsedRealtime() < deadline) { "SNAPSHOT_CONTINUING" }
                if (snapshot.expiresAt <= System.currentTimeMillis()) throw CloudException(410, "snapshot_expired")
                // Objects arrive 100 per page. The cursor parameter is added only once the staged
                // snapshot holds a nextCursor.
                val page = transport.request(
                    "GET",
                    "$base/snapshot/objects?token=${snapshot.token.encode()}&limit=100" +
                        snapshot.nextCursor?.let { "&cursor=${it.encode()}" }.orEmpty(),
                )
                sync.stageSnapshotPage(snapshot, page)
                snapshot = sync.stagedSnapshot()!!
                progress("已接收 ${sync.stagedRecordCount()} 项；仍在核对完整性")
            }
            // Validation may go stale while local input keeps arriving; retry it a few times.
            repeat(3) { attempt ->
                try {
                    if (snapshot.expiresAt <= System.currentTimeMillis()) throw CloudException(410, "snapshot_expired")
                    sync.validateSnapshot(
                        { phase ->
                            progress(
                                when (phase) {
                                    "previous-confirmed" -> "正在核对已确认的内容"
                                    "graph" -> "正在核对记录、标签和附件关系"
                                    "ready" -> "完整性检查已完成，正在更新本机状态"
                                    else -> "正在核对收到的内容"
                                },
                            )
                        },
                        { count -> progress("已核对 $count 项；本机输入可继续保存") },
                    )
                    sync.activateSnapshot()
                } catch (error: IllegalStateException) {
                    // Only a stale validation is retried, and only on attempts 0 and 1; the third
                    // stale result, or any other state error, is thrown.
                    if (error.message != "snapshot_validation_stale" || attempt == 2) throw error
                    return@repeat
                }
                // Garbage is collected after activation as well as at the start, clearing whatever
                // the replaced state left behind.
                sync.collectSnapshotGarbage()
                return
            }
            error("Check failed.")
        } catch (error: CloudException) {
            // Only an expired or outdated snapshot is discarded; other failures keep the staged
            // snapshot for resumption.
            if (error.status == 410 && error.code == "snapshot_expired") sync.discardSnapshot()
            throw error
        } catch (error: IllegalArgumentException) {
            if (error.message == "snapshot_outdated") sync.discardSnapshot()
            throw error
        }
    }

    // Reads the change feed 100 groups at a time, for at most 100 pages (10,000 groups) per pass,
    // before failing with SYNC_RUN_LIMIT.
    private fun changes(initialCursor: String) {
        var cursor = initialCursor
        repeat(100) {
            val response = transport.request("GET", "$base/changes?after=${cursor.encode()}&limit=100")
            val next = response.getValue("nextCursor").jsonPrimitive.content
            // Each page's groups are applied together with its next cursor, so the saved position
            // always matches the applied data.
            sync.applyChanges(response.getValue("groups").jsonArray.map { it.jsonObject }, next)
            if (!response.getValue("hasMore").jsonPrimitive.boolean) return
            // A server that keeps saying hasMore while returning the same cursor would loop
            // forever, so that case fails at once.
            require(next != cursor) { "CHANGE_CURSOR_LOOP" }
            cursor = next
        }
        error("SYNC_RUN_LIMIT")
    }

    // Form-style URL encoding turns a space into "+" and escapes reserved characters in tokens and
    // cursors.
    private fun String.encode() = URLEncoder.encode(this, "UTF-8")

    companion object { private val lock = ReentrantLock() }
}
