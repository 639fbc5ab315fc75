/*
 * Builds the app's Compose navigation graph, picking the connection screen or Home as the start
 * destination depending on whether the session store reports that a login is needed. Screen
 * callbacks drive the graph: Home and Search push the detail, settings and search routes, and back
 * actions pop the stack. Playback leaves the graph entirely, since every play callback starts
 * PlayerActivity with a content id and an optional episode id. Login and Settings share one
 * connection screen but clear different back-stack entries when they exit.
 */
package com.cyvilia.app.ui.navigation

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.cyvilia.app.jellyfin.SessionStore
import com.cyvilia.app.ui.detail.DetailScreen
import com.cyvilia.app.ui.home.HomeScreen
import com.cyvilia.app.ui.login.ServerConnectionScreen
import com.cyvilia.app.ui.player.PlayerActivity
import com.cyvilia.app.ui.search.SearchScreen

@Composable
fun CyviLiaNavHost() {
    val navController = rememberNavController()
    val context = LocalContext.current
    // remember keeps one SessionStore instance across recompositions instead of building a new one
    // each time.
    val sessionStore = remember { SessionStore(context) }
    // Sin conexión con Jellyfin todavía -> pantalla de conexión al servidor.
    val start = if (sessionStore.needsLogin) Routes.LOGIN else Routes.HOME

    NavHost(navController = navController, startDestination = start) {
        composable(Routes.LOGIN) {
            ServerConnectionScreen(
                onCanceled = { goHomeClearingLogin(navController) },
                onConnected = { goHomeClearingLogin(navController) },
            )
        }

        // Both outcomes return to Home: popping up to Home inclusively and pushing it again turns
        // a stack of Home then Settings into a single fresh Home.
        composable(Routes.SETTINGS) {
            ServerConnectionScreen(
                onCanceled = {
                    navController.navigate(Routes.HOME) {
                        popUpTo(Routes.HOME) { inclusive = true }
                        launchSingleTop = true
                    }
                },
                onConnected = {
                    navController.navigate(Routes.HOME) {
                        popUpTo(Routes.HOME) { inclusive = true }
                        launchSingleTop = true
                    }
                },
            )
        }

        composable(Routes.HOME) {
            HomeScreen(
                onOpenDetail = { contentId ->
                    navController.navigate(Routes.detail(contentId))
                },
                onPlay = { contentId, episodeId ->
                    play(context, contentId, episodeId)
                },
                onOpenSettings = { navController.navigate(Routes.SETTINGS) },
                onOpenSearch = { navController.navigate(Routes.SEARCH) },
            )
        }

        composable(Routes.SEARCH) {
            SearchScreen(
                onBack = { navController.popBackStack() },
                onOpenDetail = { contentId -> navController.navigate(Routes.detail(contentId)) },
                onPlay = { channelId -> play(context, channelId, null) },
            )
        }

        // The argument name must match the placeholder in Routes.DETAIL that Routes.detail fills
        // in.
        composable(
            route = Routes.DETAIL,
            arguments = listOf(navArgument("contentId") { type = NavType.StringType }),
        ) { entry ->
            val contentId = entry.arguments?.getString("contentId").orEmpty()
            DetailScreen(
                contentId = contentId,
                onBack = { navController.popBackStack() },
                onPlay = { id, episodeId -> play(context, id, episodeId) },
            )
        }
    }
}

private fun play(context: Context, contentId: String, episodeId: String?) {
    PlayerActivity.start(context, contentId, episodeId)
}

// Navega a Home quitando la pantalla de login de la pila.
private fun goHomeClearingLogin(navController: NavHostController) {
    navController.navigate(Routes.HOME) {
        // Removing Login inclusively turns a stack holding only Login into one holding only Home,
        // so Back cannot return to the connection screen.
        popUpTo(Routes.LOGIN) { inclusive = true }
        launchSingleTop = true
    }
}
