/*
 * Exercises FeatureDependencyManager against small XML files written into a JUnit temporary
 * directory. Helpers write a feature-set-dependency or feature-set-dependencies document under the
 * manager's own dependency or compatibility path, and reduce the registered dependencies to sorted
 * "name version" strings for comparison. The tests cover loading a metadata home, merging a
 * compatibility file without replacing registered entries, a save and reload round trip, rejection
 * of badly named files, and finding compatibility files by name and version.
 */
package com.oracle.cie.gdr.dependency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.dao.ftr.FeatureSetDependencies;
import com.oracle.cie.gdr.dao.ftr.FeatureSetDependency;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FeatureDependencyManagerTest
{
    @TempDir
    File _tmp;

    /**
     * Writes a one-element document whose root carries the featureset namespace, the given name
     * and a fixed version 1.0 around body; parent directories are created first so nested paths
     * under the temporary directory can be written.
     */
    private static File write(final File dir, final String fileName, final String root, final String name,
                              final String body) throws Exception
    {
        final File file = new File(dir, fileName);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "<" + root + " xmlns='urn:gdr:featureset' name='" + name + "' version='1.0'>"
                                         + body + "</" + root + ">");
        return file;
    }

    private static File dependency(final File home, final String fileName, final String name) throws Exception
    {
        // Resolving against getFeatureSetDependencyPath puts the file where
        // loadFeatureSetDependencies looks in a metadata home; the empty dependencies element
        // gives a dependency with no entries.
        return write(new File(home, FeatureDependencyManager.getFeatureSetDependencyPath()), fileName,
                     "feature-set-dependency", name, "<dependencies/>");
    }

    private static Set<String> names(final FeatureDependencyManager manager)
    {
        // A TreeSet makes the comparison independent of the manager's iteration order, and joining
        // name and version keeps two versions of one name distinct.
        final Set<String> names = new TreeSet<String>();
        for(final FeatureSetDependency dependency : manager.getFeatureSetDependencies().getFeatureSetDependencies())
        {
            names.add(dependency.getName() + " " + dependency.getVersion());
        }
        return names;
    }

    @Test
    void loadsValidatesAndSavesFeatureSetDependencies() throws Exception
    {
        final File home = new File(_tmp, "ship");
        dependency(home, "fs1_1.0.xml", "fs1");
        dependency(home, "fs2_1.0.xml", "fs2");
        final FeatureDependencyManager manager = new FeatureDependencyManager();
        assertFalse(manager.hasFeatureSetDependencies());
        // The same directory serves as both roots of the MetaDataHome, and the third argument is
        // left null.
        manager.loadFeatureSetDependencies(new MetaDataHome(home, home, null));

        assertTrue(manager.hasFeatureSetDependencies());
        assertEquals(Set.of("fs1 1.0", "fs2 1.0"), names(manager));
        final FeatureSetDependency fs1 = manager.getFeatureSetDependency("fs1", "1.0");
        assertNotNull(fs1.getDependency(false));
        // Lookup matches the version exactly: fs1 is registered only at 1.0, so asking for 2.0
        // gives null rather than a nearby version.
        assertNull(manager.getFeatureSetDependency("fs1", "2.0"));

        // a compatibility entry of an already registered name and version does not replace it
        final File compatibility = write(new File(_tmp, "other"), "any.xml", "feature-set-dependencies", "D",
                                         "<feature-set-dependency name='fs1' version='1.0'/>"
                                         + "<feature-set-dependency name='fs3' version='1.0'/>");
        // This file lies outside the home and declares the name D; only its entries are merged,
        // and fs1 keeps the instance loaded first.
        manager.loadDistributionCompatibilityFile(compatibility);
        assertSame(fs1, manager.getFeatureSetDependency("fs1", "1.0"));
        assertEquals(Set.of("fs1 1.0", "fs2 1.0", "fs3 1.0"), names(manager));

        final File saved = new File(_tmp, "saved");
        // Saving to a fresh directory and loading it into a new manager checks that every
        // registered dependency, fs3 from the compatibility file included, is written where
        // loading finds it.
        manager.saveFeatureDependencies(new MetaDataHome(saved, saved, null));
        final FeatureDependencyManager reread = new FeatureDependencyManager();
        reread.loadFeatureSetDependencies(new MetaDataHome(saved, saved, null));
        assertEquals(names(manager), names(reread));

        final FeatureDependencyManager failing = new FeatureDependencyManager();
        // The file name must match the declared name and version: wrong_1.0.xml declares fs4, so
        // loading fails.
        assertThrows(GdrException.class, () -> failing.loadFeatureSetDependency(dependency(_tmp, "wrong_1.0.xml", "fs4")));
        // A name containing a space is rejected even though the file name matches it.
        assertThrows(GdrException.class, () -> failing.loadFeatureSetDependency(dependency(_tmp, "a b_1.0.xml", "a b")));
        // Neither failure leaves a partial registration behind.
        assertFalse(failing.hasFeatureSetDependencies());
    }

    @Test
    void registeringDependenciesLeavesTheirSourceIntact() throws Exception
    {
        final File file = write(_tmp, "D_1.0.xml", "feature-set-dependencies", "D",
                                "<feature-set-dependency name='a' version='1.0'/><feature-set-dependency name='b' version='1.0'/>"
                                + "<feature-set-dependency name='c' version='1.0'/>");
        final FeatureDependencyManager manager = new FeatureDependencyManager();
        // With the flag true the file is only parsed and returned; registration happens in the
        // next call.
        final FeatureSetDependencies fsds = manager.loadDistributionCompatibilityFile(file, true);
        manager.loadFeatureSetDependencies(fsds);
        assertEquals(3, manager.getFeatureSetDependencies().getFeatureSetDependencies().size());

        // Registering must not take entries out of the returned set: it still holds all three,
        // saves all three, and its data handler still carries the root name D.
        assertEquals(3, fsds.getFeatureSetDependencies().size());
        final File saved = new File(_tmp, "saved.xml");
        FeatureSetHelper.getInstance().save(fsds, saved);
        assertEquals(3, manager.loadDistributionCompatibilityFile(saved, false).getFeatureSetDependencies().size());
        assertTrue(fsds.getDataHandler().toString().startsWith("feature-set-dependencies[name=D"));
    }

    @Test
    void findsAndLoadsDistributionCompatibilityFiles() throws Exception
    {
        final File home = new File(_tmp, "ship");
        final File dir = new File(home, FeatureDependencyManager.getDistributionCompatibilityPath());
        final String entry = "<feature-set-dependency name='fs1' version='1.0'/>";
        final File good = write(dir, "D_1.0.xml", "feature-set-dependencies", "D", entry);
        final File misnamed = write(dir, "E_2.0.xml", "feature-set-dependencies", "E", entry);
        // Neither a non-XML file nor a directory whose name ends in .xml may be listed.
        Files.writeString(new File(dir, "notes.txt").toPath(), "x");
        new File(dir, "folder.xml").mkdirs();
        final FeatureDependencyManager manager = new FeatureDependencyManager();

        assertEquals(Set.of(good, misnamed), new HashSet<File>(manager.getDistributionCompatibilityFiles(home)));
        // A home without the compatibility directory yields an empty list, not an exception.
        assertEquals(Collections.emptyList(), manager.getDistributionCompatibilityFiles(new File(_tmp, "none")));
        // D 1.0 resolves to D_1.0.xml, while D 2.0 has no such file and throws
        // FileNotFoundException.
        assertEquals(good, manager.getDistributionCompatibilityFile(home, "D", "1.0"));
        assertThrows(FileNotFoundException.class, () -> manager.getDistributionCompatibilityFile(home, "D", "2.0"));

        assertEquals("D", manager.loadDistributionCompatibilityFile(good, true).getName());
        // E_2.0.xml declares version 1.0, so the checking form rejects it; the good file loaded
        // with the same flag left the manager empty.
        assertThrows(GdrException.class, () -> manager.loadDistributionCompatibilityFile(misnamed, true));
        assertFalse(manager.hasFeatureSetDependencies());
        // The one-argument form skips the file name check and registers the entries, which makes
        // fs1 available.
        manager.loadDistributionCompatibilityFile(misnamed);
        assertNotNull(manager.getFeatureSetDependency("fs1", "1.0"));
    }
}
