/*
 * Holds one episode's id, season and episode numbers, text, length and media URLs.
 */
package com.cyvilia.app.data

data class Episode(
    val id: String,
    val season: Int,
    val episode: Int,
    val title: String,
    val description: String,
    val durationSec: Int,
    val streamUrl: String,
    val thumbnailUrl: String
)
