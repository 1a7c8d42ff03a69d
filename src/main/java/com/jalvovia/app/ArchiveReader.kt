/*
 * Reads a portable archive file and either returns a verified result or throws an ArchiveException
 * carrying a short error code. read extracts the zip, opens a SQLite staging database beside the
 * extracted files and runs validate inside one transaction, which commits only when validation
 * returns normally. validate streams the manifest, checks every listed file's size and hash,
 * normalizes and stages every memo, tag, revision and asset record, then checks the reference
 * graph, the declared missing objects, the completeness flag and the derived readable and viewer
 * files against freshly rendered text. The typed JSON helpers at the top raise schema errors that
 * every later step relies on.
 */
package com.jalvovia.app

import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import com.jalvovia.domain.ConflictOrigin
import com.jalvovia.domain.ContentTime
import com.jalvovia.domain.Domain
import com.jalvovia.domain.SCHEMA_VERSION
import java.io.File
import java.io.InputStreamReader
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import kotlin.math.abs
import kotlin.math.floor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Holds only the Android context, which is passed to the viewer renderer; all other state for one
 * read lives in the ArchiveStage database and in locals of validate, so separate calls to read
 * share nothing here.
 */
class ArchiveReader(private val context: Context) {
    // SECTION: Typed JSON helpers.

    private fun obj(
        value: JsonElement,
        allowed: String,
        required: String = allowed
    ): JsonObject {
        // Anything other than a JSON object is rejected before its keys are inspected.
        val objectValue = value as? JsonObject ?: throw ArchiveException("invalid_archive_schema")
        val fields = allowed.split(*charArrayOf())
        // Extra keys are rejected even when every required key is present, so a record cannot
        // carry fields the rest of the reader would ignore.
        archiveCheck(objectValue.keys.all { it in fields }, "invalid_archive_schema")
        // Because required defaults to allowed, callers that pass one list demand that the object
        // have exactly those keys; only the "missing" entries pass a shorter required list.
        archiveCheck(
            objectValue.keys.containsAll(required.split(*charArrayOf())),
            "invalid_archive_schema"
        )
        return objectValue
    }

    /**
     * A value that is not an array is reported with the limit code as well, not the schema code.
     */
    private fun list(value: JsonElement): JsonArray =
        (value as? JsonArray)?.also {
            // Caps any array at 100000 elements; this guards list, which is used for identifier
            // lists, not the streamed record files.
            archiveCheck(it.size <= 100000, "archive_limit_exceeded")
        } ?: throw ArchiveException("archive_limit_exceeded")

    private fun str(value: JsonElement): String {
        val primitive = value as? JsonPrimitive
        // Numbers, booleans and JSON null are refused here because their primitives report
        // isString as false.
        archiveCheck(primitive?.isString == true, "invalid_archive_schema")
        val content = value.jsonPrimitive.content
        // The result of scalarLength is unused here.
        Domain.scalarLength(content)
        return content
    }

    /**
     * Accepts only JSON numbers that are whole, non-negative and no larger than 2^53 - 1, the
     * largest integer a double holds exactly. For example 3 and 3.0 both return 3, while 2.5, -1
     * and 1e300 are rejected.
     */
    private fun num(value: JsonElement): Long {
        val primitive = value as? JsonPrimitive
        // Rejects quoted numbers such as "5"; a boolean passes this test but then fails the
        // doubleOrNull parse.
        archiveCheck(primitive?.isString == false, "invalid_archive_schema")
        val number = value.jsonPrimitive.doubleOrNull
            ?: throw ArchiveException("invalid_archive_schema")
        // The abs bound rules out infinities, and NaN fails every comparison, so non-finite values
        // never reach toLong.
        archiveCheck(
            abs(number) <= Double.MAX_VALUE &&
                number >= 0 &&
                number <= 9_007_199_254_740_991.0 &&
                floor(number) == number,
            "invalid_archive_schema"
        )
        return number.toLong()
    }

    private fun id(value: JsonElement) = Domain.identifier(str(value))

    private fun hash(value: JsonElement) = str(value).also {
        archiveCheck(Regex("").matches(it), "invalid_archive_schema")
    }

    /**
     * Delegates the whole shape check to the ContentTime serializer, so a malformed time surfaces
     * as a serialization exception, which read turns into the schema code.
     */
    private fun time(value: JsonElement) = Domain.json.decodeFromJsonElement<ContentTime>(value)

    /**
     * Accepts a timestamp string by validating it as a ContentTime with a zero UTC offset, and
     * returns the original text unchanged.
     */
    private fun instant(value: JsonElement): String {
        val text = str(value)
        ContentTime(text, "+00:00").validate()
        return text
    }

