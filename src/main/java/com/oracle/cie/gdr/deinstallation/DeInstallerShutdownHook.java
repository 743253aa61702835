/*
 * Registers a single shutdown hook on first use and collects absolute paths in two
 * insertion-ordered sets. At exit, run copies both sets under the class lock, deletes every file,
 * then deletes the folders, longest path first, so that children go before parents. File.delete
 * removes only empty folders, which is why files must go first.
 */
package com.oracle.cie.gdr.deinstallation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * One JVM shutdown hook that deletes what it was handed when the JVM exits: the files first, then
 * the folders that are empty by then, deepest first.
 */
public final class DeInstallerShutdownHook extends Thread
{
    private static final Logger _log = Logger.getLogger(DeInstallerShutdownHook.class.getName());

    /**
     * Read and written only inside the static synchronized add, so the class lock guards it.
     */
    private static DeInstallerShutdownHook _hook;

    private final Set<File> _files = new LinkedHashSet<File>();
    private final Set<File> _dirs = new LinkedHashSet<File>();

    private DeInstallerShutdownHook()
    {
        super("DeInstallerShutdownHook");
    }

    /**
     * Hands a file or folder over for deletion at exit; the hook is registered on first use.
     *
     * @param file the file or folder
     * @param isFile true for a file, false for a folder
     */
    public static synchronized void add(final File file, final boolean isFile)
    {
        // Created and registered at most once; later calls only add paths.
        if (_hook == null)
        {
            _hook = new DeInstallerShutdownHook();
            Runtime.getRuntime().addShutdownHook(_hook);
        }
        (isFile ? _hook._files : _hook._dirs).add(file.getAbsoluteFile());
    }

    @Override
    public void run()
    {
        List<File> files;
        List<File> dirs;
        // Locks the same monitor as the static synchronized add, so an add during exit cannot
        // change a set while it is being copied.
        synchronized (DeInstallerShutdownHook.class)
        {
            files = new ArrayList<File>(_files);
            dirs = new ArrayList<File>(_dirs);
        }
        for (File file : files)
        {
            // A false result for a file that is already gone is not an error, so only files that
            // still exist are logged.
            if (!file.delete() && file.exists())
            {
                _log.warning("Failed to delete " + file);
            }
        }
        Collections.sort(dirs, new Comparator<File>()
        {
            @Override
            public int compare(final File a, final File b)
            {
                // Longer paths come first: /a/b/c sorts before /a/b, so a child folder is tried
                // before its parent.
                return Integer.compare(b.getPath().length(), a.getPath().length());
            }
        });
        for (File dir : dirs)
        {
            // The result is ignored, so a folder that still holds entries stays in place without a
            // warning.
            dir.delete();
        }
    }
}
