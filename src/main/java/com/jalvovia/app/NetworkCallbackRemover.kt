/*
 * Ends a Compose disposable effect by unregistering the callback from the manager; with a null
 * manager, disposal does nothing.
 */
package com.jalvovia.app

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult

class NetworkCallbackRemover(
    private val manager: ConnectivityManager?,
    private val callback: OnlineNetworkCallback,
) : DisposableEffectResult {
  override fun dispose() {
    manager?.unregisterNetworkCallback(callback)
  }
}
