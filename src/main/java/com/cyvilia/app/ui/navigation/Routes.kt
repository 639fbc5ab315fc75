/*
 * Route strings for the NavHost. DETAIL is the pattern with a contentId argument.
 */
package com.cyvilia.app.ui.navigation

/** Rutas del NavHost. */
object Routes {
    const val LOGIN = "login"
    const val HOME = "home"
    const val DETAIL = "detail/{contentId}"
    const val SEARCH = "search"
    const val SETTINGS = "settings"

    /**
     * Builds a path matching DETAIL, e.g. detail("42") gives "detail/42".
     */
    fun detail(contentId: String) = "detail/$contentId"
}
