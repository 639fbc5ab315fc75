/*
 * Signs in by posting the username and password as JSON to the server's AuthenticateByName
 * endpoint on the IO dispatcher. The reply's token and user identity come back wrapped in a
 * Result, and a non-success reply or any thrown exception becomes a failure.
 */
package com.cyvilia.app.jellyfin

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun JellyfinApi.authenticateByNameResult(serverUrl: String, username: String, password: String): Result<AuthResult> =
    withContext(Dispatchers.IO) {
        try {
            val url = serverUrl.trim().trimEnd('/')
            val body = JSONObject()
                .put("Username", username)
                .put("Pw", password)
                .toString()
                .toRequestBody(jsonMedia)
            val req = Request.Builder()
                .url("$url/Users/AuthenticateByName")
                .header("Content-Type", "application/json")
                .header("Authorization", authHeader(null))
                .post(body)
                .build()
            http.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    return@withContext Result.failure<AuthResult>(Exception(parseError(raw, resp.code)))
                }
                val json = JSONObject(raw)
                val token = json.getString("AccessToken")
                val user = json.getJSONObject("User")
                // A missing "Name" falls back to the entered username, while a missing AccessToken
                // or User.Id throws and is returned as a failure below.
                Result.success(AuthResult(token, user.getString("Id"), user.optString("Name", username)))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
