/*
 * Renders archive data as text through a write callback. readable writes one memo as a Markdown
 * section, and viewer streams a bundled HTML template with a JSON object of five tables spliced in
 * at its placeholder.
 */
package com.jalvovia.app

import android.content.Context
import com.jalvovia.domain.Domain
import com.jalvovia.domain.Memo
import kotlinx.serialization.json.JsonObject

object ArchiveRendering {
    fun readable(item: JsonObject, write: (String) -> Unit) {
        val memo = Domain.json.decodeFromJsonElement(Memo.serializer(), item)
        // The fence is one backtick longer than the longest run in the text and at least three
        // long, e.g. text containing "````" gets a five-backtick fence.
        val fence = "`".repeat((maxOf(2, Regex("`+").findAll(memo.text).maxOfOrNull { it.value.length } ?: 0)) + 1)
        // A null deletedAt prints "no".
        write("# ${memo.memoId}\n\nCreated: ${memo.createdTime.instant} (${memo.createdTime.offset})\nModified: ${memo.modifiedTime.instant} (${memo.modifiedTime.offset})\nTags: ${memo.tagIds.joinToString(", ")}\nDeleted: ${memo.deletedAt?.instant ?: "no"}\n\n${fence}text\n")
        write(memo.text)
        write("\n$fence\n")
    }

    fun viewer(context: Context, stage: ArchiveStage, write: (String) -> Unit, checkCancel: () -> Unit = {}) {
        val parts = context.assets.open("portable-viewer.html").bufferedReader().use { it.readText() }
            .split("@@JALVOVIA_PAYLOAD@@")
        // The template must contain the placeholder exactly once, or check throws
        // IllegalStateException.
        check(parts.size == 2)
        write(parts[0])
        write("{")
        fun escaped(row: String) = row.replace("<", "\\u003c").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
        // Tables are written in this fixed order as keys of one object.
        listOf("assets" to "asset", "memos" to "memo", "missing" to "missing", "revisions" to "revision", "tags" to "tag").forEachIndexed { index, (name, table) ->
            if (index > 0) write(",")
            write("\"$name\":[")
            var firstRow = true
            // Commas go between rows only, and checkCancel runs before every row so a long table
            // can be interrupted.
            fun row(json: String) {
                checkCancel()
                if (!firstRow) write(",")
                firstRow = false
                write(escaped(json))
            }
            if (table == "missing") {
                // missing rows come straight from missing_actual, sorted by payload; the other
                // tables come from stage.payloads.
                stage.db.rawQuery("SELECT payload FROM missing_actual ORDER BY payload", null).use { rows ->
                    while (rows.moveToNext()) row(rows.getString(0))
                }
            } else {
                stage.payloads(table, ::row)
            }
            write("]")
        }
        write("}")
        write(parts[1])
    }
}
