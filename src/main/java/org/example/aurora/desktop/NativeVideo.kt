/*
 * Loads the libvlc runtime through JNA and uses one shared instance to build media objects and
 * probe a URL's duration and tracks. Each lazy value depends on the one before it: directory, then
 * api, then instance. prepare() builds the instance in the background on the IO dispatcher.
 * inspect creates a media, polls its parse status, then stops parsing and releases the media.
 */
package org.example.aurora.desktop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.example.aurora.player.StartupRejected

internal object NativeVideo {
  /**
   * Uses the vlc folder under the resources property, falling back to a relative tools path; check
   * throws IllegalStateException when libvlc.dll is missing.
   */
  val directory: Path by lazy {
    val value = System.getProperty("compose.application.resources.dir")
    val directory = value?.let { Path.of(it, "vlc") } ?: Path.of("../.tools/windows-vlc/vlc-3.0.24")
    check(Files.isRegularFile(directory.resolve("libvlc.dll"))) { "O runtime do leitor não está disponível." }
    directory.toAbsolutePath()
  }

  val api: VlcApi by lazy {
    try {
      // libvlccore is loaded from the same folder before libvlc.dll, and any LinkageError becomes
      // an IllegalStateException.
      NativeLibrary.addSearchPath("libvlccore", directory.toString())
      NativeLibrary.getInstance(directory.resolve("libvlccore.dll").toString())
      Native.load(directory.resolve("libvlc.dll").toString(), VlcApi::class.java, mapOf(Library.OPTION_STRING_ENCODING to "UTF-8"))
    } catch (error: LinkageError) {
      throw IllegalStateException("O runtime do leitor não pôde ser carregado.", error)
    }
  }
  val options = arrayOf(
    "--no-video-title-show",
    "--no-osd",
    "--stats",
    "--no-media-library",
    "--no-lua",
    "--network-caching=1500",
    "--file-caching=1000",
  )
  val instance: Pointer by lazy { api.libvlc_new(options.size, options) ?: error("Não foi possível iniciar o leitor.") }

  /**
   * The first prepare() call starts creating the instance on IO; a failure stays in the Deferred
   * until await.
   */
  private val prepared: Deferred<Unit> by lazy { CoroutineScope(SupervisorJob() + Dispatchers.IO).async<Unit> { instance } }

  fun prepare(): Deferred<Unit> = prepared

  fun media(url: String, language: String?, instance: Pointer = this.instance): Pointer {
    val media = checkNotNull(api.libvlc_media_new_location(instance, url)) { "media" }
    // The subtitle preference is always set, but the audio option only when a language is given.
    api.libvlc_media_add_option(media, ":sub-language=pt,por")
    language?.let { api.libvlc_media_add_option(media, ":audio-language=$it") }
    return media
  }

  fun tracks(media: Pointer): List<VideoTrack> {
    val reference = PointerByReference()
    // A count of zero or less, or a null array, returns an empty list without releasing anything.
    val count = api.libvlc_media_tracks_get(media, reference).takeIf { it > 0 } ?: return emptyList()
    val array = reference.value ?: return emptyList()
    try {
      // Above 1024 this throws, yet finally still releases the array.
      require(count <= 1024)
      return (0 until count).map { index ->
        val track = VlcTrack(array.getPointer(index.toLong() * Native.POINTER_SIZE))
        VideoTrack(
          id = track.id,
          type = track.type,
          language = track.language?.getString(0, "UTF-8")?.take(35),
          codec = track.codec,
        )
      }
    } finally {
      api.libvlc_media_tracks_release(array, count)
    }
  }

  suspend fun inspect(url: String): VideoInspection = withContext(Dispatchers.IO) {
    val media = media(url, null)
    val probeId = System.identityHashCode(media)
    StartupTrace.event("inspect_begin", "probe=$probeId")
    try {
      // The native 25,000 ms limit is below the 26,000 ms coroutine limit, so status 3 can arrive
      // before withTimeout cancels.
      check(api.libvlc_media_parse_with_options(media, 1, 25_000) == 0) { "media_probe_error" }
      withTimeout(26_000) {
        // Poll the parse status: 1 skipped, 2 failed, 3 timed out, 4 done; anything else is still pending.
        while (true) {
          when (api.libvlc_media_get_parsed_status(media)) {
            1 -> throw StartupRejected("media_probe_skipped")
            2 -> throw StartupRejected("media_probe_failed")
            3 -> throw StartupRejected("media_probe_timeout")
            4 -> return@withTimeout VideoInspection(api.libvlc_media_get_duration(media), tracks(media))
          }
          delay(100)
        }
        @Suppress("UNREACHABLE_CODE") error("unreachable")
      }
    } finally {
      // Runs after success, rejection or timeout alike.
      StartupTrace.event("inspect_stop_begin", "probe=$probeId")
      api.libvlc_media_parse_stop(media)
      api.libvlc_media_release(media)
      StartupTrace.event("inspect_stop_end", "probe=$probeId")
    }
  }
}

private val localTorrentVideo = Regex("^http://127\\.0\\.0\\.1:[0-9]+/[A-Za-z0-9_-]{43}/video$")

/**
 * True only at position 0 for a loopback URL with any port and a 43-character token, so the same
 * URL at 5000 ms returns false.
 */
fun deferMatroskaCues(url: String, positionMs: Long): Boolean = positionMs == 0L && url.matches(localTorrentVideo)
