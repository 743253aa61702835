/*
 * Exercises deinstallation on homes that TestHomes builds and writes into temporary folders. The
 * areas covered are deleting one component's files through DeInstallEngine and deciding from the
 * registry or an ini file whether a deinstall is forced. Also covered are forcing out every
 * installed version of a distribution, plus the ForcedDeInstaller lifecycle, patch removal,
 * registry locking, library targets and FeatureSetDeInstallationSession filtering. Helpers build
 * features whose components each own a folder, a file and a library; they also add one patch per
 * component and create a deinstaller for chosen features. Two tests start a second JVM, one
 * running main to watch shutdown-hook deletions and one running LockHolder to hold a file lock
 * from outside.
 */
package com.oracle.cie.gdr.deinstallation;

import com.oracle.cie.gdr.ComponentLoader;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.common.util.FileLockService;
import com.oracle.cie.gdr.DistributionLoader;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.TestHomes;
import com.oracle.cie.gdr.dao.cmn.QuickReference;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.cpd.Library;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.dei.DeInstallRefCount;
import com.oracle.cie.gdr.dao.dei.DeInstallRefTarget;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.pch.Patch;
import com.oracle.cie.gdr.dao.rgy.ComponentInfo;
import com.oracle.cie.gdr.dao.rgy.PatchInfo;
import com.oracle.cie.gdr.external.InstallType;
import com.oracle.cie.gdr.external.InstallerConfig;
import com.oracle.cie.gdr.helpers.DeInstallInfoHelper;
import com.oracle.cie.gdr.helpers.RegistryHelper;
import com.oracle.cie.gdr.installation.ReferenceCounter;
import com.oracle.cie.gdr.libraries.LibraryTargetHolder;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.session.DistributionSessionImpl;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.nextgen.common.ini.DefaultOraparamIni;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class DeInstallTest
{
    /** A feature of components each putting {@code <c>/} and {@code <c>/x.txt} in the home, with a library there. */
    private static FeatureSet feature(final TestHomes t, final String name, final String version,
                                      final String... components)
    {
        // Each component c gets a library Lc on the same HOME path c/x.txt that it installs, so
        // library targets can be checked per component.
        final Component[] made = new Component[components.length];
        for(int i = 0; i < components.length; i++)
        {
            made[i] = t.component(components[i], "1.0", TestHomes.HOME, components[i] + "/", components[i] + "/x.txt");
            final Library library = new Library();
            library.setName("L" + components[i]);
            library.setSymbol(TestHomes.HOME);
            library.setPath(components[i] + "/x.txt");
            made[i].setLibraries(List.of(library));
        }
        return t.feature(name, version, made);
    }

    /**
     * A bare component with only a name and version 1.0, used below to attach extra files to a
     * component.
     */
    private static Component owner(final String name)
    {
        final Component component = new Component();
        component.setName(name);
        component.setVersion("1.0");
        return component;
    }

    private static void patch(final TestHomes t, final String component)
    {
        final Patch patch = new Patch();
        // Patch ids are p plus the component name, so component a gets pa, recorded on that
        // component's 1.0 registry info.
        patch.setPatchId("p" + component);
        t.info(component, "1.0").addPatch(patch);
    }

    private static void write(final File file, final String text) throws Exception
    {
        // Creates missing parent folders, so nested paths such as a/sub/y.txt can be written.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    private static ForcedDeInstaller deInstaller(final File dir, final String dist, final String version,
                                                 final Reference... features) throws Exception
    {
        // createMixedReference reads the installed distribution and its features from the home.
        // The LinkedHashSet keeps the features in the order given.
        final Map<Distribution, Set<FeatureSet>> map = InstallerConfig.createMixedReference(dir, dist, version);
        return new ForcedDeInstaller(new FeatureSetDeInstallationSession(dir, map),
                                     new LinkedHashSet<Reference>(List.of(features)), true);
    }

    /** The component "a" of D 1.0 as a DEINSTALL load gives it. */
    private static Component loadA(final File dir) throws Exception
    {
        // Reads the installed D 1.0 back from disk and loads feature f in DEINSTALL mode; f holds
        // only a, so the first component is a.
        final Home home = new Home(dir);
        final DistributionTarget target = home.getInstalledDistribution("D", "1.0");
        return new ComponentLoader(home.getMetaDataHome(), new ServiceHolder(), Mode.DEINSTALL,
                                   target.getFeatureSet("f", "1.0"), target.getDirectoryMap(), null, null)
            .getComponents().iterator().next();
    }

    /** Run in a JVM of its own: deinstalls "a" of the home named with the shutdown hook enabled, prints what is left, exits. */
    public static void main(final String[] args) throws Exception
    {
        final File dir = new File(args[0]);
        // Unlike the in-process call in the test, this passes false. The printed flags then show
        // a/late.txt and boot/b.txt still present and a/x.txt gone, so the test expects true true
        // false; the first two files go only when the shutdown hook runs.
        DeInstallEngine.deInstallComponent(loadA(dir), null, dir.toPath(), false);
        System.out.print(new File(dir, "a/late.txt").exists() + " " + new File(dir, "boot/b.txt").exists() + " "
                         + new File(dir, "a/x.txt").exists());
    }

    /** Run in a JVM of its own: holds a lock on the file named, as another session would, until its input ends. */
    static final class LockHolder
    {
        public static void main(final String[] args) throws Exception
        {
            try(FileChannel channel = FileChannel.open(new File(args[0]).toPath(), StandardOpenOption.WRITE))
            {
                // The lock is held until System.in yields a byte or reaches its end, which the
                // parent causes by closing the child's input.
                channel.lock();
                // The parent waits for this line before touching the registries, so the lock is
                // sure to be held by then.
                System.out.println("locked");
                System.in.read();
            }
        }
    }

    private static String classPath(final Class<?> type) throws Exception
    {
        // The folder or jar the class was loaded from, used to build the child JVM's class path.
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    private static void filesOfA(final File dir) throws Exception
    {
        // Recreates a's files and the bootstrap file, which the first deinstall removed, for the
        // child JVM run.
        for(final String path : new String[] {"a/x.txt", "a/sub/y.txt", "a/late.txt", "boot/b.txt"})
        {
            write(new File(dir, path), path);
        }
    }

    @Test
    void deInstallComponentDeletesFilesThenFoldersAndLeavesDelayedOnesToTheHook(@TempDir final File dir)
      throws Exception
    {
        final TestHomes t = TestHomes.installed(dir);
        // Index 4 of the file list is a/late.txt, which gets the delayed-deinstall modifier.
        final Component a = t.component("a", "1.0", TestHomes.HOME, "a/", "a/sub/", "a/x.txt", "a/sub/y.txt", "a/late.txt");
        a.getFileMaps().get(0).getFiles().get(4).setModifiers(new String[] {FileTarget.DELAYED_DEINSTALL_MODIFIER});
        // The file map of a second component, boot, is marked bootstrap and then placed on a, so a
        // owns both file maps.
        final FileMap boot = t.component("boot", "1.0", TestHomes.HOME, "boot/", "boot/b.txt").getFileMaps().get(0);
        boot.setBootstrap(true);
        a.setFileMaps(List.of(a.getFileMaps().get(0), boot));
        t.install("D", "1.0", t.feature("f", "1.0", a));
        t.write();

        // With the last argument true, every file and folder of a goes at once, the delayed and
        // bootstrap ones included, leaving only the inventory folder.
        DeInstallEngine.deInstallComponent(loadA(dir), null, dir.toPath(), true);
        assertArrayEquals(new String[] {"inventory"}, dir.list());

        filesOfA(dir);
        // The child runs this class's main with both the test classes and the engine classes on
        // its class path.
        final Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                                                 classPath(DeInstallTest.class) + File.pathSeparator
                                                 + classPath(DeInstallEngine.class), DeInstallTest.class.getName(),
                                                 dir.getPath()).redirectErrorStream(true).start();
        final String out = new String(child.getInputStream().readAllBytes()).trim();
        // Exit code 0 shows main finished; if it did not, the child's output becomes the assertion
        // message.
        assertEquals(0, child.waitFor(), out);
        // Checks only the tail because the child's error stream is merged into the same output.
        assertTrue(out.endsWith("true true false"), out);
        // Once the child has exited, the delayed and bootstrap files are gone, and so is the
        // emptied a/sub folder.
        assertFalse(new File(dir, "a/late.txt").exists());
        assertFalse(new File(dir, "boot/b.txt").exists());
        assertFalse(new File(dir, "a/sub").exists());
    }

    @Test
    void forcedDeInstallFromTheIniFileOrTheDistributionInfo(@TempDir final File dir) throws Exception
    {
        final TestHomes t = TestHomes.installed(dir);
        t.install("D", "1.0", feature(t, "f", "1.0", "a"));
        t.install("E", "1.0", feature(t, "e", "1.0", "x"));
        // Gives D 1.0's distribution info the value true while E gets none. That is why d is
        // forced and e is not before any ini file is named.
        t.distributionInfo("D", "1.0", "true");
        t.write();
        final Home home = new Home(dir);
        final DistributionLoader d = new DistributionLoader(home, home.getMetaDataHome(),
            home.getInstalledDistribution("D", "1.0").getDistribution(), Mode.DEINSTALL);
        final DistributionLoader e = new DistributionLoader(home, home.getMetaDataHome(),
            home.getInstalledDistribution("E", "1.0").getDistribution(), Mode.DEINSTALL);
        final File ini = new File(dir, "oraparam.ini");
        try
        {
            assertTrue(ForcedDeInstall.isForcedDeInstall(d));
            assertFalse(ForcedDeInstall.isForcedDeInstall(e));
            // A null loader is not forced while no ini file is named.
            assertFalse(ForcedDeInstall.isForcedDeInstall(null));
            // Pointing the ini property at the file adds the ini as a second source; the finally
            // clears the property so later tests don't read it.
            System.setProperty(DefaultOraparamIni.INI_FILE_PROPERTY, ini.getPath());
            // The flag placed under a section other than the one the next write uses is ignored.
            write(ini, "[Oracle]\nX=1\n[Other]\nFORCE_DEINSTALL_DISTRIBUTION=true\n");
            assertFalse(ForcedDeInstall.isForcedDeInstall(e));
            // Comment lines and spaces around the equals sign are accepted, and the flag now
            // forces even e and a null loader.
            write(ini, "[Oracle]\n# comment\nFORCE_DEINSTALL_DISTRIBUTION = true\n");
            assertTrue(ForcedDeInstall.isForcedDeInstall(e));
            assertTrue(ForcedDeInstall.isForcedDeInstall(null));
        }
        finally
        {
            System.clearProperty(DefaultOraparamIni.INI_FILE_PROPERTY);
        }
    }

    @Test
    void forceDeInstallRemovesEveryInstalledVersionAndThenTheHome(@TempDir final File tmp) throws Exception
    {
        // The home is a subfolder, so the test can check that the folder itself is removed.
        final File dir = new File(tmp, "home");
        final TestHomes t = TestHomes.installed(dir);
        t.install("D", "1.0", feature(t, "f", "1.0", "a", "b"));
        t.install("D", "2.0", feature(t, "g", "2.0", "c", "d"));
        // Extra files are tied to feature f 1.0, which must go as well.
        t.extraFiles(new FeatureSet("f", "1.0"), "extra.txt");
        t.write();
        final Home home = new Home(dir);
        final DistributionSessionImpl session = new DistributionSessionImpl(home, home.getMetaDataHome(),
            home.getInstalledDistribution("D", "2.0").getDistribution(), Mode.DEINSTALL);
        final InstallType type = session.getDefaultInstallType();
        // Set beforehand so the final assertion can show that the session still holds the same
        // install type object afterwards.
        session.setInstallType(type);

        ForcedDeInstall.forceDeInstall(session);

        assertFalse(dir.exists(), "the home folder goes with the last feature");
        assertTrue(home.getInstalledDistributions().isEmpty());
        assertSame(type, session.getInstallType());
    }

    @Test
    void forceDeInstallKeepsAnotherDistribution(@TempDir final File dir) throws Exception
    {
        final TestHomes t = TestHomes.installed(dir);
        t.install("D", "1.0", feature(t, "f", "1.0", "a", "b"));
        t.install("D", "2.0", feature(t, "g", "2.0", "c", "d"));
        t.install("E", "1.0", feature(t, "e", "1.0", "x"));
        // Extra files are tied to owner components: a's file goes with D, while x's stays with E.
        t.extraFiles(owner("a"), "extra.txt");
        t.extraFiles(owner("x"), "keep.txt");
        // A shared count of 3 with two targets of a. Only HOME@ matches a's file map, so the count
        // is expected to drop by that target's 2, from 3 to 1.
        final DeInstallRefCount shared = new DeInstallRefCount(null, "shared", 3);
        shared.addTarget(new DeInstallRefTarget(null, "a", "1.0", "HOME@", 2));
        shared.addTarget(new DeInstallRefTarget(null, "a", "1.0", "LIB@lib", 1));
        t.getDeInstallInfo().addRefCount(shared);
        t.write();
        final Home home = new Home(dir);
        final DistributionSessionImpl session = new DistributionSessionImpl(home, home.getMetaDataHome(),
            home.getInstalledDistribution("D", "1.0").getDistribution(), Mode.DEINSTALL);

        ForcedDeInstall.forceDeInstall(session);

        final File inv = new File(dir, "inventory");
        for(final String c : new String[] {"a", "b", "c", "d"})
        {
            assertFalse(new File(dir, c).exists(), c);
            assertFalse(new File(inv, "components/" + c).exists(), c);
            // The per-component reference count files go too; x's is checked at the end to stay.
            assertFalse(ReferenceCounter.getReferenceCountFile(dir, ReferenceCounter.RefType.components, c, "1.0", null)
                                        .exists(), c);
        }
        assertFalse(new File(dir, "extra.txt").exists());
        assertFalse(new File(inv, "featuresets/f_1.0.xml").exists());
        assertFalse(new File(inv, "featuresets/g_2.0.xml").exists());
        assertFalse(new File(inv, "distributions/D_1.0.xml").exists());
        assertFalse(new File(inv, "distributions/D_2.0.xml").exists());
        assertFalse(new File(inv, "refcount/featuresets/f_1.0").exists());
        final String registry = Files.readString(new File(inv, "registry.xml").toPath());
        // The saved registry text must no longer name D or a in quotes.
        assertFalse(registry.contains("\"D\""), registry);
        assertFalse(registry.contains("\"a\""), registry);
        // A fresh Home reads the saved state from disk rather than reusing the session's view.
        final Home reread = new Home(dir);
        assertEquals(1, reread.getInstalledDistributions().size());
        assertNotNull(reread.getInstalledDistribution("E", "1.0"));
        assertTrue(new File(dir, "x/x.txt").exists());
        assertTrue(new File(dir, "keep.txt").exists());
        assertTrue(new File(inv, "components/x/1.0/compDef.xml").exists());
        assertTrue(new File(inv, "featuresets/e_1.0.xml").exists());
        assertEquals(1, DeInstallInfoHelper.getInstance().getDeInstallInfo(new File(inv, "deinstall/deinstall.xml"))
                                           .getRefCounts().get(0).getCount(), "lowered by a's only target");
        assertTrue(ReferenceCounter.getReferenceCountFile(dir, ReferenceCounter.RefType.components, "x", "1.0", null).exists());
    }

    @Test
    void forceDeInstallGoesOnPastASharedComponentItRemovedEarlier(@TempDir final File dir) throws Exception
    {
        final TestHomes t = TestHomes.installed(dir);
        // core sits in all three distributions. After demo 1.0 removes it, demo 2.0 meets core
        // again, and the forced run must carry on rather than fail.
        t.install("demo", "1.0", feature(t, "base", "1.0", "core", "core1"));
        t.install("demo", "2.0", feature(t, "base", "2.0", "core", "core2"));
        t.install("other", "1.0", feature(t, "o", "1.0", "x", "core"));
        t.write();
        Home home = new Home(dir);
        ForcedDeInstall.forceDeInstall(new DistributionSessionImpl(home, home.getMetaDataHome(),
            home.getInstalledDistribution("demo", "1.0").getDistribution(), Mode.DEINSTALL));

        for(final String c : new String[] {"core", "core1", "core2"})
        {
            assertFalse(new File(dir, c).exists(), c);
        }
        home = new Home(dir);
        assertEquals(1, home.getInstalledDistributions().size());
        assertNotNull(home.getInstalledDistribution("other", "1.0"));
        // Forcing out the last distribution removes the home folder as well.
        ForcedDeInstall.forceDeInstall(new DistributionSessionImpl(home, home.getMetaDataHome(),
            home.getInstalledDistribution("other", "1.0").getDistribution(), Mode.DEINSTALL));
        assertFalse(dir.exists());
    }

    @Test
    void lifecycleIsEnforced(@TempDir final File dir) throws Exception
    {
        final TestHomes t = TestHomes.installed(dir);
        t.install("D", "1.0", feature(t, "f", "1.0", "a", "b"));
        t.write();
        // Asking for no features, or for a feature version that is not installed, is rejected when
        // the deinstaller is built.
        assertThrows(GdrException.class, () -> deInstaller(dir, "D", "1.0"));
        assertThrows(GdrException.class, () -> deInstaller(dir, "D", "1.0", new QuickReference("f", "2.0")));
        final ForcedDeInstaller deInstaller = deInstaller(dir, "D", "1.0", new QuickReference("f", "1.0"));
        final FeatureSet feature = deInstaller.getSelectedFeatures().iterator().next();
        final Component component = deInstaller.getComponents().iterator().next();
        // The order is start deinstall, start feature, start component, then the completes; each
        // check here tries a step out of order and expects GdrException.
        assertThrows(GdrException.class, () -> deInstaller.completeFeatureDeInstall(feature));
        assertThrows(GdrException.class, () -> deInstaller.completeDeInstall());
        deInstaller.startDeInstall();
        // Starting returns true the first time, and a second start of the same feature or
        // component throws.
        assertTrue(deInstaller.startFeatureDeInstall(feature));
        assertThrows(GdrException.class, () -> deInstaller.startFeatureDeInstall(feature));
        assertThrows(GdrException.class, () -> deInstaller.completeComponentDeInstall(component));
        assertTrue(deInstaller.startComponentDeInstall(component));
        assertThrows(GdrException.class, () -> deInstaller.startComponentDeInstall(component));
        // A feature may complete while its component is still open, but the whole deinstall may
        // not.
        deInstaller.completeFeatureDeInstall(feature);
        assertThrows(GdrException.class, () -> deInstaller.completeDeInstall());
        deInstaller.completeComponentDeInstall(component);
        deInstaller.completeDeInstall();
        // Once completed, the deinstaller cannot be started again.
        assertThrows(GdrException.class, () -> deInstaller.startDeInstall());
    }

    @Test
    void deinstallPatchesDropsOnlyThatComponentsPatches(@TempDir final File dir) throws Exception
    {
        final TestHomes t = TestHomes.installed(dir);
        t.install("D", "1.0", feature(t, "f", "1.0", "a", "b"));
        patch(t, "a");
        patch(t, "b");
        t.write();
        final ForcedDeInstaller deInstaller = deInstaller(dir, "D", "1.0", new QuickReference("f", "1.0"));
        deInstaller.startDeInstall();
        // startDeInstall creates the pre-registry file, and deinstallPatches removes it again.
        assertTrue(deInstaller.getPreRegistryFile().exists());
        final Component a = deInstaller.getComponents().iterator().next();

        // Only a's patch pa is dropped; b keeps pb, and a's files stay in place.
        assertTrue(deInstaller.deinstallPatches(a));

        assertFalse(deInstaller.getPreRegistryFile().exists());
        final Home home = new Home(dir);
        final List<String> installedPatches = new ArrayList<String>();
        for(final ComponentInfo info : RegistryHelper.getInstance().getFeatureInfo(RegistryHelper.getInstance()
              .getDistributionInfo(home.getRegistry(), "D", "1.0").getFeatures(), "f", "1.0").getComponents())
        {
            for(final PatchInfo patch : info.getPatches())
            {
                // Counts only patches still marked installed, so a dropped patch still listed with
                // another status doesn't count.
                if(patch.getStatus().isInstalled())
                {
                    installedPatches.add(patch.getPatchId());
                }
            }
        }
        assertEquals(List.of("pb"), installedPatches);
        assertTrue(new File(dir, "a/x.txt").exists());
    }

    @Test
    void aFailedStepLeavesNoLockOnTheRegistries(@TempDir final File dir) throws Exception
    {
        final TestHomes t = TestHomes.installed(dir);
        t.install("D", "1.0", feature(t, "f", "1.0", "a"));
        patch(t, "a");
        t.write();
        final ForcedDeInstaller deInstaller = deInstaller(dir, "D", "1.0", new QuickReference("f", "1.0"));
        final File pre = deInstaller.getPreRegistryFile();
        final File registry = deInstaller.getRegistryFile();
        // A truncated pre-registry makes startDeInstall fail, and the test then checks that no
        // lock on that file is left behind.
        write(pre, "<registry");
        assertThrows(GdrException.class, () -> deInstaller.startDeInstall());
        assertNull(FileLockService.getRandomAccessFile(pre));
        pre.delete();
        deInstaller.startDeInstall();
        final Component a = deInstaller.getComponents().iterator().next();

        // Java file locks are held per JVM, so the lock has to come from another process to block
        // the deinstaller.
        final Process other = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                                                 classPath(DeInstallTest.class), LockHolder.class.getName(),
                                                 pre.getPath()).redirectErrorStream(true).start();
        try
        {
            assertEquals("locked", new BufferedReader(new InputStreamReader(other.getInputStream())).readLine());
            // While the pre-registry is locked from outside, completing and dropping patches both
            // fail and leave no lock on the registry file.
            assertThrows(GdrException.class, () -> deInstaller.completeDeInstall());
            assertNull(FileLockService.getRandomAccessFile(registry));
            assertThrows(GdrException.class, () -> deInstaller.deinstallPatches(a));
            assertNull(FileLockService.getRandomAccessFile(registry));
        }
        finally
        {
            // Closing the child's input ends its read, so it releases the lock and exits; this
            // runs in finally so the child never lingers.
            other.getOutputStream().close();
            other.waitFor();
        }
        // With the lock released, the same call now succeeds.
        assertTrue(deInstaller.deinstallPatches(a));
    }

    @Test
    void libraryTargetsOfTheSelectedFeatures(@TempDir final File dir) throws Exception
    {
        final TestHomes t = TestHomes.installed(dir);
        t.install("D", "1.0", feature(t, "f", "1.0", "a", "b"));
        t.write();
        final Map<FeatureSet, LibraryTargetHolder> targets =
            deInstaller(dir, "D", "1.0", new QuickReference("f", "1.0")).getLibraryTargets();

        final LibraryTargetHolder holder = targets.get(new FeatureSet("f", "1.0"));
        final List<String> found = new ArrayList<String>();
        for(final Map.Entry<Library, List<ComponentTarget>> entry : holder.getLibraryTargets().entrySet())
        {
            for(final ComponentTarget target : entry.getValue())
            {
                // Renders library:component@location; the location is empty here, giving La:a@.
                found.add(entry.getKey().getName() + ":" + target.getComponent().getName() + "@" + target.getLocation());
            }
        }
        assertEquals(List.of("La:a@", "Lb:b@"), found);
    }

    @Test
    void featureSetSessionKeepsOnlyInstalledFeaturesAskedFor(@TempDir final File dir) throws Exception
    {
        final TestHomes t = TestHomes.installed(dir);
        t.install("D", "1.0", feature(t, "f", "1.0", "a", "b"));
        t.install("E", "1.0", feature(t, "e", "1.0", "x"));
        t.write();
        final Home home = new Home(dir);
        final Map<Distribution, Set<FeatureSet>> map = InstallerConfig.createMixedReference(dir, "E", "1.0");
        map.putAll(InstallerConfig.createMixedReference(dir, "D", "1.0"));
        // Adds a feature zz that is not installed, which the session must drop.
        map.get(home.getInstalledDistribution("D", "1.0").getDistribution()).add(new FeatureSet("zz", "1.0"));

        final FeatureSetDeInstallationSession session = new FeatureSetDeInstallationSession(dir, map);

        // Only installed features that were asked for remain: zz is gone and f stays.
        assertEquals(Set.of(new FeatureSet("f", "1.0")),
                     session.getFeatureSetSessionMap().get(home.getInstalledDistribution("D", "1.0").getDistribution()));
        // The single loader reported belongs to E, whose map was created first;
        // getDistributionLoaders still holds a loader for both distributions.
        assertEquals("E", session.getDistributionLoader().getDistributionName());
        assertEquals(2, session.getDistributionLoaders().size());
        assertEquals(Set.of(new FeatureSet("f", "1.0"), new FeatureSet("e", "1.0")), session.getSelectedFeatures());
    }
}
