/*
 * Holds the access token, user id and user name from a successful sign-in.
 */
package com.cyvilia.app.jellyfin

data class AuthResult(val accessToken: String, val userId: String, val userName: String)
