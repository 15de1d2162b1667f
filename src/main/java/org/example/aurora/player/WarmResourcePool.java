/*
 * Prepares at most one resource ahead of time on the executor and hands resources out through
 * leases. A value is never reused: closing a lease destroys it and, if the pool is started and
 * nothing else is borrowed, begins creating the next one. acquire() falls back to creating
 * synchronously when nothing is prepared.
 */
package org.example.aurora.player;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class WarmResourcePool<T> {
    private final Supplier<T> create;
    private final Consumer<T> destroy;
    private final Executor executor;
    private CompletableFuture<T> pending;
    private boolean enabled;
    /**
     * Count of open leases. A warm resource is prepared only while it is zero.
     */
    private int borrowed;

    public WarmResourcePool(Supplier<T> create, Consumer<T> destroy,
                            Executor executor) {
        this.create = create;
        this.destroy = destroy;
        this.executor = executor;
    }

    public synchronized void start() {
        enabled = true;
        prepareIdle();
    }

    private void prepareIdle() {
        if (!enabled || borrowed != 0 || pending != null) return;
        pending = CompletableFuture.supplyAsync(create, executor);
    }

    public synchronized boolean isReady() {
        return pending != null && pending.isDone()
            && !pending.isCompletedExceptionally();
    }

    public void stop() {
        CompletableFuture<T> old;
        synchronized (this) {
            enabled = false;
            old = pending;
            pending = null;
        }
        // The abandoned resource is destroyed once its creation finishes. A failed creation has
        // nothing to destroy.
        if (old != null) old.thenAcceptAsync(destroy, executor);
    }

    public Lease<T> acquire() {
        CompletableFuture<T> prepared;
        synchronized (this) {
            // Counting the lease before creating keeps prepareIdle() from starting another
            // resource meanwhile. The count is undone if creation throws.
            borrowed++;
            prepared = pending;
            pending = null;
        }
        boolean reused = false;
        try {
            T value;
            if (prepared != null) {
                // prestarted is true only when the prepared value is used.
                try { value = prepared.join(); reused = true; }
                // A failed warm start falls back to a cold resource.
                catch (CompletionException failedPreparation) { value = create.get(); }
            } else value = create.get();
            return new Lease<>(value, reused, this);
        } catch (RuntimeException | Error failure) {
            synchronized (this) { borrowed--; }
            throw failure;
        }
    }

    private void release(T value) {
        // The lease count drops even if destroy throws, so warming can resume.
        try { destroy.accept(value); }
        finally {
            synchronized (this) {
                borrowed--;
                prepareIdle();
            }
        }
    }

    public static final class Lease<T> implements AutoCloseable {
        public final T value;
        public final boolean prestarted;
        private final WarmResourcePool<T> owner;
        private final AtomicBoolean closed = new AtomicBoolean();

        private Lease(T value, boolean prestarted, WarmResourcePool<T> owner) {
            this.value = value;
            this.prestarted = prestarted;
            this.owner = owner;
        }

        @Override public void close() {
            // Closing twice destroys the value once.
            if (closed.compareAndSet(false, true)) owner.release(value);
        }
    }
}
