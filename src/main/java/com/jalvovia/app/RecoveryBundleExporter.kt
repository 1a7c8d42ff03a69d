/*
 * Builds one ZIP in the cache's exports directory holding, for each retained profile generation, a
 * portable archive, a local-state archive and, last, a JSON manifest describing them. For each
 * generation it opens the retained storage and stages a LocalRecoveryCapture. It runs
 * ArchiveExporter against that capture, then finishes the capture, copying each result into the
 * bundle with its size and hash. A failing generation is recorded in its manifest entry rather
 * than aborting the bundle. Any throwable that escapes deletes the partial file.
 */
package com.jalvovia.app

import android.content.Context
import com.jalvovia.domain.Domain
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Creates one recovery bundle from the retained profile generations.
 * No authentication data is included in the bundle.
 */
internal class RecoveryBundleExporter(private val context: Context, private val profiles: StoreProfiles) {
    /**
     * complete is true only when every generation was complete; count is the number of retained
     * generations, including ones that failed.
     */
    data class Bundle(val file: File, val complete: Boolean, val count: Int)

    /**
     * afterCapture is forwarded to each ArchiveExporter run as its callback, bound to the
     * generation being exported.
     */
    fun export(afterCapture: (StoreProfiles.Identity) -> Unit = {}): Bundle {
        val generations = profiles.retainedIdentities()
        // An empty retained list throws instead of producing a bundle with no archives.
        if (generations.isEmpty()) throw IllegalStateException("NO_PREVIOUS_STORAGE")
        // mkdirs returns false when the directory already exists, so isDirectory lets that case
        // pass the check.
        val exports = File(context.cacheDir, "exports").apply { check(mkdirs() || isDirectory) }
        val output = File(exports, "jalvovia-recovery-${Domain.id("bundle")}.zip")
        try {
            // Starts true and is ANDed with each generation's result.
            var complete = true
            FileOutputStream(output).use { fileOutput ->
                ZipOutputStream(fileOutput).use { zip ->
                    val entries = mutableListOf<JsonElement>()
                    generations.forEach { generation ->
                        val report = linkedMapOf<String, JsonElement>(
                            "profileId" to JsonPrimitive(generation.id),
                            "retainedGeneration" to JsonPrimitive(generation.generation),
                        )
                        // Zero-padding makes entry names sort by generation as text, e.g.
                        // generation 42 gives before-restore-0000000042.
                        val base = "before-restore-${generation.generation.toString().padStart(10, '0')}"
                        // Only the success path of the local finish sets this, so every failure
                        // leaves the generation incomplete.
                        var generationComplete = false
                        try {
                            val raw = profiles.openRetained(generation)
                            LocalRecoveryCapture(File(exports, Domain.id("recovery_stage")), raw, generation).use { local ->
                                var portable: ArchiveExporter.Export? = null
                                report["captureId"] = JsonPrimitive(local.captureId)
                                // A portable export failure is recorded here and does not skip the
                                // local-state capture below.
                                try {
                                    portable = ArchiveExporter(context, raw).export(local) { afterCapture(generation) }
                                    report += addEntry(zip, "$base.zip", portable.file)
                                    report["portableStatus"] = JsonPrimitive(if (portable.complete) "complete" else "incomplete")
                                    report["missingItems"] = JsonPrimitive(portable.missing)
                                } catch (e: Exception) {
                                    report["portableStatus"] = JsonPrimitive("failed")
                                    report["portableError"] = JsonPrimitive(errorCode(e))
                                } finally {
                                    // Runs on success and failure alike, since the portable file's
                                    // bytes are either already copied into the bundle or unusable.
                                    portable?.file?.delete()
                                }
                                try {
                                    // The capture is finished only after the portable export has
                                    // used it, and use closes it afterwards.
                                    val finished = local.finish()
                                    report["localState"] = JsonObject(
                                        addEntry(zip, "$base-local-state.zip", finished.file) + mapOf(
                                            "status" to JsonPrimitive(if (finished.complete) "complete" else "incomplete"),
                                            "missingItems" to JsonPrimitive(finished.missing),
                                        )
                                    )
                                    // A generation counts as complete only when both its portable
                                    // export and its local capture finished complete; a portable
                                    // export that failed or was not copied into the bundle is not.
                                    generationComplete = report["portableStatus"] == JsonPrimitive("complete") && finished.complete
                                } catch (e: Exception) {
                                    report["localState"] = buildJsonObject {
                                        put("status", "failed")
                                        put("error", errorCode(e))
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // Opening the storage, creating the capture or closing it failed; this
                            // overwrites any portableStatus recorded before the failure.
                            report["error"] = JsonPrimitive(errorCode(e))
                            report["portableStatus"] = JsonPrimitive("unavailable")
                        }
                        report["complete"] = JsonPrimitive(generationComplete)
                        // One incomplete generation marks the whole bundle incomplete, but the
                        // loop still continues with the rest.
                        complete = complete && generationComplete
                        entries += JsonObject(report)
                    }
                    val manifest = buildJsonObject {
                        put("format", "jalvovia-recovery-bundle/2")
                        put("purpose", "Recover retained content before restores. Portable ZIPs restore content; local-state ZIPs preserve committed drafts and original unknown operations for inspection/extraction only, never automatic queue replay.")
                        put("captureScope", "one-fixed-SQL-cut-per-profile")
                        put("authenticationIncluded", false)
                        put("complete", complete)
                        put("expectedProfiles", generations.size)
                        put("archives", JsonArray(entries))
                    }
                    // The manifest is written after all archives, so its entries describe exactly
                    // what was added.
                    zip.putNextEntry(ZipEntry("recovery-manifest.json"))
                    zip.write(Domain.canonical(manifest).toByteArray())
                    zip.closeEntry()
                    // finish writes the ZIP central directory, and the sync then pushes the bytes
                    // to disk before the bundle is returned.
                    zip.finish()
                    fileOutput.fd.sync()
                }
            }
            return Bundle(output, complete, generations.size)
        } catch (e: Throwable) {
            // Catching Throwable also covers errors, so no partial bundle is left behind before
            // rethrowing.
            output.delete()
            throw e
        }
    }

    /**
     * Size and hash are taken from the source file before copying and returned for merging into
     * the generation's report.
     */
    private fun addEntry(zip: ZipOutputStream, name: String, file: File): Map<String, JsonElement> {
        val metadata = mapOf(
            "path" to JsonPrimitive(name),
            "byteLength" to JsonPrimitive(file.length()),
            "sha256" to JsonPrimitive(fileHash(file)),
        )
        zip.putNextEntry(ZipEntry(name))
        FileInputStream(file).use { it.copyTo(zip, 64 * 1024) }
        zip.closeEntry()
        return metadata
    }

    /**
     * An ArchiveException code wins. Otherwise the message is kept only if it is 3–80 uppercase
     * letters or underscores, e.g. "NO_SPACE" stays and "disk full" becomes STORAGE_UNREADABLE,
     * keeping free text out of the manifest.
     */
    private fun errorCode(e: Exception): String =
        (e as? ArchiveException)?.code ?: e.message?.takeIf { it.matches(Regex("[A-Z_]{3,80}")) } ?: "STORAGE_UNREADABLE"
}
