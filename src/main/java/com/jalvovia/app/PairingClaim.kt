/*
 * Value pair of a confirmation code and a claim secret.
 */
package com.jalvovia.app

data class PairingClaim(val confirmCode:String, val claimSecret:String)
