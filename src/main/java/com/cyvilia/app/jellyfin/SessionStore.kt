/*
 * Keeps the Jellyfin login (server address, access token, user id and name) and a per-install
 * device id in a private SharedPreferences file. Every property reads the preference on each
 * access, so a saveLogin shows up at once in any SessionStore over the same file. isLoggedIn needs
 * all three of server, token and user id to be non-blank.
 */
package com.cyvilia.app.jellyfin

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * Sesión de Jellyfin (servidor, token y usuario) persistida en SharedPreferences.
 */
class SessionStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    val serverUrl: String get() = prefs.getString(KEY_SERVER, "").orEmpty()
    val accessToken: String? get() = prefs.getString(KEY_TOKEN, null)
    val userId: String get() = prefs.getString(KEY_USER_ID, "").orEmpty()
    val userName: String get() = prefs.getString(KEY_USER_NAME, "").orEmpty()

    /** Se genera una vez por instalación y se envía en la cabecera Authorization. */
    val deviceId: String
        get() = prefs.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            // The first read with no stored id creates a random UUID and saves it with apply;
            // apply updates the in-memory preferences at once, so later reads return that same id.
            prefs.edit().putString(KEY_DEVICE_ID, it).apply()
        }

    val isLoggedIn: Boolean
        get() = serverUrl.isNotBlank() && !accessToken.isNullOrBlank() && userId.isNotBlank()

    val needsLogin: Boolean get() = !isLoggedIn

    /** Guarda un login correcto. */
    fun saveLogin(serverUrl: String, auth: AuthResult) {
        prefs.edit()
            .putString(KEY_SERVER, serverUrl.trim().trimEnd('/'))
            .putString(KEY_TOKEN, auth.accessToken)
            .putString(KEY_USER_ID, auth.userId)
            .putString(KEY_USER_NAME, auth.userName)
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "cyvilia_session"
        private const val KEY_SERVER = "server_url"
        private const val KEY_TOKEN = "access_token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_DEVICE_ID = "device_id"
    }
}
