package com.jalvovia.app

import android.content.Context
import com.jalvovia.domain.Domain
import kotlinx.serialization.encodeToString

/**
 * The cloud session of one store profile, kept on the device in a preferences file that backups
 * leave out. The device id is made once per profile and kept.
 */
class SessionStore(context: Context, private val profileId: String) {
    private val preferences = context.getSharedPreferences("cloud-session", Context.MODE_PRIVATE)

    fun load(): CloudSession? =
        preferences.getString("$profileId.session", null)?.let { Domain.json.decodeFromString<CloudSession>(it) }

    fun save(session: CloudSession) {
        check(preferences.edit().putString("$profileId.session", Domain.json.encodeToString(session)).commit())
    }

    @Synchronized
    fun deviceId(): String = preferences.getString("$profileId.device", null)
        ?: Domain.id("device").also { check(preferences.edit().putString("$profileId.device", it).commit()) }
}
