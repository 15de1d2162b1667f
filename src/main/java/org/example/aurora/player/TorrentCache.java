/*
 * Reserves disk space for one torrent's piece cache and compacts that cache in place. The
 * constructor sizes the budget under a class-wide lock and adds it to a static total shared by all
 * open instances; close() returns it once. fits() and admit() track the pieces let into the cache.
 * compact() pauses the torrent and copies the still-wanted pieces of one file into a sparse
 * staging file. It then has libtorrent delete the torrent's files, moves the staging file into
 * place, and returns resume parameters that claim only the copied pieces.
 */
package org.example.aurora.player;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.libtorrent4j.AddTorrentParams;
import org.libtorrent4j.AlertListener;
import org.libtorrent4j.FileStorage;
import org.libtorrent4j.SessionHandle;
import org.libtorrent4j.SessionManager;
import org.libtorrent4j.TcpEndpoint;
import org.libtorrent4j.TorrentFlags;
import org.libtorrent4j.TorrentHandle;
import org.libtorrent4j.TorrentInfo;
import org.libtorrent4j.alerts.Alert;
import org.libtorrent4j.alerts.AlertType;
import org.libtorrent4j.alerts.TorrentDeleteFailedAlert;
import org.libtorrent4j.alerts.TorrentDeletedAlert;
import org.libtorrent4j.alerts.TorrentPausedAlert;
import org.libtorrent4j.swig.bitfield;
import org.libtorrent4j.swig.int_bitfield_map;
import org.libtorrent4j.swig.peer_info_vector;
import org.libtorrent4j.swig.tcp_endpoint;

/** Per-instance cache budget plus in-place provisional rotation. */
final class TorrentCache implements AutoCloseable {
    private static final long MIB = 1L << 20;
    private static final long HEADROOM = 96 * MIB;
    private static final long OVERHEAD = 16 * MIB;
    /**
     * Sum of reservedBytes of every unclosed instance, read and written only under the
     * TorrentCache.class lock.
     */
    private static long reserved;

    final int maxPieces, keepPieces;
    final long reservedBytes;
    // Pieces admitted to the cache; reset to the retained pieces on rotation.
    final BitSet admitted = new BitSet();
    private boolean closed;
    int rotations;
    long rotationMs, lastRotationMs;

    TorrentCache(File directory, int pieceBytes, int selectedPieces,
                 long targetBytes) throws IOException {
        synchronized (TorrentCache.class) {
            // Example: 1000 MiB usable with nothing reserved gives 1000 - 96 - 0 - 16 = 888 MiB.
            // With 4 MiB pieces and a 256 MiB target, preferred is 64.
            long available = Math.max(0,
                directory.getUsableSpace() - HEADROOM - reserved - OVERHEAD);
            int preferred = Math.max(2, (int) (targetBytes / pieceBytes));
            int count = Math.min(selectedPieces, preferred);
            int minimum = Math.min(selectedPieces, 2);
            // Each candidate needs room for count pieces plus count/2 retained copies. For 64
            // pieces that is (64 + 32) * 4 = 384 MiB, which fits in 888, giving maxPieces 64 and
            // keepPieces 32. Fewer than two selected pieces lowers the floor to that count.
            while (count >= minimum
                    && (count + count / 2L) * pieceBytes > available)
                count--;
            if (count < minimum) throw new TorrentEngine.Failure("space");
            maxPieces = count;
            keepPieces = count / 2;
            // The reservation matches the space test plus OVERHEAD, 400 MiB in the example, so
            // later instances see that much less available space.
            reservedBytes = (maxPieces + (long) keepPieces) * pieceBytes
                + OVERHEAD;
            reserved += reservedBytes;
        }
    }

    boolean fits(int first, int last) {
        // Works on a copy, so the check leaves admitted unchanged, and pieces already admitted are
        // not counted twice. With 0..9 admitted and maxPieces 12, fits(8, 11) gives 12 pieces and
        // passes.
        BitSet next = (BitSet) admitted.clone();
        next.set(first, last + 1);
        return next.cardinality() <= maxPieces;
    }

    void admit(int first, int last) {
        admitted.set(first, last + 1);
    }

    /**
     * Callback run between compaction steps and while waiting. Throwing from it aborts the work.
     */
    interface Check { void run() throws IOException; }