    /**
     * Validates a counts object whose keys may only be memos, tags, revisions and assets, all
     * required, and rebuilds each value through num so that, for example, 4.0 becomes the integer
     * primitive 4.
     */
    private fun counts(value: JsonElement): JsonObject =
        JsonObject(
            obj(value, "memos tags revisions assets").mapValues {
                JsonPrimitive(num(it.value))
            }
        )

    /**
     * Rejects a list longer than maximum or one containing the same identifier twice; every
     * element must also pass identifier validation.
     */
    private fun ids(value: JsonElement, maximum: Int): List<String> {
        val values = list(value).map(::id)
        archiveCheck(values.size <= maximum, "invalid_id_list")
        archiveCheck(values.distinct().size == values.size, "duplicate_identifier")
        return values
    }

    // SECTION: Record normalization.

    private fun memo(value: JsonElement): JsonObject {
        // Every memo field must be present, including deletedAt and conflictOrigin, which may be
        // JSON null but not absent.
        val record = obj(
            value,
            "schemaVersion memoId revision text tagIds attachmentIds " +
                "createdTime modifiedTime deletedAt conflictOrigin"
        )
        // The schema version must equal the current SCHEMA_VERSION exactly; older or newer records
        // are not migrated.
        archiveCheck(num(record.getValue("schemaVersion")) == SCHEMA_VERSION.toLong(), "unsupported_schema")
        val memoId = id(record.getValue("memoId"))
        id(record.getValue("revision"))
        // Text is limited to 30000 units as counted by scalarLength, which can differ from the
        // String length.
        archiveCheck(
            Domain.scalarLength(str(record.getValue("text"))) <= 30000,
            "text_too_long"
        )
        ids(record.getValue("tagIds"), 50)
        ids(record.getValue("attachmentIds"), 20)
        time(record.getValue("createdTime"))
        time(record.getValue("modifiedTime"))
        record.getValue("deletedAt").takeUnless { it is JsonNull }?.let(::time)
        // A conflict copy may not name itself as its source memo; this check runs only when
        // conflictOrigin is not null.
        record.getValue("conflictOrigin").takeUnless { it is JsonNull }?.let {
            archiveCheck(
                Domain.json.decodeFromJsonElement<ConflictOrigin>(it)
                    .sourceMemoId != memoId,
                "invalid_conflict_origin"
            )
        }
        // The returned record is the input with schemaVersion rewritten as an integer primitive,
        // so a stored 1.0 and 1 normalize to the same canonical form.
        return JsonObject(record + ("schemaVersion" to JsonPrimitive(SCHEMA_VERSION)))
    }

    private fun tag(value: JsonElement): JsonObject {
        val record = obj(
            value,
            "schemaVersion tagId revision name parentId createdTime " +
                "modifiedTime archivedAt"
        )
        // Tags use the same exact schema version rule as memos.
        archiveCheck(num(record.getValue("schemaVersion")) == SCHEMA_VERSION.toLong(), "unsupported_schema")
        id(record.getValue("tagId"))
        id(record.getValue("revision"))
        record.getValue("parentId").takeUnless { it is JsonNull }?.let(::id)
        time(record.getValue("createdTime"))
        time(record.getValue("modifiedTime"))
        record.getValue("archivedAt").takeUnless { it is JsonNull }?.let(::time)
        // Besides the schema version, the tag name is replaced by its normalized form, so later
        // duplicate-name detection in the tags table compares normalized names.
        return JsonObject(
            record +
                mapOf(
                    "schemaVersion" to JsonPrimitive(SCHEMA_VERSION),
                    "name" to JsonPrimitive(Domain.normalizeTagName(str(record.getValue("name"))))
                )
        )
    }

