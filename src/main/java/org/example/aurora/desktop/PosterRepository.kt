/*
 * Loads poster images over HTTP into Compose bitmaps, letting concurrent callers for one URL share
 * a single download, and keeps results in a size-bounded LRU cache and the startup artwork cache.
 * A call to load takes the mutex, then either returns a cached bitmap or joins or creates a lazy
 * Pending task. The task runs under a four-permit semaphore with one retry, then takes the mutex
 * again to leave pending and store its result. Each caller counts as a reader, and the last reader
 * to leave cancels a task that has not finished. The one mutex guards cache, cost and pending.
 */
package org.example.aurora.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.example.aurora.addons.UrlPolicy
import org.example.aurora.player.StartupArtworkCache
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jetbrains.skia.Image

class PosterRepository(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(12, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build(),
    private val validate: (String) -> HttpUrl = { value -> UrlPolicy(false).validate(value) },
) {
    // Receives each fetch error except cancellation; volatile so a value set on one thread is seen
    // by the IO workers.
    @Volatile var failure: (Throwable) -> Unit = {}

    internal val startup = StartupArtworkCache<ImageBitmap>()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Follows up to four redirect hops by hand so every target passes validation;
    // rejects bodies over 4 MiB and images outside 1..4,000,000 pixels.
    private fun fetch(source: String): ImageBitmap? {
        var url = source
        repeat(4) {
            val request = Request.Builder().url(validate(url)).build()
            http.newCall(request).execute().use { response ->
                if (response.code !in listOf(301, 302, 303, 307, 308)) {
                    if (!response.isSuccessful) return null
                    val body = response.body ?: return null
                    // contentLength is -1 when the size is unknown, so this rejects only bodies
                    // that declare an oversize length.
                    if (body.contentLength() > 4_194_304L) return null
                    // Reads one byte past the limit so the next check catches undeclared oversize
                    // bodies; a 5 MB chunked body yields 4,194,305 bytes and is rejected.
                    val imageBytes = body.byteStream().readNBytes(4_194_305)
                    if (imageBytes.size > 4_194_304) return null
                    // Reads the dimensions through a Codec before the full decode; 2500x2000 is
                    // 5,000,000 pixels and is rejected, as is any zero dimension.
                    Data.makeFromBytes(imageBytes).use { encoded ->
                        Codec.makeFromData(encoded).use { codec ->
                            if (codec.width.toLong() * codec.height !in 1L..4_000_000L) return null
                        }
                    }
                    return Image.makeFromEncoded(imageBytes).toComposeImageBitmap()
                }
                // Resolves Location against the current URL, and the next hop validates it again;
                // a missing or unresolvable header gives null.
                url = response.request.url.resolve(response.header("Location") ?: return null)?.toString() ?: return null
            }
        }
        // Reached only when all four responses were redirects.
        return null
    }

    fun cached(background: String?, poster: String?): ImageBitmap? = startup.peek(background, poster)

    private val mutex = Mutex()
    private val slots = Semaphore(4)
    // Access order makes the first entry the least recently used, and the get in load counts as an
    // access.
    internal val cache = LinkedHashMap<String, ImageBitmap>(16, 0.75f, true)
    // Sum of width*height*4 over cached bitmaps.
    private var cost = 0L

    internal class Pending(
        val task: Deferred<ImageBitmap?>,
        var readers: Int = 0,
    )

    private val pending = mutableMapOf<String, Pending>()

    suspend fun load(url: String): ImageBitmap? {
        val entry = mutex.withLock {
            cache[url]?.let { return it }
            pending.getOrPut(url) {
                // lateinit lets the task compare itself with the pending entry during cleanup.
                lateinit var task: Deferred<ImageBitmap?>
                task = scope.async(start = CoroutineStart.LAZY) {
                    var bitmap: ImageBitmap? = null
                    try {
                        slots.withPermit {
                            // The second attempt runs only if the first left bitmap null, after
                            // 350 ms.
                            repeat(2) { attempt ->
                                if (bitmap == null) {
                                    if (attempt > 0) delay(350)
                                    bitmap = runCatching {
                                        // Turns a null result into an error so it reaches failure.
                                        fetch(url) ?: throw IOException("Image unavailable")
                                    }.getOrElse { error ->
                                        if (error !is CancellationException) failure(error)
                                        null
                                    }
                                }
                            }
                        }
                        bitmap
                    } finally {
                        // NonCancellable lets cleanup finish even when the task was cancelled.
                        withContext(NonCancellable) {
                            mutex.withLock {
                                // The identity check keeps a newer task for the same URL
                                // registered.
                                if (pending[url]?.task === task) pending.remove(url)
                                bitmap?.let {
                                    startup.remember(url, it, it.width, it.height)
                                    // A 1000x1500 bitmap costs 6,000,000; the sixth such bitmap
                                    // pushes cost past 32 MiB and evicts the oldest. A replaced
                                    // entry's cost is subtracted first.
                                    cache.put(url, it)?.let { old -> cost -= old.width.toLong() * old.height * 4 }
                                    cost += it.width.toLong() * it.height * 4
                                    // Evict least recently used entries beyond 32 MiB of pixel data.
                                    while (cost > 33_554_432L && cache.isNotEmpty()) {
                                        val first = cache.entries.first()
                                        cost -= first.value.width.toLong() * first.value.height * 4
                                        cache.remove(first.key)
                                    }
                                }
                            }
                        }
                    }
                }
                Pending(task)
            }.also { it.readers++ }
        }
        try {
            entry.task.start()
            // Throws CancellationException if another reader's exit cancelled the task.
            return entry.task.await()
        } finally {
            withContext(NonCancellable) {
                mutex.withLock {
                    // The last reader cancels an unfinished task and drops it, so the next load
                    // starts afresh.
                    entry.readers--
                    if (entry.readers == 0 && !entry.task.isCompleted) {
                        if (pending[url] === entry) pending.remove(url)
                        entry.task.cancel()
                    }
                }
            }
        }
    }
}

/**
 * Shared instance for the whole process.
 */
val posters = PosterRepository()
