/*
 * Loads the cloud session, and any thrown failure becomes null.
 */
package com.jalvovia.app

internal suspend fun loadSession(model: EditorModel): CloudSession? = runCatching { model.sessions.load() }.getOrNull()
