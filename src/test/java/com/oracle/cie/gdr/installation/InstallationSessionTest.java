/*
 * Tests installation sessions over ship and home directories built under a temporary folder.
 * InstallationSession is checked for locating the ship home, validating the install home, install
 * types and mapping external features from an installer-info file. DistributionSessionImpl, made
 * by the session helper from a home, a metadata home and one distribution, is checked for feature
 * sizes, the states a selection sets on features and components, reselecting after reload, and
 * platform filtering of file maps. Selection states are read back through the component loader's
 * map of features to components.
 */
package com.oracle.cie.gdr.installation;

import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.TestHomes;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.nfo.ExternalFeatureReference;
import com.oracle.cie.gdr.external.InstallType;
import com.oracle.cie.gdr.external.InstallerConfig;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.InstallerInfoHelper;
import com.oracle.cie.gdr.session.DistributionSessionImpl;
import com.oracle.cie.gdr.utils.GdrException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.*;

class InstallationSessionTest
{
    @TempDir
    File _tmp;

    @Test
    void findsShipHomeAndKeepsInstallType() throws Exception
    {
        final File ship = new File(_tmp, "ship");
        final File home = new File(_tmp, "home");
        // The distributions directory is what makes ship acceptable; plain lacks it and is
        // rejected.
        new File(ship, DistributionHelper.DISTRIBUTIONS_DIR).mkdirs();
        final File plain = new File(_tmp, "plain");
        plain.mkdirs();
        assertThrows(GdrException.class, () -> new InstallationSession(plain, home, null, null, false));
        // Without ComponentHelper.LABEL_FILE the four-argument constructor fails, while false as
        // the fifth argument accepts the same directory.
        assertThrows(GdrException.class, () -> new InstallationSession(ship, home, null, null));
        assertEquals(ship, new InstallationSession(ship, home, null, null, false).getShipHomeDir());

        new File(ship, ComponentHelper.LABEL_FILE).createNewFile();
        final InstallationSession session = new InstallationSession(ship, home, Set.of(2000), Set.of(1));
        assertEquals(ship, session.getShipHomeDir());
        // Validation needs an install home: the same ship with a null home throws.
        session.validateInstallation();
        assertThrows(GdrException.class, () -> new InstallationSession(ship, null, null, null).validateInstallation());

        final InstallType defaultType = session.getDefaultInstallType();
        assertEquals(DistributionHelper.DEFAULT_INSTALL_TYPE, defaultType.getName());
        // With no install types defined, the default type is the only one offered, and none is
        // chosen until setInstallType is called.
        assertEquals(Set.of(defaultType), session.getInstallTypes());
        assertNull(session.getInstallType());
        session.setInstallType(defaultType);
        assertSame(defaultType, session.getInstallType());
        assertThrows(GdrException.class, () -> session.setAuxiliaryDirectoryMap("aux"));
    }

    @Test
    void mapsExternalFeaturesToTheirDistributions() throws Exception
    {
        final File ship = new File(_tmp, "ship");
        new File(ship, DistributionHelper.DISTRIBUTIONS_DIR).mkdirs();
        final InstallationSession session = new InstallationSession(ship, new File(_tmp, "home"), null, null, false);
        // Null, not an empty map, until installer info is set.
        assertNull(session.getExternalDistributions());

        session.setInstallerInfo(InstallerInfoHelper.getInstance().getInstallerInfo(installerInfo(
            "<external-deps><feature name='x' version='1.0'><distribution name='X' version='1.0'/>"
            + "<distribution name='X' version='2.0'/></feature><feature name='y' version='3'>"
            + "<distribution name='Y' version='3'/></feature></external-deps>")));
        // This installer info has only external-deps, so every size stays zero.
        assertEquals(0, session.getFeatureSize(InstallerConfig.createReference("x", "1.0")));
        assertEquals(0, session.getTotalInstallationSize());
        final Map<String, String> found = new TreeMap<String, String>();
        for(final Map.Entry<ExternalFeatureReference, List<Reference>> entry : session.getExternalDistributions().entrySet())
        {
            found.put(entry.getKey().toString(), entry.getValue().toString());
        }
        // Each external feature keeps its distributions in document order, so x 1.0 lists X 1.0
        // before X 2.0.
        assertEquals(Map.of("x 1.0", "[X 1.0, X 2.0]", "y 3", "[Y 3]"), found);
    }

