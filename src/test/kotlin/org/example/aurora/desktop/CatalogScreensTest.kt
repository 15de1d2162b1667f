/*
 * Drives desktop screen helpers against stub transports and temporary directories. `browsePages`
 * paginates catalogs with per-catalog cursors and filters. Favourites are saved locally per owner
 * or queued through the library sync. Continue-watching either reopens the title or resumes a
 * remembered source. The addons page previews, installs, toggles and removes addons.
 */
package org.example.aurora.desktop

import androidx.compose.runtime.mutableStateOf
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.HttpUrl
import org.example.aurora.addons.Addon
import org.example.aurora.addons.AddonClient
import org.example.aurora.addons.Catalog
import org.example.aurora.addons.Extra
import org.example.aurora.addons.Manifest
import org.example.aurora.addons.Meta
import org.example.aurora.addons.Stream
import org.example.aurora.addons.UrlPolicy
import org.example.aurora.player.ResolvedSource
import org.example.aurora.player.SourceChoice
import org.example.aurora.player.TorrentRequest
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Only the movie catalog declares search and skip. Both catalogs declare a genre.
 */
private val movies = Catalog("top", "movie", "Top", listOf(Extra("search"), Extra("skip"), Extra("genre", options = listOf("Drama"))))
private val series = Catalog("new", "series", "Novas", listOf(Extra("genre", options = listOf("Drama"))))
private val catalogAddon = Addon(
    "https://addons.example/a/manifest.json",
    Manifest("a", "1.0.0", "A", "", listOf("movie", "series"), listOf(JsonPrimitive("catalog"), JsonPrimitive("stream")), listOf(movies, series)),
)

class BrowsePagesTest {
    @Test
    fun pagesFollowEachCatalogsCursorAndSkipCatalogsThatCannotAnswer() = runBlocking<Unit> {
        val asked = mutableListOf<String>()
        // Records each requested path. Movie catalogs answer two metas with no paging hint, and
        // series catalogs answer one meta with hasMore false.
        val client = AddonClient(UrlPolicy(false), transport = { url: HttpUrl, _ ->
            asked += url.encodedPath
            if ("/movie/" in url.encodedPath) """{"metas":[{"id":"tt1","type":"movie","name":"Um"},{"id":"tt2","type":"movie","name":"Dois"}]}"""
            else """{"metas":[{"id":"tt9","type":"series","name":"Série"}],"hasMore":false}"""
        })
        val skip = mutableStateOf(0)
        val cursors = mutableStateOf(emptyMap<String, Int>())
        val query = mutableStateOf("")
        val genre = mutableStateOf("")
        val cinema = mutableStateOf(false)
        val both = listOf(catalogAddon to movies, catalogAddon to series)
        val first = browsePages(both, client, skip, cursors, query, genre, cinema)
        // Each page is a triple of catalog key, metas and next cursor. Movies give 2 metas with
        // cursor 2, and series give 1 meta with no cursor because hasMore was false.
        assertEquals(listOf(2 to 2, 1 to null), first.map { it.second.size to it.third })
        // Cursors are keyed by the page key, so only the movie catalog gets one (2).
        cursors.value = first.mapNotNull { page -> page.third?.let { page.first to it } }.toMap()
        skip.value = 1
        val second = browsePages(both, client, skip, cursors, query, genre, cinema)
        // The second page asks only for movies at skip=2. The series catalog has no cursor and is
        // not asked again.
        assertEquals(listOf("/a/catalog/movie/top/skip=2.json"), asked.drop(2))
        assertEquals(1, second.size)
        query.value = "um"
        skip.value = 0
        // A query leaves only the catalog that declares search. The page key is the manifest URL
        // followed by /type/id.
        assertEquals(listOf("https://addons.example/a/manifest.json/movie/top"), browsePages(both, client, skip, cursors, query, genre, cinema).map { it.first })
        cinema.value = true
        // With cinema set, no page comes back for either catalog.
        assertTrue(browsePages(both, client, skip, cursors, query, genre, cinema).isEmpty())
    }
}

class FavoriteTest {
    private val meta = Meta("tt1", "movie", "Filme")

