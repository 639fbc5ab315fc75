/*
 * Builds the app's catalog, home rows, search results and playback URLs, taking data from a
 * Jellyfin server when a session exists and from the bundled demo catalog otherwise. In server
 * mode, refreshFromJellyfin fetches everything in parallel, maps it into CatalogItem values and
 * stores the result in memory and on disk. loadHome, getItem and search read those copies, and
 * fall back to the disk cache when the server fails. Live TV channels are kept in their own
 * in-memory list, with groups taken from the server or from a bundled JSON asset. Every @Volatile
 * field is replaced whole rather than mutated, so readers on other threads see either the old list
 * or the new one.
 */
package com.cyvilia.app.data

import android.content.Context
import com.cyvilia.app.jellyfin.JellyfinApi
import com.cyvilia.app.jellyfin.JellyfinItem
import com.cyvilia.app.jellyfin.SessionStore
import java.text.Collator
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Fuente de datos principal: Jellyfin cuando hay sesión; catálogo demo si no hay servidor.
 */
class MediaRepository(context: Context) {

    /**
     * Keeps the application context rather than the one passed in, so the repository can outlive
     * the screen that created it.
     */
    private val appContext = context.applicationContext
    val session = SessionStore(appContext)
    internal val jellyfin = JellyfinApi(session)
    private val localCatalog = CatalogRepository(appContext)
    internal val cache = CatalogCache(appContext)

    /**
     * In-memory catalog. refreshFromJellyfin sets it, the first read after a restart loads it from
     * disk, and it is cleared on logout or by clearJellyfinCache.
     */
    @Volatile internal var memoryCatalog: Catalog? = null
    /**
     * Mapped live channels from the last successful fetch. An empty list means "not loaded", so
     * the next caller fetches again.
     */
    @Volatile private var memoryLiveTv: List<CatalogItem> = emptyList()

    /** Bibliotecas extra que se muestran como filas propias. */
    @Volatile private var memoryExtraLibraries: List<LibraryRow> = emptyList()

    /** Tipos de colección que NO son de vídeo (no se exploran como filas). */
    internal val nonVideoCollectionTypes = setOf(
        "music", "musicalbums", "musicartists", "playlists", "books", "photos", "photovideos",
    )

    /**
     * Chooses the data source on every call, so logging in or out takes effect without rebuilding
     * the repository.
     */
    val usingJellyfin: Boolean get() = session.isLoggedIn

    /**
     * Resume ids from the most recent refresh in this process. While it is empty, rowsFromCatalog
     * reads the ids saved on disk instead.
     */
    @Volatile private var lastResumeIds: List<String> = emptyList()

    /** Pantalla de inicio: refresca desde Jellyfin si hace falta; si falla, usa la caché. */
    suspend fun loadHome(
        continueStore: ContinueWatchingStore,
        forceRefresh: Boolean = true,
    ): HomeRows {
        // Without a session, server-derived state is dropped so nothing from a previous login
        // leaks into the demo home.
        if (!usingJellyfin) {
            memoryCatalog = null
            memoryLiveTv = emptyList()
            memoryExtraLibraries = emptyList()
            return loadDemoHome(continueStore)
        }

        // Live TV loads before and apart from the catalog, so channels still appear when the
        // catalog refresh fails.
        val (liveTv, liveTvUnavailable) = loadLiveTvChannels(forceRefresh)

        // Order of preference: a fresh refresh when forced or when nothing is in memory, then the
        // memory or disk copy, then one more refresh. If the forced attempt fails and there is no
        // cache, the server is asked a second time below.
        if (forceRefresh || memoryCatalog == null) {
            val fresh = runCatching { refreshFromJellyfin() }.getOrNull()
            if (fresh != null) {
                return rowsFromCatalog(fresh, continueStore, liveTv, liveTvUnavailable, fromCache = false)
            }
        }

        // A disk hit is also kept in memory so later calls skip the file read.
        val cached = memoryCatalog ?: cache.load()?.also { memoryCatalog = it }
        if (cached != null) {
            return rowsFromCatalog(cached, continueStore, liveTv, liveTvUnavailable, fromCache = true)
        }

        val fresh = runCatching { refreshFromJellyfin() }.getOrNull()
        if (fresh != null) {
            return rowsFromCatalog(fresh, continueStore, liveTv, liveTvUnavailable, fromCache = false)
        }

        // Nothing is available at all: the content rows are empty, but live TV is still returned
        // if it loaded.
        return HomeRows(
            hero = null,
            continueWatching = emptyList(),
            novedades = emptyList(),
            series = emptyList(),
            movies = emptyList(),
            liveTv = liveTv,
            liveTvCategories = groupLiveTvByCategory(liveTv),
            liveTvUnavailable = liveTvUnavailable,
        )
    }