    @Test
    void sizesComeFromInstallerInfoOncePerFeature() throws Exception
    {
        final DistributionSessionImpl session = distributionSession();
        // Before installer info is set, every feature size is 0.
        assertEquals(0, session.getFeatureSize(InstallerConfig.createReference("f", "1.0")));
        session.setInstallerInfo(InstallerInfoHelper.getInstance().getInstallerInfo(installerInfo(
            "<distribution name='D' version='1.0'><feature name='f' version='1.0' size='100'/>"
            + "<feature name='s' version='2.0' size='20'/><feature name='s' version='1.0' size='3'/></distribution>"
            + "<distribution name='E' version='1.0'><feature name='g' version='1.0' size='1000'/></distribution>")));
        assertEquals(100, session.getFeatureSize(InstallerConfig.createReference("f", "1.0")));
        // g is sized only under distribution E, and the session's distribution is D, so g reads 0.
        assertEquals(0, session.getFeatureSize(InstallerConfig.createReference("g", "1.0")));
        // The expected total is 100 + 20 + 3 = 123, the sizes of f 1.0, s 2.0 and s 1.0 under D;
        // g's 1000 never counts.
        session.setSelectedFeatures(refs("f", "1.0", "s", "2.0"));
        // selected f 1.0 and s 2.0, installed f 1.0 (counted once), s 1.0 and t 2.0 (no size)
        assertEquals(123, session.getTotalInstallationSize());
        assertEquals(2, session.getSelectedFeatures().size());
    }

    @Test
    void selectionSetsInstallationStatesAgainstTheHome() throws Exception
    {
        final DistributionSessionImpl session = distributionSession();
        final Home home = session.getHome();
        // Selecting loads each feature and its components through the component loader, whose map
        // keys must match the selection.
        session.setSelectedFeatures(refs("f", "1.0", "s", "2.0", "t", "1.0", "g", "1.0"));
        final Map<String, FeatureSet> features = new TreeMap<String, FeatureSet>();
        final Map<String, Component> components = new TreeMap<String, Component>();
        for(final Map.Entry<FeatureSet, java.util.Collection<Component>> entry
            : session.getComponentLoader().getComponentsMap().entrySet())
        {
            features.put(entry.getKey().getName(), entry.getKey());
            for(final Component component : entry.getValue())
            {
                components.put(component.getName(), component);
            }
        }
        assertEquals(features.keySet(), names(session.getSelectedFeatures()));
        assertEquals("[f, g, s, t]", features.keySet().toString());

        // Singleton s 2.0 replaces the installed s 1.0; the installed b has no counterpart in s
        // 2.0 and is marked removed, while a 2.0 replaces a 1.0.
        assertEquals("[s 1.0]", features.get("s").getReplaces().toString());
        assertEquals("[b 1.0]", features.get("s").getRemovedComponents().toString());
        assertEquals("[a 1.0]", components.get("a").getReplaces().toString());
        // Singleton t 1.0 is older than the installed t 2.0, so it is superseded, its component d
        // is omitted and the feature still counts as fully installed.
        assertEquals("t 2.0", features.get("t").getSuperseded().toString());
        assertTrue(components.get("d").isOmitted());
        assertTrue(features.get("t").isFullyInstalled());
        // c and f match installed versions exactly and count as fully installed; g and its x are
        // new to the home, and s is an upgrade, so they do not.
        assertTrue(components.get("c").isFullyInstalled());
        assertTrue(features.get("f").isFullyInstalled());
        assertFalse(components.get("x").isFullyInstalled());
        assertFalse(features.get("g").isFullyInstalled());
        assertFalse(features.get("s").isFullyInstalled());

        assertTrue(home.getRegistryFile().delete());
        // reload rereads the home in place: the Home object stays the same but now reflects the
        // deleted registry.
        session.reload();
        assertSame(home, session.getHome());
        assertTrue(home.getInstalledFeatures().isEmpty());

        assertTrue(new File(_tmp, "ship/" + ComponentHelper.getComponentPath("x", "1.0") + "/compDef.xml").delete());
        // Selection reads component definitions from the ship, so g fails once x's compDef.xml is
        // gone.
        assertThrows(GdrException.class, () -> session.setSelectedFeatures(refs("g", "1.0")));
    }

