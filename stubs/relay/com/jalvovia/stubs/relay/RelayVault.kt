// Test stand-in for the JalvoVia cloud relay, which cannot be had here: one vault's sync state.
// Memos and tags with server revisions, revision records, assets and receipts under one growing
// sequence; pushes, changes, bounded-v1 snapshots, uploads and history import do real work on it.
// Written from what the client (CloudSync, SyncStore, BoundedSnapshot, SnapshotValidator,
// SnapshotRecordNormalizer, SnapshotGraphIndex) sends, reads and checks. Callers lock the vault.
package com.jalvovia.stubs.relay

import java.text.Normalizer
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class RelayVault(val vaultId: String, private val snapshotBuildSteps: Int) {
    class Entry(val value: JsonObject, val sequence: Long) { val revision get() = value.str("revision")!! }
    class Revision(val value: JsonObject, val sequence: Long, val provenance: String)
    class Asset(val value: JsonObject, val bytes: ByteArray, val sequence: Long)
    private class Upload(val value: JsonObject) { var bytes: ByteArray? = null }
    private class Snapshot(val id: String, val token: String, val highWater: Long, val expiresAt: String,
                           val records: List<JsonObject>, val counts: JsonObject, val cursor: String, var stepsLeft: Int)

    var sequence = 0L; private set
    private var epoch = RelayJson.hex(4)
    val memos = LinkedHashMap<String, Entry>()
    val tags = LinkedHashMap<String, Entry>()
    val revisions = LinkedHashMap<String, Revision>()
    val assets = LinkedHashMap<String, Asset>()
    val receipts = HashMap<String, JsonObject>()
    private val uploads = HashMap<String, Upload>()
    private val snapshots = HashMap<String, Snapshot>()
    var retryableCode: String? = null

    // Records and cursors.

    private fun record(kind: String, id: String, sequence: Long, value: JsonObject, provenance: String? = null) = buildJsonObject {
        put("kind", kind); put("id", id); put("sequence", sequence); put("value", value)
        provenance?.let { put("provenance", it) }
    }

    /** Every record with its sequence: the current memos, tags and assets, and all revisions. */
    private fun records(): List<Pair<Long, JsonObject>> = buildList {
        tags.forEach { (id, entry) -> add(entry.sequence to record("tag", id, entry.sequence, entry.value)) }
        assets.forEach { (id, asset) -> add(asset.sequence to record("asset", id, asset.sequence, asset.value)) }
        memos.forEach { (id, entry) -> add(entry.sequence to record("memo", id, entry.sequence, entry.value)) }
        revisions.forEach { (id, revision) -> add(revision.sequence to record("revision", id, revision.sequence, revision.value, revision.provenance)) }
    }

    private fun cursor(sequence: Long) = "$epoch-$sequence"

    /** Makes every change cursor handed out so far answer 410, as after a compaction. */
    fun expireCursors() { epoch = RelayJson.hex(4) }

    fun changes(after: String?, limit: Int): JsonObject {
        val from = after?.takeIf { it.startsWith("$epoch-") }?.substringAfter('-')?.toLongOrNull()
            ?.takeIf { it in 0..sequence } ?: throw RelayError(410, "change_cursor_expired")
        val groups = records().filter { it.first > from }.groupBy({ it.first }, { it.second }).toSortedMap()
        val page = groups.entries.take(limit)
        val hasMore = groups.size > page.size
        return buildJsonObject {
            put("groups", JsonArray(page.map { (sequence, records) ->
                buildJsonObject { put("sequence", sequence); put("records", JsonArray(records)) }
            }))
            put("nextCursor", cursor(if (hasMore) page.last().key else sequence))
            put("hasMore", hasMore)
        }
    }

    // Bounded snapshots: the cut is taken at bootstrap, then stays ready for an hour.

    fun bootstrap(): JsonObject {
        val records = records().map { it.second }
        val counts = buildJsonObject {
            listOf("memo", "tag", "revision", "asset").forEach { kind -> put(kind, records.count { it.str("kind") == kind }) }
        }
        val snapshot = Snapshot(RelayJson.newId("snap"), RelayJson.hex(24), sequence,
            RelayJson.instant(System.currentTimeMillis() + 3600_000L), records, counts, cursor(sequence), snapshotBuildSteps)
        snapshots[snapshot.token] = snapshot
        return describe(snapshot)
    }

    private fun snapshot(token: String?): Snapshot = snapshots[token]
        ?.takeIf { Instant.parse(it.expiresAt).toEpochMilli() > System.currentTimeMillis() }
        ?: throw RelayError(410, "snapshot_expired")

    fun build(token: String?) = describe(snapshot(token))

    fun advance(token: String?): JsonObject = snapshot(token).let { it.stepsLeft = maxOf(0, it.stepsLeft - 1); describe(it) }

    private fun describe(snapshot: Snapshot) = buildJsonObject {
        val ready = snapshot.stepsLeft == 0
        put("snapshotProfile", "bounded-v1"); put("protocol", "jalvovia-sync/1"); put("schemaVersion", 5)
        put("vaultId", vaultId); put("state", if (ready) "ready" else "building")
        put("snapshot", buildJsonObject {
            put("snapshotId", snapshot.id); put("token", snapshot.token); put("highWaterSequence", snapshot.highWater)
            put("expiresAt", snapshot.expiresAt); put("scope", "full-vault")
            if (ready) put("counts", snapshot.counts)
        })
        if (ready) put("changeCursor", snapshot.cursor) else put("retryAfterMs", 100)
    }

    fun objects(token: String?, limit: Int, cursor: String?): JsonObject {
        val snapshot = snapshot(token)
        if (snapshot.stepsLeft > 0) throw RelayError(409, "snapshot_not_ready")
        val offset = if (cursor == null) 0 else cursor.takeIf { it.startsWith(snapshot.id + ".") }
            ?.substringAfterLast('.')?.toIntOrNull()?.takeIf { it in 1 until snapshot.records.size }
            ?: throw RelayError(400, "invalid_cursor")
        val end = minOf(offset + limit, snapshot.records.size)
        return buildJsonObject {
            put("snapshotId", snapshot.id); put("highWaterSequence", snapshot.highWater)
            put("counts", snapshot.counts); put("scope", "full-vault")
            put("records", JsonArray(snapshot.records.subList(offset, end)))
            put("nextCursor", if (end < snapshot.records.size) "${snapshot.id}.$end" else null)
        }
    }

    // Validation of memo and tag content, shared by pushes, history import and server-side edits.

    /** Refuses with a coded error: a rejected receipt inside a push, an error answer elsewhere. */
    private fun ensure(ok: Boolean, code: String = "invalid_operation", status: Int = 422) { if (!ok) throw RelayError(status, code) }

    private fun ids(value: JsonElement?, max: Int, known: Map<String, *>) {
        val list = (value as? JsonArray)?.map { (it as? JsonPrimitive)?.takeIf { item -> item.isString }?.content }
        ensure(list != null && list.size <= max && list.all(RelayJson::isId) && list.distinct().size == list.size)
        ensure(list!!.all { it in known }, "missing_reference")
    }

    private fun memoFields(state: JsonObject): JsonObject {
        val text = state.str("text")
        ensure(text != null && text.codePointCount(0, text.length) <= 30_000)
        ids(state["tagIds"], 50, tags)
        ids(state["attachmentIds"], 20, assets)
        ensure(RelayJson.isTime(state["createdTime"]) && RelayJson.isTime(state["modifiedTime"]) &&
            (state["deletedAt"] is JsonNull || RelayJson.isTime(state["deletedAt"])))
        return JsonObject(MEMO_FIELDS.associateWith { state.getValue(it) })
    }

    private fun tagFields(state: JsonObject, tagId: String): JsonObject {
        val name = state.str("name")
        ensure(name != null && name.isNotEmpty() && Normalizer.normalize(name, Normalizer.Form.NFC) == name &&
            name.trim { it.isWhitespace() || it == '\uFEFF' } == name && name.codePointCount(0, name.length) <= 64 &&
            name.none { it == '/' || it < ' ' || it.code in 0x7F..0x9F }, "invalid_tag_name")
        val parent = state["parentId"]
        ensure(parent is JsonNull || RelayJson.isId(state.str("parentId")) && state.str("parentId") != tagId)
        ensure(parent is JsonNull || state.str("parentId") in tags, "missing_reference")
        ensure(RelayJson.isTime(state["createdTime"]) && RelayJson.isTime(state["modifiedTime"]) &&
            (state["archivedAt"] is JsonNull || RelayJson.isTime(state["archivedAt"])))
        return JsonObject(TAG_FIELDS.associateWith { state.getValue(it) })
    }

    /** The tag tree with one tag put in: unique live sibling names, live parents, no cycle, depth ≤ 16. */
    private fun checkTagTree(tagId: String, fields: JsonObject) {
        val all = tags.mapValues { it.value.value }.toMutableMap().apply { put(tagId, fields) }
        val live = mutableSetOf<Pair<String?, String?>>()
        all.forEach { (id, tag) ->
            val parent = tag.str("parentId")
            if (tag["archivedAt"] is JsonNull) {
                ensure(live.add(parent to tag.str("name")), "duplicate_tag_name")
                ensure(parent == null || all[parent]?.get("archivedAt") is JsonNull, "archived_parent_tag")
            }
            val seen = mutableSetOf<String>()
            var cursor: String? = id
            while (cursor != null) {
                ensure(seen.add(cursor), "tag_cycle")
                ensure(seen.size <= 16, "tag_depth_exceeded")
                cursor = all[cursor]?.str("parentId")
            }
        }
    }

    private fun same(a: JsonElement?, b: JsonElement?) = a != null && b != null && RelayJson.canonical(a) == RelayJson.canonical(b)

    /** Stores a new current state of a memo or tag under a new revision, with its authority record. */
    private fun commit(kind: String, id: String, state: JsonObject, reason: String, parent: String? = objects(kind)[id]?.revision): Entry {
        val sequence = ++sequence
        val revisionId = RelayJson.newId("rev")
        val value = JsonObject(state + mapOf(
            "schemaVersion" to JsonPrimitive(5),
            (if (kind == "memo") "memoId" else "tagId") to JsonPrimitive(id),
            "revision" to JsonPrimitive(revisionId),
        ))
        revisions[revisionId] = Revision(buildJsonObject {
            put("revisionId", revisionId); put("objectType", kind); put("objectId", id); put("parentRevision", parent)
            put("completeState", value); put("reason", reason); put("recordedTime", RelayJson.time())
        }, sequence, "authority")
        return Entry(value, sequence).also { objects(kind)[id] = it }
    }

    private fun objects(kind: String) = if (kind == "memo") memos else tags

    // Operations.

    fun mutation(mutationId: String) = receipts[mutationId] ?: throw RelayError(404, "mutation_not_found")

    fun push(body: JsonObject): JsonObject {
        val operations = (body["operations"] as? JsonArray)?.map { it as? JsonObject ?: throw RelayError(400, "invalid_request") }
        if (operations == null || operations.isEmpty() || operations.size > 100) throw RelayError(400, "invalid_request")
        return buildJsonObject { put("results", JsonArray(operations.map(::operate))) }
    }

    private fun receipt(mutationId: String, fingerprint: String, status: String, vararg fields: Pair<String, JsonElement>) =
        JsonObject(mapOf("mutationId" to JsonPrimitive(mutationId), "fingerprint" to JsonPrimitive(fingerprint),
            "status" to JsonPrimitive(status)) + fields)

    private fun operate(item: JsonObject): JsonObject {
        val envelope = item["envelope"] as? JsonObject
        val fingerprint = item.str("fingerprint")
        val mutationId = envelope?.str("mutationId")
        if (envelope == null || fingerprint == null || !RelayJson.isHex64(fingerprint) || mutationId == null || !RelayJson.isId(mutationId)) {
            throw RelayError(400, "invalid_request")
        }
        receipts[mutationId]?.let { stored ->
            return if (stored.str("fingerprint") == fingerprint) stored
            else receipt(mutationId, fingerprint, "rejected", "code" to JsonPrimitive("mutation_id_reused"))
        }
        retryableCode?.let { code ->
            retryableCode = null
            return receipt(mutationId, fingerprint, "retryable", "code" to JsonPrimitive(code))
        }
        val result = try {
            apply(envelope, fingerprint, mutationId)
        } catch (error: RelayError) {
            receipt(mutationId, fingerprint, "rejected", "code" to JsonPrimitive(error.code))
        }
        receipts[mutationId] = result
        return result
    }

    private fun apply(envelope: JsonObject, fingerprint: String, mutationId: String): JsonObject {
        val sealed = buildJsonObject { put("domain", "jalvovia.operation.v1"); put("envelope", envelope) }
        ensure(RelayJson.sha256(RelayJson.canonical(sealed).toByteArray()) == fingerprint, "fingerprint_mismatch")
        ensure(envelope.keys == ENVELOPE_KEYS)
        ensure(envelope.str("vaultId") == vaultId, "vault_mismatch")
        val kind = envelope.str("objectType")
        val id = envelope.str("objectId")
        val action = envelope.str("action")
        val base = envelope.str("baseRevision")
        val payload = envelope["payload"] as? JsonObject
        ensure(kind in setOf("memo", "tag") && id != null && RelayJson.isId(id) && payload != null &&
            (base == null || RelayJson.isId(base)) && !envelope.str("deviceId").isNullOrEmpty() && envelope.num("localSequence") != null)
        ensure(if (kind == "tag") action == (if (base == null) "create" else "replace")
            else action in setOf("create", "replace", "delete", "restore") && (action == "create") == (base == null))
        val fields = if (kind == "memo") {
            ensure(payload!!.keys - "conflictOrigin" == MEMO_FIELDS.toSet() && ("conflictOrigin" !in payload || base == null))
            ensure((action == "delete") == (payload["deletedAt"] !is JsonNull))
            memoFields(payload)
        } else {
            ensure(payload!!.keys == TAG_FIELDS.toSet())
            tagFields(payload, id!!)
        }
        val current = objects(kind!!)[id!!]
        fun done(status: String, entry: Entry) =
            receipt(mutationId, fingerprint, status, "current" to entry.value, "changeSequence" to JsonPrimitive(entry.sequence))
        if (current != null && same(JsonObject(fields.keys.associateWith { current.value.getValue(it) }), fields)) {
            return done("equivalent", current)
        }
        return when {
            current == null -> {
                ensure(base == null, "object_not_found")
                val state = if (kind == "memo") JsonObject(fields + ("conflictOrigin" to localOrigin(payload["conflictOrigin"], id)))
                else fields.also { checkTagTree(id, it) }
                done("applied", commit(kind, id, state, "create"))
            }
            base == current.revision -> {
                ensure(same(fields["createdTime"], current.value["createdTime"]), "created_time_changed")
                val state = if (kind == "memo") JsonObject(fields + ("conflictOrigin" to current.value.getValue("conflictOrigin")))
                else fields.also { checkTagTree(id, it) }
                done("applied", commit(kind, id, state, when (action) { "delete" -> "delete"; "restore" -> "restore"; else -> "edit" }))
            }
            kind == "tag" -> throw RelayError(409, "stale_tag_operation")
            action == "delete" -> throw RelayError(409, "stale_destructive_operation")
            else -> {
                // A stale edit or restore of a memo is kept as a conflict copy beside the current memo.
                val copyId = "m_conflict_" + RelayJson.sha256(RelayJson.canonical(buildJsonObject {
                    put("domain", "jalvovia.conflict.v1"); put("vaultId", vaultId); put("sourceMemoId", id); put("mutationId", mutationId)
                }).toByteArray())
                val origin = buildJsonObject {
                    put("sourceMemoId", id); put("sourceRevision", current.revision); put("mutationId", mutationId)
                    put("detectedAt", RelayJson.instant()); put("sourceCreatedTime", current.value.getValue("createdTime"))
                    put("sourceModifiedTime", current.value.getValue("modifiedTime")); put("kind", "authority_stale")
                }
                val copy = commit("memo", copyId, JsonObject(fields + ("conflictOrigin" to origin)), "conflict_copy", parent = null)
                receipt(mutationId, fingerprint, "conflict_copy", "current" to copy.value, "changeSequence" to JsonPrimitive(copy.sequence),
                    "sourceCurrent" to current.value, "sourceSequence" to JsonPrimitive(current.sequence))
            }
        }
    }

    /** The conflict origin a client may create a memo with: a local capture of a known memo. */
    private fun localOrigin(origin: JsonElement?, memoId: String): JsonElement {
        if (origin == null || origin is JsonNull) return JsonNull
        ensure(origin is JsonObject && origin.keys.containsAll(ORIGIN_KEYS.take(4)) && origin.keys.all { it in ORIGIN_KEYS })
        origin as JsonObject
        ensure(listOf("sourceMemoId", "sourceRevision", "mutationId").all { RelayJson.isId(origin.str(it)) } &&
            RelayJson.isTime(buildJsonObject { put("instant", origin.str("detectedAt")); put("offset", "+00:00") }) &&
            listOf("sourceCreatedTime", "sourceModifiedTime").all { it !in origin || RelayJson.isTime(origin[it]) })
        ensure(origin.str("sourceMemoId") != memoId && origin.str("sourceMemoId") in memos, "missing_reference")
        ensure(origin.str("kind") == "local_capture", "authority_origin_requires_archive_restore")
        return origin
    }

    // History import: client checkpoints of known objects, stored under one new sequence.

    fun importHistory(body: JsonObject): JsonObject {
        val items = (body["revisions"] as? JsonArray)?.map { it as? JsonObject ?: throw RelayError(400, "invalid_request") }
        if (items == null || items.size > 100) throw RelayError(400, "invalid_request")
        val fresh = LinkedHashMap<String, JsonObject>()
        val equivalent = mutableListOf<String>()
        items.forEach { item ->
            val id = item.str("revisionId")
            val kind = item.str("objectType")
            val objectId = item.str("objectId")
            val state = item["completeState"] as? JsonObject
            ensure(item.keys == REVISION_KEYS && RelayJson.isId(id) && kind in setOf("memo", "tag") && RelayJson.isId(objectId) &&
                state != null && item.str("reason") in REASONS && RelayJson.isTime(item["recordedTime"]), "invalid_revision")
            val current = objects(kind!!)[objectId] ?: throw RelayError(409, "history_object_missing")
            ensure(state!!.keys == (if (kind == "memo") MEMO_FIELDS + "conflictOrigin" + "memoId" else TAG_FIELDS + "tagId")
                .toSet() + "schemaVersion" + "revision" && state.num("schemaVersion") == 5L &&
                state.str(if (kind == "memo") "memoId" else "tagId") == objectId && RelayJson.isId(state.str("revision")), "invalid_revision")
            if (kind == "memo") memoFields(state) else tagFields(state, objectId!!)
            ensure(same(state["createdTime"], current.value["createdTime"]) &&
                (kind == "tag" || same(state["conflictOrigin"], current.value["conflictOrigin"])), "history_origin_mismatch")
            ensure(item["parentRevision"] is JsonNull || revisions[item.str("parentRevision")]?.value?.str("objectId") == objectId,
                "history_parent_mismatch")
            val known = revisions[id]?.value ?: fresh[id]
            when {
                known == null -> fresh[id!!] = item
                known.str("objectId") == objectId && same(known["completeState"], state) -> equivalent += id!!
                else -> throw RelayError(409, "history_identity_collision")
            }
        }
        if (fresh.isNotEmpty()) {
            val sequence = ++sequence
            fresh.forEach { (id, item) -> revisions[id] = Revision(item, sequence, "client_checkpoint") }
        }
        return buildJsonObject {
            put("imported", JsonArray(fresh.keys.map(::JsonPrimitive)))
            put("equivalent", JsonArray(equivalent.distinct().map(::JsonPrimitive)))
        }
    }

    // Assets: initiate, bytes, complete, download.

    fun initiate(body: JsonObject): JsonObject {
        val id = body.str("assetId")
        val name = body.str("fileName")
        ensure(body.keys == ASSET_KEYS.toSet() && RelayJson.isId(id) && RelayJson.isHex64(body.str("sha256")) &&
            body.str("mediaType") in MEDIA_TYPES && (body.num("byteLength") ?: 0L) in 1L..26_214_400L && name != null &&
            name.isNotEmpty() && name.length <= 240 && name.none { it == '/' || it == '\\' || it < ' ' || it == '\u007f' }, "invalid_asset")
        val value = JsonObject(ASSET_KEYS.associateWith { body.getValue(it) })
        assets[id]?.let {
            ensure(same(it.value, value), "asset_identity_collision", 409)
            return buildJsonObject { put("state", "ready") }
        }
        val uploadId = RelayJson.newId("upload")
        uploads[uploadId] = Upload(value)
        return buildJsonObject { put("state", "pending"); put("uploadId", uploadId) }
    }

    fun putBytes(uploadId: String, bytes: ByteArray): JsonObject {
        val upload = uploads[uploadId] ?: throw RelayError(404, "upload_not_found")
        ensure(bytes.size.toLong() <= upload.value.num("byteLength")!!, "asset_too_large", 413)
        upload.bytes = bytes
        return buildJsonObject { put("state", "uploaded") }
    }

    fun complete(uploadId: String): JsonObject {
        val upload = uploads[uploadId] ?: throw RelayError(404, "upload_not_found")
        val bytes = upload.bytes ?: throw RelayError(409, "upload_incomplete")
        val id = upload.value.str("assetId")!!
        uploads.remove(uploadId)
        ensure(bytes.size.toLong() == upload.value.num("byteLength") && RelayJson.sha256(bytes) == upload.value.str("sha256"), "asset_hash_mismatch")
        if (id !in assets) assets[id] = Asset(upload.value, bytes, ++sequence)
        return buildJsonObject { put("state", "ready") }
    }

    fun download(assetId: String): ByteArray = assets[assetId]?.bytes ?: throw RelayError(404, "asset_not_found")

    // Server-side edits, as another device would make them.

    fun putMemo(memoId: String?, text: String, tagIds: List<String>?, attachmentIds: List<String>?, deleted: Boolean?): JsonObject {
        val id = memoId ?: RelayJson.newId("m")
        val current = memos[id]?.value
        val now = RelayJson.time()
        val wasDeleted = current != null && current["deletedAt"] !is JsonNull
        val fields = memoFields(buildJsonObject {
            put("text", text)
            put("tagIds", tagIds?.let { JsonArray(it.map(::JsonPrimitive)) } ?: current?.get("tagIds") ?: JsonArray(emptyList()))
            put("attachmentIds", attachmentIds?.let { JsonArray(it.map(::JsonPrimitive)) } ?: current?.get("attachmentIds") ?: JsonArray(emptyList()))
            put("createdTime", current?.get("createdTime") ?: now)
            put("modifiedTime", now)
            put("deletedAt", when (deleted ?: wasDeleted) { true -> if (wasDeleted) current!!.getValue("deletedAt") else now; false -> JsonNull })
        })
        val reason = when {
            current == null -> "create"
            deleted == true && !wasDeleted -> "delete"
            deleted == false && wasDeleted -> "restore"
            else -> "edit"
        }
        return commit("memo", id, JsonObject(fields + ("conflictOrigin" to (current?.get("conflictOrigin") ?: JsonNull))), reason).value
    }

    fun putTag(tagId: String?, name: String, parentId: String?, archived: Boolean?): JsonObject {
        val id = tagId ?: RelayJson.newId("t")
        val current = tags[id]?.value
        val now = RelayJson.time()
        val fields = tagFields(buildJsonObject {
            put("name", name); put("parentId", parentId)
            put("createdTime", current?.get("createdTime") ?: now); put("modifiedTime", now)
            put("archivedAt", when (archived) {
                null -> current?.get("archivedAt") ?: JsonNull
                true -> current?.get("archivedAt")?.takeUnless { it is JsonNull } ?: now
                false -> JsonNull
            })
        }, id)
        checkTagTree(id, fields)
        return commit("tag", id, fields, if (current == null) "create" else "edit").value
    }

    fun putAsset(bytes: ByteArray, mediaType: String, fileName: String): JsonObject {
        val id = RelayJson.newId("asset")
        val value = buildJsonObject {
            put("assetId", id); put("sha256", RelayJson.sha256(bytes)); put("mediaType", mediaType)
            put("byteLength", bytes.size); put("fileName", fileName)
        }
        ensure(bytes.isNotEmpty() && mediaType in MEDIA_TYPES, "invalid_asset")
        assets[id] = Asset(value, bytes, ++sequence)
        return value
    }

    private companion object {
        val MEMO_FIELDS = listOf("text", "tagIds", "attachmentIds", "createdTime", "modifiedTime", "deletedAt")
        val TAG_FIELDS = listOf("name", "parentId", "createdTime", "modifiedTime", "archivedAt")
        val ENVELOPE_KEYS = setOf("vaultId", "mutationId", "objectType", "objectId", "action", "baseRevision", "payload", "deviceId", "localSequence")
        val ORIGIN_KEYS = listOf("sourceMemoId", "sourceRevision", "mutationId", "detectedAt", "sourceCreatedTime", "sourceModifiedTime", "kind")
        val REVISION_KEYS = setOf("revisionId", "objectId", "objectType", "parentRevision", "completeState", "recordedTime", "reason")
        val REASONS = setOf("create", "edit", "restore", "delete", "undelete", "conflict_copy")
        val ASSET_KEYS = listOf("assetId", "sha256", "mediaType", "byteLength", "fileName")
        val MEDIA_TYPES = setOf("image/jpeg", "image/png", "image/webp", "image/gif", "audio/mpeg", "audio/mp4", "audio/ogg", "audio/wav", "audio/webm")
    }
}