    /** Canales de TV en directo con sus grupos; el Boolean indica que la TV no está disponible. */
    private suspend fun loadLiveTvChannels(forceRefresh: Boolean): Pair<List<CatalogItem>, Boolean> {
        // With forceRefresh false, channels are reused only when some were loaded before.
        if (!forceRefresh && memoryLiveTv.isNotEmpty()) {
            return memoryLiveTv to false
        }
        return try {
            // Asks for up to 5000 channels in one request.
            var liveChannels = jellyfin.getLiveTvChannels(5000)
            val itemIdToGroup = loadLiveTvGroupByItemId()
            if (itemIdToGroup.isNotEmpty()) {
                liveChannels = applyLiveTvGroupsFromByItemId(liveChannels, itemIdToGroup)
            }
            val mapped = liveChannels.map(::mapLiveChannel)
            memoryLiveTv = mapped
            // The second value is true when the server returned no channels, which the UI treats
            // as "live TV unavailable".
            mapped to mapped.isEmpty()
        } catch (_: Exception) {
            memoryLiveTv = emptyList()
            emptyList<CatalogItem>() to true
        }
    }

    /**
     * Carga la exportación byItemId (grupo por cada canal).
     * Prioridad: los grupos del servidor web de Jellyfin; si no hay, los de assets.
     */
    private suspend fun loadLiveTvGroupByItemId(): Map<String, String> {
        // The asset is read and parsed on the IO dispatcher. A missing or malformed file yields an
        // empty map instead of an exception.
        val fromAssets = withContext(Dispatchers.IO) {
            runCatching {
                val json = readAssetText("livetv_grupos.json")
                parseLiveTvGroupsJson(json)
            }.getOrDefault(emptyMap())
        }
        // A non-empty map from the server replaces the asset map entirely; the two are never
        // merged.
        val fromHttp = runCatching { jellyfin.fetchLiveTvGroupsFromServerWeb() }.getOrDefault(emptyMap())
        if (fromHttp.isNotEmpty()) return fromHttp
        return fromAssets
    }

    /**
     * Throws if the asset does not exist. Both callers wrap it in runCatching.
     */
    internal fun readAssetText(name: String): String =
        appContext.assets.open(name).bufferedReader(Charsets.UTF_8).use { it.readText() }

    /** JSON con el formato { "byItemId": { "<id>": "Grupo", ... } }. */
    fun parseLiveTvGroupsJson(jsonText: String): Map<String, String> {
        // A blank text gives an empty map. Malformed JSON makes the JSONObject constructor throw,
        // which the caller catches.
        if (jsonText.isBlank()) return emptyMap()
        val root = JSONObject(jsonText)
        val byItemId = root.optJSONObject("byItemId") ?: return emptyMap()
        val out = linkedMapOf<String, String>()
        val keys = byItemId.keys()
        while (keys.hasNext()) {
            val id = keys.next()
            // optString returns "" for a missing key, and blank group names are skipped, so such
            // channels stay ungrouped.
            val g = byItemId.optString(id, "").trim()
            if (g.isNotBlank()) {
                // Keys are normalized the same way as channel ids at lookup. If two ids normalize
                // to the same key, the later group wins.
                out[normalizeItemIdKey(id)] = g
            }
        }
        return out
    }

    /**
     * Lets dashed and undashed GUIDs match, e.g. " AB-12-cd " becomes "ab12cd".
     */
    private fun normalizeItemIdKey(id: String): String =
        id.trim().lowercase(Locale.ROOT).replace("-", "")

