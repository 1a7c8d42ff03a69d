/*
 * Application that exposes the store built lazily through StoreProfiles, runs
 * SnapshotValidator.cleanupAbandonedIndexes at process start, and publishes one dynamic launcher
 * shortcut opening MainActivity with the write action.
 */
package com.jalvovia.app

import android.app.Application
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon

class JalvoViaApplication : Application() {
  internal val profiles by lazy { StoreProfiles(this) }
  /**
   * Calls profiles.store() on every access; MainActivity treats a throw here as storage being
   * unavailable.
   */
  val store get() = profiles.store()
  override fun onCreate() {
    super.onCreate()
    SnapshotValidator.cleanupAbandonedIndexes(this)
    getSystemService(ShortcutManager::class.java)?.setDynamicShortcuts(listOf(
      ShortcutInfo.Builder(this, "write").setShortLabel(applicationInfo.loadLabel(packageManager)).setIcon(Icon.createWithResource(this, R.drawable.ic_note)).setIntent(Intent(this, MainActivity::class.java).setAction("com.jalvovia.WRITE")).build()
    ))
  }
}
