/*
 * Streams one video file out of a magnet link through a libtorrent4j session, handing out bytes
 * only once the library reports them flushed after verification or, in probe mode, written as
 * blocks. prepare() obtains a session (a leased warm shared one or a private one), waits for
 * metadata, checks the file layout, picks one video file and installs file and piece priorities
 * plus an alert listener that records flushes, finished blocks, hash failures and storage errors.
 * read() then polls until the requested piece can be served, sliding a top-priority piece window
 * forward and rotating the bounded cache when the window no longer fits. Instance state is guarded
 * by the object monitor, while block bookkeeping written by the listener sits under blocksLock;
 * the with* methods must run before prepare(), and reads and mode switches only after it.
 */
package org.example.aurora.player;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.libtorrent4j.AddTorrentParams;
import org.libtorrent4j.AlertListener;
import org.libtorrent4j.FileStorage;
import org.libtorrent4j.PartialPieceInfo;
import org.libtorrent4j.Priority;
import org.libtorrent4j.SessionManager;
import org.libtorrent4j.SessionParams;
import org.libtorrent4j.SettingsPack;
import org.libtorrent4j.Sha1Hash;
import org.libtorrent4j.TcpEndpoint;
import org.libtorrent4j.TorrentFlags;
import org.libtorrent4j.TorrentHandle;
import org.libtorrent4j.TorrentInfo;
import org.libtorrent4j.TorrentStatus;
import org.libtorrent4j.alerts.Alert;
import org.libtorrent4j.alerts.AlertType;
import org.libtorrent4j.alerts.BlockFinishedAlert;
import org.libtorrent4j.alerts.CacheFlushedAlert;
import org.libtorrent4j.alerts.FileErrorAlert;
import org.libtorrent4j.alerts.FilePrioAlert;
import org.libtorrent4j.alerts.HashFailedAlert;
import org.libtorrent4j.swig.bitfield;
import org.libtorrent4j.swig.peer_info;
import org.libtorrent4j.swig.peer_info_vector;
import org.libtorrent4j.swig.settings_pack;
import org.libtorrent4j.swig.torrent_info;

/**
 * Closing cancels all waits, releases the session and cache and deletes the whole download
 * directory tree, so the directory must belong to this engine alone.
 */
