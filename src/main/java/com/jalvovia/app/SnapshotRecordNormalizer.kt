/*
 * Validates JSON snapshot records of four kinds and returns a normalized copy. At the first rule
 * broken it throws SnapshotGraphException with a short code. normalize dispatches on the kind.
 * Each record checker first pins the exact key set through obj, then checks every field with the
 * shared string, number, id, ids and time helpers. A revision nests a full memo or tag under
 * completeState and runs those same checkers on it. Apart from the rewritten fields, the returned
 * object keeps the input values as given, because the results of id and time serve only as checks.
 */
package com.jalvovia.app

import com.jalvovia.domain.ConflictOrigin
import com.jalvovia.domain.ContentTime
import com.jalvovia.domain.Domain
import com.jalvovia.domain.SCHEMA_VERSION
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlin.math.floor

internal object SnapshotRecordNormalizer {

    private fun check(condition: Boolean, code: String) {
        if (!condition) throw SnapshotGraphException(code)
    }

    /**
     * Requires exactly the space-separated field names: the first check rejects any extra key and
     * the second rejects any missing one, so for fields "a b" both {a} and {a b c} fail.
     */
    private fun obj(value: JsonElement, fields: String): JsonObject {
        val item = value as? JsonObject ?: throw SnapshotGraphException("invalid_snapshot_schema")
        val names = fields.split(' ')
        check(item.keys.all { it in names }, "invalid_snapshot_schema")
        check(item.keys.containsAll(names), "invalid_snapshot_schema")
        return item
    }

    private fun list(value: JsonElement): JsonArray =
        value as? JsonArray ?: throw SnapshotGraphException("invalid_snapshot_schema")

    fun string(value: JsonElement): String {
        check(value is JsonPrimitive && value.isString, "invalid_snapshot_schema")
        val result = value.jsonPrimitive.content
        Domain.scalarLength(result)
        return result
    }

    /**
     * Accepts only a JSON number, because strings are refused up front and a boolean literal
     * yields no double. For example, 12.0 becomes 12, while 2.5, -1 and 1e300 are all rejected.
     */
    fun number(value: JsonElement): Long {
        check(value is JsonPrimitive && !value.isString, "invalid_snapshot_schema")
        val result = value.jsonPrimitive.doubleOrNull ?: throw SnapshotGraphException("invalid_snapshot_schema")
        // Non-negative integers that a double represents exactly
        check(
            result.isFinite() && result >= 0.0 && result <= 9_007_199_254_740_991.0 &&
                result == floor(result),
            "invalid_snapshot_schema",
        )
        return result.toLong()
    }

    private fun id(value: JsonElement): String = Domain.identifier(string(value))

    private fun ids(value: JsonElement, max: Int): List<String> {
        val result = list(value).map { id(it) }
        // A list longer than max, or one with a repeated id such as ["a","a"], fails with
        // invalid_id_list.
        check(result.size <= max && result.distinct().size == result.size, "invalid_id_list")
        return result
    }

    private fun time(value: JsonElement): ContentTime =
        Domain.json.decodeFromJsonElement(ContentTime.serializer(), value)

    private fun memo(value: JsonElement): JsonObject {
        val item = obj(
            value,
            "schemaVersion memoId revision text tagIds attachmentIds createdTime " +
                "modifiedTime deletedAt conflictOrigin",
        )
        check(number(item.getValue("schemaVersion")) == SCHEMA_VERSION.toLong(), "unsupported_schema")
        val memoId = id(item.getValue("memoId"))
        id(item.getValue("revision"))
        // Text length is measured with Domain.scalarLength, not String.length, and is capped at
        // 30,000.
        check(Domain.scalarLength(string(item.getValue("text"))) <= 30_000, "text_too_long")
        ids(item.getValue("tagIds"), 50)
        ids(item.getValue("attachmentIds"), 20)
        time(item.getValue("createdTime"))
        time(item.getValue("modifiedTime"))
        item.getValue("deletedAt").takeUnless { it is JsonNull }?.let { time(it) }
        val origin = item.getValue("conflictOrigin")
        if (origin !is JsonNull) {
            val decoded = Domain.json.decodeFromJsonElement(ConflictOrigin.serializer(), origin)
            // A conflict copy may not name its own memo as its source.
            check(decoded.sourceMemoId != memoId, "invalid_conflict_origin")
        }
        // schemaVersion is rewritten from the constant, so an equal value written with a fraction
        // such as .0 comes back in integer form.
        return JsonObject(item + ("schemaVersion" to JsonPrimitive(SCHEMA_VERSION)))
    }