    /**
     * Validates a revision envelope and recursively normalizes its completeState as a full memo or
     * tag record; the revision fields themselves carry no schema version.
     */
    private fun revision(value: JsonElement): JsonObject {
        val record = obj(
            value,
            "revisionId objectType objectId parentRevision completeState " +
                "reason recordedTime"
        )
        id(record.getValue("revisionId"))
        val objectId = id(record.getValue("objectId"))
        record.getValue("parentRevision").takeUnless { it is JsonNull }?.let(::id)
        time(record.getValue("recordedTime"))
        val objectType = str(record.getValue("objectType"))
        // Only memo and tag revisions are allowed, and the reason must be one of the six listed
        // actions.
        archiveCheck(
            objectType in setOf("memo", "tag") && str(record.getValue("reason")) in setOf(
                "create",
                "edit",
                "restore",
                "delete",
                "undelete",
                "conflict_copy"
            ),
            "invalid_revision"
        )
        // The objectType check above has already passed, so anything that is not a memo is a tag
        // here.
        val complete = if (objectType == "memo") {
            memo(record.getValue("completeState"))
        } else {
            tag(record.getValue("completeState"))
        }
        // The embedded state must describe the same object the revision names; a memo revision
        // whose state carries a different memoId is rejected.
        archiveCheck(
            str(
                complete.getValue(if (objectType == "memo") "memoId" else "tagId")
            ) == objectId,
            "invalid_revision"
        )
        // The normalized completeState replaces the raw one, so staged history holds canonical
        // schema versions and tag names.
        return JsonObject(record + ("completeState" to complete))
    }

    private fun asset(value: JsonElement): JsonObject {
        // Assets have no optional fields and no schema version.
        val record = obj(value, "assetId sha256 mediaType byteLength fileName")
        id(record.getValue("assetId"))
        hash(record.getValue("sha256"))
        archiveCheck(
            str(record.getValue("mediaType")) in setOf(
                "image/jpeg",
                "image/png",
                "",
                "image/gif",
                "audio/mpeg",
                "audio/mp4",
                "audio/ogg",
                "audio/wav",
                ""
            ),
            "unsupported_asset_type"
        )
        val fileName = str(record.getValue("fileName"))
        // The file name must be 1 to 240 UTF-16 units and may not contain either slash, a control
        // character below 32 or DEL, which keeps it from acting as a path.
        archiveCheck(
            fileName.isNotEmpty() &&
                fileName.length <= 240 &&
                fileName.none { it == '/' || it == '\\' || it.code < 32 || it.code == 127 },
            "invalid_asset_name"
        )
        // The declared byte length may not exceed the per-file archive limit.
        archiveCheck(num(record.getValue("byteLength")) <= ArchiveLimits.FILE, "archive_limit_exceeded")
        // byteLength is rewritten as an integer primitive in the same way schema versions are.
        return JsonObject(
            record + ("byteLength" to JsonPrimitive(num(record.getValue("byteLength"))))
        )
    }

    // SECTION: Streaming validation pipeline.

    private fun reader(file: File) = InputStreamReader(
        file.inputStream(),
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
    ).buffered()

    /**
     * Runs a parsing block over one file and calls end only after the block returns; decoding
     * errors from the strict UTF-8 reader become the invalid_utf8 code.
     */
    private fun stream(file: File, block: ArchiveJsonStream.() -> Unit) {
        try {
            reader(file).use { source ->
                ArchiveJsonStream(source).apply(block).end()
            }
        } catch (exception: CharacterCodingException) {
            throw ArchiveException("invalid_utf8")
        }
    }

    /**
     * Extracts input into extracted, validates it, and returns the manifest together with the
     * staged database file and the map of extracted files. The cancelled callback is polled
     * throughout, so a long restore can be stopped with the restore_cancelled code.
     */
    fun read(
        input: File,
        extracted: File,
        cancelled: () -> Boolean = { false }
    ): VerifiedArchive {
        try {
            val files = extractStrictZip(input, extracted, cancelled)
            // The staging database is created inside the extraction directory, so it sits next to
            // the files it describes.
            val staged = File(extracted, "records.sqlite")
            // All staging writes share one transaction; setTransactionSuccessful runs only when
            // validate returns, so any failure rolls back the staged rows before the stage is
            // closed.
            val manifest = ArchiveStage(staged).use { stage ->
                stage.db.beginTransaction()
                try {
                    validate(files, stage, cancelled).also {
                        stage.db.setTransactionSuccessful()
                    }
                } finally {
                    stage.db.endTransaction()
                }
            }
            return VerifiedArchive(manifest, staged, files)
        } catch (exception: ArchiveException) {
            throw exception
        } catch (exception: CharacterCodingException) {
            throw ArchiveException("invalid_utf8")
        } catch (exception: Exception) {
            throw ArchiveException("invalid_archive_schema").apply {
                initCause(exception)
            }
        }
    }

