/*
 * Loads a LocalSnapshot from the model's store.
 */
package com.jalvovia.app

internal class EditorModelSnapshotTask(private val model: EditorModel) {

    suspend operator fun invoke(): LocalSnapshot = model.store.snapshot()
}
