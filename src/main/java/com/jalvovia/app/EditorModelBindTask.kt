/*
 * Inside withActive for the expected profile, binds the completed cloud session to that profile's
 * store, then saves the session.
 */
package com.jalvovia.app

internal class EditorModelBindTask(
    private val model: EditorModel,
    private val expected: StoreProfiles.Identity,
    private val completed: CloudSession,
    private val sessionStore: SessionStore,
) {

    suspend operator fun invoke() {
        model.profiles.withActive(expected) { store ->
            SyncStore(store).bind(completed)
            sessionStore.save(completed)
        }
    }
}
