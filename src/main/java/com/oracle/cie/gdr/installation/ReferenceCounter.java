/*
 * Keeps reference counts for a home, one small text file per counted item, with the file lock held
 * across one read, change and write cycle. getReferenceCounter builds the path, creates its
 * folder, takes the lock and reads the count. The caller then changes the count with setRefCount
 * or decrement. releaseReferenceCounter must follow to write the count back and free the lock.
 */
package com.oracle.cie.gdr.installation;

import com.oracle.cie.common.util.FileLockService;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The number of references a home holds to a feature set, a component or a replicable component's
 * target, kept in one locked counter file under {@code <inventory>/refcount/<type>/}. The file
 * holds the count as decimal text; a missing file counts zero. The lock is held from
 * getReferenceCounter until releaseReferenceCounter, which writes the count back, or deletes the
 * file (and its folder once empty) when no reference is left.
 */
public final class ReferenceCounter
{
    /** The kinds of counters, each a folder of its own. */
    public enum RefType
    {
        featuresets, components
    }

    private final File _file;
    private int _refCount;

    private ReferenceCounter(final File file, final int refCount)
    {
        _file = file;
        _refCount = refCount;
    }

    /** @return {@code <home>/<inventory>/refcount/<type>} */
    public static File getReferenceCountDirectory(final File homeDir, final RefType type)
    {
        return new File(new File(new File(homeDir, ComponentHelper.getInstallDir()), "refcount"),
                        type.name());
    }

    /** @return the counter file: {@code <name>_<version>}, plus {@code _<qualifier>} (URL-encoded) for a target */
    public static File getReferenceCountFile(final File homeDir, final RefType type, final String name,
                                             final String version, final String qualifier)
    {
        String fileName = name + "_" + version;
        if (qualifier != null)
        {
            // Encoding keeps path separators and other unsafe characters out of the file name: a
            // qualifier a/b c becomes a%2Fb+c, giving name_version_a%2Fb+c.
            fileName += "_" + URLEncoder.encode(qualifier, StandardCharsets.UTF_8);
        }
        return new File(getReferenceCountDirectory(homeDir, type), fileName);
    }

    /** Locks and reads the counter of a feature set or component. */
    public static ReferenceCounter getReferenceCounter(final File homeDir, final RefType type, final String name,
                                                       final String version) throws GdrException
    {
        return getReferenceCounter(homeDir, type, name, version, null);
    }

    /** Locks and reads the counter of a replicable component's target, named by its reference qualifier. */
    public static ReferenceCounter getReferenceCounter(final File homeDir, final RefType type, final String name,
                                                       final String version, final String qualifier)
        throws GdrException
    {
        final File file = getReferenceCountFile(homeDir, type, name, version, qualifier);
        try
        {
            // The folder must exist before the file can be locked; mkdirs does nothing when it
            // already exists.
            file.getParentFile().mkdirs();
            if (!FileLockService.getFileLock(file))
            {
                throw new GdrException("Unable to obtain lock on reference counter " + file);
            }
            final RandomAccessFile raf = FileLockService.getRandomAccessFile(file);
            // Only the first line is read. An empty file gives null and so counts zero, as does a
            // blank line.
            final String text = raf.length() > 0 ? raf.readLine() : null;
            // Surrounding spaces are trimmed, so 3 followed by a newline reads as 3. Any other
            // text throws NumberFormatException, which is turned into a GdrException that names
            // the file.
            return new ReferenceCounter(file, text == null || text.isBlank() ? 0 : Integer.parseInt(text.trim()));
        }
        catch(IOException | NumberFormatException e)
        {
            throw new GdrException("Cannot read reference counter " + file, e);
        }
    }

    /** Writes the count back, or deletes the counter when below 1, and releases the lock. */
    public static void releaseReferenceCounter(final ReferenceCounter counter) throws GdrException
    {
        final File file = counter._file;
        try
        {
            final RandomAccessFile raf = FileLockService.getRandomAccessFile(file);
            // Truncating first keeps a shorter count from leaving old digits behind: writing 9
            // from the start over 10 would otherwise leave 90.
            raf.setLength(0);
            if (counter._refCount > 0)
            {
                // No trailing newline is written, and the reader accepts text without one.
                raf.write(Integer.toString(counter._refCount).getBytes(StandardCharsets.UTF_8));
            }
            FileLockService.releaseFileLock(file);
            // At zero or below, no reference is left. The emptied file is deleted after the lock
            // is released, then its folder, which File.delete removes only when it is empty.
            if (counter._refCount < 1)
            {
                file.delete();
                file.getParentFile().delete();
            }
        }
        catch(IOException e)
        {
            throw new GdrException("Cannot write reference counter " + file, e);
        }
    }

    public int getRefCount()
    {
        return _refCount;
    }

    public void setRefCount(final int refCount)
    {
        _refCount = refCount;
    }

    public void decrement()
    {
        // The count may go below zero; release treats any count under 1 as no references left.
        _refCount--;
    }
}