public class TorrentEngine implements AutoCloseable {
    /**
     * Serializes every start and stop of a SessionManager, pooled or private, across all engines.
     */
    private static final Object SESSION_LIFECYCLE = new Object();
    /**
     * Keeps a non-isolated session warm for reuse: the factory builds it with newSession(false),
     * stopSession disposes of it, and background preparation runs on a single executor thread.
     */
    private static final WarmResourcePool<SessionManager> RUNTIME = new WarmResourcePool<>(
            () -> newSession(false),
            TorrentEngine::stopSession,
            Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "aurora-engine-preparation");
                // A daemon thread does not keep the JVM alive while a session is still being
                // prepared.
                thread.setDaemon(true);
                return thread;
            })
    );
    public static void startRuntime() { RUNTIME.start(); }
    public static void stopRuntime() { RUNTIME.stop(); }
    public static boolean isRuntimeReady() { return RUNTIME.isReady(); }
    /**
     * If start() throws, the half-started manager is stopped before rethrowing; LinkageError is
     * caught as well because native library loading failures surface that way.
     */
    private static SessionManager newSession(boolean isolated) {
        synchronized (SESSION_LIFECYCLE) {
        SessionManager result = new SessionManager(false);
        try { result.start(new SessionParams(settings(isolated))); }
        catch (RuntimeException | LinkageError failure) { result.stop(); throw failure; }
        return result;
        }
    }
    private static void stopSession(SessionManager value) {
        synchronized (SESSION_LIFECYCLE) { value.stop(); }
    }
    /**
     * The reason string is a short code that failureReason() exposes; extending IOException lets
     * it pass through the prepare() and read() signatures.
     */
    public static final class Failure extends IOException { public final String reason; public Failure(String reason){ super(reason); this.reason = reason; } }

    private final File directory;
    private final String magnet;

    /**
     * Null means no choice was made, in which case selectFile accepts the torrent only if it holds
     * exactly one video.
     */
    private final Integer requestedIndex;
    private final boolean isolated;
    /**
     * While true, read() may serve blocks that are written but not yet hash-verified;
     * setVerifiedReadMode clears it for good.
     */
    private boolean startupProbe;
    /**
     * In container warmup the read window shrinks to one piece and pinned pieces come from
     * containerEdgePieces instead of startupEdgePieces.
     */
    private boolean containerWarmup;
    /**
     * Always between 1 MiB and 128 MiB, enforced by the constructor.
     */
    private final long cacheTargetBytes;
    /**
     * Polled by every check(); a false answer aborts the current wait with reason "network".
     */
    private final BooleanSupplier networkAllowed;
    /**
     * Read outside the monitor, so cancel() from another thread ends a prepare() or read() loop at
     * its next check().
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();

    private SessionManager session;
    private WarmResourcePool.Lease<SessionManager> runtimeLease;
    /**
     * A custom policy forces a private session in prepare(), so the policy is never applied to the
     * pooled shared session.
     */
    private boolean customSessionPolicy;
    private boolean runtimePrestarted;
    public synchronized boolean runtimePrestarted() { return runtimePrestarted; }
    public void playbackStarted() {}
    public void discardPlaybackSession() {}
    public boolean hasReusableSession() { return false; }
    public boolean sessionReused() { return false; }
    private Consumer<SessionManager> sessionPolicy = ignored -> {};
    private TorrentHandle handle;
    private TorrentInfo torrentInfo;
    private TorrentCache cache;
    private TorrentDiscoveryCache discoveryCache;
    private boolean discoveryCacheHit;
    /**
     * Allowed only before prepare() has created a session; the policy runs once, on the session,
     * before the torrent is added.
     */
    public synchronized TorrentEngine withSessionPolicy(Consumer<SessionManager> policy){ if (session != null || prepared) throw new IllegalStateException("Already preparing"); sessionPolicy = Objects.requireNonNull(policy); customSessionPolicy = true; return this; }
    /**
     * Pieces pinned outside the sliding window; prioritize() leaves them at top priority when it
     * drops pieces that fell out of the window.
     */
    private final Set<Integer> startupEdges = new LinkedHashSet<>();
    private int startupReservePieces;
    /**
     * Due time in System.nanoTime units per piece, used by schedulePiece to refuse moving a
     * deadline later.
     */
    private final Map<Integer, Long> pieceDeadlines = new HashMap<>();
    private String discoveryHash;
    private int selectedIndex;
    private AlertListener transferListener;
    public synchronized boolean discoveryCacheHit(){ return discoveryCacheHit; }
    /**
     * Same rule as withSessionPolicy: must be set before prepare() so the metadata lookup can use
     * it.
     */
    public synchronized TorrentEngine withDiscoveryCache(File directory){ if (session != null || prepared) throw new IllegalStateException("Already preparing"); discoveryCache = new TorrentDiscoveryCache(directory); return this; }
    /**
     * Set by the listener on FilePrioAlert; configureTransfer waits for it before setting piece
     * priorities.
     */
    private final AtomicBoolean filesReady = new AtomicBoolean();
    private RandomAccessFile file;
    /**
     * One 64 KiB buffer per engine; later reads that fall inside it are served by copyBuffered
     * without touching the file.
     */
    private final byte[] readBuffer = new byte[64 * 1024];
    /**
     * Block indexes from BlockFinishedAlert are turned into byte ranges with this size.
     */
    private static final int BLOCK_BYTES = 16 * 1024;
    /**
     * In probe mode, unverified data is released in 512 KiB windows aligned to the piece start; it
     * is also the initial probe read-ahead.
     */
    private static final int STREAM_WINDOW_BYTES = 512 * 1024;
    /**
     * Raised once to 4 MiB by prefetchProvenStartup, which also widens readWindowEnd in probe
     * mode.
     */
    private int probeReadAheadBytes = STREAM_WINDOW_BYTES;
    /**
     * A position of -1 together with bufferLength 0 means the buffer holds nothing.
     */
    private long bufferPosition = -1;
    private long delivered;
    /**
     * Kept monotonic by received(); receivedBeforeRotation carries payload counted by handles that
     * rotateCache threw away, because each re-added handle reports its own total.
     */
    private long received;
    private long receivedBeforeRotation;
    private long partialReadBytes;
    private int bufferLength;
    private boolean bufferPartial;
    /**
     * Guards writtenBlocks and invalidatedPieces, which the alert listener changes without taking
     * the instance monitor.
     */
    private final Object blocksLock = new Object();
    /**
     * Piece index to set of finished block indexes; a set bit means the block was written, not
     * that the piece passed its hash.
     */
    private final Map<Integer, BitSet> writtenBlocks = new HashMap<>();
    /**
     * Hash-failed pieces queued by the listener and consumed by invalidateFailedPieces on the
     * reading side.
     */
    private final Set<Integer> invalidatedPieces = new HashSet<>();
    private final AtomicInteger integrityRetries = new AtomicInteger();
    private long length;
    /**
     * Byte offset of the selected file within the torrent; offset plus a file position gives the
     * absolute byte that picks the piece.
     */
    private long offset;
    private long torrentSize;
    /**
     * Piece a read() is currently blocked on, or -1; readProgress and diagnostics report on it.
     */
    private int waitingPiece = -1;
    private long waitingSince;
    private int pieceLength;
    private int firstPiece;
    private int lastPiece;
    public static final class ReadProgress {
        public final int piece; public final long bytes, size, waitingMs; public final boolean verified;
        ReadProgress(int piece, long bytes, long size, long waitingMs, boolean verified){ this.piece = piece; this.bytes = bytes; this.size = size; this.waitingMs = waitingMs; this.verified = verified; }
    }
    /**
     * Inclusive range of pieces currently set to top priority; -1 means no window, which forces
     * prioritize() to rebuild it instead of returning early.
     */
    private int windowStart = -1;
    private int windowEnd = -1;
    private volatile Thread preparing;
    private volatile boolean prepared;
    /**
     * Set by the listener or by a failed prepare(); every later check() rethrows it, so the first
     * recorded reason wins over cancellation.
     */
    private volatile IOException terminalFailure;
    /**
     * Error value from the last FileErrorAlert, reported in diagnostics only.
     */
    private volatile int storageErrorCode;
    public boolean isPrepared() { return prepared; }
    public boolean streamsWithoutReserve() { return false; }
    private final AtomicInteger flushes = new AtomicInteger();
    /**
     * Pieces that were verified and then covered by a completed cache flush, so reading them from
     * the file returns final data.
     */
    private final Set<Integer> diskReady = new HashSet<>();
    /**
     * Pieces captured when a flush was requested; they move to diskReady once the flush counter
     * passes flushGeneration.
     */
    private Set<Integer> pendingFlush;
    private int flushGeneration;
    private File selectedFile;

    public TorrentEngine(File directory, String magnet, Integer index, boolean isolated, BooleanSupplier networkAllowed) {
        this(directory, magnet, index, isolated, networkAllowed, false);
    }

    public TorrentEngine(File directory, String magnet, Integer index, boolean isolated, BooleanSupplier networkAllowed, boolean startupProbe) {
        this(directory, magnet, index, isolated, networkAllowed, startupProbe, 128L * 1024 * 1024);
    }

    public TorrentEngine(File directory, String magnet, Integer index, boolean isolated, BooleanSupplier networkAllowed, boolean startupProbe, long cacheTargetBytes) {
        // For example 512 KiB or 200 MiB throws IllegalArgumentException, while 1 MiB and 128 MiB
        // are both accepted.
        if (cacheTargetBytes < 1024L * 1024 || cacheTargetBytes > 128L * 1024 * 1024) throw new IllegalArgumentException("cache target");
        this.cacheTargetBytes = cacheTargetBytes;
        this.startupProbe = startupProbe;
        this.directory = directory;
        this.magnet = magnet;
        this.requestedIndex = index;
        this.isolated = isolated;
        this.networkAllowed = networkAllowed;
    }

    /**
     * Isolated sessions bind to loopback, allow 40 connections and turn off DHT (with an empty
     * bootstrap list), uTP and announcing to every tracker and tier; shared ones listen on all
     * interfaces with 150 connections.
     */
    public static SettingsPack settings(boolean isolated) {
        SettingsPack p = new SettingsPack()
                .connectionsLimit(isolated ? 40 : 150).uploadRateLimit(256 * 1024)
                .listenInterfaces(isolated ? "127.0.0.1:0" : "0.0.0.0:0").stopTrackerTimeout(1);
        p.setEnableDht(!isolated);
        p.setEnableLsd(false);
        p.setMaxMetadataSize(2 * 1024 * 1024);
        // Large alert queue, because the listener treats any dropped alert as a fatal "transfer"
        // failure.
        p.setInteger(settings_pack.int_types.alert_queue_size.swigValue(), 8192);
        // Request and piece timeouts are in seconds, so a stalled peer is dropped well before
        // read()'s 90 second limit.
        p.setInteger(settings_pack.int_types.request_timeout.swigValue(), 20);
        p.setInteger(settings_pack.int_types.piece_timeout.swigValue(), 10);
        p.setBoolean(settings_pack.bool_types.enable_upnp.swigValue(), false);
        p.setBoolean(settings_pack.bool_types.enable_natpmp.swigValue(), false);
        p.setBoolean(settings_pack.bool_types.announce_to_all_trackers.swigValue(), !isolated);
        p.setBoolean(settings_pack.bool_types.announce_to_all_tiers.swigValue(), !isolated);
        p.setBoolean(settings_pack.bool_types.close_redundant_connections.swigValue(), false);
        p.setBoolean(settings_pack.bool_types.enable_outgoing_utp.swigValue(), !isolated);
        p.setBoolean(settings_pack.bool_types.enable_incoming_utp.swigValue(), !isolated);
        if (isolated) p.setDhtBootstrapNodes("");
        return p;
    }
    /**
     * Order matters: a stored failure is rethrown before cancellation is checked, so cancel()
     * after a storage error still reports the storage reason.
     */
    private void check() throws IOException {
        if (terminalFailure != null) throw terminalFailure;
        if (cancelled.get() || Thread.currentThread().isInterrupted()) throw new Failure("cancelled");
        if (!networkAllowed.getAsBoolean()) throw new Failure("network");
    }
    /**
     * Returns the selected file's length; calling it again after success returns at once, and the
     * monitor stops two preparations from overlapping.
     */
    public synchronized long prepare() throws IOException {
        check();
        if (prepared) return length;
        preparing = Thread.currentThread();
        try {
        // mkdirs() also returns false when the directory already exists, hence the isDirectory()
        // fallback.
        if (!directory.mkdirs() && !directory.isDirectory()) throw new Failure("storage");
        // Isolated engines and engines with a custom policy get a private session; all others
        // lease the pooled one and note whether it was already warm.
        if (isolated || customSessionPolicy) session = newSession(isolated);
        else { runtimeLease = RUNTIME.acquire(); session = runtimeLease.value; runtimePrestarted = runtimeLease.prestarted; }
        check();
        sessionPolicy.accept(session);
        AddTorrentParams params = AddTorrentParams.parseMagnetUri(magnet);
        // The best info hash is used both to find the added handle and as the key for the
        // discovery cache.
        Sha1Hash hash = new Sha1Hash(params.swig().getInfo_hashes().get_best());
        discoveryHash = hash.toHex();
        if (discoveryCache != null) {
            TorrentInfo remembered = discoveryCache.get(discoveryHash);
            // A remembered TorrentInfo lets the add skip the metadata exchange, and the hit is
            // exposed through discoveryCacheHit().
            if (remembered != null) { params.setTorrentInfo(remembered); discoveryCacheHit = true; }
        }
        params.swig().setSave_path(directory.getAbsolutePath());
        // Start active and in upload mode so nothing is fetched before file priorities are applied.
        params.swig().setFlags(params.swig().getFlags().and_(TorrentFlags.AUTO_MANAGED.inv()).and_(TorrentFlags.PAUSED.inv()).or_(TorrentFlags.UPLOAD_MODE));
        // The add is asynchronous, so the loop below polls session.find() until the handle
        // appears.
        session.swig().async_add_torrent(params.swig());
        // Metadata must arrive within 60 seconds or prepare() fails with "metadata_timeout".
        long metadataBy = System.nanoTime() + 60_000_000_000L;
        boolean connectedHints = false;
        do {
            check();
            if (handle == null) handle = session.find(hash);
            // Remembered peers are connected once per prepare(), as soon as a handle exists.
            if (handle != null && !connectedHints && discoveryCache != null) { TorrentDiscoveryCache.connectPeers(discoveryHash, handle); connectedHints = true; }
            if (handle != null) captureDiagnostics();
            if (handle != null && handle.status(true).hasMetadata()) break;
            if (System.nanoTime() > metadataBy) throw new Failure("metadata_timeout");
            nap();
        } while (true);

        TorrentInfo info = handle.torrentFile();
        if (info == null || !info.isValid()) throw new Failure("metadata");
        FileStorage fs = info.files();
        if (fs.totalSize() <= 0) throw new Failure("metadata");
        // Appended to whatever the last captureDiagnostics() wrote; the next full diagnostics()
        // call replaces the whole line.
        diagnosticSnapshot += " count=" + fs.numFiles() + " pieceSize=" + fs.pieceLength();
        validateMetadataShape(fs.numFiles(), fs.pieceLength());
        List<Integer> videos = new ArrayList<>();
        // The trailing separator keeps a sibling such as a directory whose name merely starts with
        // the same text from passing the prefix test.
        String root = directory.getCanonicalPath() + File.separator;
        for (int i = 0; i < fs.numFiles(); i++) {
            // Reject symlinks and paths escaping the download directory.
            if (fs.fileFlags(i).and_(FileStorage.FLAG_SYMLINK).to_int() != 0 || !new File(directory, fs.filePath(i)).getCanonicalPath().startsWith(root)) throw new Failure("metadata");
            // Pad files and empty files are never video candidates.
            if (fs.fileFlags(i).and_(FileStorage.FLAG_PAD_FILE).to_int() != 0 || fs.fileSize(i) <= 0) continue;
            // matches() tests the whole lower-cased name, so only names ending in one of these
            // extensions count.
            if (fs.fileName(i).toLowerCase(Locale.ROOT).matches(".*\\.(mp4|mkv|webm|avi|mov|m4v|ts)")) videos.add(i);
        }
        int index = selectFile(videos, requestedIndex);
        length = fs.fileSize(index);
        offset = fs.fileOffset(index);
        pieceLength = fs.pieceLength();
        torrentSize = fs.totalSize();
        // With offset 5,000,000, length 3,000,000 and 1,048,576-byte pieces, firstPiece is 4 and
        // lastPiece is 7,999,999 / 1,048,576 = 7.
        firstPiece = (int)(offset / pieceLength);
        lastPiece = (int)((offset + length - 1) / pieceLength);
        // Kept apart from the handle because rotateCache drops the handle and later needs the
        // metadata for compaction and reconfiguration.
        torrentInfo = new TorrentInfo(new torrent_info(info.swig()));
        selectedIndex = index;
        // Cache capacity is measured in pieces of the selected file only.
        cache = new TorrentCache(directory, pieceLength, lastPiece - firstPiece + 1, cacheTargetBytes);
        selectedFile = new File(directory, fs.filePath(index));
        configureTransfer(firstPiece);
        if (discoveryCache != null) discoveryCache.put(torrentInfo);
        reportFile = new String[]{Integer.toString(index), selectedFile.getName(), Long.toString(length)};
        // Set only after transfer is configured, so isPrepared() never reports a half-configured
        // engine.
        prepared = true;
        return length;
        } catch (IOException failure) {
            preparing = null;
            terminalFailure = failure;
            if (!cancelled.get()) close();
            throw failure;
        } catch (RuntimeException | LinkageError failure) {
            preparing = null;
            terminalFailure = new Failure("engine");
            close();
            throw terminalFailure;
        } finally {
            preparing = null;
        }
    }

    /**
     * Ignores every file except the selected one, waits up to 10 seconds for the FilePrioAlert,
     * then gives the window top priority with sequential download and staggered deadlines, and
     * only then leaves upload mode so nothing is fetched early.
     */
    private void configureTransfer(int first) throws IOException {
        FileStorage fs = torrentInfo.files();
        Priority[] priorities = Priority.array(Priority.IGNORE, fs.numFiles());
        priorities[selectedIndex] = Priority.DEFAULT;
        // Captured so that alerts from a handle replaced by rotateCache are ignored by this
        // listener.
        TorrentHandle activeHandle = handle;
        if (transferListener != null) session.removeListener(transferListener);
        filesReady.set(false);
        // Counts flushes, marks priorities applied, turns a file error into a terminal
        // "storage_write" failure, records finished blocks inside the file's pieces whose index is
        // below ceil(pieceLength / 16 KiB) (64 for 1 MiB pieces), clears a hash-failed piece's
        // blocks and queues it for invalidation, and treats dropped alerts as fatal because the
        // block bookkeeping would then be incomplete.
        transferListener = new AlertListener() { public int[] types() { return new int[] { AlertType.CACHE_FLUSHED.swig(), AlertType.FILE_PRIO.swig(), AlertType.BLOCK_FINISHED.swig(), AlertType.HASH_FAILED.swig(), AlertType.FILE_ERROR.swig(), AlertType.ALERTS_DROPPED.swig() }; } public void alert(Alert<?> alert) { if (alert instanceof CacheFlushedAlert && ((CacheFlushedAlert)alert).handle().equals(activeHandle)) flushes.incrementAndGet(); if (alert instanceof FilePrioAlert && ((FilePrioAlert)alert).handle().equals(activeHandle)) filesReady.set(true); if (alert instanceof FileErrorAlert && ((FileErrorAlert)alert).handle().equals(activeHandle)) { storageErrorCode = ((FileErrorAlert)alert).error().getValue(); terminalFailure = new Failure("storage_write"); } if (alert instanceof BlockFinishedAlert && ((BlockFinishedAlert)alert).handle().equals(activeHandle)) { BlockFinishedAlert block = (BlockFinishedAlert)alert; int p = block.pieceIndex(); int b = block.blockIndex(); if (p >= firstPiece && p <= lastPiece && b >= 0 && b < (pieceLength + BLOCK_BYTES - 1) / BLOCK_BYTES) synchronized (blocksLock) { writtenBlocks.computeIfAbsent(p, ignored -> new BitSet()).set(b); } } if (alert instanceof HashFailedAlert && ((HashFailedAlert)alert).handle().equals(activeHandle)) { int p = ((HashFailedAlert)alert).pieceIndex(); if (p >= firstPiece && p <= lastPiece) { synchronized (blocksLock) { writtenBlocks.remove(p); invalidatedPieces.add(p); } integrityRetries.incrementAndGet(); } } if (alert.type() == AlertType.ALERTS_DROPPED) terminalFailure = new Failure("transfer"); } };
        session.addListener(transferListener);
        handle.prioritizeFiles(priorities);
        long prioritiesBy = System.nanoTime() + 10_000_000_000L;
        while (!filesReady.get()) { check(); if (System.nanoTime() > prioritiesBy) throw new Failure("storage"); nap(); }

        Priority[] pieces = Priority.array(Priority.IGNORE, torrentInfo.numPieces());
        windowStart = first; windowEnd = readWindowEnd(windowStart); cache.admit(windowStart, windowEnd);
        for (int i = windowStart; i <= windowEnd; i++) pieces[i] = Priority.TOP_PRIORITY;
        handle.prioritizePieces(pieces);
        handle.setFlags(TorrentFlags.SEQUENTIAL_DOWNLOAD);
        // Deadlines grow by one second per piece, for example 0, 1000 and 2000 ms for a
        // three-piece window.
        for (int i = windowStart; i <= windowEnd; i++) schedulePiece(i, (i - windowStart) * 1000);
        handle.unsetFlags(TorrentFlags.UPLOAD_MODE); handle.resume();
    }

    private volatile String[] reportFile = new String[0];

    /**
     * A copy is returned, so callers cannot change the shared array.
     */
    public String[] reportFile() { return reportFile.clone(); }
    /**
     * Accepts 1 to 4096 files and pieces of 1 byte up to 64 MiB; anything else fails with its own
     * reason code.
     */
    public static void validateMetadataShape(int files, int pieceBytes) throws Failure {
        if (files <= 0 || files > 4096) throw new Failure("metadata_file_count");
        if (pieceBytes <= 0) throw new Failure("metadata_piece_invalid");
        if (pieceBytes > 64 * 1024 * 1024) throw new Failure("metadata_piece_size");
    }
    /**
     * A requested index must be one of the video candidates; without one, exactly one candidate is
     * needed, so zero or two videos fail with "ambiguous".
     */
    public static int selectFile(List<Integer> videos, Integer requested) throws Failure {
        if (requested != null) { if (videos.contains(requested)) return requested; throw new Failure("file"); }
        if (videos.size() != 1) throw new Failure("ambiguous");
        return videos.get(0);
    }
    /**
     * Restores the interrupt flag before failing, so callers further up still see the
     * interruption.
     */
    private static void nap() throws IOException { try { Thread.sleep(80); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new Failure("cancelled"); } }

    /**
     * Returns at most count bytes and never more than one buffer or the rest of one piece, returns
     * -1 at end of file, and otherwise polls every 80 ms for up to 90 seconds per call.
     */
    public int read(long position, byte[] bytes, int start, int count) throws IOException {
        check();
        // Checking start against bytes.length - count avoids the int overflow that start + count
        // could hit.
        if (position < 0 || position > length || count < 0 || start < 0 || start > bytes.length - count) throw new Failure("range");
        if (count == 0) return 0;
        if (position == length) return -1;
        int piece = (int)((offset + position) / pieceLength);
        long until = System.nanoTime() + 90_000_000_000L;
        // Published so readProgress() can report which piece is awaited and for how long.
        synchronized (this) { waitingPiece = piece; waitingSince = System.nanoTime(); }
        try {
        while (true) {
            check();
            // The monitor is held for one pass only and released during nap(), so the synchronized
            // diagnostic methods can run between passes.
            synchronized (this) {
                if (cancelled.get() || handle == null) throw new Failure("cancelled");
                captureDiagnostics();
                invalidateFailedPieces();
                prioritize(piece);
                if (position >= bufferPosition && position < bufferPosition + bufferLength) return copyBuffered(position, bytes, start, count);
                if (diskReady.contains(piece)) return readAvailable(position, bytes, start, count, length, false);
                if (handle.havePiece(piece)) {
                    // Verified pieces are only read from disk after a cache flush has completed.
                    if (pendingFlush != null && flushes.get() > flushGeneration) { diskReady.addAll(pendingFlush); pendingFlush = null; }
                    // Only one flush is outstanding at a time; it covers every verified piece in
                    // the window, so one CacheFlushedAlert can make many pieces readable.
                    if (!diskReady.contains(piece) && pendingFlush == null) {
                        pendingFlush = new HashSet<>();
                        for (int i = windowStart; i <= windowEnd; i++) if (handle.havePiece(i)) pendingFlush.add(i);
                        // The generation is taken before flushCache(), so any flush alert counted
                        // after this point lets the pending set through.
                        flushGeneration = flushes.get(); handle.flushCache();
                    }
                    if (diskReady.contains(piece)) return readAvailable(position, bytes, start, count, length, false);
                }
                // Probe mode may serve a fully written, aligned 512 KiB window of an unverified
                // piece, counted as a partial read.
                if (startupProbe) {
                    long readyEnd = writtenWindowEnd(position, piece);
                    if (readyEnd > position) return readAvailable(position, bytes, start, count, readyEnd, true);
                }
                if (handle.status().errorCode().isError()) throw new Failure("transfer");
            }
            // Checked after the monitor is released; if 90 seconds pass without data the read
            // fails with "peers".
            if (System.nanoTime() > until) throw new Failure("peers");
            nap();
        }
        } finally { synchronized (this) { waitingPiece = -1; waitingSince = 0; } }
    }

    /**
     * Forgets hash-failed pieces on the reading side: they leave diskReady and pendingFlush, and
     * the buffer is emptied if its data starts in such a piece.
     */
    private void invalidateFailedPieces() {
        synchronized (blocksLock) {
            for (int piece : invalidatedPieces) {
                diskReady.remove(piece);
                if (pendingFlush != null) pendingFlush.remove(piece);
                // Testing only the buffer start is enough because readAvailable never lets the
                // buffer cross a piece end.
                if (bufferLength > 0 && (offset + bufferPosition) / pieceLength == piece) bufferLength = 0;
            }
            invalidatedPieces.clear();
        }
    }

    /**
     * With 1 MiB pieces, offset 5,000,000 and position 0, piece 4 starts at 4,194,304, the window
     * runs from 4,718,592 to 5,242,880 and blocks 49 to 63 must all be set, giving a file-relative
     * end of 242,880; otherwise it returns -1.
     */
    private long writtenWindowEnd(long position, int piece) {
        long pieceStart = (long)piece * pieceLength;
        long absolute = offset + position, windowStart = pieceStart + (absolute - pieceStart) / STREAM_WINDOW_BYTES * STREAM_WINDOW_BYTES;
        long windowEnd = Math.min(Math.min(windowStart + STREAM_WINDOW_BYTES, pieceStart + pieceLength), offset + length);
        int firstBlock = (int)((Math.max(windowStart, offset) - pieceStart) / BLOCK_BYTES), lastBlock = (int)((windowEnd - pieceStart - 1) / BLOCK_BYTES);
        // nextClearBit past lastBlock means every block from firstBlock to lastBlock is written.
        synchronized (blocksLock) { BitSet blocks = writtenBlocks.get(piece); return blocks != null && blocks.nextClearBit(firstBlock) > lastBlock ? windowEnd - offset : -1; }
    }

    /**
     * Opens the selected file lazily and reads no more than 64 KiB, no more than readyEnd and no
     * more than the rest of the piece; at file position 242,000 in the example above only 880
     * bytes remain in the piece.
     */
    private int readAvailable(long position, byte[] bytes, int start, int count, long readyEnd, boolean partial) throws IOException {
        check();
        if (file == null) file = new RandomAccessFile(selectedFile, "r");
        // Emptied before reading, so a failed readFully leaves no stale data marked as valid.
        bufferLength = 0;
        int available = (int)Math.min(Math.min(readBuffer.length, Math.min(length, readyEnd) - position), pieceLength - (offset + position) % pieceLength);
        // The file holds only the selected torrent file, so the file-relative position is the seek
        // position.
        file.seek(position);
        file.readFully(readBuffer, 0, available);
        bufferPosition = position; bufferLength = available; bufferPartial = partial;
        return copyBuffered(position, bytes, start, count);
    }

    private int copyBuffered(long position, byte[] bytes, int start, int count) throws IOException {
        check();
        int within = (int)(position - bufferPosition);
        int n = Math.min(count, bufferLength - within);
        System.arraycopy(readBuffer, within, bytes, start, n);
        // A failure or cancellation recorded during the copy is thrown instead of counting the
        // bytes as delivered.
        check();
        delivered += n;
        if (bufferPartial) partialReadBytes += n;
        return n;
    }

    /**
     * Volatile so diagnosticSnapshot() can return it without the monitor.
     */
    private volatile String diagnosticSnapshot = "";

    private long diagnosticAt;
    public String diagnosticSnapshot() { return diagnosticSnapshot; }

    /**
     * Runs a full status query at most once per second, under the caller's monitor.
     */
    private void captureDiagnostics() { long now = System.nanoTime(); if (now - diagnosticAt >= 1_000_000_000L) { diagnostics(); diagnosticAt = now; } }

    /**
     * Without a handle the previous snapshot is returned unchanged; otherwise a fresh key=value
     * line replaces it.
     */
    public synchronized String diagnostics() { if (handle == null) return diagnosticSnapshot; TorrentStatus status = handle.status(); ReadProgress required = readProgress();
        diagnosticSnapshot = "peers=" + status.numPeers() + " seeds=" + status.numSeeds() + " known=" + status.listPeers() + " connections=" + status.numConnections() + " rate=" + status.downloadPayloadRate() + " downloaded=" + status.totalDone() + " received=" + received() + " finished=" + status.isFinished() + " delivered=" + delivered + " partial_read_bytes=" + partialReadBytes + " piece=" + windowStart
                + " integrity_retries=" + integrityRetries.get() + " pieceBytes=" + required.bytes + " storageErrorCode=" + storageErrorCode + " uploadMode=" + (handle.getFlags().and_(TorrentFlags.UPLOAD_MODE).to_int() != 0 ? 1 : 0)
                + " pieceSize=" + required.size + " pieceVerified=" + (required.verified ? 1 : 0) + " pieceWaitingMs=" + required.waitingMs
                + " cacheBudgetBytes=" + cacheBudgetBytes() + " cacheReservedBytes=" + cacheReservedBytes() + " freeStorageBytes=" + directory.getUsableSpace()
                + " cacheRotations=" + cacheRotations() + " cacheRotationMs=" + (cache == null ? 0 : cache.lastRotationMs);
        return diagnosticSnapshot;
    }

    /**
     * The first entries are always present; handle-dependent ones such as uploadMode, per-piece
     * download queue counts and peer figures appear only while a handle exists.
     */
    public synchronized Map<String, Long> requestDiagnostics() { Map<String, Long> values = new LinkedHashMap<>(); ReadProgress read = readProgress(); values.put("storageErrorCode", (long)storageErrorCode); values.put("requiredPiece", (long)read.piece); values.put("pieceBytes", read.bytes); values.put("pieceSize", read.size); values.put("pieceWaitingMs", read.waitingMs); values.put("delivered", delivered); values.put("startupReservePieces", (long)startupReservePieces); if (handle == null) return values; values.put("uploadMode", handle.getFlags().and_(TorrentFlags.UPLOAD_MODE).to_int() != 0 ? 1L : 0L);
        if (read.piece >= 0) { values.put("pieceWanted", handle.piecePriority(read.piece) == Priority.IGNORE ? 0L : 1L); for (PartialPieceInfo piece : handle.getDownloadQueue()) if (piece.pieceIndex() == read.piece) { values.put("requestedBlocks", (long)piece.requested()); values.put("finishedBlocks", (long)piece.finished()); values.put("writingBlocks", (long)piece.writing()); } }
        peer_info_vector peers = new peer_info_vector(); long available = 0, requests = 0, remoteChoked = 0;
        // The vector is native memory, so it is deleted in finally; a peer counts as holding the
        // awaited piece only when its bitfield is long enough and has that bit set.
        try { handle.swig().get_peer_info(peers); for (int i = 0; i < peers.size(); i++) { peer_info peer = peers.get(i); requests += peer.getDownload_queue_length(); if ((peer.get_flags() & peer_info.remote_choked.to_int()) != 0) remoteChoked++; bitfield pieces = peer.get_pieces(); if (read.piece >= 0 && read.piece < pieces.size() && pieces.get_bit(read.piece)) available++; } }
        finally { peers.delete(); }
        values.put("pieceAvailablePeers", available); values.put("queuedRequests", requests); values.put("remoteChokedPeers", remoteChoked); return values;
    }

    /**
     * Returns early when the read piece already starts the window, so the window moves only when
     * the reader reaches a new piece; if the new window does not fit in the cache the transfer is
     * rotated instead.
     */
    private void prioritize(int piece) throws IOException {
        if (piece == windowStart) return;
        int end = readWindowEnd(piece);
        if (!cache.fits(piece, end)) { rotateCache(piece, end); return; }
        cache.admit(piece, end);
        // The i >= 0 test skips this loop when there is no window; pinned startup pieces keep
        // their priority and deadline.
        for (int i = windowStart; i >= 0 && i <= windowEnd; i++) if ((i < piece || i > end) && !startupEdges.contains(i)) { handle.resetPieceDeadline(i); pieceDeadlines.remove(i); handle.piecePriority(i, Priority.IGNORE); }
        windowStart = piece; windowEnd = end;
        for (int i = piece; i <= windowEnd; i++) { handle.piecePriority(i, Priority.TOP_PRIORITY); schedulePiece(i, (i - piece) * 1000); }
    }

    /**
     * A deadline only ever moves earlier: a piece already due in 2 s keeps that deadline when
     * asked for 3 s.
     */
    private void schedulePiece(int piece, int delayMs) { long due = System.nanoTime() + delayMs * 1_000_000L; Long previous = pieceDeadlines.get(piece); if (previous != null && previous <= due) return; pieceDeadlines.put(piece, due); handle.setPieceDeadline(piece, delayMs); }

    /**
     * One piece in container warmup; otherwise 512 KiB (or 4 MiB) in probe mode and 32 MiB in
     * playback, at least 1 or 3 pieces, capped by the cache and halved (minimum 2) when the file
     * has more pieces than the cache holds, so with a 20-piece cache and a 100-piece file the
     * window is 10 pieces.
     */
    private int readWindowEnd(int first) {
        if (containerWarmup) return first;
        int target = startupProbe ? probeReadAheadBytes : 32 * 1024 * 1024;
        int pieces = Math.max(startupProbe ? 1 : 3, ((target + pieceLength - 1) / pieceLength));
        int maximum = lastPiece - firstPiece + 1 <= cache.maxPieces ? cache.maxPieces : Math.max(2, cache.maxPieces / 2);
        pieces = Math.min(pieces, Math.min(cache.maxPieces, maximum));
        return Math.min(lastPiece, first + pieces - 1);
    }

    /**
     * Clears pins and deadlines, closes the reader, lets the cache compact storage and hand back
     * resume data, then re-adds the torrent with empty readiness state, waits up to 15 seconds for
     * the new handle, reconfigures from the piece and reconnects the peers that were live.
     */
    private void rotateCache(int piece, int end) throws IOException {
        startupEdges.clear(); pieceDeadlines.clear();
        if (file != null) { file.close(); file = null; } bufferLength = 0;
        TorrentCache.Resume resume = cache.compact(session, handle, torrentInfo, selectedIndex, directory, piece, end, this::check);
        receivedBeforeRotation += resume.received; handle = null;
        if (transferListener != null) { session.removeListener(transferListener); transferListener = null; }
        // The new handle will send its own flush and block alerts, so everything learned from the
        // old one is discarded.
        diskReady.clear(); pendingFlush = null; flushes.set(0); synchronized (blocksLock) { writtenBlocks.clear(); invalidatedPieces.clear(); }
        Sha1Hash hash = new Sha1Hash(resume.params.swig().getInfo_hashes().get_best());
        session.swig().async_add_torrent(resume.params.swig());
        long deadline = System.nanoTime() + 15_000_000_000L;
        while (handle == null) { check(); handle = session.find(hash); if (System.nanoTime() > deadline) throw new Failure("storage"); if (handle == null) nap(); }
        configureTransfer(piece);
        for (TcpEndpoint peer : resume.livePeers) handle.swig().connect_peer(peer.swig());
    }

    /**
     * Only in probe mode and only once: widens probe read-ahead to 4 MiB, forces a window rebuild
     * by clearing windowStart and pins the startup edge pieces.
     */
    public synchronized void prefetchProvenStartup() throws IOException { check(); if (!prepared || handle == null) throw new Failure("metadata"); if (!startupProbe || probeReadAheadBytes >= 4 * 1024 * 1024) return;
        probeReadAheadBytes = 4 * 1024 * 1024; int first = windowStart; windowStart = -1; prioritize(first); prefetchStartupEdges();
    }

    /**
     * For pieces 10 to 50 of 1 MiB with room for 8, this gives 10, 11, 12, 13 and 50; with room
     * for 3 it gives 10, 11 and 50, and for a one-piece file just that piece.
     */
    static Set<Integer> startupEdgePieces(int first, int last, int pieceBytes, int maximum) {
        Set<Integer> pieces = new LinkedHashSet<>();
        if (maximum < 1 || pieceBytes < 1 || last < first) return pieces;
        int head = Math.min(last - first + 1, Math.max(1, (4 * 1024 * 1024 + pieceBytes - 1) / pieceBytes));
        head = Math.min(head, last > first ? Math.max(1, maximum - 1) : maximum);
        for (int i = 0; i < head; i++) pieces.add(first + i);
        if (pieces.size() < maximum) pieces.add(last);
        return pieces;
    }

    /**
     * Each edge piece is pinned only if the cache still has room; the last piece is due at once
     * and the others one second per piece from the first.
     */
    private void prefetchStartupEdges() throws IOException {
        Set<Integer> edges = containerWarmup ? containerEdgePieces(offset, length, pieceLength, cache.maxPieces) : startupEdgePieces(firstPiece, lastPiece, pieceLength, cache.maxPieces);
        for (int piece : edges) if (cache.fits(piece, piece)) { cache.admit(piece, piece); startupEdges.add(piece); handle.piecePriority(piece, Priority.TOP_PRIORITY); schedulePiece(piece, piece == lastPiece ? 0 : (piece - firstPiece) * 1000); }
    }

    /**
     * The head is a thousandth of the file clamped to 512 KiB to 4 MiB and the tail is the final
     * 128 KiB; a 1,000,000,000-byte file at offset 0 with 1 MiB pieces gives pieces 0 and 953,
     * added as first piece, tail descending, then head, up to maximum.
     */
    static Set<Integer> containerEdgePieces(long offset, long length, int pieceBytes, int maximum) {
        Set<Integer> pieces = new LinkedHashSet<>();
        // The final test rejects an offset and length whose sum would overflow a long.
        if (offset < 0 || length <= 0 || pieceBytes <= 0 || maximum <= 0 || offset > Long.MAX_VALUE - length) return pieces;
        long head = Math.min(length, Math.max(512 * 1024L, Math.min(4 * 1024 * 1024L, (length - 1) / 1000 + 1)));
        int first = (int)(offset / pieceBytes), last = (int)((offset + length - 1) / pieceBytes);
        int headLast = (int)((offset + head - 1) / pieceBytes);
        int tailFirst = (int)((offset + Math.max(head, length - 128 * 1024L)) / pieceBytes);
        pieces.add(first);
        for (int i = last; i >= tailFirst && pieces.size() < maximum; i--) pieces.add(i);
        for (int i = first + 1; i <= headLast && pieces.size() < maximum; i++) pieces.add(i);
        return pieces;
    }

    /**
     * Switching to playback ends probing and warmup, so from then on only flushed, verified pieces
     * are read.
     */
    public synchronized void activatePlayback() throws IOException { setVerifiedReadMode(false); }
    public synchronized void prepareContainerReads() throws IOException { setVerifiedReadMode(true); prefetchStartupEdges(); }
    /**
     * Only during container warmup: pins consecutive pieces covering the byte range until the
     * cache is full, so 3 MiB from position 0 with offset 0 and 1 MiB pieces pins pieces 0 to 2
     * and sets the count to 3.
     */
    public synchronized void prefetchStartupReserve(long position, long bytes) throws IOException {
        check(); if (!prepared || handle == null || !containerWarmup) throw new Failure("metadata");
        if (position < 0 || position >= length || bytes <= 0) throw new Failure("range");
        long end = position + Math.min(bytes, length - position) - 1;
        int first = (int)((offset + position) / pieceLength), last = (int)((offset + end) / pieceLength);
        startupReservePieces = 0;
        for (int piece = first; piece <= last; piece++) {
            if (!cache.fits(piece, piece)) break;
            cache.admit(piece, piece); startupEdges.add(piece); handle.piecePriority(piece, Priority.TOP_PRIORITY); schedulePiece(piece, (piece - first) * 1000); startupReservePieces++;
        }
    }
    /**
     * Does nothing if already in the requested mode and not probing; going from warmup to playback
     * keeps the pins and rebuilds from the current window, while any other switch unpins
     * everything and restarts at the file's first piece.
     */
    private void setVerifiedReadMode(boolean warmup) throws IOException {
        check(); if (!prepared || handle == null) throw new Failure("metadata");
        if (!startupProbe && containerWarmup == warmup) return; boolean promoteContainer = containerWarmup && !warmup; int next = promoteContainer ? windowStart : firstPiece; startupProbe = false; containerWarmup = warmup; bufferLength = 0; invalidateFailedPieces();
        if (promoteContainer) { windowStart = -1; prioritize(next); return; }
        for (int i = windowStart; i >= 0 && i <= windowEnd; i++) handle.piecePriority(i, Priority.IGNORE);
        for (int piece : startupEdges) handle.piecePriority(piece, Priority.IGNORE);
        startupEdges.clear(); startupReservePieces = 0; handle.clearPieceDeadlines(); pieceDeadlines.clear(); windowStart = -1; prioritize(next);
    }
    public synchronized long downloaded() { return handle == null ? 0 : handle.status().totalDone(); }
    /**
     * Budget in bytes is the cache's piece capacity times the piece length.
     */
    public synchronized long cacheBudgetBytes() { return cache == null ? 0 : (long)cache.maxPieces * pieceLength; }
    public long verifiedReadAheadBytes() { return 0; }
    public void releaseReader(Thread thread) {}
    public synchronized long cacheReservedBytes() { return cache == null ? 0 : cache.reservedBytes; }
    public synchronized int cacheRotations() { return cache == null ? 0 : cache.rotations; }
    public synchronized long cacheRotationMs() { return cache == null ? 0 : cache.rotationMs; }
    /**
     * The size allows for a short final piece, for example 14,240 bytes for piece 10 of a
     * 10,500,000-byte torrent with 1 MiB pieces; unverified progress is estimated from written
     * blocks, capped at that size.
     */
    public synchronized ReadProgress readProgress() { int piece = waitingPiece; if (piece < 0 || handle == null) return new ReadProgress(-1, 0, 0, 0, false); long size = Math.min(pieceLength, torrentSize - (long)piece * pieceLength); boolean verified = handle.havePiece(piece); long bytes; synchronized (blocksLock) { BitSet blocks = writtenBlocks.get(piece); bytes = verified ? size : Math.min(size, (blocks == null ? 0 : blocks.cardinality()) * (long)BLOCK_BYTES); } return new ReadProgress(piece, bytes, size, (System.nanoTime() - waitingSince) / 1_000_000, verified); }
    /**
     * True only when every piece of the selected file passes havePiece on the current handle.
     */
    public synchronized boolean isFullyDownloaded() { if (!prepared || cancelled.get() || handle == null) return false; for (int piece = firstPiece; piece <= lastPiece; piece++) if (!handle.havePiece(piece)) return false; return true; }
    public int integrityRetries() { return integrityRetries.get(); }
    /**
     * Null when no failure is stored or the stored one is a plain IOException rather than a
     * Failure.
     */
    public String failureReason() { return terminalFailure instanceof Failure ? ((Failure)terminalFailure).reason : null; }
    public synchronized long delivered() { return delivered; }
    public synchronized long partialReadBytes() { return partialReadBytes; }
    /**
     * Adds payload from handles dropped by rotation and never lets the reported value go down.
     */
    public synchronized long received() { if (handle != null) received = Math.max(received, receivedBeforeRotation + handle.status().totalPayloadDownload()); return received; }
    public void cancel() { cancelled.set(true); }
    /**
     * True only after close() has released the session; cancel() alone is not enough.
     */
    public boolean isClosed() { return cancelled.get() && session == null; }
    /**
     * Cancels first so polling loops stop, remembers peers only for non-private torrents that
     * moved data, returns the lease or stops a private session, closes the cache and deletes the
     * download directory, ignoring I/O errors on the way.
     */
    @Override public synchronized void close() { cancel(); try { if (file != null) file.close(); } catch (IOException ignored) {} file = null; if (session != null) { if (discoveryCache != null && handle != null && torrentInfo != null && !torrentInfo.isPrivate() && (delivered > 0 || received > 0)) TorrentDiscoveryCache.rememberPeers(discoveryHash, handle); if (runtimeLease != null) { runtimeLease.close(); runtimeLease = null; } else stopSession(session); session = null; } handle = null; torrentInfo = null; if (cache != null) { cache.close(); cache = null; } synchronized (blocksLock) { writtenBlocks.clear(); invalidatedPieces.clear(); } try { PrivateFiles.deleteTree(directory); } catch (IOException ignored) {} }
}
