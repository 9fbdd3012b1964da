/*
 * Manages the on-disk lap files of one session under files/laps/<sessionId>. append queues bytes
 * and writes them on the store's own background thread, adding them to the end of the named file,
 * and findFile looks up a lap file for reading. The pending list and the executor's queue advance
 * together: each append adds one entry and submits one task, and each task takes the oldest entry.
 */
package com.android.apex.database;

import android.content.Context;

import com.android.apex.util.SimpleOptional;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LapFileStore {

    private final ExecutorService executor;
    private final File cacheDir;
    private final File sessionDir;

    private final List<PendingWrite> pending;

    public LapFileStore(Context context, String sessionId) {
        // One thread at most, ended after a second without work, so a store left behind keeps none.
        this.executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        this.pending = new ArrayList<>();
        this.cacheDir = context.getCacheDir();
        this.sessionDir = getSessionDir(context, sessionId);
        // Creates the session directory, which getSessionDir does not do.
        this.sessionDir.mkdirs();
    }

    /**
     * Creates only the parent laps directory; the returned session directory may not exist yet.
     */
    public static File getSessionDir(Context context, String sessionId) {
        final File lapsDir = new File(context.getFilesDir(), "laps");
        lapsDir.mkdirs();
        return new File(lapsDir, sessionId);
    }

    private static void appendBytes(File file, byte[] bytes, int length) {
        FileOutputStream output = null;
        try {
            // true opens the file in append mode, so repeated writes to one lap extend its file.
            output = new FileOutputStream(file, true);
            output.write(bytes, 0, length);
            output.flush();
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Points into the app cache directory, not the session directory; nothing is created.
     */
    public File getCacheFile(String fileName) {
        return new File(cacheDir, fileName);
    }

    public SimpleOptional<File> findFile(String fileName) {
        final File file = new File(sessionDir, fileName);
        // A directory with that name does not count as found.
        if (file.exists() && file.isFile()) {
            return SimpleOptional.of(file);
        }
        return SimpleOptional.empty();
    }

    /**
     * The buffer is stored by reference, so the caller must not change it after this call.
     */
    public void append(String fileName, byte[] buffer, int length) {
        synchronized (this) {
            this.pending.add(new PendingWrite(fileName, buffer, length));
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final PendingWrite pendingWrite;
                synchronized (LapFileStore.this) {
                    // With one worker and a FIFO queue, the files are written in the order append
                    // was called.
                    pendingWrite = pending.remove(0);
                }
                LapFileStore.appendBytes(new File(sessionDir, pendingWrite.name), pendingWrite.data, pendingWrite.length);
            }
        };
        executor.submit(task);
    }

    private static class PendingWrite {

        final String name;
        final byte[] data;
        final int length;

        private PendingWrite(String name, byte[] data, int length) {
            this.name = name;
            this.data = data;
            this.length = length;
        }
    }
}