    /**
     * Runs every archive check in a fixed order: manifest, file integrity, record staging, counts,
     * unexpected files, assets, graph, completeness and derived files. Later steps read the tables
     * that earlier steps fill, so the order cannot be shuffled freely.
     */
    private fun validate(
        files: Map<String, File>,
        stage: ArchiveStage,
        isCancelled: () -> Boolean
    ): JsonObject {
        fun checkCancel() {
            archiveCheck(!isCancelled(), "restore_cancelled")
        }
        val manifestFile = files["manifest.json"] ?: throw ArchiveException("missing_manifest")
        // Collects the small header fields of the manifest while the large "files" and "missing"
        // arrays are written straight into staging tables.
        val remainingManifest = mutableMapOf<String, JsonElement>()
        // Both indices start at -1 so the check after streaming can tell whether the "files" and
        // "missing" keys appeared at all.
        var fileIndex = -1
        var missingIndex = -1
        stream(manifestFile) {
            fields { key, value ->
                checkCancel()
                when (key) {
                    "files" -> {
                        fileIndex = 0
                        // Entries are processed as they are parsed, so a manifest listing many
                        // files is never held in memory as one array.
                        value.array { item ->
                            val record = obj(item, "path byteLength sha256")
                            val path = archivePath(str(record.getValue("path")))
                            // fileIndex is incremented before the comparison, so at most FILES - 1
                            // entries are accepted. The manifest may not list itself, and that
                            // case is reported as a duplicate path.
                            archiveCheck(
                                path != "manifest.json" && ++fileIndex < ArchiveLimits.FILES,
                                "duplicate_archive_path"
                            )
                            // A second entry for the same path is reported as a duplicate when the
                            // staging table rejects the insert with a constraint error.
                            try {
                                stage.db.execSQL(
                                    "INSERT INTO manifest_files VALUES(?,?,?)",
                                    arrayOf(
                                        path,
                                        num(record.getValue("byteLength")),
                                        hash(record.getValue("sha256"))
                                    )
                                )
                            } catch (exception: SQLiteConstraintException) {
                                throw ArchiveException("duplicate_archive_path")
                            }
                        }
                    }
                    "missing" -> {
                        // missingIndex records each declared entry's position, which later fixes
                        // the order in which declared entries are compared with computed ones.
                        missingIndex = 0
                        value.array { item ->
                            val record = obj(
                                item,
                                "kind id reason path expected actual",
                                "kind id reason"
                            )
                            // Only the listed kinds and reasons are accepted; path, expected and
                            // actual are optional but are validated whenever they are present.
                            archiveCheck(
                                str(record.getValue("kind")) in setOf(
                                    "memo",
                                    "tag",
                                    "asset",
                                    "count"
                                ) && str(record.getValue("reason")) in setOf(
                                    "referenced_object_missing",
                                    "bytes_missing",
                                    "expected_count_mismatch"
                                ),
                                "invalid_archive_schema"
                            )
                            id(record.getValue(""))
                            record["path"]?.let { archivePath(str(it)) }
                            record["expected"]?.let(::num)
                            record["actual"]?.let(::num)
                            // The entry is stored in canonical form so it can later be compared as
                            // a plain string with the computed missing entries.
                            stage.db.execSQL(
                                "INSERT INTO missing_declared VALUES(?,?)",
                                arrayOf(missingIndex++, Domain.canonical(record))
                            )
                        }
                    }
                    else -> {
                        // Any other top-level key must be one of the known header fields; record
                        // converts the streamed value into an in-memory element.
                        archiveCheck(
                            key in (
                                "format schemaVersion vaultId snapshotId generatedAt " +
                                    "scope historyScope counts expectedCounts complete"
                                ).split(*charArrayOf()),
                            "invalid_archive_schema"
                        )
                        remainingManifest[key] = value.record()
                    }
                }
            }
        }
        // Both arrays must be present, even when empty.
        archiveCheck(fileIndex >= 0 && missingIndex >= 0, "invalid_archive_schema")

        // Re-checking the collected header with obj makes every header field mandatory, since
        // required defaults to the full list.
        val manifest = obj(
            JsonObject(remainingManifest),
            "format schemaVersion vaultId snapshotId generatedAt " +
                "scope historyScope counts expectedCounts complete"
        )
        // Only the one portable format name combined with the current schema version is accepted.
        archiveCheck(
            str(manifest.getValue("format")) == "jalvovia-portable/1" &&
                num(manifest.getValue("schemaVersion")) == SCHEMA_VERSION.toLong(),
            "unsupported_archive_format"
        )
        id(manifest.getValue("vaultId"))
        id(manifest.getValue("snapshotId"))
        instant(manifest.getValue("generatedAt"))
        val scope = str(manifest.getValue("scope"))
        archiveCheck(scope in setOf("full-vault", "provided-snapshot"), "invalid_archive_scope")
        // complete must be a real JSON boolean, not the string "true" or a number.
        archiveCheck(
            str(manifest.getValue("historyScope")) == "all-supplied-retained-revisions" &&
                manifest.getValue("complete").jsonPrimitive.let {
                    !it.isString && it.booleanOrNull != null
                },
            "invalid_archive_schema"
        )
        counts(manifest.getValue("counts"))
        val expected = manifest.getValue("expectedCounts")
            .takeUnless { it is JsonNull }
            ?.let(::counts)
        // A full-vault archive must declare expectedCounts; a provided snapshot may set it to
        // null.
        archiveCheck(scope != "full-vault" || expected != null, "missing_snapshot_counts")
        // The extracted files must be exactly the listed files plus manifest.json itself. For
        // example, a manifest listing 5 files leaves fileIndex at 5, so extraction must have
        // produced 6 entries.
        archiveCheck(files.size == fileIndex + 1, "manifest_file_mismatch")

        // Every listed file is checked against its declared size and hash before any of its
        // contents are parsed.
        stage.db.rawQuery(
            "SELECT path,size,hash FROM manifest_files",
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                checkCancel()
                val path = cursor.getString(0)
                val file = files[path] ?: throw ArchiveException("missing_archive_file")
                // The viewer page has a tighter size cap than the general per-file limit.
                archiveCheck(
                    file.length() <= ArchiveLimits.FILE &&
                        (path != "viewer/index.html" || file.length() <= ArchiveLimits.VIEWER),
                    "archive_limit_exceeded"
                )
                archiveCheck(file.length() == cursor.getLong(1), "archive_size_mismatch")
                archiveCheck(fileHash(file) == cursor.getString(2), "archive_hash_mismatch")
            }
        }

