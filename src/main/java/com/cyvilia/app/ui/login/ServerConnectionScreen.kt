/*
 * Collects a Jellyfin server URL, user name and password, and signs in through
 * JellyfinApi.authenticateByName. The URL and user fields start from what SessionStore holds; the
 * password always starts empty. On success the login is stored, MediaRepository's Jellyfin cache
 * is cleared and onConnected runs. On failure the exception message, or a fallback text, appears
 * under the fields. The connecting flag disables the button while a request is in flight, so
 * repeated presses don't start parallel logins.
 */
package com.cyvilia.app.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.cyvilia.app.data.MediaRepository
import com.cyvilia.app.jellyfin.JellyfinApi
import com.cyvilia.app.jellyfin.SessionStore
import com.cyvilia.app.ui.theme.CyviLiaBlack
import com.cyvilia.app.ui.theme.CyviLiaRed
import kotlinx.coroutines.launch

/**
 * Conexión al servidor Jellyfin. Cancelar sigue sin servidor (catálogo demo).
 */
@Composable
fun ServerConnectionScreen(
    onCanceled: () -> Unit,
    onConnected: () -> Unit,
) {
    val context = LocalContext.current
    // remember keeps one SessionStore across recompositions; the fields below take their first
    // values from it only on first composition.
    val session = remember { SessionStore(context) }
    val scope = rememberCoroutineScope()
    var serverUrl by remember { mutableStateOf(session.serverUrl) }
    var user by remember { mutableStateOf(session.userName) }
    var password by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var connecting by remember { mutableStateOf(false) }

    // Validates the input, then runs the login in the composition's coroutine scope, which is
    // cancelled when the screen leaves the composition.
    fun connect() {
        // Only the URL and the user are required, and the password may be empty. A user made of
        // spaces counts as blank; any other user is sent trimmed. The URL goes to
        // authenticateByName as typed and is trimmed only when saveLogin stores it.
        if (serverUrl.isBlank() || user.isBlank()) {
            message = "Indica la URL del servidor y el usuario"
            return
        }
        connecting = true
        message = null
        // authenticateByName returns a Result, so onSuccess and onFailure handle both outcomes
        // without try/catch.
        scope.launch {
            JellyfinApi(session).authenticateByName(serverUrl, user.trim(), password)
                .onSuccess { auth ->
                    session.saveLogin(serverUrl, auth)
                    // El catálogo, los canales y las bibliotecas del servidor anterior no valen.
                    MediaRepository(context).clearJellyfinCache()
                    onConnected()
                }
                .onFailure { message = it.message ?: "No se pudo conectar" }
            // Runs after either outcome and enables the button again; on success onConnected has
            // already been called by then.
            connecting = false
        }
    }

    Box(Modifier.fillMaxSize().background(CyviLiaBlack), contentAlignment = Alignment.Center) {
        Column(Modifier.width(420.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Conectar con Jellyfin", color = Color.White, style = MaterialTheme.typography.headlineSmall)
            OutlinedTextField(
                value = serverUrl,
                onValueChange = { serverUrl = it },
                label = { Text("Servidor (http://host:8096)") },
                singleLine = true,
            )
            OutlinedTextField(
                value = user,
                onValueChange = { user = it },
                label = { Text("Usuario") },
                singleLine = true,
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Contraseña") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
            message?.let { Text(it, color = Color(0xFFFF8A80)) }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(
                    onClick = { connect() },
                    enabled = !connecting,
                    colors = ButtonDefaults.buttonColors(containerColor = CyviLiaRed),
                ) { Text(if (connecting) "Conectando…" else "Conectar") }
                // Cancel leaves the session untouched, so any earlier login stays stored.
                OutlinedButton(onClick = onCanceled) { Text("Cancelar", color = Color.White) }
            }
        }
    }
}
