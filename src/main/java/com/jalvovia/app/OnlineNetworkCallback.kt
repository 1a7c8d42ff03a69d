package com.jalvovia.app

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

class OnlineNetworkCallback(
    private val active: Ref.ObjectRef<Network?>,
    private val online: MutableState<Boolean>,
) : ConnectivityManager.NetworkCallback() {
  override fun onAvailable(network: Network) {
    // Availability alone never sets online; that waits for a capabilities report with validation.
    active.element = network
  }

  override fun onCapabilitiesChanged(
      network: Network,
      capabilities: NetworkCapabilities,
  ) {
    // Reports for any network other than the last one made available are ignored.
    if (network == active.element) {
      online.value = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
  }

  override fun onLost(network: Network) {
    if (network == active.element) {
      active.element = null
      online.value = false
    }
  }
}