    /**
     * Rellena tags en canales que no los traen en la API.
     */
    fun applyLiveTvGroupsFromByItemId(
        channels: List<JellyfinItem>,
        byItemId: Map<String, String>,
    ): List<JellyfinItem> {
        if (byItemId.isEmpty()) return channels
        return channels.map { ch ->
            if (ch.tags.isNotEmpty()) return@map ch
            val g = byItemId[normalizeItemIdKey(ch.id)] ?: return@map ch
            // The group becomes the channel's only tag. mapLiveChannel later turns the first tag
            // into its genre.
            ch.copy(tags = listOf(g))
        }
    }

    /**
     * Agrupa los canales por categoría, ordenadas alfabéticamente.
     * Cada categoría es una fila; "Sin categoría" va al final.
     */
    fun groupLiveTvByCategory(channels: List<CatalogItem>): List<LibraryRow> {
        if (channels.isEmpty()) return emptyList()
        val noCat = "Sin categoría"
        val byGroup = linkedMapOf<String, MutableList<CatalogItem>>()
        for (ch in channels) {
            // A null or blank category goes into the "Sin categoría" bucket.
            val raw = ch.category?.takeIf { it.isNotBlank() } ?: noCat
            val cat = prettyLiveTvCategoryName(raw)
            // Grouping uses the display name, so "deportes" and "Deportes" end up in one row.
            byGroup.getOrPut(cat) { mutableListOf() }.add(ch)
        }
        // The uncategorized bucket is removed before sorting so it can be added last.
        val sink = byGroup.remove(noCat)
        // A Spanish collator sorts accented names next to their base letters, e.g. "Música"
        // between "Moda" and "Noticias", not after "Z".
        val collator = Collator.getInstance(Locale("es", "ES"))
        val rows = byGroup.entries
            .sortedWith { a, b -> collator.compare(a.key, b.key) }
            .map { (name, items) -> LibraryRow(name = name, items = items) }
            .toMutableList()
        if (!sink.isNullOrEmpty()) {
            rows.add(LibraryRow(name = noCat, items = sink))
        }
        return rows
    }

    /** Solo para mostrar en títulos (no altera etiquetas tipo HBO o SKY). */
    fun prettyLiveTvCategoryName(name: String): String {
        // Only names written entirely in lowercase get their first letter capitalized. "deportes"
        // becomes "Deportes", while "HBO" or "Cine clásico" stay as they are. A blank name maps to
        // the uncategorized label.
        val n = name.trim()
        if (n.isEmpty()) return "Sin categoría"
        if (n == "Sin categoría") return n
        if (n != n.lowercase()) return n
        return n.replaceFirstChar { it.titlecase(Locale("es", "ES")) }
    }

    /**
     * A titled horizontal row, used for live TV categories and for extra libraries.
     */
    data class LibraryRow(val name: String, val items: List<CatalogItem>)

