/*
 * Checks the installed-component view that InventoryFactory builds for a home. TestHomes writes a
 * home whose one feature holds three components, with patches recorded in the registry, and then
 * the definition of one component is deleted. Getters that read a component definition are
 * compared with what was set on it, while the component without a definition keeps its name and
 * version but throws InventoryException from definition-backed getters.
 */
package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.TestHomes;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.cpd.Library;
import com.oracle.cie.gdr.dao.cpd.Permission;
import com.oracle.cie.gdr.dao.cpd.Variable;
import com.oracle.cie.gdr.dao.rgy.PatchInfo;
import com.oracle.cie.gdr.external.InventoryException;
import com.oracle.cie.gdr.external.InventoryFactory;
import com.oracle.cie.gdr.external.Patch;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.selection.Status;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class ComponentImplTest
{
    @TempDir
    File _home;

    @Test
    void inventoryGivesInstalledComponentsFromTheirDefinitions() throws Exception
    {
        final TestHomes t = TestHomes.installed(_home);
        final Component a = t.component("a", "1.2.0.0", TestHomes.LIB, "a.jar");
        // t.component already gave a one file map under LIB; adding HOME and LIB makes three maps
        // over two symbols, which getSymbols later reports once each in first-seen order.
        final List<FileMap> fileMaps = a.getFileMaps();
        fileMaps.add(fileMap(TestHomes.HOME));
        fileMaps.add(fileMap(TestHomes.LIB));
        a.setFileMaps(fileMaps);
        a.setDescription("component a");
        a.setReplicable(true);
        final Permission permission = new Permission();
        permission.setPath("lib/a.jar");
        permission.setMode("0755");
        a.setPermissions(List.of(permission));
        final Variable variable = new Variable();
        variable.setName("A_HOME");
        variable.setValue("lib");
        a.setVariables(List.of(variable));
        final Library library = new Library();
        library.setName("a.lib");
        a.setLibraries(List.of(library));
        final Component b = t.component("b", "2.0", TestHomes.HOME, "b.txt");
        final Component gone = t.component("gone", "1.0", TestHomes.HOME, "g.txt");
        t.install("D", "1.0", t.feature("f", "1.0", a, b, gone));
        // Only p1 of a's two patches is installed, and getPatches later returns p1 alone, so
        // notinstalled patches are left out.
        t.info("a", "1.2.0.0").addPatch(patch("p1", Status.installed));
        t.info("a", "1.2.0.0").addPatch(patch("p2", Status.notinstalled));
        t.info("b", "2.0").addPatch(patch("p3", Status.installed));
        t.write();
        // Deleting gone's compDef.xml after writing leaves it in the registry but not in the
        // metadata, so the inventory still lists it.
        assertTrue(new File(t.getMetaDir(), ComponentHelper.getComponentPath("gone", "1.0") + "/compDef.xml").delete());

        final List<com.oracle.cie.gdr.external.Component> components =
          InventoryFactory.getOracleHomeInventory(_home).getInstalledComponents();
        assertEquals("[a 1.2.0.0, b 2.0, gone 1.0]", components.toString());
        final com.oracle.cie.gdr.external.Component ca = components.get(0);
        assertInstanceOf(ComponentImpl.class, ca);
        assertEquals("component a", ca.getDescription());
        assertTrue(ca.isReplicable());
        // b never had setReplicable called and reads false.
        assertFalse(components.get(1).isReplicable());
        assertEquals(Status.installed, ca.getStatus());
        assertEquals(3, ca.getFileMaps().size());
        assertArrayEquals(new String[] {TestHomes.LIB, TestHomes.HOME}, ca.getSymbols());
        assertEquals("lib/a.jar 0755", ca.getPermissions().get(0).getPath() + " " + ca.getPermissions().get(0).getMode());
        assertEquals("A_HOME=lib", ca.getVariables().get(0).getName() + "=" + ca.getVariables().get(0).getValue());
        // No version was set on the Library; the expected 1.2 goes with the component version
        // 1.2.0.0.
        assertEquals("a.lib 1.2", ca.getLibraries().get(0).getName() + " " + ca.getLibraries().get(0).getVersion());
        // Each symbol gives a product directory, LIB the lib folder under the home and HOME the
        // home itself, so b with only a HOME map yields just the home.
        assertEquals(Set.of(new File(_home, "lib"), _home), ca.getProductDirs());
        assertEquals(Set.of(_home), components.get(1).getProductDirs());
        assertEquals(List.of("p1"), ids(ca.getPatches()));
        assertEquals(List.of("p3"), ids(components.get(1).getPatches()));

        final com.oracle.cie.gdr.external.Component missing = components.get(2);
        // Definition-backed getters fail when called, not when the inventory is built, so the list
        // still holds all three components.
        assertThrows(InventoryException.class, missing::getDescription);
        assertThrows(InventoryException.class, missing::getFileMaps);
        assertEquals("gone", missing.getName());
        assertEquals("1.0", missing.getVersion());
    }

    private static FileMap fileMap(final String symbol)
    {
        final FileMap fileMap = new FileMap();
        fileMap.setSymbol(symbol);
        return fileMap;
    }

    private static PatchInfo patch(final String id, final Status status)
    {
        // The first constructor argument is left null; only the id and status matter here.
        final PatchInfo patch = new PatchInfo(null, id);
        patch.setStatus(status);
        return patch;
    }

    private static List<String> ids(final List<Patch> patches)
    {
        final List<String> ids = new ArrayList<String>();
        for(final Patch patch : patches)
        {
            ids.add(patch.getPatchId());
        }
        return ids;
    }
}
