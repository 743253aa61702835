/*
 * Checks the directory-map model in two ways. A distribution whose root mapping and sub-mappings
 * carry symbols is saved through DistributionHelper into a temporary folder and read back; the
 * result must give the same symbols, as both arrays and MappingSymbol lists, and must resolve
 * symbols to locations. A second test pins that Mapping equality and hash codes follow only the
 * directory, not symbols or mode.
 */
package com.oracle.cie.gdr.dao.dbd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.gdr.helpers.DistributionHelper;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MappingTest
{
    @TempDir
    Path _dir;

    @Test
    void symbolsSurviveSaveAndRead() throws Exception
    {
        final RootMapping root = new RootMapping();
        root.setSymbols(List.of(root.getMappingSymbol("HOME", false), root.getMappingSymbol("ORACLE_HOME", false)));
        final Mapping lib = new Mapping("lib");
        lib.setSymbols(new String[] {"LIB", "JARS"});
        final DirectoryMap map = new DirectoryMap();
        map.setName("main");
        map.setRootMapping(root);
        map.setMappings(List.of(lib, new Mapping("bin")));
        final Distribution distribution = new Distribution();
        distribution.setName("D");
        distribution.setVersion("1.0");
        distribution.setDirectoryMap(map);
        // The path must be distributions/<name>_<version>.xml so that getDistribution(dir, "D",
        // "1.0") finds the file.
        DistributionHelper.getInstance().save(distribution.getDataHandler(),
                                              _dir.resolve("distributions/D_1.0.xml").toFile());

        final DirectoryMap read = DistributionHelper.getInstance().getDistribution(_dir.toFile(), "D", "1.0")
                                                    .getDirectoryMap();
        assertArrayEquals(new String[] {"HOME", "ORACLE_HOME"}, read.getRootMapping().getSymbols());
        assertEquals(List.of("HOME", "ORACLE_HOME"), symbols(read.getRootMapping()));
        final List<Mapping> mappings = read.getMappings();
        assertArrayEquals(new String[] {"LIB", "JARS"}, mappings.get(0).getSymbols());
        assertEquals(List.of("LIB", "JARS"), symbols(mappings.get(0)));
        // A mapping saved without symbols reads back with null symbols but an empty, non-null
        // symbol list.
        assertNull(mappings.get(1).getSymbols());
        assertTrue(mappings.get(1).getMappingSymbols().isEmpty());
        // Each mapping read back knows the name of the directory map that holds it.
        assertEquals("main", mappings.get(0).getDirectoryMapName());

        final File home = new File("home");
        // A root symbol resolves to the home itself, and a sub-mapping symbol to home plus its
        // directory, so JARS gives home/lib. An unknown symbol such as BIN gives null.
        assertEquals(home, read.getLocation("ORACLE_HOME", home));
        assertEquals(new File(home, "lib"), read.getLocation("JARS", home));
        assertNull(read.getLocation("BIN", home));
    }

    @Test
    void equalityFollowsDirectory()
    {
        final Mapping lib = new Mapping("lib");
        lib.setSymbols(new String[] {"LIB"});
        lib.setMode("755");
        // Symbols and mode differ, yet the mappings are equal, so only the directory counts.
        assertEquals(new Mapping("lib"), lib);
        assertEquals(new Mapping("lib").hashCode(), lib.hashCode());
        assertNotEquals(new Mapping("bin"), lib);
        assertNotEquals(lib, new RootMapping());
        // Sets built in different orders compare equal, which relies on the matching hash codes.
        assertEquals(Set.of(lib, new Mapping("bin")), Set.of(new Mapping("bin"), new Mapping("lib")));
        // Two mappings with no directory at all are still equal.
        assertEquals(new Mapping(), new Mapping());
    }

    private static List<String> symbols(final RootMapping mapping)
    {
        return mapping.getMappingSymbols().stream().map(MappingSymbol::getSymbol).collect(Collectors.toList());
    }
}
