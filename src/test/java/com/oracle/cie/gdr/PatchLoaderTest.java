/*
 * Checks that PatchLoader keeps only the patches that reference one of the given components. It
 * also checks that the kept patches can be looked up by id, saved and read back, and re-read from
 * disk by refresh. Each test writes patch XML files into a temporary ship folder with writePatch.
 */
package com.oracle.cie.gdr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.pch.Patch;
import com.oracle.cie.gdr.helpers.PatchHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PatchLoaderTest
{
    @TempDir
    File _tmp;

    /**
     * Writes patches/<id>.xml with one component reference at version 1.0 for each name and a
     * fixed install date.
     */
    private void writePatch(final File home, final String id, final String... components) throws Exception
    {
        final StringBuilder xml = new StringBuilder("<patch xmlns='urn:gdr:patch' id='" + id + "' install-date='2026-01-01'>");
        for(final String component : components)
        {
            xml.append("<component-ref name='").append(component).append("' version='1.0'/>");
        }
        final File file = new File(home, "patches/" + id + ".xml");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), xml.append("</patch>").toString());
    }

    /**
     * A TreeSet of ids makes the comparison independent of the order in which the loader returns
     * patches.
     */
    private static Set<String> ids(final Collection<Patch> patches)
    {
        final Set<String> ids = new TreeSet<String>();
        patches.forEach(patch -> ids.add(patch.getPatchId()));
        return ids;
    }

    @Test
    void keepsThePatchesOfTheComponentsAndSavesThem() throws Exception
    {
        final File home = new File(_tmp, "ship");
        writePatch(home, "p1", "c1", "c2");
        writePatch(home, "p2", "c1");
        writePatch(home, "p3", "c3");
        final List<ComponentReference> components = Collections.singletonList(new ComponentReference("c1", "1.0"));
        final PatchLoader loader = new PatchLoader(new MetaDataHome(home, home, null), components);

        // Only c1 is given, so p1 (c1 and c2) and p2 (c1) are kept and p3 (c3 only) is not.
        assertEquals(Set.of("p1", "p2"), ids(loader.getPatches()));
        assertEquals("p2", loader.getPatch("p2").getPatchId());
        assertNull(loader.getPatch(""));
        // Both an unknown id and the id of a patch that was filtered out give null.
        assertNull(loader.getPatch("p3"));

        final File out = new File(_tmp, "out");
        // Saved into out/patches and read back through PatchHelper from out, so the helper looks
        // in the patches folder itself.
        loader.savePatches(new File(out, "patches"));
        final Set<Patch> saved = PatchHelper.getInstance().getPatches(out);
        assertEquals(Set.of("p1", "p2"), ids(saved));
        // Both patches carry the same date, so any element of the set will do here.
        assertEquals("2026-01-01", saved.iterator().next().getInstallDate());
        assertTrue(new File(out, "patches/" + PatchHelper.getInstance().getPatchFileName(loader.getPatch("p1"))).isFile());

        Files.delete(new File(home, "patches/p2.xml").toPath());
        // refresh reads the folder again, so the deleted p2 drops out.
        loader.refresh();
        assertEquals(Set.of("p1"), ids(loader.getPatches()));
    }

    @Test
    void refusesANullHomeAndAFileAsFolder() throws Exception
    {
        assertThrows(GdrException.class, () -> new PatchLoader(null, Collections.<ComponentReference>emptyList()));
        final File home = new File(_tmp, "ship");
        writePatch(home, "p1", "c1");
        final PatchLoader loader = new PatchLoader(new MetaDataHome(home, home, null),
                                                   Collections.singletonList(new ComponentReference("c1", "1.0")));
        // The target path is an existing file, not a folder, so saving fails with GdrException.
        assertThrows(GdrException.class, () -> loader.savePatches(new File(home, "patches/p1.xml")));
    }
}
