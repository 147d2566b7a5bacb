/*
 * Keeps two bounded string maps (a default one and a secure one) and one pending string value in
 * memory, and writes each to StorageAdapter on the TaskExecutor after it changes. Each piece of
 * state carries a mark that means "changed but not yet saved". A write sets the mark under a lock
 * and queues a task. That task reads and clears the mark under the same lock, then saves a copy
 * outside it. create fills all three from storage first, leaving the marks clear, while the bare
 * constructor starts them empty.
 */
package app.cache;

import androidx.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.concurrent.atomic.AtomicReference;

import common.TaskExecutor;
import common.TextUtils;
import persistence.StorageBackend;

public class CacheStore {
    /**
     * The secure flag picks which map storage reads and writes, and gives a second BoundedEntries
     * argument of 8192 instead of 1024.
     */
    private final CacheStore.BufferedMap defaultMap = new CacheStore.BufferedMap(false);
    private final CacheStore.BufferedMap secureMap = new CacheStore.BufferedMap(true);
    /**
     * The reference is the current value and the mark is true while that value is still unsaved.
     */
    private final AtomicMarkableReference<String> pendingValue = new AtomicMarkableReference<>(null, false);
    private final TaskExecutor executor;
    private final String name;
    private final StorageAdapter storage;

    public CacheStore(String name, StorageBackend storageBackend, TaskExecutor executor) {
        this.name = name;
        this.storage = new StorageAdapter(storageBackend);
        this.executor = executor;
    }

    public static CacheStore create(String name, StorageBackend storageBackend, TaskExecutor executor) {
        StorageAdapter storage = new StorageAdapter(storageBackend);
        CacheStore store = new CacheStore(name, storageBackend, executor);
        // Entries are loaded straight into BoundedEntries without marking, so freshly loaded data
        // is not queued to be written back.
        store.defaultMap.entries.getReference().loadAll(storage.loadMap(name, false));
        store.secureMap.entries.getReference().loadAll(storage.loadMap(name, true));
        store.pendingValue.set(storage.loadValue(name), false);
        return store;
    }

    @Nullable
    public static String readValue(String name, StorageBackend storageBackend) {
        StorageAdapter storage = new StorageAdapter(storageBackend);
        return storage.loadValue(name);
    }

    /**
     * The mark is tested and cleared inside the lock, and the save runs outside it, so slow
     * storage never holds up updateValue; a value set after the clear marks again and its own task
     * saves it.
     */
    private void flushIfDirty() {
        String value;
        boolean needsSave;

        synchronized (this.pendingValue) {
            needsSave = this.pendingValue.isMarked();
            if (needsSave) {
                value = this.getPendingValue();
                this.pendingValue.set(value, false);
            } else {
                value = null;
            }
        }

        if (needsSave) {
            this.storage.saveValue(this.name, value);
        }

    }

    private Object runFlush() {
        this.flushIfDirty();
        return null;
    }

    public Map<String, String> getDefaultEntries() {
        return this.defaultMap.getSnapshot();
    }

    public Map<String, String> getSecureEntries() {
        return this.secureMap.getSnapshot();
    }

    @Nullable
    public String getPendingValue() {
        return this.pendingValue.getReference();
    }

    public boolean store(String key, String value) {
        return this.defaultMap.putEntry(key, value);
    }

    /**
     * Input is cut with a limit of 1024 before comparing, so a value equal to the current one (for
     * example updateValue("a") twice) returns early with no mark and no task. Every real change
     * queues a task; a task that finds the mark already cleared does nothing.
     */
    public void updateValue(String rawValue) {
        String value = BoundedEntries.truncate(rawValue, 1024);
        synchronized (this.pendingValue) {
            if (TextUtils.equals(value, this.getPendingValue())) {
                return;
            }

            this.pendingValue.set(value, true);
        }

        this.executor.execute(() ->
           this.runFlush()
        );
    }

    private class BufferedMap {
        private final boolean secure;
        final AtomicMarkableReference<BoundedEntries> entries;
        private final AtomicReference<Callable<Void>> pendingFlush = new AtomicReference<>(null);

        public BufferedMap(boolean secure) {
            this.secure = secure;
            BoundedEntries mapData = new BoundedEntries(64, secure ? 8192 : 1024);
            this.entries = new AtomicMarkableReference<>(mapData, false);
        }

        /**
         * pendingFlush is cleared before flushing, so a put that lands during the save queues a
         * fresh task instead of relying on this one.
         */
        private Void runFlush() {
            this.pendingFlush.set(null);
            this.flushIfDirty();
            return null;
        }

        // Only one flush task is queued at a time.
        private void scheduleFlush() {
            Callable<Void> task = () ->
                this.runFlush();
            // Only the caller that swaps null for its task queues it; other puts before runFlush
            // starts just rely on that task.
            if (this.pendingFlush.compareAndSet(null, task)) {
                CacheStore.this.executor.execute(task);
            }

        }

        private void flushIfDirty() {
            Map<String, String> snapshot = null;
            boolean needsSave;
            // Shares the lock with putEntry, so no put can land between copying the entries and
            // clearing the mark.
            synchronized (this) {
                needsSave = this.entries.isMarked();
                if (needsSave) {
                    BoundedEntries mapData = this.entries.getReference();
                    snapshot = mapData.toMap();
                    this.entries.set(this.entries.getReference(), false);
                }
            }

            if (snapshot != null) {
                CacheStore.this.storage.saveMap(CacheStore.this.name, snapshot, this.secure);
            }

        }

        public Map<String, String> getSnapshot() {
            BoundedEntries mapData = this.entries.getReference();
            return mapData.toMap();
        }

        /**
         * When tryPut rejects the pair, nothing is marked or scheduled and false is returned.
         */
        public boolean putEntry(String key, String value) {
            synchronized (this) {
                if (!this.entries.getReference().tryPut(key, value)) {
                    return false;
                }

                this.entries.set(this.entries.getReference(), true);
            }

            this.scheduleFlush();
            return true;
        }
    }
}
