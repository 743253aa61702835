/*
 * Keeps exclusive file locks for the whole process: getFileLock opens the file, takes a channel
 * lock and records both under the normalized absolute path, getRandomAccessFile hands out that
 * open file, and releaseFileLock releases and closes them. All methods synchronize on the class,
 * so the two maps always change together.
 */
package com.oracle.cie.common.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;

/**
 * Exclusive locks on files, held by this process per path until released.
 */
public final class FileLockService
{
    private static final Map<File, RandomAccessFile> _files = new HashMap<File, RandomAccessFile>();
    private static final Map<File, FileLock> _locks = new HashMap<File, FileLock>();

    private FileLockService()
    {
    }

    private static File key(final File file)
    {
        // Normalizing makes a/../b.lck and b.lck map to the same entry; symbolic links are not
        // resolved.
        return file.toPath().toAbsolutePath().normalize().toFile();
    }

    /**
     * Creates the file if needed and takes an exclusive lock on it.
     *
     * @return true when the lock is held, also when this process held it already
     */
    public static synchronized boolean getFileLock(final File file) throws IOException
    {
        final File key = key(file);
        // A repeated call returns true without counting, so one release frees the lock however
        // many times it was taken.
        if (_locks.containsKey(key))
        {
            return true;
        }
        final RandomAccessFile raf = new RandomAccessFile(key, "rw");
        // tryLock returns null when another process holds the lock, so the call never waits.
        final FileLock lock = raf.getChannel().tryLock();
        if (lock == null)
        {
            raf.close();
            return false;
        }
        _files.put(key, raf);
        _locks.put(key, lock);
        return true;
    }

    /** @return the open file of a lock held, or null when the file is not locked */
    public static synchronized RandomAccessFile getRandomAccessFile(final File file)
    {
        return _files.get(key(file));
    }

    /** Releases the lock and closes the file; a file not held is left alone. */
    public static synchronized void releaseFileLock(final File file) throws IOException
    {
        final File key = key(file);
        final FileLock lock = _locks.remove(key);
        final RandomAccessFile raf = _files.remove(key);
        if (lock != null)
        {
            lock.release();
            raf.close();
        }
    }
}