    private fun tag(value: JsonElement): JsonObject {
        val item = obj(value, "schemaVersion tagId revision name parentId createdTime modifiedTime archivedAt")
        check(number(item.getValue("schemaVersion")) == SCHEMA_VERSION.toLong(), "unsupported_schema")
        id(item.getValue("tagId"))
        id(item.getValue("revision"))
        item.getValue("parentId").takeUnless { it is JsonNull }?.let { id(it) }
        time(item.getValue("createdTime"))
        time(item.getValue("modifiedTime"))
        item.getValue("archivedAt").takeUnless { it is JsonNull }?.let { time(it) }
        // Only schemaVersion and name are replaced; name becomes the Domain.normalizeTagName form
        // of the input string.
        return JsonObject(
            item + mapOf(
                "schemaVersion" to JsonPrimitive(SCHEMA_VERSION),
                "name" to JsonPrimitive(Domain.normalizeTagName(string(item.getValue("name")))),
            ),
        )
    }

    private fun revision(value: JsonElement): JsonObject {
        val item = obj(
            value,
            "revisionId objectType objectId parentRevision completeState reason recordedTime",
        )
        id(item.getValue("revisionId"))
        val objectId = id(item.getValue("objectId"))
        item.getValue("parentRevision").takeUnless { it is JsonNull }?.let { id(it) }
        time(item.getValue("recordedTime"))
        val objectType = string(item.getValue("objectType"))
        // objectType and reason must both come from fixed sets, and either one failing gives
        // invalid_revision.
        check(
            objectType in setOf("memo", "tag") &&
                string(item.getValue("reason")) in
                setOf("create", "edit", "restore", "delete", "undelete", "conflict_copy"),
            "invalid_revision",
        )
        // The nested completeState goes through the full memo or tag checks. Its own id must then
        // equal objectId, so a revision cannot carry the state of a different object.
        val complete = if (objectType == "memo") memo(item.getValue("completeState")) else
            tag(item.getValue("completeState"))
        val completeId = string(complete.getValue(if (objectType == "memo") "memoId" else "tagId"))
        check(completeId == objectId, "invalid_revision")
        return JsonObject(item + ("completeState" to complete))
    }

    private fun asset(value: JsonElement): JsonObject {
        val item = obj(value, "assetId sha256 mediaType byteLength fileName")
        id(item.getValue("assetId"))
        // sha256 must be exactly 64 lowercase hex characters, so uppercase digits fail.
        check(Regex("[0-9a-f]{64}").matches(string(item.getValue("sha256"))), "invalid_snapshot_schema")
        check(
            string(item.getValue("mediaType")) in setOf(
                "image/jpeg", "image/png", "image/webp", "image/gif",
                "audio/mpeg", "audio/mp4", "audio/ogg", "audio/wav", "audio/webm",
            ),
            "unsupported_asset_type",
        )
        val name = string(item.getValue("fileName"))
        // The file name must be 1 to 240 UTF-16 chars, with no slash, backslash, control character
        // or DEL.
        check(
            name.isNotEmpty() && name.length <= 240 &&
                name.none { it == '/' || it == '\\' || it < ' ' || it == '\u007f' },
            "invalid_asset_name",
        )
        // 67,108,864 bytes is 64 MiB. The value is then written back as an integer, so 1024.0
        // becomes 1024.
        check(number(item.getValue("byteLength")) <= 67_108_864L, "asset_too_large")
        return JsonObject(item + ("byteLength" to JsonPrimitive(number(item.getValue("byteLength")))))
    }

    /**
     * Unknown kinds fail with invalid_snapshot_kind rather than passing through.
     */
    fun normalize(kind: String, raw: JsonElement): JsonObject = when (kind) {
        "memo" -> memo(raw)
        "tag" -> tag(raw)
        "revision" -> revision(raw)
        "asset" -> asset(raw)
        else -> throw SnapshotGraphException("invalid_snapshot_kind")
    }
}
