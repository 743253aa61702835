/*
 * Drives RegistryHelper through one RandomAccessFile opened for read and write. An empty file
 * reads as an empty registry; a registry mixing installed and notinstalled entries is built, two
 * sessions are numbered, and the file is saved, pruned with removeNotInstalled, saved again and
 * read back. The read-back checks that only installed entries survive and that session ids, modes
 * and original versions persist.
 */
package com.oracle.cie.gdr.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.pch.Patch;
import com.oracle.cie.gdr.dao.rgy.ComponentInfo;
import com.oracle.cie.gdr.dao.rgy.DistributionInfo;
import com.oracle.cie.gdr.dao.rgy.FeatureInfo;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.dao.rgy.SessionInfo;
import com.oracle.cie.gdr.selection.Status;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegistryHelperTest
{
    @TempDir
    File _tmp;

    @Test
    void sessionsStatusesAndPruningSurviveALockedFile() throws Exception
    {
        final RegistryHelper helper = RegistryHelper.getInstance();
        final File file = new File(_tmp, "registry.xml");
        try(RandomAccessFile raf = new RandomAccessFile(file, "rw"))
        {
            // The file was just created and is empty, yet getRegistry returns a registry with no
            // distributions instead of failing.
            final Registry registry = helper.getRegistry(raf);
            assertTrue(registry.getDistributions().isEmpty());
            final DistributionInfo kept = new DistributionInfo(null, "D", "2.0");
            kept.setOriginalVersion("1.0");
            final FeatureInfo gone = new FeatureInfo(null, "F", "1.0");
            gone.setStatus(Status.notinstalled);
            final FeatureInfo feature = new FeatureInfo(null, "G", "1.0");
            final ComponentInfo component = new ComponentInfo(null, "c", "1.0");
            final Patch patch = new Patch();
            patch.setPatchId("p");
            component.addPatch(patch);
            // The status is set through the list the component holds, so the change reaches the
            // patch that removeNotInstalled later drops.
            component.getPatches().get(0).setStatus(Status.notinstalled);
            feature.addComponent(component);
            kept.addFeature(gone);
            kept.addFeature(feature);
            registry.addDistribution(kept);
            final DistributionInfo removed = new DistributionInfo(null, "E", "1.0");
            removed.setStatus(Status.notinstalled);
            registry.addDistribution(removed);

            final SessionInfo first = helper.getRegistrySession(registry, Mode.INSTALL);
            final SessionInfo second = helper.getRegistrySession(registry, Mode.DEINSTALL);
            // Session ids come in sequence from the registry, and read.getSessions later gives
            // "2", the last id issued.
            assertEquals(List.of("1", "2"), List.of(first.getId(), second.getId()));
            kept.addSession(second);
            feature.addSession(second);
            helper.save(registry, raf);
            // Pruning drops E, F and patch p; the second save writes the smaller registry over the
            // first in the same file, and the read-back shows none of the pruned entries.
            helper.removeNotInstalled(registry);
            helper.save(registry, raf);

            final Registry read = helper.getRegistry(raf);
            assertEquals("2", read.getSessions());
            final DistributionInfo d = read.getDistributions().get(0);
            assertEquals(1, read.getDistributions().size());
            assertEquals("1.0", d.getOriginalVersion());
            assertEquals(Mode.DEINSTALL, d.getSessions().get(0).getMode());
            final FeatureInfo g = helper.getFeatureInfo(d.getFeatures(), "G", "1.0");
            assertEquals(List.of(g), d.getFeatures());
            // G only had a version set, yet its original version reads back as 1.0.
            assertEquals("1.0", g.getOriginalVersion());
            assertEquals("2", g.getSessions().get(0).getId());
            assertTrue(g.getComponents().get(0).getPatches().isEmpty());
        }
    }
}
