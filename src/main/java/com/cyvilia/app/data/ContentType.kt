/*
 * Kinds of content used to filter catalog items.
 */
package com.cyvilia.app.data

enum class ContentType {
    MOVIE,
    SERIES,
    LIVE_TV
}
