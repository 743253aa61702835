/*
 * Produces the delta between a base and a patch version of one component. diff(File, File) loads
 * both components from their carbs and passes them on. For each patch file map in scope, it finds
 * the base file map with the same symbol and data file. It then compares entries of the two
 * payload jars, which are looked up by data file name in the maps given to the constructor.
 * Depending on Strategy, it either writes a jar of only the changed entries with a trimmed file
 * map, or copies the whole payload. The setters must run before diff to take effect, and each diff
 * call replaces the list getDeltaFileMaps returns.
 */
package com.oracle.cie.gdr.carbdiff;

import com.oracle.cie.common.util.DiffReport;
import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileEntry;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.pad.TextFileDiffFilter;
import com.oracle.cie.gdr.helpers.ComponentHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Compares each chosen file map of the patch component, entry by entry, with the base file map of
 * the same symbol and data file (none: every entry is added), and writes the delta payloads under
 * the destination's {@code <install dir>/components/<name>/<version>/DataFiles}.
 */
public class DefaultCarbDiffHandler implements CarbDiffHandler
{
    private static final String MANIFEST = "META-INF/MANIFEST.MF";

    private final Strategy _strategy;
    private final File _destination;
    private final String _platform;
    private final boolean _excludeGeneric;
    private final Map<String, File> _baseDataFiles;
    private final Map<String, File> _patchDataFiles;
    /**
     * Optional collaborators that stay null unless set. With no text filter, entries compare by
     * bytes. With no filterer, every file map in platform scope is taken. With no report, nothing
     * is recorded.
     */
    private TextFileDiffFilter _textFileDiffFilter;
    private FileMapFilterer _fileMapFilterer;
    private DiffReport _report;
    /**
     * When set, the outer class of each changed inner class goes into the delta too.
     */
    private boolean _includeParentClass;
    /**
     * When unset, META-INF/MANIFEST.MF is neither compared nor written to the delta.
     */
    private boolean _diffManifest;
    /**
     * Null until the first diff. Each diff assigns a new list, so earlier results survive only in
     * a list the caller already holds.
     */
    private List<FileMap> _deltaFileMaps;

    /** The data file maps are keyed by data file name, as CarbDiff extracts them. */
    public DefaultCarbDiffHandler(final Strategy strategy, final File destination, final String platform,
                                  final boolean excludeGeneric, final Map<String, File> baseDataFiles,
                                  final Map<String, File> patchDataFiles)
    {
        _strategy = strategy;
        _destination = destination;
        _platform = platform;
        _excludeGeneric = excludeGeneric;
        _baseDataFiles = baseDataFiles;
        _patchDataFiles = patchDataFiles;
    }

    @Override
    public void setTextFileDiffFilter(final TextFileDiffFilter textFileDiffFilter)
    {
        _textFileDiffFilter = textFileDiffFilter;
    }

    @Override
    public void setFileMapFilterer(final FileMapFilterer fileMapFilterer)
    {
        _fileMapFilterer = fileMapFilterer;
    }

    @Override
    public void setDiffReport(final DiffReport report)
    {
        _report = report;
    }

    @Override
    public void setIncludeParentClass(final boolean includeParentClass)
    {
        _includeParentClass = includeParentClass;
    }

    @Override
    public void setDiffManifest(final boolean diffManifest)
    {
        _diffManifest = diffManifest;
    }

    @Override
    public List<FileMap> getDeltaFileMaps()
    {
        return _deltaFileMaps;
    }

    @Override
    public boolean diff(final File baseCarb, final File patchCarb) throws CarbDiffException
    {
        return diff(CarbDiffUtils.getComponentFromCarb(baseCarb), CarbDiffUtils.getComponentFromCarb(patchCarb));
    }

