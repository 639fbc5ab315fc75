package com.cyvilia.app.data

/**
 * Reads the channel→group map from the bundled `livetv-groups.json` asset, or falls back to an
 * empty map when the asset is missing or cannot be parsed.
 */
private fun MediaRepository.loadLiveTvGroupsFromAssets(): Map<String, String> =
    runCatching { parseLiveTvGroupsJson(readAssetText("livetv-groups.json")) }.getOrDefault(emptyMap())
