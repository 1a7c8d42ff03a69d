/*
 * Domain collects stateless rules shared by the data model. They cover Unicode-aware trimming and
 * length counting, identifier and tag-name formats, memo and tag-tree validation, in-memory memo
 * search, and content fingerprints. validateMemo and query look up tags by scanning the
 * collections passed in, and query expands tags through descendants. fingerprint chains canonical
 * into sha256, and conflictMemoId hashes a fixed-domain object to derive repeatable ids.
 */
package com.jalvovia.domain

import java.security.MessageDigest
import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.put
import org.erdtman.jcs.JsonCanonicalizer

const val SCHEMA_VERSION = 5
const val SYNC_PROTOCOL = "jalvovia-sync/1"

object Domain {
    /**
     * ignoreUnknownKeys is off, so generated serializers reject extra fields. The custom
     * serializers above enforce their own key sets.
     */
    val json: Json = Json { encodeDefaults = true;explicitNulls = true;ignoreUnknownKeys = false }
    /**
     * Used both by trim and by query to split search text. Besides ASCII whitespace, the set
     * includes no-break spaces, the U+2000..U+200A spaces, line and paragraph separators, and
     * U+FEFF.
     */
    private val whitespace = setOf('\t','\n','\u000B','\u000C','\r',' ','\u00A0','\u1680') + ('\u2000'..'\u200A') + setOf('\u2028','\u2029','\u202F','\u205F','\u3000','\uFEFF')
    /**
     * A non-empty name is kept but capped at 240 UTF-16 units, with slashes, backslashes and
     * control characters turned into '_'. Only a null or empty name falls back to a name derived
     * from the media type.
     */
    fun newAssetFileName(input: String?, mediaType: String): String {
        if (!input.isNullOrEmpty()) {
            val b = StringBuilder(); var i = 0
            while (i < input.length && b.length < 240) {
                val ch = input[i]
                val safe = when {
                    ch.isHighSurrogate() && i + 1 < input.length && input[i + 1].isLowSurrogate() -> {
                        // A pair is never split. At length 239, an emoji would need 241 units, so
                        // the loop stops at 239.
                        if (b.length + 2 > 240) break
                        b.append(ch).append(input[i + 1]); i += 2; continue
                    }
                    // An unpaired surrogate is replaced by U+FFFD instead of being copied through.
                    ch.isSurrogate() -> '\uFFFD'
                    ch == '/' || ch == '\\' -> '_'
                    ch.code < 0x20 || ch.code == 0x7F -> '_'
                    else -> ch
                }
                b.append(safe); i++
            }
            return b.toString()
        }
        val extension = when (mediaType) { "image/png" -> "png"; "image/jpeg" -> "jpg"; "audio/mpeg" -> "mp3"; "audio/wav" -> "wav"; else -> "bin" }
        return "attachment.$extension"
    }