    /**
     * coroutineScope ties the parallel requests together: if any of them throws, the others are
     * cancelled and the exception reaches the caller. loadHome turns that into a null result.
     */
    suspend fun refreshFromJellyfin(): Catalog = coroutineScope {
        /**
         * require throws IllegalArgumentException when there is no session.
         */
        require(session.isLoggedIn) { "No hay sesión Jellyfin" }
        // Las 5 peticiones principales en paralelo.
        val resumeDeferred = async { jellyfin.getResumeItems() }
        val latestDeferred = async { jellyfin.getLatestItems() }
        val moviesDeferred = async { jellyfin.getMovies() }
        val seriesDeferred = async { jellyfin.getSeries() }
        val viewsDeferred = async { loadUserViews() }

        val resumeRaw = resumeDeferred.await()
        val latestRaw = latestDeferred.await()
        val moviesRaw = moviesDeferred.await()
        val seriesRaw = seriesDeferred.await()
        val views = viewsDeferred.await()

        /**
         * The insertion order here becomes the catalog order: library contents first, then movies,
         * series, latest and resume lists.
         */
        val itemsById = linkedMapOf<String, CatalogItem>()
        val viewItemsByName = linkedMapOf<String, MutableList<CatalogItem>>()

        /**
         * Maps one server item into itemsById and, when a row name is given, into that
         * extra-library row without duplicates. Items of other kinds are ignored.
         */
        fun putMapped(jf: JellyfinItem, viewName: String? = null) {
            if (jf.isLiveTv) return
            if (jf.isCollectionFolder) return
            // Un capítulo suelto se muestra como película.
            if (jf.isEpisode) {
                // The stub keeps its "Series · Episode" title from mapItem. putIfAbsent keeps an
                // entry that already exists.
                val stub = mapItem(jf).copy(type = ContentType.MOVIE)
                itemsById.putIfAbsent(stub.id, stub)
                if (viewName != null) {
                    val list = viewItemsByName.getOrPut(viewName) { mutableListOf() }
                    if (list.none { it.id == stub.id }) list.add(stub)
                }
                return
            }
            if (!jf.isMovie && !jf.isSeries && !jf.isVideo) return
            val mapped = mapItem(jf)
            val existing = itemsById[mapped.id]
            // mapItem never fills episodes, so the first mapping of each id is the one kept.
            if (existing == null || (existing.episodes.isEmpty() && mapped.episodes.isNotEmpty())) {
                itemsById[mapped.id] = mapped
            }
            if (viewName != null) {
                val list = viewItemsByName.getOrPut(viewName) { mutableListOf() }
                if (list.none { it.id == mapped.id }) list.add(mapped)
            }
        }

        // Todas las bibliotecas a la vez; las colecciones no-vídeo (música, libros, fotos,
        // listas) no se exploran. Cada resultado lleva la biblioteca y su tipo de colección.
        val viewJobs = views.map { view ->
            async {
                // A null collection type becomes "", which is not in the non-video set, so such
                // libraries are still explored.
                val coll = view.collectionType?.lowercase(Locale.ROOT).orEmpty()
                val items = if (coll in nonVideoCollectionTypes) {
                    emptyList<JellyfinItem>()
                } else {
                    jellyfin.getItemsUnderParent(view.id, "Movie,Series,Video", maxItems = 5000)
                }
                Triple(view, items, coll)
            }
        }
        /**
         * Results are awaited in the original library order, so extra rows keep the server's
         * order.
         */
        val viewResults = viewJobs.map { it.await() }
        for ((view, items, coll) in viewResults) {
            if (items.isEmpty()) continue
            // rowName null = va a las filas estándar (Películas/Novedades/Series).
            val rowName: String? = when (coll) {
                "movies", "tvshows" -> {
                    // Movie or TV libraries whose names match these common names, ignoring case,
                    // feed the standard rows instead of a row of their own.
                    val isStandard = view.name.equals("Movies", true) ||
                        view.name.equals("Movie", true) ||
                        view.name.equals("Películas", true) ||
                        view.name.equals("Peliculas", true) ||
                        view.name.equals("TV Shows", true) ||
                        view.name.equals("Shows", true) ||
                        view.name.equals("Series", true) ||
                        view.name.equals("TV", true)
                    if (isStandard) null else view.name
                }
                else -> view.name.ifBlank { "Más" }
            }
            for (jf in items) putMapped(jf, viewName = rowName)
        }
        // Bibliotecas estándar explícitas.
        for (jf in moviesRaw) putMapped(jf)
        for (jf in seriesRaw) putMapped(jf)
        for (jf in latestRaw) putMapped(jf)
        for (jf in resumeRaw) putMapped(jf)

        /**
         * Only items that came back in the "latest" request are marked new. Everything else keeps
         * isNew = false from mapItem.
         */
        val latestIds = latestRaw.map { it.id }.toSet()
        val catalogItems = itemsById.values.map { item ->
            if (item.id in latestIds) item.copy(isNew = true) else item
        }

        // El hero es lo primero de "últimos"; si no hay, la primera película, serie o ítem.
        val heroId = latestRaw.firstOrNull()?.id
            ?: moviesRaw.firstOrNull()?.id
            ?: seriesRaw.firstOrNull()?.id
            ?: catalogItems.firstOrNull()?.id

        val catalog = Catalog(
            heroId = heroId,
            items = catalogItems,
        )

        // Bibliotecas extra: se descartan las que repiten exactamente todas las películas o series.
        val movieIds = catalogItems.filter { it.type == ContentType.MOVIE }.map { it.id }.toSet()
        val seriesIds = catalogItems.filter { it.type == ContentType.SERIES }.map { it.id }.toSet()
        /**
         * A row is dropped when it holds exactly the full movie set or the full series set. For
         * example, a row with the same 40 ids as the catalog's 40 movies repeats the Películas
         * row, so it is dropped.
         */
        memoryExtraLibraries = viewItemsByName
            .filterKeys { it.isNotBlank() }
            .filterValues { it.isNotEmpty() }
            .filterValues { items ->
                val allMovies = items.all { it.type == ContentType.MOVIE }
                val allSeries = items.all { it.type == ContentType.SERIES }
                val overlapsMovies = allMovies && items.all { it.id in movieIds } && items.size == movieIds.size
                val overlapsSeries = allSeries && items.all { it.id in seriesIds } && items.size == seriesIds.size
                !overlapsMovies && !overlapsSeries
            }
            .map { (name, items) -> LibraryRow(name = name, items = items.distinctBy { it.id }) }

        // Guarda en disco el catálogo y los ids de "continuar viendo".
        withContext(Dispatchers.IO) {
            cache.save(catalog)
            cache.saveResumeIds(resumeRaw.map { it.id })
        }
        memoryCatalog = catalog
        /**
         * The ids are kept in their server order, which becomes the order of the continue-watching
         * row.
         */
        lastResumeIds = resumeRaw.map { it.id }
        catalog
    }