    /**
     * Takes the patch file maps of the platform, and the generic ones unless excluded, that the
     * filterer (when set) accepts. @return whether any of them goes into the delta
     */
    @Override
    public boolean diff(final Component baseComponent, final Component patchComponent) throws CarbDiffException
    {
        // Each delta payload is written under this folder with its file map's data file name. For
        // example, data file core.jar becomes .../DataFiles/core.jar.
        final File dataFiles = new File(_destination, ComponentHelper.getInstallDir() + "/components/"
                                                      + patchComponent.getName() + "/" + patchComponent.getVersion()
                                                      + "/DataFiles");
        _deltaFileMaps = new ArrayList<FileMap>();
        for(final FileMap fileMap : patchComponent.getFileMaps())
        {
            final String platform = fileMap.getPlatform();
            // A file map with no platform is generic and is taken unless _excludeGeneric is set.
            // Any other file map must name exactly _platform, so with _platform null no
            // platform-specific map is taken. The filterer is asked only about maps that pass this
            // test.
            if((platform == null ? !_excludeGeneric : platform.equals(_platform))
               && (_fileMapFilterer == null || _fileMapFilterer.accept(fileMap)))
            {
                try
                {
                    // When no base file map matches, null is passed on, and every entry of the
                    // patch payload counts as added.
                    final FileMap delta = diff(getBaseFileMap(baseComponent, fileMap), fileMap,
                                               new File(dataFiles, fileMap.getDataFile()));
                    if(delta != null)
                    {
                        _deltaFileMaps.add(delta);
                    }
                }
                catch(IOException e)
                {
                    // One failing payload ends the whole diff. Deltas gathered before it remain in
                    // _deltaFileMaps.
                    throw new CarbDiffException("Cannot diff the payload " + fileMap.getDataFile() + " of component "
                                                + patchComponent.getName(), e);
                }
            }
        }
        return !_deltaFileMaps.isEmpty();
    }

    private static FileMap getBaseFileMap(final Component baseComponent, final FileMap patchFileMap)
    {
        for(final FileMap fileMap : baseComponent.getFileMaps())
        {
            // Objects.equals lets a null symbol or data file match a null one. The first match in
            // base order wins.
            if(Objects.equals(fileMap.getSymbol(), patchFileMap.getSymbol())
               && Objects.equals(fileMap.getDataFile(), patchFileMap.getDataFile()))
            {
                return fileMap;
            }
        }
        return null;
    }

    /** @return the delta of the patch file map, its payload written to deltaPayload; null when nothing changed */
    protected FileMap diff(final FileMap baseFileMap, final FileMap patchFileMap, final File deltaPayload)
      throws IOException
    {
        final JarHelper patch = new JarHelper(_patchDataFiles.get(patchFileMap.getDataFile()));
        final JarHelper base = baseFileMap == null ? null : new JarHelper(_baseDataFiles.get(baseFileMap.getDataFile()));
        try
        {
            final List<String> entries = patch.getEntries();
            final Set<String> changed = new LinkedHashSet<String>();
            for(final String entry : entries)
            {
                // Directory entries are always skipped, and the manifest is skipped unless
                // _diffManifest is set, so neither can mark a file map as changed.
                if(!entry.endsWith("/") && (_diffManifest || !entry.equals(MANIFEST)))
                {
                    // An entry is added when the base jar lacks it or there is no base at all.
                    // Either way baseContent is null, the patch bytes are not read, and the report
                    // records it as added (true).
                    final byte[] baseContent = base == null ? null : read(base, entry);
                    if(baseContent == null || isChanged(entry, baseContent, read(patch, entry)))
                    {
                        changed.add(entry);
                        if(_report != null)
                        {
                            _report.add(patchFileMap.getDataFile(), entry, baseContent == null);
                        }
                    }
                }
            }
            if(_includeParentClass)
            {
                // Iterates over a copy because adding to the set while iterating it would throw
                // ConcurrentModificationException.
                for(final String entry : new ArrayList<String>(changed))
                {
                    // Example: for a/b/Outer$Inner.class, the last slash is at 3, the '$' is found
                    // at 9, and a/b/Outer.class is added if the patch jar holds it, whether or not
                    // that class changed. Searching after the last slash ignores a '$' in a folder
                    // name. inner > 0 rules out a missing '$' (-1) and a top-level name that
                    // begins with '$'. Added parents go unreported and land at the end of the set.
                    final int inner = entry.indexOf('$', entry.lastIndexOf('/') + 1);
                    if(inner > 0 && entry.endsWith(".class") && entries.contains(entry.substring(0, inner) + ".class"))
                    {
                        changed.add(entry.substring(0, inner) + ".class");
                    }
                }
            }
            // With nothing changed, this file map yields no delta and no payload file is written.
            if(changed.isEmpty())
            {
                return null;
            }
            // WHOLE_FILE_MAP copies the payload only after at least one entry changed, unlike
            // FilteredCarbDiffHandler, which copies without comparing.
            if(_strategy == Strategy.WHOLE_FILE_MAP)
            {
                return copyWhole(patchFileMap, deltaPayload);
            }
            // Creates the DataFiles folder on first use. Its result is not checked, so a failure
            // surfaces when FileOutputStream cannot open the file.
            deltaPayload.getParentFile().mkdirs();
            try(JarOutputStream out = new JarOutputStream(new FileOutputStream(deltaPayload)))
            {
                // Entries are written in the order they were found in the patch jar, with added
                // parent classes after them. Each entry's bytes are read again from the patch jar.
                for(final String entry : changed)
                {
                    out.putNextEntry(new JarEntry(entry));
                    out.write(read(patch, entry));
                    out.closeEntry();
                }
            }
            final FileMap delta = new FileMap(patchFileMap.getDataHandler().copy());
            final List<FileEntry> files = new ArrayList<FileEntry>();
            // Only file entries whose path names a changed jar entry are kept, so the file map
            // lists exactly what the delta payload holds.
            for(final FileEntry file : delta.getFiles())
            {
                if(changed.contains(file.getPath()))
                {
                    files.add(file);
                }
            }
            delta.setFiles(files);
            return delta;
        }
        finally
        {
            patch.close();
            if(base != null)
            {
                base.close();
            }
        }
    }

