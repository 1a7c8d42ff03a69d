/*
 * Completes the pairing at the payload's origin, sending the claim's secret.
 */
package com.jalvovia.app

internal class EditorModelPairTask(
    private val payload: PairingPayload,
    private val claim: PairingClaim,
) {

    suspend operator fun invoke() = CloudClient(payload.origin, false).completePairing(payload, claim.claimSecret)
}