    @Test
    fun favouritesToggleLocallyPerOwnerAndThroughTheSyncWhenManaged(@TempDir dir: Path) = runBlocking<Unit> {
        val store = DesktopStore(dir, serviceEdition = false)
        val installation = mutableStateOf(store.value)
        val session = mutableStateOf<Session?>(null)
        val profile = mutableStateOf<Profile?>(null)
        // With no session or profile, favourites go under the "base" owner, and a second call
        // removes the title again.
        favoriteMeta(store, meta, installation, session, profile)
        assertEquals(listOf("tt1"), installation.value.favorites["base"]?.map { it.id })
        favoriteMeta(store, meta, installation, session, profile)
        assertEquals(emptyList<Meta>(), installation.value.favorites["base"])

        // The transport always throws "offline". Saving still updates local state and queues one
        // pending "favorite" change, and the error flag is cleared.
        val sync = DesktopLibrarySync(dir.resolve("library.dpapi"), "m1/p1", { "a" }) { error("offline") }
        val saveError = mutableStateOf(true)
        saveFavorite(sync, meta, saveError)
        assertFalse(saveError.value)
        assertEquals(listOf("tt1"), sync.state.value.favorites.map { it.id })
        assertEquals(listOf("favorite"), sync.state.value.pending.map { it.kind })
    }
}

class ContinueWatchingResumeTest {
    private val meta = Meta("tt1", "movie", "Filme")
    private val hash = "0123456789abcdef0123456789abcdef01234567"

    @Test
    fun aSavedSourceResumesInThePlayerElseTheTitleOpens(@TempDir dir: Path) = runBlocking<Unit> {
        val history = WatchHistory(dir.resolve("history.dpapi"))
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val member = MemberClient(testLoopback = true)
        val installation = Installation(addons = listOf(catalogAddon))
        // The history row has no remembered source yet: position 60 000 of 600 000.
        history.record("base", meta, null, 60_000, 600_000)
        val row = history.entries.value.single()
        val opening = mutableStateOf(false)
        val resuming = mutableStateOf<Pair<WatchEntry, SourceChoice>?>(null)
        val failed = mutableStateOf(false)
        val opened = mutableListOf<WatchEntry>()
        suspend fun resume() {
            continueWatchingResume(scope, opening, resuming, installation, member, { opened += it }, history, failed, row)
            // Waits up to five seconds for the opening flag to clear before the asserts run.
            withTimeout(5_000) { while (opening.value) delay(10) }
        }
        resume()
        // Without a source, the title opens through the callback and nothing resumes.
        assertEquals(listOf(row), opened)
        assertNull(resuming.value)

        val choice = SourceChoice(catalogAddon, Stream("1080p"), ResolvedSource.Torrent(TorrentRequest(hash, 2, listOf("http://127.0.0.1:6969/announce")), emptyList()))
        // After a torrent source is remembered, the same row resumes in the player with that hash,
        // and the open callback is not called again.
        history.rememberSource("base", meta, null, choice, 2)
        resume()
        assertEquals(hash, ((resuming.value!!.second.source) as ResolvedSource.Torrent).request.hash)
        assertEquals(1, opened.size)
        assertFalse(failed.value)
        scope.cancel()
    }
}

class AddonsPageTest {
    @Test
    fun previewValidatesThePackUrlInstallsThePackAndListChangesAreStored(@TempDir dir: Path) = runBlocking<Unit> {
        val store = DesktopStore(dir, serviceEdition = false)
        val installation = mutableStateOf(store.value)
        val url = mutableStateOf("https://addons.example/a/manifest.json")
        val preview = mutableStateOf<Addon?>(null)
        val message = mutableStateOf<String?>(null)
        val loading = mutableStateOf(true)
        var packs = 0
        val client = AddonClient(UrlPolicy(false), transport = { _, _ ->
            """{"id":"a","version":"1.0.0","name":"A","description":"","types":["movie"],"resources":["stream"],"catalogs":[]}"""
        })
        // Loading a regular manifest fills the preview with its id and clears the loading flag.
        AddonPreviewLoader({ packs++ }, client, url, preview, message, loading).load()
        assertEquals("a", preview.value?.manifest?.id)
        assertFalse(loading.value)
        url.value = "https://pack-host.example/service/manifest.json"
        AddonPreviewLoader({ packs++ }, client, url, preview, message, loading).load()
        // After both loads, the pack callback has run once.
        assertEquals(1, packs)

        val added = installation.value.addons + preview.value!!
        loadAddons(store, added, installation)
        ToggleAddonListener({ next -> runBlocking { loadAddons(store, next, installation) } }, installation.value, preview.value!!)(false)
        // A fresh store on the same directory shows the disable was persisted.
        assertFalse(DesktopStore(dir, serviceEdition = false).value.addons.single { it.manifest.id == "a" }.enabled)
        RemoveAddonAction({ next -> runBlocking { loadAddons(store, next, installation) } }, installation.value, preview.value!!)()
        assertTrue(installation.value.addons.none { it.manifest.id == "a" })
    }
}
