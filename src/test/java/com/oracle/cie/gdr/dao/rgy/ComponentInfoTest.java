/*
 * Builds a ComponentInfo in memory and checks how adding and removing patches and targets treat
 * duplicates. It then saves the info in a registry, under a feature and a distribution, in a
 * temporary inventory. A Home opened on that folder must read back the same patches and targets.
 * Its installed component reference must report a recorded target as installed and any other
 * target as not installed. The distribution and feature set definitions are saved beside the
 * registry, under the names the registry records.
 */
package com.oracle.cie.gdr.dao.rgy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.pch.Patch;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.helpers.RegistryHelper;
import com.oracle.cie.gdr.selection.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComponentInfoTest
{
    @TempDir
    File _tmp;

    /**
     * Every patch gets the same install date, so the test can check that the date survives both
     * adding and the round trip.
     */
    private static Patch patch(final String id)
    {
        final Patch patch = new Patch();
        patch.setPatchId(id);
        patch.setInstallDate("2026-12-01");
        return patch;
    }

    private static List<String> ids(final ComponentInfo info)
    {
        final List<String> ids = new ArrayList<String>();
        // Renders each patch as id:status, such as p1:installed, so order and duplicates show in
        // one list.
        info.getPatches().forEach(patch -> ids.add(patch.getPatchId() + ":" + patch.getStatus()));
        return ids;
    }

    private static List<String> qualifiers(final ComponentInfo info)
    {
        final List<String> qualifiers = new ArrayList<String>();
        // Renders each target as qualifier:symbol:location, so a LIB file map at lib gives
        // LIB@lib:LIB:lib.
        info.getTargets().forEach(target -> qualifiers.add(target.getReferenceQualifier() + ":" + target.getSymbol()
                                                           + ":" + target.getLocation()));
        return qualifiers;
    }

    @Test
    void recordsPatchesAndTargetsThatANewHomeReadsBack() throws Exception
    {
        final ComponentInfo info = new ComponentInfo(null, "c1", "1.0");
        info.addPatch(patch("p1"));
        assertEquals("2026-12-01", info.getPatches().get(0).getInstallDate());
        // With true, p1 is already present and is skipped, so only p2 is added, giving p1, p2; the
        // first p2's install date is kept.
        info.addPatches(List.of(patch("p1"), patch("p2")), true);
        assertEquals(List.of("p1:installed", "p2:installed"), ids(info));
        assertEquals("2026-12-01", info.getPatches().get(1).getInstallDate());
        // With false there is no duplicate check: p2 is appended again, giving three entries.
        info.addPatches(List.of(patch("p2")), false);
        assertEquals(List.of("p1:installed", "p2:installed", "p2:installed"), ids(info));
        // Removing a patch that is not there changes nothing.
        info.removePatches(List.of(patch("p9")));
        assertEquals(3, info.getPatches().size());
        // Removing p2 drops one of its two entries, leaving p1, p2.
        info.removePatches(List.of(patch("p2")));
        assertEquals(List.of("p1:installed", "p2:installed"), ids(info));

        final Component component = new Component();
        component.setName("c1");
        component.setVersion("1.0");
        final FileMap fileMap = new FileMap();
        fileMap.setSymbol("LIB");
        final ComponentTarget lib = new ComponentTarget(component, fileMap, "lib");
        final ComponentTarget ext = new ComponentTarget(component, fileMap, "ext");
        info.addTarget(lib);
        // As with patches, true skips lib because it was already added.
        info.addTargets(List.of(lib, ext), true);
        assertEquals(List.of("LIB@lib:LIB:lib", "LIB@ext:LIB:ext"), qualifiers(info));
        // With false, ext is appended a second time. Removing a bin target that was never added
        // still leaves three, and removing ext drops one copy.
        info.addTargets(List.of(ext), false);
        info.removeTargets(List.of(new ComponentTarget(component, fileMap, "bin")));
        assertEquals(3, info.getTargets().size());
        info.removeTargets(List.of(ext));
        assertEquals(List.of("LIB@lib:LIB:lib", "LIB@ext:LIB:ext"), qualifiers(info));

        final File inventory = new File(_tmp, "inventory");
        final Distribution definition = new Distribution();
        definition.setName("D");
        definition.setVersion("1.0");
        DistributionHelper.getInstance().save(definition, new File(inventory, "distributions/D_1.0.xml"));
        FeatureSetHelper.getInstance().save(new FeatureSet("F", "1.0"), new File(inventory, "featuresets/F_1.0.xml"));
        final RegistryHelper helper = RegistryHelper.getInstance();
        // The registry nests the component in the feature and the feature in the distribution, and
        // it is saved to the file getRegistryFile picks for the inventory.
        final Registry registry = helper.createRegistry();
        final DistributionInfo distribution = new DistributionInfo(null, "D", "1.0");
        final FeatureInfo feature = new FeatureInfo(null, "F", "1.0");
        feature.addComponent(info);
        distribution.addFeature(feature);
        registry.addDistribution(distribution);
        helper.save(registry, helper.getRegistryFile(inventory));

        // Home is given the parent of the inventory folder, so it reads the registry saved under
        // _tmp/inventory.
        final Home home = new Home(_tmp);
        final ComponentInfo read = helper.getComponentInfo(
          helper.getFeatureInfo(helper.getDistributionInfo(home.getRegistry(), "D", "1.0").getFeatures(), "F", "1.0")
                .getComponents(), "c1", "1.0");
        assertEquals(List.of("p1:installed", "p2:installed"), ids(read));
        assertEquals("2026-12-01", read.getPatches().get(0).getInstallDate());
        assertEquals(List.of("LIB@lib:LIB:lib", "LIB@ext:LIB:ext"), qualifiers(read));
        final ComponentReference installed = home.getInstalledComponents().iterator().next();
        // Status is looked up by reference qualifier: LIB@lib was recorded, while LIB@bin never
        // was.
        assertEquals(Status.installed, installed.getComponentTargetStatus(lib.getReferenceQualifier()));
        assertEquals(Status.notinstalled, installed.getComponentTargetStatus("LIB@bin"));
    }
}
