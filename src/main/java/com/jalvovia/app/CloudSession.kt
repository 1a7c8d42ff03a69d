/*
 * Bundles an origin string and token with a CloudIdentity into one serializable value.
 */
package com.jalvovia.app

import kotlinx.serialization.Serializable

@Serializable
data class CloudSession(val origin: String, val identity: CloudIdentity, val token: String)
