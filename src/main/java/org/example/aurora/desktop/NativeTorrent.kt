/*
 * Prepares the torrent runtimes: when packaged resources exist it points the streaming engine at a
 * bundled Node runtime, then resolves the libtorrent4j native library into a system property.
 */
package org.example.aurora.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.example.aurora.player.StreamingTorrentEngine

object NativeTorrent {
    /**
     * Executor daemon de thread única para tarefas de limpeza do torrent.
     */
    val cleanup: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "aurora-torrent-cleanup").apply { isDaemon = true }
    }

    /**
     * Synchronized so concurrent callers cannot interleave the property check and set.
     */
    @Synchronized
    fun configure() {
        System.getProperty("compose.application.resources.dir")?.let { resources ->
            val torrentRuntime = Path.of(resources, "torrent-runtime").toFile()
            StreamingTorrentEngine.configure(
                executable = File(torrentRuntime, "node.exe"),
                home = torrentRuntime,
                runs = File(System.getProperty("java.io.tmpdir"), "aurora-streaming-runs"),
            )
        }
        // A path already set wins, so repeated calls skip resolution.
        if (System.getProperty("libtorrent4j.jni.path") != null) return
        // Without a packaged resources directory, falls back to a path relative to the working
        // directory.
        val native = System.getProperty("compose.application.resources.dir")
            ?.let { Path.of(it, "libtorrent4j.dll") }
            ?: Path.of("../.tools/p2p/windows/lib/x86_64/libtorrent4j.dll")
        // Throws IllegalStateException when the library file is missing, leaving the property
        // unset.
        check(Files.isRegularFile(native)) { "O motor BitTorrent não está disponível." }
        System.setProperty("libtorrent4j.jni.path", native.toAbsolutePath().toString())
    }
}
