/*
 * Keeps one base64url token in a file encrypted with Windows DPAPI; read decrypts and checks it,
 * returning null when the file is absent, and write encrypts it or deletes the file on null.
 */
package org.example.aurora.desktop

import com.sun.jna.platform.win32.Crypt32Util

import java.nio.file.Files
import java.nio.file.Path

class WindowsVault(
    private val path: Path,
) {
    fun read(): String? = if (Files.exists(path)) {
        // Files over 8192 bytes throw IllegalArgumentException before any decryption is tried.
        require(Files.size(path) <= 8192)
        val token = Crypt32Util.cryptUnprotectData(Files.readAllBytes(path))
            .toString(Charsets.UTF_8)
        require(base64url(token))
        token
    } else {
        null
    }

    fun write(token: String?) {
        if (token == null) return Files.deleteIfExists(path).let {}
        require(base64url(token))
        val encoded = Crypt32Util.cryptProtectData(token.toByteArray(Charsets.UTF_8))
        atomicWrite(path, encoded)
    }

    // Token must be exactly 43 base64url characters.
    private fun base64url(value: String): Boolean =
        Regex("[A-Za-z0-9_-]{43}").matches(value)
}
