/*
 * Inside withActive for the expected profile, claims the pairing from the cloud at the payload's
 * origin, sending this device's id.
 */
package com.jalvovia.app

internal class EditorModelClaimTask(
    private val model: EditorModel,
    private val expected: StoreProfiles.Identity,
    private val payload: PairingPayload,
    private val sessionStore: SessionStore,
) {

    suspend operator fun invoke() =
        model.profiles.withActive(expected) { _ ->
            CloudClient(payload.origin, false).claimPairing(payload, sessionStore.deviceId())
        }
}
