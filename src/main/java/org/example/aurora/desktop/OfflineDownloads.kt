package org.example.aurora.desktop

import com.sun.jna.platform.win32.Crypt32Util
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.example.aurora.addons.protocolJson

/**
 * The offline grant of this installation: the profile last unlocked with its PIN, whose downloads
 * open without the service. Sealed with DPAPI; five wrong PINs in a row block it for 5 minutes.
 */
internal class OfflineDownloads(private val path: Path) {
    @Synchronized fun read(): OfflineGrant? = if (Files.exists(path)) {
        require(Files.size(path) <= 65_536)
        protocolJson.decodeFromString(OfflineGrant.serializer(), Crypt32Util.cryptUnprotectData(Files.readAllBytes(path)).decodeToString())
    } else null

    @Synchronized fun remember(session: Session, profile: Profile, pin: String?) {
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        write(OfflineGrant("${session.member.id}/${profile.id}", profile.id, Base64.getEncoder().encodeToString(salt), pin?.let { hash(salt, it) }))
    }

    /**
     * Throws when there is no grant, while it is blocked, or for a wrong PIN, which counts as a
     * failure.
     */
    @Synchronized fun unlock(pin: String): OfflineGrant {
        val grant = checkNotNull(read()) { "Sem downloads offline neste equipamento." }
        val now = System.currentTimeMillis()
        check(now >= grant.blockedUntil) { "Demasiadas tentativas. Tenta mais tarde." }
        val expected = grant.pinHash
        if (expected != null && MessageDigest.isEqual(expected.toByteArray(), hash(Base64.getDecoder().decode(grant.salt), pin).toByteArray())) {
            if (grant.failures > 0) write(grant.copy(failures = 0, blockedUntil = 0))
            return grant
        }
        val failures = grant.failures + 1
        write(grant.copy(failures = failures, blockedUntil = if (failures % 5 == 0) now + 5 * 60_000L else 0))
        throw IllegalArgumentException("PIN incorreto.")
    }

    @Synchronized fun clear() {
        Files.deleteIfExists(path)
    }

    private fun write(grant: OfflineGrant) =
        atomicWrite(path, Crypt32Util.cryptProtectData(protocolJson.encodeToString(OfflineGrant.serializer(), grant).toByteArray()))

    private fun hash(salt: ByteArray, pin: String): String = Base64.getEncoder().encodeToString(
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(pin.toCharArray(), salt, 120_000, 256)).encoded,
    )
}
