/*
 * Stand-in for jna-platform's Windows DPAPI helper (com.sun.jna.platform.win32.Crypt32Util), built
 * into the program off Windows only (the Maven profile "stand-ins"). It keeps the two members the
 * program calls and seals for real: AES-256-GCM under a per-user key file (~/.aurora-dpapi.key,
 * mode 0600), made on first use, as DPAPI seals under the user's own key.
 */
package com.sun.jna.platform.win32;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Crypt32Util {
    private static final SecureRandom RANDOM = new SecureRandom();

    private Crypt32Util() {}

    public static byte[] cryptProtectData(byte[] data) {
        byte[] nonce = new byte[12];
        RANDOM.nextBytes(nonce);
        byte[] sealed = run(Cipher.ENCRYPT_MODE, nonce, data, 0, data.length);
        return ByteBuffer.allocate(nonce.length + sealed.length).put(nonce).put(sealed).array();
    }

    public static byte[] cryptUnprotectData(byte[] data) {
        if (data.length < 12 + 16) throw new IllegalArgumentException("Dados protegidos inválidos");
        byte[] nonce = java.util.Arrays.copyOf(data, 12);
        return run(Cipher.DECRYPT_MODE, nonce, data, 12, data.length - 12);
    }

    private static byte[] run(int mode, byte[] nonce, byte[] data, int offset, int length) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(key(), "AES"), new GCMParameterSpec(128, nonce));
            return cipher.doFinal(data, offset, length);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Falha na proteção de dados", e);
        }
    }

    private static synchronized byte[] key() {
        Path path = Path.of(System.getProperty("user.home"), ".aurora-dpapi.key");
        try {
            if (!Files.exists(path)) {
                byte[] fresh = new byte[32];
                RANDOM.nextBytes(fresh);
                try {
                    Files.createFile(path, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
                    Files.write(path, fresh);
                } catch (FileAlreadyExistsException ignored) {
                    // Another process made it first; its key is read below.
                }
            }
            byte[] key = Files.readAllBytes(path);
            if (key.length != 32) throw new IOException("Invalid key file " + path);
            return key;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