    suspend fun getItem(id: String): CatalogItem? {
        // In demo mode, lookups go only to the bundled catalog.
        if (!usingJellyfin) return localCatalog.getItem(id)

        // A live channel already loaded is returned without any request.
        memoryLiveTv.find { it.id == id }?.let { return it }
        val cached = memoryCatalog ?: cache.load()?.also { memoryCatalog = it }
        val fromCache = cached?.items?.find { it.id == id }
        // A cached series without episodes is not enough, because the detail screen needs its
        // episode list.
        if (fromCache != null && (!fromCache.isSeries || fromCache.episodes.isNotEmpty())) {
            return fromCache
        }

        // If the server has no such item, the cached entry (possibly a series without episodes) or
        // null is returned.
        val jf = jellyfin.getItem(id) ?: return fromCache
        if (jf.isLiveTv) {
            val live = mapLiveChannel(jf)
            // Replaces any earlier copy of the channel instead of adding a duplicate.
            memoryLiveTv = memoryLiveTv.filterNot { it.id == id } + live
            return live
        }
        var item = mapItem(jf)
        if (item.isSeries) {
            item = item.copy(episodes = jellyfin.getEpisodes(id).map { mapEpisode(it) })
            // The memory copy and the disk cache get the episode list, and the item keeps its
            // isNew flag. When no catalog is in memory, the item is returned but not stored.
            memoryCatalog?.let { catalog ->
                memoryCatalog = catalog.copy(
                    items = catalog.items.map { if (it.id == id) item.copy(isNew = it.isNew) else it },
                )
                withContext(Dispatchers.IO) { cache.save(memoryCatalog!!) }
            }
        }
        return item
    }

    suspend fun resolveStreamUrl(
        item: CatalogItem,
        episodeId: String?,
        forceTranscode: Boolean = false,
    ): String {
        // Demo items carry their own URLs. An unknown episode id yields an empty string.
        if (!usingJellyfin) {
            return if (episodeId != null) {
                item.episodes.find { it.id == episodeId }?.streamUrl ?: ""
            } else {
                item.streamUrl
            }
        }
        if (item.isLiveTv) {
            // Forced transcoding asks for 8 Mbit/s. Otherwise the request allows 30 Mbit/s.
            val bitRate = if (forceTranscode) 8_000_000L else 30_000_000L
            val url = jellyfin.getLiveTvPlaybackUrl(item.id, bitRate, forceTranscode)
            if (url.isNullOrBlank()) {
                // When the server offers no playback URL, a fallback stream URL is built: an
                // HLS/AAC variant when transcoding is forced, otherwise the plain one.
                return if (forceTranscode) jellyfin.liveTvHlsAacFallback(item.id)
                else jellyfin.liveTvStreamUrlFallback(item.id)
            }
            return url
        }
        val sid = episodeId ?: item.id
        // An episode id takes precedence over the series or movie id. A null playback URL falls
        // back to the direct stream URL.
        return jellyfin.getPlaybackUrl(sid, forceTranscode) ?: jellyfin.streamUrl(sid)
    }