    @Test
    void aSelectionAfterReloadIsMadeAgainstTheHomeAsItIsNow() throws Exception
    {
        final File homeDir = new File(_tmp, "home");
        final TestHomes installed = TestHomes.installed(homeDir);
        installed.install("suite", "1.0", installed.feature("core", "1.0",
                          installed.component("core", "1.0", TestHomes.HOME, "core.txt"),
                          installed.component("core-legacy", "1.0", TestHomes.HOME, "legacy.txt")));
        installed.write();
        final File shipDir = new File(_tmp, "ship");
        final TestHomes ship = TestHomes.ship(shipDir);
        final FeatureSet core = ship.feature("core", "2.0", ship.component("core", "2.0", TestHomes.HOME, "core.txt"));
        core.setSingleton(true);
        ship.distribution("suite", "2.0", core);
        ship.write();
        final DistributionSessionImpl session = session(shipDir, "suite", "2.0", null);
        session.setSelectedFeatures(refs("core", "2.0"));
        // Against the installed core 1.0, the singleton core 2.0 replaces it and removes
        // core-legacy, which the new feature lacks.
        assertEquals("core notinstalled replaces [core 1.0] removes [core-legacy 1.0] full false; core false",
                     states(session));

        final TestHomes upgraded = TestHomes.installed(homeDir);
        upgraded.install("suite", "2.0", upgraded.feature("core", "2.0",
                         upgraded.component("core", "2.0", TestHomes.HOME, "core.txt")));
        upgraded.write();
        // After the home is rewritten at 2.0, reload followed by a new selection must give the
        // same states as a session created fresh over the upgraded home.
        session.reload();
        session.setSelectedFeatures(refs("core", "2.0"));
        final DistributionSessionImpl fresh = session(shipDir, "suite", "2.0", null);
        fresh.setSelectedFeatures(refs("core", "2.0"));
        assertEquals("core installed replaces null removes null full true; core true", states(fresh));
        assertEquals(states(fresh), states(session));
    }

    @Test
    void onlyTheFileMapsOfTheSessionsPlatformsAreLoaded() throws Exception
    {
        final TestHomes installed = TestHomes.installed(new File(_tmp, "home"));
        installed.install("P", "1.0", installed.feature("p", "1.0", installed.component("m", "1.0", TestHomes.HOME, "m.txt")));
        installed.write();
        final File shipDir = new File(_tmp, "ship");
        final TestHomes ship = TestHomes.ship(shipDir);
        final Component m = ship.component("m", "1.0", TestHomes.HOME, "m.txt");
        final Component other = ship.component("m9", "1.0", TestHomes.LIB, "m9.txt");
        // m's own file map is limited to platform 2000 and the map taken from m9 to 9999; with
        // platforms {2000} only the first becomes a component target.
        m.getFileMaps().get(0).setPlatform("2000");
        other.getFileMaps().get(0).setPlatform("9999");
        m.setFileMaps(List.of(m.getFileMaps().get(0), other.getFileMaps().get(0)));
        ship.distribution("P", "1.0", ship.feature("p", "1.0", m));
        ship.write();
        final DistributionSessionImpl session = session(shipDir, "P", "1.0", Set.of(2000));
        session.setSelectedFeatures(refs("p", "1.0"));
        final Component loaded = session.getComponentLoader().getComponents().iterator().next();
        assertEquals(1, loaded.getComponentTargets().size());
        assertEquals("HOME@", loaded.getComponentTargets().iterator().next().getReferenceQualifier());
        assertEquals("p installed replaces null removes null full true; m true", states(session));
    }

    private DistributionSessionImpl session(final File shipDir, final String name, final String version,
                                            final Set<Integer> platforms) throws Exception
    {
        // Every session uses the home under the temporary folder, the ship's metadata home and the
        // named distribution read from the ship, in INSTALL mode; the last argument is left null.
        return new DistributionSessionImpl(new Home(new File(_tmp, "home")),
                                           ComponentHelper.getInstance().findMetaDataHome(shipDir, true),
                                           DistributionHelper.getInstance().getDistribution(shipDir, name, version),
                                           Mode.INSTALL, platforms, null);
    }

