/*
 * Holds weakly referenced images by URL in insertion order, dropping the oldest past capacity;
 * both methods give up instead of waiting if the lock is busy.
 */
package org.example.aurora.player

import java.lang.ref.WeakReference
import java.util.LinkedHashMap
import java.util.concurrent.locks.ReentrantLock

class StartupArtworkCache<T : Any>(private val capacity: Int = 32) {
    private val lock = ReentrantLock()
    private val images = LinkedHashMap<String, WeakReference<T>>()

    init {
        require(capacity in 1..64)
    }

    fun remember(url: String?, image: T, width: Int, height: Int) {
        if (url.isNullOrBlank() || url.length > 2048 || width <= 0 || height <= 0) return
        // Large images are skipped, e.g. 1920x1080 is 2,073,600 pixels.
        if (width.toLong() * height > 2_000_000L) return
        if (!lock.tryLock()) return
        try {
            // Removing first moves a re-stored URL to newest, since a plain overwrite keeps its
            // old slot.
            images.remove(url)
            images[url] = WeakReference(image)
            while (images.size > capacity) images.remove(images.keys.first())
        } finally {
            lock.unlock()
        }
    }

    fun peek(background: String?, poster: String?): T? {
        if (!lock.tryLock()) return null
        try {
            for (url in arrayOf(background, poster)) {
                if (url == null) continue
                // Background wins; a missing or collected entry is removed.
                images[url]?.get()?.let { return it }
                images.remove(url)
            }
            return null
        } finally {
            lock.unlock()
        }
    }
}