    suspend fun search(query: String, limit: Int = 50): List<CatalogItem> {
        val trimmed = query.trim()
        if (trimmed.isBlank()) return emptyList()
        // Matching is a lowercase substring test. The server receives the trimmed text as typed.
        val q = trimmed.lowercase()
        val merged = linkedMapOf<String, CatalogItem>()

        if (usingJellyfin) {
            // A failed server search is ignored and the local results still apply.
            runCatching {
                jellyfin.searchItems(trimmed, limit).forEach { jf ->
                    when {
                        jf.isLiveTv -> merged.putIfAbsent(jf.id, mapLiveChannel(jf))
                        jf.isEpisode -> {
                            val stub = mapItem(jf).copy(type = ContentType.MOVIE)
                            merged.putIfAbsent(stub.id, stub)
                        }
                        jf.isMovie || jf.isSeries || jf.isVideo ->
                            merged.putIfAbsent(jf.id, mapItem(jf))
                    }
                }
            }
            // Channels are fetched only when none are in memory. A failed fetch simply adds no
            // channel results.
            val liveChannels = memoryLiveTv.ifEmpty {
                runCatching {
                    jellyfin.getLiveTvChannels(5000).map(::mapLiveChannel)
                        .also { memoryLiveTv = it }
                }.getOrDefault(emptyList())
            }
            // Channels match on title, number, tags or category.
            liveChannels.filter { ch ->
                ch.title.lowercase().contains(q) ||
                    ch.channelNumber?.lowercase()?.contains(q) == true ||
                    ch.tags.any { it.lowercase().contains(q) } ||
                    ch.category?.lowercase()?.contains(q) == true
            }.forEach { merged.putIfAbsent(it.id, it) }
        }

        val catalog = memoryCatalog ?: cache.load()?.also { memoryCatalog = it }
        // A cached server catalog is searched even in demo mode. The bundled catalog is used only
        // when no cached catalog exists and there is no session.
        val all = catalog?.items
            ?: if (!usingJellyfin) runCatching { localCatalog.getCatalog().items }.getOrElse { emptyList() }
            else emptyList()
        all.filter { item ->
            item.title.lowercase().contains(q) ||
                item.genre.lowercase().contains(q) ||
                item.description.lowercase().contains(q)
        }.forEach { merged.putIfAbsent(it.id, it) }

        // Results come in this order: server results, then channels, then local matches. Duplicate
        // ids keep their first entry, and the limit applies to the merged list.
        return merged.values.take(limit)
    }

    /**
     * Drops the memory copies and the files. lastResumeIds is not reset here.
     */
    fun clearJellyfinCache() {
        memoryCatalog = null
        memoryLiveTv = emptyList()
        memoryExtraLibraries = emptyList()
        cache.clear()
    }

    /** Filas de la pantalla de inicio. */
    data class HomeRows(
        val hero: CatalogItem?,
        val continueWatching: List<CatalogItem>,
        val novedades: List<CatalogItem>,
        val series: List<CatalogItem>,
        val movies: List<CatalogItem>,
        val liveTv: List<CatalogItem> = emptyList(),
        val liveTvCategories: List<LibraryRow> = emptyList(),
        /** Bibliotecas extra con fila propia. */
        val extraLibraries: List<LibraryRow> = emptyList(),
        val liveTvUnavailable: Boolean = false,
        /** True si las filas salen de la caché. */
        val fromCache: Boolean = false,
    )

    private fun rowsFromCatalog(
        catalog: Catalog,
        continueStore: ContinueWatchingStore,
        liveTv: List<CatalogItem> = emptyList(),
        liveTvUnavailable: Boolean = false,
        fromCache: Boolean,
    ): HomeRows {
        val byId = catalog.items.associateBy { it.id }
        /**
         * After a restart, the memory list is empty, so the ids saved on disk are used.
         */
        val resumeIds = lastResumeIds.ifEmpty { cache.loadResumeIds() }
        val jellyfinContinue = resumeIds.mapNotNull { byId[it] }
        val localContinue = continueStore.getAll().mapNotNull { byId[it.contentId] }
        /**
         * Server resume items come first, then locally tracked ones. Ids missing from the catalog
         * are skipped, and an item in both lists appears once.
         */
        val continueWatching = (jellyfinContinue + localContinue).distinctBy { it.id }
        val hero = catalog.heroId?.let { byId[it] } ?: catalog.items.firstOrNull()

        return HomeRows(
            hero = hero,
            continueWatching = continueWatching,
            novedades = catalog.items.filter { it.isNew },
            series = catalog.items.filter { it.type == ContentType.SERIES },
            movies = catalog.items.filter { it.type == ContentType.MOVIE && !it.isSeries },
            liveTv = liveTv,
            liveTvCategories = groupLiveTvByCategory(liveTv),
            extraLibraries = memoryExtraLibraries,
            liveTvUnavailable = liveTvUnavailable,
            fromCache = fromCache,
        )
    }