    fun trim(value: String): String {
        var start = 0; var end = value.length - 1; var trimmingStart = true
        // The loop moves start past leading whitespace, then switches to moving end backwards. "
        // a " gives "a", and an all-whitespace string ends with start past end, giving "".
        while (start <= end) { val ch = value[if (trimmingStart) start else end]; val remove = ch in whitespace; when { trimmingStart && remove -> start++; trimmingStart -> trimmingStart = false; remove -> end--; else -> break } }
        return value.substring(start, end + 1)
    }
    /**
     * Attachments alone count as content, even when the text is blank.
     */
    fun hasMemoContent(text: String, attachmentIds: List<String>) = trim(text).isNotEmpty() || attachmentIds.isNotEmpty()
    fun id(prefix: String) = "${prefix}_${java.util.UUID.randomUUID().toString().replace("-", "")}"
    fun identifier(value: String): String { require(value.length in 1..160 && "[A-Za-z0-9][A-Za-z0-9_.:-]*".toRegex().matches(value)) { "INVALID_IDENTIFIER" }; return value }
    fun scalarLength(value: String): Int {
        var index = 0; var count = 0
        // The result counts code points, not UTF-16 units, so "a😀" counts 2. Any unpaired
        // surrogate throws, which lets callers use this as a validator.
        while (index < value.length) { val ch = value[index]; when { ch.isHighSurrogate() -> { require(index + 1 < value.length && value[index + 1].isLowSurrogate()) { "INVALID_UNICODE" }; index += 2 }; ch.isLowSurrogate() -> throw IllegalArgumentException("INVALID_UNICODE"); else -> index++ }; count++ }; return count
    }
    /**
     * The first scalarLength call rejects broken surrogates before normalization. After NFC and
     * trimming, the name must be 1..64 code points with no '/', C0 controls, DEL or C1 controls.
     */
    fun normalizeTagName(value: String): String { scalarLength(value); val normalized = trim(Normalizer.normalize(value, Normalizer.Form.NFC)); require(scalarLength(normalized) in 1..64 && normalized.none { it == '/' || it.code < 0x20 || it.code in 0x7F..0x9F }) { "INVALID_TAG_NAME" }; return normalized }
    /**
     * Checks run in a fixed order, so the first failing rule decides which error code the caller
     * sees.
     */
    fun validateMemo(memo: Memo, tags: Collection<Tag>, assets: Collection<Attachment> = emptyList()): Memo {
        require(scalarLength(memo.text) <= 30_000) { "TEXT_TOO_LONG" }
        require(memo.schemaVersion == SCHEMA_VERSION) { "UNSUPPORTED_SCHEMA" }
        identifier(memo.memoId); identifier(memo.revision)
        require(memo.tagIds.size <= 50 && memo.tagIds.distinct().size == memo.tagIds.size) { "INVALID_TAG_IDS" }
        require(memo.attachmentIds.size <= 20 && memo.attachmentIds.distinct().size == memo.attachmentIds.size) { "INVALID_ATTACHMENT_IDS" }
        memo.tagIds.forEach(::identifier); memo.attachmentIds.forEach(::identifier)
        require(memo.tagIds.all { id -> tags.any { it.tagId == id } }) { "TAG_NOT_FOUND" }
        // Existence alone is not enough: the matching attachment must have byteState "ready".
        require(memo.attachmentIds.all { id -> assets.any { it.assetId == id && it.byteState == "ready" } }) { "ATTACHMENT_NOT_READY" }
        memo.createdTime.validate(); memo.modifiedTime.validate(); memo.deletedAt?.validate()
        memo.conflictOrigin?.let { it.validate(); if (it.sourceMemoId == memo.memoId) throw IllegalArgumentException("CONFLICT_SELF_REFERENCE") }
        return memo
    }
    fun validateTags(tags: Collection<Tag>) {
        require(tags.map { it.tagId }.distinct().size == tags.size) { "DUPLICATE_TAG_ID" }
        val byId = tags.associateBy { it.tagId }
        val groups = mutableSetOf<Pair<String?, String>>()
        tags.forEach { tag ->
            require(tag.schemaVersion == SCHEMA_VERSION) { "UNSUPPORTED_SCHEMA" }
            identifier(tag.tagId); identifier(tag.revision); tag.parentId?.let(::identifier)
            require(normalizeTagName(tag.name) == tag.name) { "TAG_NAME_NOT_NORMALIZED" }
            if (tag.archivedAt == null) {
                // Only unarchived tags compete for a unique name, and only within the same parent,
                // so an archived tag may share its name.
                require(groups.add(tag.parentId to tag.name)) { "DUPLICATE_TAG_NAME" }
                // A parent missing from the map also passes here. The ancestor walk below reports
                // it as TAG_PARENT_NOT_FOUND.
                tag.parentId?.let { require(byId[it]?.archivedAt == null) { "ARCHIVED_PARENT_TAG" } }
            }
            val path = mutableSetOf<String>(); var cursor: Tag? = tag
            // The walk counts the tag itself, so a chain of more than 16 tags fails. A missing
            // parent raises IllegalStateException from error().
            while (cursor != null) { require(path.add(cursor.tagId)) { "TAG_CYCLE" }; require(path.size <= 16) { "TAG_DEPTH_EXCEEDED" }; cursor = cursor.parentId?.let { byId[it] ?: error("TAG_PARENT_NOT_FOUND") } }
            tag.createdTime.validate(); tag.modifiedTime.validate(); tag.archivedAt?.validate()
        }
    }
    fun tagPath(tagId: String, tags: Collection<Tag>): String {
        val byId = tags.associateBy { it.tagId }
        val path = mutableListOf<String>()
        val seen = mutableSetOf<String>(); var cursor: String? = tagId
        // Tag names cannot contain '/', so the joined path is unambiguous. Depth beyond 16 is
        // reported here as TAG_CYCLE.
        while (cursor != null) { require(seen.add(cursor) && seen.size <= 16) { "TAG_CYCLE" }; val tag = byId[cursor] ?: error("TAG_NOT_FOUND"); path += tag.name; cursor = tag.parentId }
        return path.asReversed().joinToString("/")
    }
    /**
     * The loop repeats full passes until nothing is added, so children listed before their parents
     * are still picked up on a later pass.
     */
    fun descendants(id: String, tags: Collection<Tag>): Set<String> { require(tags.any { it.tagId == id }) { "TAG_NOT_FOUND" }; val result = mutableSetOf(id); var changed = true; while (changed) { changed = false; tags.forEach { if (it.parentId in result && result.add(it.tagId)) changed = true } }; return result }
    fun query(memos: Collection<Memo>, tags: Collection<Tag>, query: MemoQuery): List<Memo> {
        query.fromDate?.let { require(LocalDate.parse(it).toString() == it) }
        query.throughDate?.let { require(LocalDate.parse(it).toString() == it) }
        // Both dates were checked to be canonical ISO form, so comparing the strings orders them
        // correctly.
        query.fromDate?.let { from -> query.throughDate?.let { to -> require(from <= to) { "INVALID_DATE_RANGE" } } }
        require(!query.untagged || query.tagIds.isEmpty()) { "INVALID_QUERY" }
        val terms = query.text.lowercase().split(*whitespace.toCharArray()).filter { it.isNotEmpty() }
        val selected = query.tagIds.map { descendants(it, tags) }
        // Terms are ANDed as lowercase substrings. Each selected tag matches through itself or any
        // descendant. Dates compare by the memo's own local date. Ties on time sort by memoId
        // ascending even for descending sorts, because thenBy is applied after reversed().
        return memos.filter { memo ->
            val date = if (query.dateField == "created") memo.createdTime else memo.modifiedTime
            (memo.deletedAt != null) == query.trash &&
                terms.all { memo.text.lowercase().contains(it) } &&
                (!query.untagged || memo.tagIds.isEmpty()) &&
                (selected.isEmpty() || if (query.tagMatchAll) selected.all { group -> memo.tagIds.any(group::contains) } else selected.any { group -> memo.tagIds.any(group::contains) }) &&
                (query.fromDate == null || date.localDate() >= query.fromDate) &&
                (query.throughDate == null || date.localDate() <= query.throughDate)
        }.sortedWith(compareBy<Memo> { Instant.parse((if (query.sort in listOf(MemoSort.CREATED_ASC,MemoSort.CREATED_DESC)) it.createdTime else it.modifiedTime).instant) }.let { comparator -> if (query.sort in listOf(MemoSort.CREATED_ASC,MemoSort.MODIFIED_ASC)) comparator else comparator.reversed() }.thenBy { it.memoId })
    }
    private fun validateCanonical(element: JsonElement) {
        when (element) {
            is JsonObject -> element.forEach { (key, value) -> scalarLength(key); validateCanonical(value) }
            is JsonArray -> element.forEach(::validateCanonical)
            is JsonPrimitive -> when { element.isString -> scalarLength(element.content); element != JsonNull && element.booleanOrNull == null -> require(abs(element.double) <= Double.MAX_VALUE) { "INVALID_JSON_NUMBER" } }
        }
    }
    // The value is wrapped in an object so any JSON element can be canonicalized, then the wrapper is cut off.
    fun canonical(value: JsonElement): String { validateCanonical(value); return JsonCanonicalizer("""{"v":$value}""").encodedString.substring(5).dropLast(1) }
    /**
     * The result is 64 lowercase hex characters.
     */
    fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    fun fingerprint(value: JsonElement): String = sha256(canonical(value).toByteArray())
    /**
     * The same vault, source memo and mutation always give the same id, so a conflict detected
     * again maps to the same memo. The result is 75 characters, which is within the identifier
     * limit.
     */
    fun conflictMemoId(vaultId: String, sourceMemoId: String, mutationId: String): String = "m_conflict_${fingerprint(buildJsonObject { put("domain", "jalvovia.conflict.v1"); put("vaultId", vaultId); put("sourceMemoId", sourceMemoId); put("mutationId", mutationId) })}"
}
