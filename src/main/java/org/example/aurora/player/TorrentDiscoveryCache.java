/*
 * Caches public v1 torrent metadata on disk, one file per lowercase hex info-hash, and keeps
 * short-lived peer hints in memory. put() rebuilds a torrent from the info section, checks that it
 * parses back to the same hash, writes it through a temporary file, and prunes old or surplus
 * entries. get() returns an entry only while it is fresh and matching. The disk methods lock the
 * instance, while the peer methods lock the class and share one static map.
 */
package org.example.aurora.player;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.libtorrent4j.TcpEndpoint;
import org.libtorrent4j.TorrentHandle;
import org.libtorrent4j.TorrentInfo;
import org.libtorrent4j.swig.byte_span;
import org.libtorrent4j.swig.peer_info_vector;
import org.libtorrent4j.swig.tcp_endpoint;

public final class TorrentDiscoveryCache {
    /**
     * Files are capped at 2 MiB and kept for seven days, at most sixteen at a time. The peer map
     * uses the same count cap.
     */
    private static final int MAX_BYTES = 2 << 20;
    private static final int MAX_ENTRIES = 16;
    private static final long TTL = 7L * 24 * 60 * 60 * 1000;
    private static final long PEER_TTL = 10 * 60 * 1000;
    // Hash-matched endpoint hints expire after ten minutes. They are kept in
    // memory only and never serialized.
    private static final Map<String, PeerHint> peers = new LinkedHashMap<>();
    private final File directory;

    private static final class PeerHint {
        final long time = System.currentTimeMillis();
        final List<TcpEndpoint> endpoints;
        PeerHint(List<TcpEndpoint> endpoints) { this.endpoints = endpoints; }
    }

    public TorrentDiscoveryCache(File directory) { this.directory = directory; }

    private File entry(String hash) throws IOException {
        // Only a 40-character lowercase hex name is accepted. The canonical check rejects a file
        // that resolves outside the directory, such as a link.
        if (!hash.matches("[a-f0-9]{40}")) throw new IOException("Invalid cache identity");
        File result = new File(directory, hash + ".torrent");
        if (!result.getCanonicalFile().equals(new File(directory.getCanonicalFile(), result.getName())))
            throw new IOException("Invalid cache path");
        return result;
    }

    public synchronized TorrentInfo get(String hash) {
        try {
            File file = entry(hash);
            // A modification time in the future gives a negative age and is treated as stale.
            long age = System.currentTimeMillis() - file.lastModified();
            if (!file.isFile() || file.length() <= 0
                || file.length() > MAX_BYTES || age < 0 || age > TTL) return null;
            byte[] bytes = new byte[(int) file.length()];
            try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
                input.readFully(bytes);
            }
            TorrentInfo info = new TorrentInfo(bytes);
            // The parsed hash must equal the requested one, so a renamed or replaced file is
            // ignored. Any read or parse failure also yields null.
            return info.isValid() && info.hasV1() && !info.isPrivate()
                && hash.equals(info.infoHashes().getV1().toHex()) ? info : null;
        } catch (IOException | RuntimeException ignored) { return null; }
    }

    public synchronized void put(TorrentInfo info) {
        File temporary = null;
        try {
            if (!info.isValid() || !info.hasV1() || info.isPrivate()) return;
            byte_span section = info.swig().get_info_section();
            // Eight bytes are kept free for the wrapping added below, so the result stays within
            // MAX_BYTES and get() will read it.
            if (section.size() <= 0 || section.size() > MAX_BYTES - 8) return;
            int size = (int) section.size();
            byte[] bytes = new byte[size + 8];
            byte[] prefix = {100, 52, 58, 105, 110, 102, 111};
            System.arraycopy(prefix, 0, bytes, 0, prefix.length);
            for (int i = 0; i < size; i++) bytes[i + prefix.length] = section.at(i);
            bytes[bytes.length - 1] = 101;
            String hash = info.infoHashes().getV1().toHex();
            // Parsing the wrapped bytes and comparing hashes confirms that the rebuilt file
            // describes the same torrent before it is written.
            TorrentInfo snapshot = new TorrentInfo(bytes);
            if (!snapshot.isValid() || !snapshot.hasV1()
                || !hash.equals(snapshot.infoHashes().getV1().toHex())) return;
            if (!directory.mkdirs() && !directory.isDirectory()) return;
            File target = entry(hash);
            // Keep an existing valid snapshot and only refresh its age.
            if (get(hash) != null) {
                target.setLastModified(System.currentTimeMillis());
                return;
            }
            if (target.exists() && !target.delete()) return;
            // The bytes go to a temporary file that is then renamed, so the target name appears
            // only after the write. The finally block deletes the temporary file if the rename did
            // not happen.
            temporary = File.createTempFile("discovery-", ".tmp", directory);
            try (FileOutputStream output = new FileOutputStream(temporary)) { output.write(bytes); }
            if (!temporary.renameTo(target)) return;
            File[] files = directory.listFiles((dir, name) -> name.matches("[a-f0-9]{40}\\.torrent"));
            if (files != null) {
                // Sorted newest first, so every file past the sixteenth is deleted, along with any
                // file older than seven days.
                Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
                for (int i = 0; i < files.length; i++)
                    if (i >= MAX_ENTRIES || System.currentTimeMillis()
                        - files[i].lastModified() > TTL) files[i].delete();
            }
        } catch (IOException | RuntimeException ignored) {
        } finally {
            if (temporary != null) temporary.delete();
        }
    }

    // Remembers up to 32 connected peers of a torrent for a later session.
    static synchronized void rememberPeers(String hash, TorrentHandle handle) {
        try {
            peer_info_vector values = new peer_info_vector();
            handle.swig().get_peer_info(values);
            List<TcpEndpoint> endpoints = new ArrayList<>();
            for (int i = 0; i < values.size() && endpoints.size() < 32; i++)
                endpoints.add(new TcpEndpoint(new tcp_endpoint(
                    values.get(i).remote_endpoint())));
            if (!endpoints.isEmpty()) {
                // Removing before putting moves the hash to the end of insertion order. The
                // eviction loop then drops the hashes remembered longest ago.
                peers.remove(hash);
                peers.put(hash, new PeerHint(endpoints));
                while (peers.size() > MAX_ENTRIES)
                    peers.remove(peers.keySet().iterator().next());
            }
        } catch (RuntimeException ignored) {}
    }

    // Connects the remembered peers of a torrent unless the hint has expired.
    static synchronized void connectPeers(String hash, TorrentHandle handle) {
        PeerHint hint = peers.get(hash);
        if (hint == null) return;
        // Expired hints are dropped here, on lookup.
        if (System.currentTimeMillis() - hint.time > PEER_TTL) {
            peers.remove(hash);
            return;
        }
        for (TcpEndpoint endpoint : hint.endpoints) {
            // Each endpoint is tried separately, so one rejected connection does not skip the
            // rest.
            try { handle.swig().connect_peer(endpoint.swig()); }
            catch (RuntimeException ignored) {}
        }
    }
}
