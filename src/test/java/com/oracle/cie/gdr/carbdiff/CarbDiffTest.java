/*
 * Drives CarbDiff over carb archives built by the Carbs helpers and checks the delta component it
 * writes under a destination folder. A delta consists of compDef.xml plus the data-file jars
 * holding only the staged entries. The tests cover both strategies and the XML diff with fixup and
 * regeneration. They also cover platform, generic and filterer selection, the text, manifest and
 * parent-class rules, and the failures for a missing carb or compDef. Results are read back with
 * delta, dataFiles and entries.
 */
package com.oracle.cie.gdr.carbdiff;

import static com.oracle.cie.gdr.carbdiff.Carbs.DIR;
import static com.oracle.cie.gdr.carbdiff.Carbs.carb;
import static com.oracle.cie.gdr.carbdiff.Carbs.entries;
import static com.oracle.cie.gdr.carbdiff.Carbs.fileMap;
import static com.oracle.cie.gdr.carbdiff.Carbs.jar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.common.util.DiffReport;
import com.oracle.cie.common.xmldiff.XmlDiffApplicator;
import com.oracle.cie.common.xmldiff.XmlDiffTree;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileEntry;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.pad.TextFileDiffFilter;
import com.oracle.cie.gdr.helpers.ComponentHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CarbDiffTest
{
    /**
     * B is the same in base and patch wherever it is used, so it never appears in a delta.
     */
    private static final Object[] B = fileMap("b.jar", null, "z.txt", "z");
    private static final Object[] A = fileMap("a.jar", null, "x.txt", "1", "y.txt", "y");

    @TempDir
    File _dir;

    private File file(final String name)
    {
        return new File(_dir, name);
    }

    /**
     * Reads the compDef.xml that the diff wrote under dest back into a Component.
     */
    private static Component delta(final File dest) throws Exception
    {
        return new Component(ComponentHelper.getInstance().load("component-def", new File(dest, DIR + "compDef.xml")));
    }

    /**
     * Lists the data files of the delta's file maps in their order.
     */
    private static List<String> dataFiles(final CarbDiff diff)
    {
        return diff.getDeltaComponent().getFileMaps().stream().map(FileMap::getDataFile).collect(Collectors.toList());
    }

    @Test
    void diffStagesTheChangedFileMaps() throws Exception
    {
        final File base = carb(file("base.carb"), "", "", A, B);
        // Against base, the patch changes x.txt, adds n.txt, sets a patch level and adds a
        // library. The last two must not reach the delta.
        final File patch = carb(file("patch.carb"), "patch-level='p1'", "<library name='l' symbol='HOME' path='l.jar'/>",
                                fileMap("a.jar", null, "x.txt", "2", "y.txt", "y", "n.txt", "new"), B);
        final CarbDiff diff = new CarbDiff();
        final DiffReport report = new DiffReport();
        diff.setDiffReport(report);
        File dest = file("entries");
        // A blank last argument leaves the file map's patch as "unknown" (see below), while "u1"
        // further down is stored as given.
        assertTrue(diff.diff(base, patch, dest, Strategy.CHANGED_ENTRIES, null, false, " "));
        assertTrue(diff.hasPayloadchange());
        assertEquals(new File(dest, DIR + "compDef.xml"), diff.getDeltaComponent().getCompDefLocation());
        Component delta = delta(dest);
        assertNull(delta.getPatchLevel());
        assertTrue(delta.getLibraries().isEmpty());
        // Only a.jar changed, so B's map is left out of the delta.
        assertEquals(1, delta.getFileMaps().size());
        FileMap fileMap = delta.getFileMaps().get(0);
        assertEquals("unknown", fileMap.getPatch());
        // CHANGED_ENTRIES keeps the changed x.txt and the new n.txt and drops the unchanged y.txt.
        assertEquals(List.of("x.txt", "n.txt"), fileMap.getFiles().stream().map(FileEntry::getPath).collect(Collectors.toList()));
        assertEquals(List.of("x.txt", "n.txt"), entries(new File(dest, DIR + "DataFiles/a.jar")));
        // The flag in each report entry is true only for the added n.txt.
        assertEquals(List.of(new DiffReport.Entry("a.jar", "x.txt", false), new DiffReport.Entry("a.jar", "n.txt", true)),
                     report.getEntries());

        dest = file("whole");
        assertTrue(new CarbDiff().diff(base, patch, null, dest, Strategy.WHOLE_FILE_MAP, null, false, "u1"));
        delta = delta(dest);
        assertEquals(1, delta.getFileMaps().size());
        fileMap = delta.getFileMaps().get(0);
        assertEquals("u1", fileMap.getPatch());
        // WHOLE_FILE_MAP stages every entry of a changed map, unchanged y.txt included.
        assertEquals(3, fileMap.getFiles().size());
        assertEquals(List.of("x.txt", "y.txt", "n.txt"), entries(new File(dest, DIR + "DataFiles/a.jar")));

        dest = file("same");
        // Identical carbs make diff return false and leave no compDef.xml behind.
        assertFalse(new CarbDiff().diff(base, base, dest, Strategy.WHOLE_FILE_MAP, null, false));
        assertFalse(new File(dest, DIR + "compDef.xml").exists());
    }

    private static CarbDiff xmlDiff()
    {
        final CarbDiff diff = new CarbDiff();
        diff.setXmlDiffEnabled(true);
        return diff;
    }

    /**
     * Applies the saved .xdiff to the component read from the given carb and returns it.
     */
    private static Component applied(final File carb, final CarbDiff diff) throws Exception
    {
        final Component component = CarbDiffUtils.getComponentFromCarb(carb);
        XmlDiffApplicator.applyDiff(component.getDataHandler(), XmlDiffTree.load(diff.getCarbXDiff(), null), null);
        return component;
    }

    @Test
    void xmlDiffIsSavedFixedUpOrRegenerated() throws Exception
    {
        final File base = carb(file("base.carb"), "description='old'", "", A, B);
        final File patch = carb(file("patch.carb"), "description='new'", "", A, B);
        CarbDiff diff = xmlDiff();
        assertTrue(diff.diff(base, patch, file("d"), Strategy.CHANGED_ENTRIES, null, false));
        // Only the description differs, so diff returns true for the metadata change while
        // hasPayloadchange stays false.
        assertFalse(diff.hasPayloadchange());
        // The .xdiff file is written directly in dest and named from the component's name and
        // version.
        assertEquals(file("d/c_1.0.xdiff"), diff.getCarbXDiff());
        assertEquals("new", applied(base, diff).getDescription());

        final File release = carb(file("release.carb"), "description='new'", "<variable name='v' value='1'/>", A, B);
        diff = xmlDiff();
        // With a release carb that already has the new description, fixup leaves no change. diff
        // returns false and no .xdiff is saved.
        assertFalse(diff.diff(base, patch, release, file("fixup"), Strategy.CHANGED_ENTRIES, null, false, null));
        assertNull(diff.getCarbXDiff());
        assertFalse(file("fixup/c_1.0.xdiff").exists());

        diff = xmlDiff();
        // The last argument regenerates the diff against the release, so applying it to the
        // release removes the variable v that the patch lacks.
        assertTrue(diff.diff(base, patch, release, file("regen"), Strategy.CHANGED_ENTRIES, null, false, null, true));
        assertTrue(applied(release, diff).getVariables().isEmpty());
    }

    @Test
    void platformExcludeGenericAndFiltererChooseFileMaps() throws Exception
    {
        // g.jar is generic, l.jar and s.jar are for linux and w.jar is for win, and every entry
        // changes in the patch.
        final File base = carb(file("base.carb"), "", "", fileMap("g.jar", null, "g", "1"), fileMap("l.jar", "linux", "l", "1"),
                               fileMap("w.jar", "win", "w", "1"), fileMap("s.jar", "linux", "s", "1"));
        final File patch = carb(file("patch.carb"), "", "", fileMap("g.jar", null, "g", "2"), fileMap("l.jar", "linux", "l", "2"),
                                fileMap("w.jar", "win", "w", "2"), fileMap("s.jar", "linux", "s", "2"));
        for(final boolean bypass : new boolean[] {false, true})
        {
            for(final boolean excludeGeneric : new boolean[] {false, true})
            {
                final CarbDiff diff = new CarbDiff();
                diff.setBypassDiff(bypass);
                // The filterer rejects s.jar, so it never appears although its platform matches.
                diff.setFileMapFilterer(fileMap -> !"s.jar".equals(fileMap.getDataFile()));
                assertTrue(diff.diff(base, patch, file(bypass + "" + excludeGeneric), Strategy.CHANGED_ENTRIES, "linux", excludeGeneric));
                // Under linux, w.jar is never kept, and excludeGeneric also drops g.jar; bypass
                // does not change the result.
                assertEquals(excludeGeneric ? List.of("l.jar") : List.of("g.jar", "l.jar"), dataFiles(diff));
            }
        }
        final CarbDiff diff = new CarbDiff();
        diff.setBypassDiff(true);
        // With bypass set, even base against itself returns true and stages the win map with its
        // unchanged entry.
        assertTrue(diff.diff(base, base, file("bypass"), Strategy.CHANGED_ENTRIES, "win", true));
        assertEquals(List.of("w.jar"), dataFiles(diff));
        assertEquals(List.of("w"), entries(file("bypass/" + DIR + "DataFiles/w.jar")));
    }

    @Test
    void textFilterManifestAndParentClassRules() throws Exception
    {
        final String manifest = "META-INF/MANIFEST.MF";
        final File base = carb(file("base.carb"), "", "", fileMap("a.jar", null, manifest, "Manifest-Version: 1.0\n",
                                                                  "t.txt", "a\n# built 1\nb\n", "p/A.class", "A", "p/A$B.class", "B"));
        final File text = carb(file("text.carb"), "", "", fileMap("a.jar", null, manifest, "Manifest-Version: 1.0\n",
                                                                  "t.txt", "a\n# built 2\nb\n", "p/A.class", "A", "p/A$B.class", "B"));
        CarbDiff diff = new CarbDiff();
        final TextFileDiffFilter filter = new TextFileDiffFilter(ComponentHelper.getInstance().create("text-file-diff-filter"));
        filter.setTextFiles(new String[] {".*\\.txt"});
        filter.setIgnoredLines(new String[] {"#.*"});
        diff.setTextFileDiffFilter(filter);
        // Only a line matching "#.*" differs in t.txt, so the text filter finds no change, while
        // the byte comparison below does.
        assertFalse(diff.diff(base, text, file("text"), Strategy.CHANGED_ENTRIES, null, false));
        assertTrue(new CarbDiff().diff(base, text, file("bytes"), Strategy.CHANGED_ENTRIES, null, false));

        final File manifested = carb(file("mf.carb"), "", "", fileMap("a.jar", null, manifest, "Manifest-Version: 1.0\nX: y\n",
                                                                      "t.txt", "a\n# built 1\nb\n", "p/A.class", "A", "p/A$B.class", "B"));
        // The manifest difference is ignored by default; setDiffManifest makes it count and stages
        // only the manifest.
        assertFalse(new CarbDiff().diff(base, manifested, file("mf1"), Strategy.CHANGED_ENTRIES, null, false));
        diff = new CarbDiff();
        diff.setDiffManifest(true);
        assertTrue(diff.diff(base, manifested, file("mf2"), Strategy.CHANGED_ENTRIES, null, false));
        assertEquals(List.of(manifest), entries(file("mf2/" + DIR + "DataFiles/a.jar")));

        final File inner = carb(file("inner.carb"), "", "", fileMap("a.jar", null, manifest, "Manifest-Version: 1.0\n",
                                                                    "t.txt", "a\n# built 1\nb\n", "p/A.class", "A", "p/A$B.class", "B2"));
        diff = new CarbDiff();
        diff.setIncludeParentClass(true);
        assertTrue(diff.diff(base, inner, file("in1"), Strategy.CHANGED_ENTRIES, null, false));
        // Only the inner class p/A$B.class changed. setIncludeParentClass also stages its outer
        // p/A.class, which the default run below leaves out.
        assertEquals(List.of("p/A$B.class", "p/A.class"), entries(file("in1/" + DIR + "DataFiles/a.jar")));
        assertTrue(new CarbDiff().diff(base, inner, file("in2"), Strategy.CHANGED_ENTRIES, null, false));
        assertEquals(List.of("p/A$B.class"), entries(file("in2/" + DIR + "DataFiles/a.jar")));
    }

    @Test
    void missingCarbOrCompDefIsACarbDiffException() throws Exception
    {
        final File base = carb(file("base.carb"), "", "", A);
        final File empty = file("empty.carb");
        Files.write(empty.toPath(), jar("readme.txt", "no compDef"));
        // A carb file that does not exist fails with CarbDiffException.
        assertThrows(CarbDiffException.class,
                     () -> new CarbDiff().diff(file("none.carb"), base, file("d1"), Strategy.CHANGED_ENTRIES, null, false));
        // A jar with no compDef.xml fails the same way.
        assertThrows(CarbDiffException.class,
                     () -> new CarbDiff().diff(base, empty, file("d2"), Strategy.CHANGED_ENTRIES, null, false));
    }
}