    private fun loadDemoHome(continueStore: ContinueWatchingStore): HomeRows {
        // Entries whose content id is not in the demo catalog are dropped.
        val continueWatching = continueStore.getAll().mapNotNull { localCatalog.getItem(it.contentId) }
        return HomeRows(
            hero = localCatalog.getHero(),
            continueWatching = continueWatching,
            novedades = localCatalog.novedades(),
            series = localCatalog.series(),
            movies = localCatalog.movies(),
        )
    }

    private fun mapItem(jf: JellyfinItem): CatalogItem {
        val poster = jellyfin.primaryImageUrl(jf.id, jf.primaryImageTag)
        // Without a backdrop tag, the poster image is used as the banner.
        val backdrop = if (!jf.backdropImageTag.isNullOrBlank()) {
            jellyfin.backdropImageUrl(jf.id, jf.backdropImageTag)
        } else {
            poster
        }
        val title = if (jf.isEpisode) {
            // Episodes are titled "Series · Episode", e.g. "Lost · Pilot". Without a series name,
            // the bare episode name is used.
            jf.seriesName?.takeIf { it.isNotBlank() }?.let { "$it · ${jf.name}" } ?: jf.name
        } else {
            jf.name
        }
        // Series get no direct URL. Their episodes carry their own, built in mapEpisode.
        val streamUrl = if (jf.isMovie || jf.isEpisode || jf.isVideo) jellyfin.streamUrl(jf.id) else ""
        // The episode list starts empty. getItem fills it in for series.
        return CatalogItem(
            id = jf.id,
            title = title,
            description = jf.overview,
            type = if (jf.isSeries) ContentType.SERIES else ContentType.MOVIE,
            genre = jf.genres.firstOrNull().orEmpty(),
            year = jf.productionYear,
            posterUrl = poster,
            bannerUrl = backdrop,
            streamUrl = streamUrl,
            isNew = false,
            episodes = emptyList(),
            rating = jf.communityRating?.let { "%.1f".format(it) }.orEmpty(),
            criticRating = jf.criticRating ?: 0,
            genres = jf.genres,
            cast = jf.people.joinToString(", "),
            watchProgress = ((jf.playedPercentage ?: 0.0) / 100).toFloat(),
        )
    }

    /**
     * The stream URL is left empty on purpose; resolveStreamUrl asks the server for a live URL at
     * playback time.
     */
    private fun mapLiveChannel(jf: JellyfinItem): CatalogItem {
        val thumb = jellyfin.primaryImageUrl(jf.id, jf.primaryImageTag, maxHeight = 360)
        val tags = jf.tags.filter { it.isNotBlank() }
        return CatalogItem(
            id = jf.id,
            title = jf.name,
            description = jf.overview.ifBlank { "Canal en directo" },
            type = ContentType.LIVE_TV,
            genre = tags.firstOrNull() ?: "TV en directo",
            year = 0,
            posterUrl = thumb,
            bannerUrl = thumb,
            streamUrl = "",
            isNew = false,
            episodes = emptyList(),
            channelNumber = jf.channelNumber,
            tags = tags,
        )
    }

    private fun mapEpisode(jf: JellyfinItem): Episode {
        // Run time is in 100-nanosecond ticks, 10,000,000 per second. For example, 27,000,000,000
        // ticks give 2700 seconds, which is 45 minutes.
        val durationSec = if (jf.runTimeTicks > 0) (jf.runTimeTicks / 10_000_000L).toInt() else 0
        return Episode(
            id = jf.id,
            season = jf.parentIndexNumber ?: 1,
            episode = jf.indexNumber ?: 1,
            title = jf.name,
            description = jf.overview,
            durationSec = durationSec,
            streamUrl = jellyfin.streamUrl(jf.id),
            thumbnailUrl = jellyfin.primaryImageUrl(jf.id, jf.primaryImageTag, maxHeight = 360),
        )
    }
}