    /** @return a copy of the patch file map, its whole payload copied to deltaPayload */
    protected FileMap copyWhole(final FileMap patchFileMap, final File deltaPayload) throws IOException
    {
        deltaPayload.getParentFile().mkdirs();
        // REPLACE_EXISTING lets a rerun into the same destination overwrite a payload left by an
        // earlier diff.
        Files.copy(_patchDataFiles.get(patchFileMap.getDataFile()).toPath(), deltaPayload.toPath(),
                   StandardCopyOption.REPLACE_EXISTING);
        return new FileMap(patchFileMap.getDataHandler().copy());
    }

    /** Text entries compare their lines outside the ignored ones; others their bytes. */
    private boolean isChanged(final String entry, final byte[] base, final byte[] patch)
    {
        // Without a filter, or for an entry the filter does not call text, any byte difference
        // counts. For text entries, line terminator style and ignored lines make no difference.
        if(_textFileDiffFilter == null || !_textFileDiffFilter.isTextFile(entry))
        {
            return !Arrays.equals(base, patch);
        }
        return !lines(base).equals(lines(patch));
    }

    private List<String> lines(final byte[] content)
    {
        // Decoded as UTF-8. Example: "a\r\nb\n" splits to [a, b, ""], and the trailing empty piece
        // is dropped, giving [a, b], the same as "a\nb". The -1 limit keeps inner empty lines, so
        // "a\n\nb" keeps its blank line.
        final String[] split = new String(content, StandardCharsets.UTF_8).split("\r\n|\r|\n", -1);
        final List<String> lines = new ArrayList<String>();
        for(int i = 0; i < split.length; i++)
        {
            // as String.lines(): no last line after a final line terminator, nor for an empty text
            if((i < split.length - 1 || !split[i].isEmpty()) && !_textFileDiffFilter.isIgnoredLine(split[i]))
            {
                lines.add(split[i]);
            }
        }
        return lines;
    }

    private static byte[] read(final JarHelper jar, final String entry) throws IOException
    {
        try(InputStream in = jar.getInputStream(entry))
        {
            // When no stream is returned, the content is null, which diff treats as an entry
            // missing from the base.
            return in == null ? null : in.readAllBytes();
        }
    }
}
