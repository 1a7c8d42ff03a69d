/*
 * Queues a Refresh command on the model for each positive Long it collects; zero and negative
 * values queue nothing.
 */
package com.jalvovia.app

import com.jalvovia.app.EditorModel.Command
import kotlinx.coroutines.flow.FlowCollector

internal class EditorModelRefreshCollector(
    private val model: EditorModel,
) : FlowCollector<Long> {

    override suspend fun emit(value: Long) {
        if (value > 0L) model.enqueue(Command.Refresh)
    }
}