    /** The states a selection gave each feature and its components. */
    private static String states(final DistributionSessionImpl session)
    {
        final StringBuilder states = new StringBuilder();
        for(final Map.Entry<FeatureSet, java.util.Collection<Component>> entry
            : session.getComponentLoader().getComponentsMap().entrySet())
        {
            final FeatureSet feature = entry.getKey();
            // One segment per feature, in map order: status, replaced references, removed
            // components and the fully-installed flag, then each component's name and flag after a
            // semicolon.
            states.append(feature.getName()).append(' ').append(feature.getStatus()).append(" replaces ")
                  .append(feature.getReplaces()).append(" removes ").append(feature.getRemovedComponents())
                  .append(" full ").append(feature.isFullyInstalled());
            for(final Component component : entry.getValue())
            {
                states.append("; ").append(component.getName()).append(' ').append(component.isFullyInstalled());
            }
        }
        return states.toString();
    }

    /**
     * Home: D 1.0 {f 1.0 {c 1.0}} and E 1.0 {s 1.0 {a 1.0, b 1.0}, t 2.0 {e 2.0}} installed. Ship: D 1.0 with
     * f 1.0 {c 1.0}, singletons s 2.0 {a 2.0} and t 1.0 {d 1.0}, and g 1.0 {x 1.0}.
     */
    private DistributionSessionImpl distributionSession() throws Exception
    {
        final TestHomes installed = TestHomes.installed(new File(_tmp, "home"));
        final Component c = installed.component("c", "1.0", TestHomes.LIB, "c.jar");
        installed.install("D", "1.0", installed.feature("f", "1.0", c));
        installed.install("E", "1.0",
                          installed.feature("s", "1.0", installed.component("a", "1.0", TestHomes.HOME, "a.txt"),
                                            installed.component("b", "1.0", TestHomes.HOME, "b.txt")),
                          installed.feature("t", "2.0", installed.component("e", "2.0", TestHomes.HOME, "e.txt")));
        installed.write();
        final File shipDir = new File(_tmp, "ship");
        final TestHomes ship = TestHomes.ship(shipDir);
        final FeatureSet s = ship.feature("s", "2.0", ship.component("a", "2.0", TestHomes.HOME, "a.txt"));
        final FeatureSet t = ship.feature("t", "1.0", ship.component("d", "1.0", TestHomes.HOME, "d.txt"));
        // The selection test expects these singletons to meet the installed s 1.0 and t 2.0, which
        // belong to E rather than D, and to replace or be superseded by them.
        s.setSingleton(true);
        t.setSingleton(true);
        ship.distribution("D", "1.0", ship.feature("f", "1.0", ship.component("c", "1.0", TestHomes.LIB, "c.jar")), s, t,
                          ship.feature("g", "1.0", ship.component("x", "1.0", TestHomes.HOME, "x.txt")));
        ship.write();
        return session(shipDir, "D", "1.0", null);
    }

    private static Set<Reference> refs(final String... namesAndVersions)
    {
        // A LinkedHashSet keeps the arguments' order; they must come in name, version pairs, since
        // an odd count makes i + 1 run past the end and throws ArrayIndexOutOfBoundsException.
        final Set<Reference> refs = new LinkedHashSet<Reference>();
        for(int i = 0; i < namesAndVersions.length; i += 2)
        {
            refs.add(InstallerConfig.createReference(namesAndVersions[i], namesAndVersions[i + 1]));
        }
        return refs;
    }

    private static Set<String> names(final Set<FeatureSet> features)
    {
        final Set<String> names = new java.util.TreeSet<String>();
        for(final FeatureSet feature : features)
        {
            names.add(feature.getName());
        }
        return names;
    }

    private File installerInfo(final String content) throws Exception
    {
        // Every call writes the same file, so each one overwrites the last; the root uses
        // InstallerInfoHelper.NAMESPACE so that helper's getInstallerInfo can read it.
        final File file = new File(_tmp, "installer-info.xml");
        Files.writeString(file.toPath(), "<installer-info xmlns='" + InstallerInfoHelper.NAMESPACE + "'>" + content
                                         + "</installer-info>");
        return file;
    }
}
