/*
 * Writes one feature-set definition to featuresets/fs_1.0.xml before each test, parses it through
 * FeatureSetHelper, and checks how FeatureSet exposes it. The tests cover the definition's parts:
 * component references spread over repeated components elements, libraries, compatibility, poms
 * and the dependency. They also cover localized names from a resource bundle, replacing references
 * so the change survives a save, copying flags from a FeatureSetReference, and turning a location
 * URL into a file. Each test gets its own temporary folder and a freshly parsed _fs, so changes
 * made in one test never reach another.
 */
package com.oracle.cie.gdr.dao.ftr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfo;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FeatureSetTest
{
    /**
     * The two components elements are deliberate: getComponents counts the elements, while
     * getComponentReferences merges their references in order. display-name-key has an entry in
     * the test bundle; description-key does not.
     */
    private static final String DEF = """
        <feature-set-def xmlns="urn:test" name="fs" version="1.0" display-name="Core" display-name-key="fs.name"
                         description="Core files" description-key="fs.missing">
          <components><component-ref name="c1" version="1.0"/><component-ref name="c2" version="1.0"/></components>
          <libraries><library name="lib" version="3"/></libraries>
          <components><component-ref name="c3" version="2.0"/></components>
          <compatibility><feature name="old" version="0.9"/></compatibility>
          <dependencies id="own"/>
          <pom group="g1"/><pom group="g2"/>
          <default-pom-override group="over"/>
        </feature-set-def>
        """;

    @TempDir
    Path _dir;

    private FeatureSet _fs;

    @BeforeEach
    void readDefinition() throws Exception
    {
        Files.createDirectories(_dir.resolve("featuresets"));
        Files.writeString(_dir.resolve("featuresets/fs_1.0.xml"), DEF);
        _fs = FeatureSetHelper.getInstance().getFeatureSet(_dir.toFile(), "fs", "1.0");
    }

    @Test
    void definitionParts() throws Exception
    {
        // Two components elements yield three references, taken in document order.
        assertEquals(2, _fs.getComponents().size());
        assertEquals(List.of("c1 1.0", "c2 1.0", "c3 2.0"), names(_fs.getComponentReferences()));
        assertEquals(List.of("lib 3"), names(_fs.getLibraries()));
        assertEquals(List.of("old 0.9"), names(_fs.getCompatibleFeatures()));
        assertEquals(List.of("g1", "g2"),
                     _fs.getPoms().stream().map(p -> p.getStringAttribute("group")).collect(Collectors.toList()));
        assertEquals("over", _fs.getDefaultPomOverride().getStringAttribute("group"));

        assertEquals("own", _fs.getDependency().getStringAttribute("id"));
        // Setting a dependency object replaces what getDependency returns, so the id own from the
        // file gives way to set.
        final FeatureSetDependency dependency = new FeatureSetDependency("fs", "1.0");
        dependency.getDependency(true).setAttribute("id", "set");
        _fs.setFeatureSetDependency(dependency);
        assertEquals("set", _fs.getDependency().getStringAttribute("id"));

        assertEquals("Core", _fs.getLocalizedDisplayName());
        Files.writeString(_dir.resolve("fsbundle.properties"), "fs.name=Noyau\n");
        // A null parent loader keeps the bundle lookup confined to the temporary folder.
        try(URLClassLoader loader = new URLClassLoader(new URL[] {_dir.toUri().toURL()}, null))
        {
            _fs.setResourceBundleInfo(new ResourceBundleInfo("fsbundle", loader));
            // The display-name key is found, so the bundle text wins; the description key is
            // missing, so the description falls back to the plain attribute.
            assertEquals("Noyau", _fs.getLocalizedDisplayName());
            assertEquals("Core files", _fs.getLocalizedDescription());
            _fs.setResourceBundleInfo(new ResourceBundleInfo("nosuchbundle", loader));
            // A bundle that cannot be found falls back to the display-name attribute instead of
            // failing.
            assertEquals("Core", _fs.getLocalizedDisplayName());
        }
    }

    @Test
    void referencesAndFlags() throws Exception
    {
        assertEquals(3, _fs.getComponentReferences().size());
        _fs.setComponentReferences(List.of(new ComponentReference("c9", "9.0")));
        // After the replacement, the single reference sits in one components element.
        assertEquals(1, _fs.getComponents().size());
        assertEquals(List.of("c9 9.0"), names(_fs.getComponentReferences()));
        // Saving over the same file and reading it again shows the new reference list persists and
        // the libraries are kept.
        FeatureSetHelper.getInstance().save(_fs.getDataHandler(), _dir.resolve("featuresets/fs_1.0.xml").toFile());
        final FeatureSet read = FeatureSetHelper.getInstance().getFeatureSet(_dir.toFile(), "fs", "1.0");
        assertEquals(List.of("c9 9.0"), names(read.getComponentReferences()));
        assertEquals(List.of("lib 3"), names(read.getLibraries()));

        final FeatureSetReference ref = new FeatureSetReference("fs", "1.0");
        ref.setAttribute("visible", true);
        ref.setAttribute("required", true);
        ref.setAttribute("generic", false);
        ref.setSelected(true);
        // Copies visible, required, generic and selected from the reference onto the feature set;
        // external is never set and stays false.
        _fs.setFeatureRefAttributes(ref);
        assertTrue(_fs.isVisible() && _fs.isRequired() && _fs.isSelected());
        assertFalse(_fs.isExternal() || _fs.isGeneric());
    }

    @Test
    void locations() throws Exception
    {
        final File file = _dir.resolve("featuresets/fs_1.0.xml").toFile();
        final File jar = _dir.resolve("meta.jar").toFile();
        final URL inJar = URI.create("jar:" + jar.toURI() + "!/featuresets/fs_1.0.xml").toURL();
        final URL http = URI.create("http://host/fs_1.0.xml").toURL();

        _fs.setFeatureSetLocation(file.toURI().toURL());
        assertEquals(file, _fs.getFeatureSetFileLocation());
        _fs.setFeatureSetLocation(inJar);
        // For a jar: URL, the file location is the jar itself, not the entry inside it.
        assertEquals(jar, _fs.getFeatureSetFileLocation());
        // Only file and jar URLs map to a file, so an http URL is rejected with GdrException;
        // FeatureSetDependencies below follows the same rule.
        assertThrows(GdrException.class, () -> _fs.setFeatureSetLocation(http));

        final FeatureSetDependencies dependencies = new FeatureSetDependencies("D", "1.0");
        dependencies.setFeatureSetDependenciesLocation(file.toURI().toURL());
        assertEquals(file, dependencies.getFeatureSetDependenciesFileLocation());
        dependencies.setFeatureSetDependenciesLocation(inJar);
        assertEquals(jar, dependencies.getFeatureSetDependenciesFileLocation());
        assertThrows(GdrException.class, () -> dependencies.setFeatureSetDependenciesLocation(http));
    }

    private static List<String> names(final List<? extends Reference> references)
    {
        // Relies on toString rendering name, a space, then version, such as c3 2.0.
        return references.stream().map(Reference::toString).collect(Collectors.toList());
    }
}
