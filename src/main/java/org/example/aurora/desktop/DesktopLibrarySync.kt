/*
 * Keeps one owner's favorites and watch progress in an encrypted local file and syncs them through
 * the injected request function. favorite, record and remove edit the state, queue a keyed change
 * in pending, save, and signal wake. seed does the same for an initial import but does not signal
 * wake. The loop in start calls once, which sends batches of pending changes and folds each reply
 * back in through accept. The synchronized methods keep local edits and accept from interleaving,
 * the mutex lets only one once run at a time, and every state change passes through save.
 */
package org.example.aurora.desktop

import com.sun.jna.platform.win32.Crypt32Util
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put
import org.example.aurora.addons.Meta
import org.example.aurora.addons.Video
import org.example.aurora.addons.protocolJson
import org.example.aurora.data.LibraryChange

/**
 * ignoreUnknownKeys lets stored state and replies with extra fields still decode, and
 * encodeDefaults writes every field, including ones left at their defaults.
 */
private val libraryJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

class DesktopLibrarySync(
  private val path: Path,
  val owner: String,
  private val addonId: (Meta) -> String,
  private val request: suspend (JsonObject) -> JsonObject,
) {
  val state: MutableStateFlow<DesktopLibraryState>
  val status = MutableStateFlow("A sincronizar este perfil…")
  private val mutex = Mutex()
  /**
   * The channel is conflated, so several trySend calls made before the loop reads it collapse into
   * a single wake-up.
   */
  internal val wake = Channel<Unit>(Channel.CONFLATED)

  init {
    // The stored state is encrypted with the Windows data protection API.
    state =
      MutableStateFlow(
        path
          .takeIf { Files.exists(it) }
          ?.let { require(Files.size(it) <= 8_388_608L); libraryJson.decodeFromString(DesktopLibraryState.serializer(), String(Crypt32Util.cryptUnprotectData(Files.readAllBytes(it)), Charsets.UTF_8)) }
          ?: DesktopLibraryState(),
      )
  }

  /**
   * Receives each exception from a failed pass in start; the default ignores it.
   */
  var failure: (Throwable) -> Unit = {}

  // Only a trimmed copy of the metadata is sent along with a change.
  private fun change(
    kind: String,
    meta: Meta,
    videoId: String = "",
    position: Long = 0,
    duration: Long = 0,
    deleted: Boolean = false,
  ) = LibraryChange(
    kind = kind,
    type = meta.type,
    id = meta.id,
    videoId = videoId,
    addonId = addonId(meta),
    metaJson = protocolJson.encodeToString(Meta.serializer(), Meta(id = meta.id, type = meta.type, name = meta.name.take(300), poster = meta.poster?.take(2048), background = meta.background?.take(2048), description = meta.description.take(2000), releaseInfo = meta.releaseInfo?.take(80), originalLanguage = meta.originalLanguage)),
    position = position,
    duration = duration,
    deleted = deleted,
    baseRevision = state.value.cursor,
  )

  /**
   * The size is checked before encrypting, and state.value is only set after atomicWrite returns,
   * so a failure leaves both the file and the flow unchanged.
   */
  @Synchronized private fun save(next: DesktopLibraryState) {
    val raw = libraryJson.encodeToString(DesktopLibraryState.serializer(), next).encodeToByteArray()
    require(raw.size <= 7_340_032)
    atomicWrite(path, Crypt32Util.cryptProtectData(raw))
    state.value = next
  }

  /**
   * Keeps at most one pending change per key: pending [a, b] plus c with a's key gives [b, c].
   */
  private fun queue(rows: List<LibraryChange>, c: LibraryChange) = rows.filterNot { it.key == c.key } + c

  @Synchronized fun seed(favorites: List<Meta>, progress: List<WatchEntry>) {
    // The seeded flag is persisted, so the import runs at most once per file.
    if (state.value.seeded) return
    var pending = state.value.pending
    (favorites.map { change("favorite", it) } + progress.filter { it.owner == owner }.map { change("progress", it.meta, it.video?.id ?: it.meta.id, it.position, it.duration) }).forEach {
      // An existing pending change for the same key wins over the imported one.
      if (pending.none { p -> p.key == it.key }) pending = queue(pending, it.copy(importOnly = true))
    }
    val current = state.value
    save(current.copy(
      seeded = true,
      favorites = favorites,
      progress = progress.filter { it.owner == owner },
      pending = pending,
    ))
  }

  @Synchronized fun favorite(meta: Meta) {
    val current = state.value
    // Favoriting is a toggle, so an item that is already a favorite produces a delete change.
    val on = current.favorites.any { it.id == meta.id && it.type == meta.type }
    val c = change("favorite", meta, deleted = on)
    val favorites = current.favorites.filterNot { it.id == meta.id && it.type == meta.type } + if (on) emptyList() else listOf(meta)
    save(current.copy(favorites = favorites, pending = queue(current.pending, c)))
    wake.trySend(Unit)
  }

  @Synchronized fun record(row: WatchEntry) {
    require(row.owner == owner)
    // Rows below 3000 in position or with no duration are neither saved nor queued.
    if (row.position < 3_000 || row.duration <= 0) return
    val c = change("progress", row.meta, row.video?.id ?: row.meta.id, row.position, row.duration)
    val current = state.value
    val progress = current.progress.filterNot { it.key == row.key }
    // The new row goes first and replaces any row with the same key, and the list keeps at most
    // 200 rows.
    save(current.copy(progress = (listOf(row) + progress).take(200), pending = queue(current.pending, c)))
    wake.trySend(Unit)
  }

  @Synchronized fun remove(row: WatchEntry) {
    require(row.owner == owner)
    val c = change("progress-clear", row.meta, deleted = true)
    val current = state.value
    save(
      current.copy(
        progress = current.progress.filterNot { it.meta.id == row.meta.id && it.meta.type == row.meta.type },
        pending = queue(current.pending.filterNot { it.kind == "progress" && it.type == c.type && it.id == c.id }, c),
      ),
    )
    wake.trySend(Unit)
  }

  fun start(scope: CoroutineScope): Job =
    scope.launch(Dispatchers.IO) {
      while (isActive) {
        try {
          once()
          status.value = "Perfil sincronizado entre dispositivos"
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          failure(e)
          status.value = "Sem sincronização · alterações guardadas neste dispositivo"
        }
        // The loop waits for a wake signal or 30 seconds, then always waits 2 more seconds, so a
        // burst of edits goes out together.
        withTimeoutOrNull(30_000) { wake.receive() }
        delay(2_000)
      }
    }

  suspend fun once() = mutex.withLock {
    var pages = 0
    // Pages repeat while the reply says more or changes remain pending; more than 1000 pages in
    // one call throws.
    do {
      val current = state.value
      // A change rebased past the cursor is held back until the cursor catches up, and at most 50
      // changes go per request.
      val changes = current.pending.filter { it.baseRevision <= current.cursor }.take(50)
      val response = request(buildJsonObject { put("cursor", current.cursor); put("changes", libraryJson.encodeToJsonElement(changes)) })
      val reply = libraryJson.decodeFromJsonElement(LibraryReply.serializer(), response)
      check(reply.cursor >= current.cursor)
      accept(changes, reply)
      check(++pages <= 1000)
      yield()
    } while (reply.more || state.value.pending.isNotEmpty())
  }

  @Synchronized private fun accept(sent: List<LibraryChange>, reply: LibraryReply) {
    var current = state.value
    var pending =
      current.pending.filterNot {
        // A sent change leaves pending only when its opId was acknowledged and the pending entry
        // under that key still carries the same opId.
        sent.any { p -> p.key == it.key && p.opId == it.opId && p.opId in reply.acknowledged }
      }
    // Pending changes that depend on a resolved change are rebased onto its revision.
    sent.forEach { p ->
      val r = reply.resolved.firstOrNull { it.key == p.key && it.opId == p.opId && it.deleted == p.deleted } ?: return@forEach
      pending =
        pending.map {
          when {
            // Example: a sent favorite resolved at revision 42 lifts a newer pending change for
            // that key to baseRevision 42 at least, so it waits for cursor 42.
            it.key == p.key && it.opId != p.opId -> it.copy(baseRevision = maxOf(it.baseRevision, r.revision))
            r.kind == "progress-clear" && it.kind == "progress" && it.id == r.id && it.type == r.type -> it.copy(baseRevision = maxOf(it.baseRevision, r.revision))
            else -> it
          }
        }
    }
    current = current.copy(pending = pending)
    (reply.changes + reply.resolved).sortedBy { it.revision }.distinctBy { it.key to it.revision }.forEach { c ->
      if (pending.any { it.key == c.key }) return@forEach
      when (c.kind) {
        "favorite" -> {
          val rows = current.favorites.filterNot { it.id == c.id && it.type == c.type }
          current = current.copy(favorites = if (c.deleted) rows else rows + protocolJson.decodeFromString(Meta.serializer(), c.metaJson))
        }
        "progress" -> {
          // Remote progress is ignored while a clear for the same meta is pending.
          if (pending.any { it.key == c.copy(kind = "progress-clear", videoId = "").key }) return@forEach
          val rows = current.progress.filterNot { it.meta.id == c.id && it.meta.type == c.type && (it.video?.id ?: it.meta.id) == c.videoId }
          val meta = protocolJson.decodeFromString(Meta.serializer(), c.metaJson)
          val parts = c.videoId.split(':')
          // For videoId "x:2:5" this gives season 2 and episode 5. A movie, or a videoId equal to
          // the meta id, gets no video.
          val video = if (meta.type == "movie" || c.videoId == meta.id) null else Video(c.videoId, season = parts.getOrNull(parts.size - 2)?.toIntOrNull(), episode = parts.lastOrNull()?.toIntOrNull())
          current = current.copy(progress = if (c.deleted) rows else listOf(WatchEntry(owner, meta, video, c.position, c.duration)) + rows)
        }
        "progress-clear" -> {
          // Keeps rows of other metas, and rows that still have a pending progress change.
          val rows = current.progress.filter { it.meta.id != c.id || it.meta.type != c.type || pending.any { p -> p.key == c.copy(kind = "progress", videoId = it.video?.id ?: it.meta.id).key } }
          current = current.copy(progress = rows)
        }
      }
    }
    // The whole reply is saved in one write together with the new cursor, and seeded is set so a
    // later seed does nothing.
    save(current.copy(seeded = true, cursor = reply.cursor))
  }
}