        // These five files must always exist; the memo and revision files are read one record per
        // line, while tags and assets are read as single arrays.
        val memoPath = "data/memos.ndjson"
        val tagPath = "data/tags.json"
        val revisionPath = "data/revisions.ndjson"
        val assetPath = "data/assets.json"
        val viewerPath = "viewer/index.html"
        archiveCheck(
            listOf(memoPath, tagPath, revisionPath, assetPath, viewerPath).all(files::containsKey),
            "missing_archive_file"
        )
        // Memos and tags are staged before revisions and assets, and every staged row goes through
        // normalizeRecord first, so invalid records stop the read here.
        stream(files.getValue(memoPath)) {
            lines {
                checkCancel()
                stageRecord(stage, "memo", it)
            }
        }
        stream(files.getValue(tagPath)) {
            array {
                checkCancel()
                stageRecord(stage, "tag", it)
            }
        }
        stream(files.getValue(revisionPath)) {
            lines {
                checkCancel()
                stageRecord(stage, "revision", it)
            }
        }
        stream(files.getValue(assetPath)) {
            array {
                checkCancel()
                stageRecord(stage, "asset", it)
            }
        }
        // The counts computed from staged rows must match the manifest's declared counts exactly,
        // compared in canonical form.
        val actualCounts = stage.counts()
        archiveCheck(
            Domain.canonical(actualCounts) ==
                Domain.canonical(manifest.getValue("counts")),
            "archive_count_mismatch"
        )
        // Every extracted file must be accounted for: the manifest, the five fixed files, a
        // readable file for a staged memo, or an attachment whose name is the hash of a staged
        // asset. Anything else fails with the unexpected file code.
        files.keys.forEach { path ->
            val allowed = path == "manifest.json" || path in listOf(
                memoPath,
                tagPath,
                revisionPath,
                assetPath,
                viewerPath
            ) || (
                path.startsWith("readable/memos/") &&
                    path.endsWith("") &&
                    stage.has("memo", path.removePrefix("readable/memos/").removeSuffix(""))
                ) || (
                path.startsWith("attachments/sha256/") &&
                    stage.db.rawQuery(
                        "SELECT 1 FROM assets WHERE hash=? LIMIT 1",
                        arrayOf(path.removePrefix("attachments/sha256/"))
                    ).use { it.moveToFirst() }
                )
            archiveCheck(allowed, "unexpected_archive_file")
        }
        // Asset records that share a hash must declare the same size, since they point at the same
        // attachment file. When the bytes are present, their length and hash are checked; absent
        // bytes are recorded as missing further down rather than rejected here.
        stage.db.rawQuery(
            "SELECT hash,MIN(size),MAX(size) FROM assets GROUP BY hash",
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                checkCancel()
                archiveCheck(cursor.getLong(1) == cursor.getLong(2), "asset_metadata_mismatch")
                files["attachments/sha256/${cursor.getString(0)}"]?.also { file ->
                    archiveCheck(file.length() == cursor.getLong(1), "asset_size_mismatch")
                    archiveCheck(fileHash(file) == cursor.getString(0), "asset_hash_mismatch")
                }
            }
        }

        // Graph checks run only after all records are staged, because they join across every
        // table.
        validateGraph(stage, ::checkCancel)
        // Each referenced object with no staged record is added to the computed missing set.
        stage.db.rawQuery(
            "SELECT x.kind,x.id FROM refs x " +
                "LEFT JOIN records r ON r.kind=x.kind AND r.id=x.id " +
                "WHERE r.id IS NULL",
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                stage.missing(cursor.getString(0), cursor.getString(1))
            }
        }
        // An asset whose attachment file is absent is recorded as missing with the bytes_missing
        // reason and the expected path.
        stage.db.rawQuery("SELECT id,hash FROM assets", null).use { cursor ->
            while (cursor.moveToNext()) {
                val path = "attachments/sha256/${cursor.getString(1)}"
                if (path !in files) {
                    stage.missing("asset", cursor.getString(0), "bytes_missing", path)
                }
            }
        }
        // A count that differs from expectedCounts is recorded as a missing entry carrying both
        // numbers rather than rejected outright, because the archive may declare itself
        // incomplete.
        expected?.forEach { (kind, value) ->
            val count = num(value)
            if (count != num(actualCounts.getValue(kind))) {
                stage.missing(buildJsonObject {
                    put("kind", "count")
                    put("", kind)
                    put("reason", "expected_count_mismatch")
                    put("expected", value)
                    put("actual", actualCounts.getValue(kind))
                })
            }
        }
        // Computed missing entries, sorted by canonical payload, must match the declared entries
        // one for one in manifest order, with no extras on either side. The manifest therefore has
        // to list its missing entries in that sorted order.
        var missingCount = 0
        stage.db.rawQuery(
            "SELECT payload FROM missing_actual ORDER BY payload",
            null
        ).use { actual ->
            stage.db.rawQuery(
                "SELECT payload FROM missing_declared ORDER BY position",
                null
            ).use { declared ->
                while (actual.moveToNext()) {
                    missingCount++
                    archiveCheck(
                        declared.moveToNext() &&
                            actual.getString(0) == declared.getString(0),
                        "archive_completeness_mismatch"
                    )
                }
                archiveCheck(!declared.moveToNext(), "archive_completeness_mismatch")
            }
        }
        // complete must be true exactly when no missing entries exist; for example, one missing
        // asset with complete set to true fails.
        archiveCheck(
            manifest.getValue("complete").jsonPrimitive.boolean == (missingCount == 0),
            "archive_completeness_mismatch"
        )

        // Derived files are checked last, after the staged data they are rendered from has been
        // fully validated.
        validateDerived(files, stage, ::checkCancel)
        // The returned manifest carries the normalized schema version, the computed counts and
        // normalized expected counts instead of the raw values.
        return JsonObject(
            manifest +
                mapOf(
                    "schemaVersion" to JsonPrimitive(SCHEMA_VERSION),
                    "counts" to actualCounts,
                    "expectedCounts" to (expected ?: JsonNull)
                )
        )
    }

    /**
     * Dispatches to the per-kind normalizer; an unknown kind throws IllegalStateException, which
     * read reports as a schema error.
     */
    internal fun normalizeRecord(kind: String, raw: JsonElement): JsonObject = when (kind) {
        "memo" -> memo(raw)
        "tag" -> tag(raw)
        "revision" -> revision(raw)
        "asset" -> asset(raw)
        else -> error("UNKNOWN_ARCHIVE_KIND")
    }

    /**
     * Normalizes one raw record, stores it by kind and identifier, records the objects it points
     * to, and fills the tags, history and assets tables that the graph and asset checks query.
     */
    internal fun stageRecord(stage: ArchiveStage, kind: String, raw: JsonElement) {
        val record = normalizeRecord(kind, raw)
        val identifierName = when (kind) {
            "memo" -> "memoId"
            "tag" -> "tagId"
            "revision" -> "revisionId"
            else -> "assetId"
        }
        val identifier = str(record.getValue(identifierName))
        stage.insert(kind, identifier, record)
        // Registers the objects a memo or tag state points to.
        fun references(source: JsonObject, type: String) {
            // A memo points to its tags, its attachments and, for a conflict copy, its source
            // memo; a tag points only to its parent.
            if (type == "memo") {
                source.getValue("tagIds").jsonArray.forEach {
                    stage.reference("tag", str(it))
                }
                source.getValue("attachmentIds").jsonArray.forEach {
                    stage.reference("asset", str(it))
                }
                source.getValue("conflictOrigin").takeUnless { it is JsonNull }
                    ?.jsonObject
                    ?.getValue("sourceMemoId")
                    ?.let { stage.reference("memo", str(it)) }
            } else {
                source.getValue("parentId").takeUnless { it is JsonNull }
                    ?.let { stage.reference("tag", str(it)) }
            }
        }
        // Revisions register references from their embedded state, not their own fields, plus a
        // reference to the object they describe.
        when (kind) {
            "memo" -> references(record, kind)
            "revision" -> {
                val objectType = str(record.getValue("objectType"))
                val objectId = str(record.getValue("objectId"))
                val complete = record.getValue("completeState").jsonObject
                references(complete, objectType)
                stage.reference(objectType, objectId)
                // The history row keeps the canonical createdTime and, for memos only, the
                // canonical conflictOrigin so validateGraph can compare them with the current
                // record.
                stage.db.execSQL(
                    "INSERT INTO history(id,kind,object_id,parent,created,origin) " +
                        "VALUES(?,?,?,?,?,?)",
                    arrayOf(
                        identifier,
                        objectType,
                        objectId,
                        record.getValue("parentRevision")
                            .takeUnless { it is JsonNull }
                            ?.let { str(it) },
                        Domain.canonical(complete.getValue("createdTime")),
                        if (objectType == "memo") {
                            Domain.canonical(complete.getValue("conflictOrigin"))
                        } else {
                            null
                        }
                    )
                )
            }
            "tag" -> {
                // Tags get a row in the tags table with an active flag of 1 when archivedAt is
                // null and 0 otherwise.
                references(record, kind)
                val parent = record.getValue("parentId").takeUnless { it is JsonNull }?.let { str(it) }
                // A constraint error from this insert is reported as a duplicate tag name.
                try {
                    stage.db.execSQL(
                        "INSERT INTO tags VALUES(?,?,?,?)",
                        arrayOf(
                            identifier,
                            parent,
                            str(record.getValue("name")),
                            if (record.getValue("archivedAt") is JsonNull) 1 else 0
                        )
                    )
                } catch (exception: SQLiteConstraintException) {
                    throw ArchiveException("duplicate_tag_name")
                }
            }
            "asset" -> stage.db.execSQL(
                "INSERT INTO assets VALUES(?,?,?)",
                arrayOf(
                    identifier,
                    str(record.getValue("sha256")),
                    num(record.getValue("byteLength"))
                )
            )
        }
    }

    /**
     * Checks tag parents and revision history: no active tag may have an archived parent, tag
     * chains must be acyclic and at most 16 deep, history must agree with current records, and
     * revision parent chains must stay within one object and never loop.
     */
    internal fun validateGraph(stage: ArchiveStage, checkCancel: () -> Unit) {
        val db = stage.db
        db.rawQuery(
            "SELECT 1 FROM tags t JOIN tags p ON p.id=t.parent " +
                "WHERE t.active=1 AND p.active=0 LIMIT 1",
            null
        ).use { archiveCheck(!it.moveToFirst(), "archived_parent_tag") }
        // Walks the parent chain from every tag separately, so the cost grows with the number of
        // tags times chain depth.
        db.rawQuery("SELECT id FROM tags", null).use { cursor ->
            while (cursor.moveToNext()) {
                checkCancel()
                val seen = linkedSetOf<String>()
                var current: String? = cursor.getString(0)
                while (current != null) {
                    // A parent id with no tag row ends the walk; that dangling reference is
                    // reported through the refs table, not here.
                    val parent = db.rawQuery(
                        "SELECT parent FROM tags WHERE id=?",
                        arrayOf(current)
                    ).use { row ->
                        if (row.moveToFirst()) Pair(true, row.getString(0)) else null
                    } ?: break
                    // Revisiting a tag means a cycle; for A to B to A, seen holds A and B, then
                    // adding A again fails.
                    archiveCheck(seen.add(current), "tag_cycle")
                    // A chain of 17 tags fails the depth limit even without a cycle.
                    archiveCheck(seen.size <= 16, "tag_depth_exceeded")
                    current = parent.second
                }
            }
        }
        db.rawQuery(
            "SELECT kind,object_id,created,origin FROM history",
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                checkCancel()
                val objectKind = cursor.getString(0)
                val objectId = cursor.getString(1)
                // Revisions of objects with no current staged record are skipped, since there is
                // nothing to compare them with.
                val current = stage.row(objectKind, objectId) ?: continue
                archiveCheck(
                    cursor.getString(2) ==
                        Domain.canonical(current.getValue("createdTime")),
                    "history_created_time_mismatch"
                )
                if (objectKind == "memo") {
                    archiveCheck(
                        cursor.getString(3) ==
                            Domain.canonical(current.getValue("conflictOrigin")),
                        "history_origin_mismatch"
                    )
                }
            }
        }
        // A revision's parent must be a revision of the same kind and object.
        db.rawQuery(
            "SELECT 1 FROM history h JOIN history p ON p.id=h.parent " +
                "WHERE p.kind<>h.kind OR p.object_id<>h.object_id LIMIT 1",
            null
        ).use { archiveCheck(!it.moveToFirst(), "history_parent_mismatch") }
        // The index speeds up the repeated search for an unvisited row below.
        db.execSQL("CREATE INDEX IF NOT EXISTS history_visit ON history(visited)")
        // visited: 0 = not reached, 1 = on the chain being walked, 2 = already checked.
        while (true) {
            // Each outer pass starts from an unvisited revision, and that row is always marked, so
            // the loop ends once every row is marked 2.
            val start = db.rawQuery(
                "SELECT id FROM history WHERE visited=0 LIMIT 1",
                null
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            } ?: break
            var current: String? = start
            while (current != null) {
                checkCancel()
                val row = db.rawQuery(
                    "SELECT parent,visited FROM history WHERE id=?",
                    arrayOf(current)
                ).use { cursor ->
                    if (cursor.moveToFirst()) {
                        Pair(cursor.getString(0), cursor.getInt(1))
                    } else {
                        null
                    }
                } ?: break
                // Reaching a revision already verified in an earlier pass ends the walk without
                // rechecking the rest of that chain.
                if (row.second == 2) {
                    break
                }
                // Meeting a row marked 1 means the chain has looped back on itself; for r1 to r2
                // to r1, r1 is seen marked 1 on the third step.
                archiveCheck(row.second != 1, "history_cycle")
                db.execSQL("UPDATE history SET visited=1 WHERE id=?", arrayOf(current))
                current = row.first
            }
            // The whole chain just walked is marked as verified at once.
            db.execSQL("UPDATE history SET visited=2 WHERE visited=1")
        }
    }

    /**
     * Compares a file's decoded text with text that render supplies in pieces, chunk by chunk, so
     * the expected output is never held in memory all at once. A file shorter than the output, a
     * differing character or trailing extra characters all fail with the given error code.
     */
    private fun validateDerivedCompare(
        file: File,
        error: String,
        render: ((String) -> Unit) -> Unit
    ) {
        try {
            reader(file).use { source ->
                val buffer = CharArray(DEFAULT_BUFFER_SIZE)
                render { expected ->
                    var offset = 0
                    while (offset < expected.length) {
                        // Reads at most as many characters as remain in the current piece, so one
                        // piece's comparison never consumes characters belonging to the next.
                        val count = source.read(
                            buffer,
                            0,
                            minOf(buffer.size, expected.length - offset)
                        )
                        // A read that returns no characters while expected text remains means the
                        // file ended too early.
                        archiveCheck(count > 0, error)
                        for (index in 0 until count) {
                            archiveCheck(buffer[index] == expected[offset + index], error)
                        }
                        offset += count
                    }
                }
                // After rendering finishes, the file must hold nothing more.
                archiveCheck(source.read() == -1, error)
            }
        } catch (exception: CharacterCodingException) {
            throw ArchiveException("invalid_utf8")
        }
    }

    /**
     * Every staged memo must have a readable file that matches its rendering exactly, and the
     * viewer page must match the viewer rendered from the staged data.
     */
    private fun validateDerived(
        files: Map<String, File>,
        stage: ArchiveStage,
        checkCancel: () -> Unit
    ) {
        stage.each("memo") { memo ->
            checkCancel()
            val path = "readable/memos/" + memo.getValue("memoId").jsonPrimitive.content + ""
            val file = files[path] ?: throw ArchiveException("derived_content_mismatch")
            validateDerivedCompare(file, "derived_content_mismatch") {
                ArchiveRendering.readable(memo, it)
            }
        }
        // A viewer that differs from the rendered one is reported as unsafe rather than as a
        // content mismatch.
        validateDerivedCompare(files.getValue("viewer/index.html"), "unsafe_archive_viewer") {
            ArchiveRendering.viewer(context, stage, it, checkCancel)
        }
    }
}