    /**
     * What compact() hands back: parameters for re-adding the torrent, the pieces kept, the
     * payload byte count read after pausing, and the peers connected before the pause.
     */
    static final class Resume {
        final AddTorrentParams params;
        final Set<Integer> retained;
        final long received;
        final List<TcpEndpoint> livePeers;

        Resume(AddTorrentParams params, Set<Integer> retained, long received,
               List<TcpEndpoint> livePeers) {
            this.params = params;
            this.retained = retained;
            this.received = received;
            this.livePeers = livePeers;
        }
    }

    Resume compact(SessionManager session, TorrentHandle handle,
                   TorrentInfo info, int fileIndex, File directory,
                   int first, int last, Check check)
        throws IOException {
        long began = System.nanoTime();
        AtomicBoolean paused = new AtomicBoolean();
        AtomicBoolean deleted = new AtomicBoolean();
        AtomicBoolean failed = new AtomicBoolean();
        // Sets flags that await() polls. Only the paused alert is matched to this handle.
        AlertListener barrier = new AlertListener() {
            public int[] types() {
                return new int[] {
                    AlertType.TORRENT_PAUSED.swig(),
                    AlertType.TORRENT_DELETED.swig(),
                    AlertType.TORRENT_DELETE_FAILED.swig()
                };
            }

            public void alert(Alert<?> alert) {
                if (alert instanceof TorrentPausedAlert
                        && ((TorrentPausedAlert) alert).handle().equals(handle))
                    paused.set(true);
                if (alert instanceof TorrentDeletedAlert) deleted.set(true);
                if (alert instanceof TorrentDeleteFailedAlert) failed.set(true);
            }
        };
        session.addListener(barrier);
        // The random name keeps concurrent compactions in the same directory apart. The finally
        // block removes the file when it was never moved into place.
        File staging = new File(directory, ".aurora-compact-"
            + UUID.randomUUID());
        try {
            // Peers are recorded before pause(), while their connections are still open.
            peer_info_vector peers = new peer_info_vector();
            handle.swig().get_peer_info(peers);
            List<TcpEndpoint> livePeers = new ArrayList<>();
            for (int i = 0; i < peers.size(); i++)
                livePeers.add(new TcpEndpoint(
                    new tcp_endpoint(peers.get(i).remote_endpoint())));

            handle.pause();
            // Status and resume data are read only after the paused alert, so they reflect the
            // stopped torrent.
            await(paused, failed, check);
            long received = handle.status(true).totalPayloadDownload();
            AddTorrentParams params = new AddTorrentParams(
                handle.swig()
                    .get_resume_data(TorrentHandle.SAVE_INFO_DICT));
            params.setTorrentInfo(info);
            FileStorage fs = info.files();
            int pieceBytes = fs.pieceLength();
            long offset = fs.fileOffset(fileIndex);
            long length = fs.fileSize(fileIndex);
            File source = new File(directory, fs.filePath(fileIndex));

            // Keep up to keepPieces downloaded pieces of the selected file,
            // preferring the current window, then the file's first piece.
            bitfield previous = params.swig().get_have_pieces();
            bitfield retainedBits = new bitfield(info.numPieces(), false);
            LinkedHashSet<Integer> retained = new LinkedHashSet<>();
            for (int p = first; p <= last && retained.size() < keepPieces; p++)
                retain(p, previous, retained, offset, length, pieceBytes,
                    fs.totalSize());
            // The first piece is tried only when the window is narrower than maxPieces. retain()
            // still rejects it when the file does not start on a piece boundary.
            if (retained.size() < keepPieces && last - first + 1 < maxPieces)
                retain((int) (offset / pieceBytes), previous, retained, offset,
                    length, pieceBytes, fs.totalSize());

            if (!retained.isEmpty()) {
                try (FileChannel out = FileChannel.open(staging.toPath(),
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE, StandardOpenOption.SPARSE);
                     RandomAccessFile input = new RandomAccessFile(source, "r")) {
                    byte[] bytes = new byte[64 * 1024];
                    for (int p : retained) {
                        // Converts the torrent-wide piece start to a position within the file.
                        // Piece 5 with 4 MiB pieces, in a file starting at 8 MiB, lands at 12 MiB.
                        // remaining shortens the torrent's final piece.
                        long position = (long) p * pieceBytes - offset;
                        long remaining = Math.min(pieceBytes,
                            fs.totalSize() - (long) p * pieceBytes);
                        input.seek(position);
                        out.position(position);
                        while (remaining > 0) {
                            // Checked per 64 KiB chunk, so cancellation does not wait for a whole
                            // piece.
                            check.run();
                            int n = (int) Math.min(bytes.length, remaining);
                            input.readFully(bytes, 0, n);
                            ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, n);
                            while (buffer.hasRemaining()) out.write(buffer);
                            remaining -= n;
                        }
                        // A piece is marked only after all its bytes are written.
                        retainedBits.set_bit(p);
                    }
                    // Writing one byte at length - 1 gives the staging file the full file size.
                    // Unwritten ranges stay holes where the file system supports them.
                    if (out.size() < length) {
                        out.position(length - 1);
                        out.write(ByteBuffer.wrap(new byte[1]));
                    }
                    out.force(false);
                }
            }
            // Last cancellation point before the destructive removal.
            check.run();
            session.remove(handle, SessionHandle.DELETE_FILES);
            await(deleted, failed, check);
            if (!retained.isEmpty()) {
                File parent = source.getParentFile();
                // Recreates the file's directories in case the deletion removed them. An existing
                // directory is accepted.
                if (!parent.mkdirs() && !parent.isDirectory())
                    throw new TorrentEngine.Failure("storage");
                Files.move(staging.toPath(), source.toPath());
            }
            // Resume data now claims only the copied pieces. Verified and partial-piece records
            // are cleared because their bytes are gone.
            params.swig().set_have_pieces(retainedBits);
            params.swig().set_verified_pieces(new bitfield());
            params.swig()
                .set_unfinished_pieces(new int_bitfield_map());
            // Re-add unpaused, not auto-managed and in upload mode, so nothing
            // downloads until the caller starts it explicitly.
            params.swig().setFlags(
                params.swig().getFlags()
                    .and_(TorrentFlags.AUTO_MANAGED.inv())
                    .and_(TorrentFlags.PAUSED.inv())
                    .and_(TorrentFlags.SEED_MODE.inv())
                    .or_(TorrentFlags.UPLOAD_MODE));
            // Later fits() calls start from the retained pieces only.
            admitted.clear();
            for (int p : retained) admitted.set(p);
            rotations++;
            lastRotationMs = (System.nanoTime() - began) / 1_000_000;
            rotationMs += lastRotationMs;
            return new Resume(params, retained, received, livePeers);
        } finally {
            session.removeListener(barrier);
            if (staging.exists()) staging.delete();
        }
    }

    /**
     * Keeps piece p only if it is downloaded and lies wholly inside the file. With 4 MiB pieces
     * and a 20 MiB file at offset 10 MiB, pieces 3 to 6 qualify. Pieces 2 (8 to 12 MiB) and 7 (28
     * to 32 MiB) are shared with neighbours and are rejected. end is clamped for the torrent's
     * last piece.
     */
    private static void retain(int p, bitfield previous, Set<Integer> retained,
                               long offset, long length, int pieceBytes,
                               long torrentSize) {
        long begin = (long) p * pieceBytes;
        long end = Math.min(begin + pieceBytes, torrentSize);
        if (p < previous.size() && previous.get_bit(p)
                && begin >= offset && end <= offset + length) retained.add(p);
    }

    /**
     * Polls every 20 ms for up to 15 s, running check each round. A delete-failed alert or the
     * timeout ends with a storage failure. An interrupt restores the flag and ends with a
     * cancelled failure.
     */
    private static void await(AtomicBoolean done, AtomicBoolean failed,
                              Check check) throws IOException {
        long deadline = System.nanoTime() + 15_000_000_000L;
        while (!done.get()) {
            check.run();
            if (failed.get() || System.nanoTime() > deadline)
                throw new TorrentEngine.Failure("storage");
            try { Thread.sleep(20); }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new TorrentEngine.Failure("cancelled");
            }
        }
    }

    /**
     * Idempotent: the reservation is returned to the shared total only once.
     */
    @Override public void close() {
        synchronized (TorrentCache.class) {
            if (!closed) {
                reserved -= reservedBytes;
                closed = true;
            }
        }
    }
}
