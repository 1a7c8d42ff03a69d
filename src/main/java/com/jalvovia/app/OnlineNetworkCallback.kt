/*
 * Mirrors validated internet access of the most recently available network into a Compose state:
 * onAvailable picks the network, then capability and loss events for it update the state.
 */
package com.jalvovia.app

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.MutableState

class OnlineNetworkCallback(
    private val online: MutableState<Boolean>,
) : ConnectivityManager.NetworkCallback() {
  private var active: Network? = null

  override fun onAvailable(network: Network) {
    active = network
  }

  override fun onCapabilitiesChanged(
      network: Network,
      capabilities: NetworkCapabilities,
  ) {
    // Events for other networks are ignored, so the state follows only the last one reported
    // available.
    if (network == active) {
      online.value = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
  }

  override fun onLost(network: Network) {
    if (network == active) {
      active = null
      online.value = false
    }
  }
}
