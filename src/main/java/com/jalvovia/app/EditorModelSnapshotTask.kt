package com.jalvovia.app

private class EditorModelSnapshotTask(private val model: EditorModel) {

    /**
     * Reads the whole local store state on each call.
     */
    suspend operator fun invoke(): LocalSnapshot = model.store.snapshot()
}
