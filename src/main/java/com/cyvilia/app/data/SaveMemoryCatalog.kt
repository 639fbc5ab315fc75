package com.cyvilia.app.data

/** Writes the in-memory catalog to the on-disk cache, if one is loaded. */
private suspend fun MediaRepository.saveMemoryCatalog() {
    // A null catalog makes this a no-op, leaving the cache unchanged.
    memoryCatalog?.let { cache.save(it) }
}
