/*
 * Handles component definitions for a metadata home. Definitions are located by name and version
 * under components/<name>/<version>/compDef.xml and loaded through GdrHelper. The richest loader
 * goes further. When the metadata home has a registry file, it adds the component's status from
 * that registry. When a service holder is given, it removes the file maps for platforms that
 * holder does not support. The class also deletes definition folders, builds the XML diff filter
 * for definitions and checks whether a folder qualifies as a ship home's metadata home. Instances
 * come only through getInstance.
 */
package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.xmldiff.XmlDiffTreeFilter;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.lbm.LabelMap;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Reads, writes and removes the component definitions of a metadata home
 * ({@code components/<name>/<version>/compDef.xml}), and finds metadata homes.
 */
public class ComponentHelper extends GdrHelper
{
    /**
     * Namespace passed to GdrHelper for loading and saving component definitions.
     */
    public static final String NAMESPACE = "urn:gdr:component";
    /**
     * Root element name used when a definition file is loaded.
     */
    public static final String COMPONENT = "component-def";
    public static final String COMPONENTS_DIR = "components";
    public static final String COMPDEF_FILE = "compDef.xml";
    /** The folder of an installed home, or of a component archive, that holds its metadata. */
    public static final String INSTALL_DIR = "inventory";
    /** The file that marks a ship home. */
    public static final String LABEL_FILE = "gdr.label";

    /**
     * Protected so that instances are obtained through getInstance, which passes this class and
     * the loader to GdrHelper.
     */
    protected ComponentHelper(final ClassLoader loader)
    {
        super(NAMESPACE, loader);
    }

    public static ComponentHelper getInstance()
    {
        return getInstance(null);
    }

    public static ComponentHelper getInstance(final ClassLoader loader)
    {
        return getInstance(ComponentHelper.class, loader);
    }

    public static String getInstallDir()
    {
        return INSTALL_DIR;
    }

    /** @return the version without its trailing {@code .0} parts: 12.2.1.0.0 gives 12.2.1 */
    public static String getShortenedVersion(final String version)
    {
        String shortened = version;
        while(shortened != null && shortened.endsWith(".0"))
        {
            shortened = shortened.substring(0, shortened.length() - 2);
        }
        return shortened;
    }

    /** @return the folder of a component's definition, relative to a metadata home */
    public static String getComponentPath(final String name, final String version)
    {
        // Always joined with forward slashes, and the version is used as given, not shortened. For
        // example, name foo and version 12.2.1.0.0 give components/foo/12.2.1.0.0.
        return COMPONENTS_DIR + "/" + name + "/" + version;
    }

    /** @return the component of that definition file, its location set */
    public Component getComponent(final File compDef) throws DataHandlerException
    {
        final Component component = new Component(load(COMPONENT, compDef));
        // The source file is recorded on the component so callers can tell which compDef.xml it
        // came from.
        component.setCompDefLocation(compDef);
        return component;
    }

    /** @return the component of that name and version in the metadata home */
    public Component getComponent(final File metaDataHome, final String name, final String version)
      throws FileNotFoundException, DataHandlerException
    {
        // The file is found through the metadata home's file locator service rather than as a
        // plain path, and the lookup may throw FileNotFoundException.
        return getComponent(getFileLocatorService(metaDataHome).getFile(getComponentPath(name, version), COMPDEF_FILE));
    }

    /**
     * @return the referenced component of the metadata home, with its status in the registry when the metadata home
     *         is an installed home's inventory; with a service holder, only the file maps of a platform it supports
     */
    public Component getComponent(final MetaDataHome metaDataHome, final LabelMap labelMap,
                                  final ComponentReference reference, final ServiceHolder serviceHolder,
                                  final Mode mode)
      throws FileNotFoundException, DataHandlerException
    {
        // The definition is read from the component metadata folder, while the registry is looked
        // up under the GDR metadata folder. These are separate arguments of MetaDataHome.
        final Component component = getComponent(metaDataHome.getComponentMetaDataHome(), reference.getName(),
                                                 reference.getVersion());
        final RegistryHelper registryHelper = RegistryHelper.getInstance(getClassLoader());
        final File registryFile = registryHelper.getRegistryFile(metaDataHome.getGdrMetaDataHome());
        // Without a registry file, the status stays as it was loaded from the definition.
        if(registryFile.isFile())
        {
            component.setStatus(registryHelper.getComponentStatus(registryHelper.getRegistry(registryFile),
                                                                  reference.getName(), reference.getVersion()));
        }
        if(serviceHolder != null)
        {
            final List<FileMap> fileMaps = component.getFileMaps();
            // The iterator's remove drops file maps whose platform the holder rejects. For
            // example, maps for two platforms with only one supported leave a single map.
            for(final Iterator<FileMap> it = fileMaps.iterator(); it.hasNext();)
            {
                if(!serviceHolder.isPlatformSupported(it.next().getPlatform()))
                {
                    it.remove();
                }
            }
            // Setting the list back makes the filtering take effect whether getFileMaps returned
            // the live list or a copy.
            component.setFileMaps(fileMaps);
        }
        return component;
    }

    /** Deletes the components' definition folders, and the folders left empty. */
    public void removeComponents(final Collection<Component> components, final File metaDataHome)
    {
        for(final Component component : components)
        {
            final File dir = new File(metaDataHome, getComponentPath(component.getName(), component.getVersion()));
            // Definition folders that are already gone are skipped without error.
            if(dir.exists())
            {
                delete(dir, metaDataHome);
            }
        }
    }

    /** @return the filter given, or a new one, leaving out the file maps: their payload travels in the delta carb */
    public XmlDiffTreeFilter getDefaultXmlDiffTreeFilter(final XmlDiffTreeFilter filter)
    {
        // A null filter gets a fresh one, and in either case the file-map element is excluded.
        return (filter != null ? filter : new XmlDiffTreeFilter()).excludeElement("file-map");
    }

    /**
     * @return the metadata home of a ship home: a folder holding {@code distributions/} or {@code featuresets/}, and
     *         the label file when it is required
     */
    public MetaDataHome findMetaDataHome(final File shipHome, final boolean labelRequired) throws GdrException
    {
        // Because && binds tighter than ||, this throws when shipHome is null or when neither the
        // distributions nor the featuresets folder exists. Either folder alone is enough.
        if(shipHome == null || !new File(shipHome, DistributionHelper.DISTRIBUTIONS_DIR).isDirectory()
           && !new File(shipHome, FeatureSetHelper.FEATURE_SETS_DIR).isDirectory())
        {
            throw new GdrException("No metadata home was found at " + shipHome);
        }
        // The label check runs only after the folder check passes, and only when the caller
        // requires it.
        if(labelRequired && !new File(shipHome, LABEL_FILE).isFile())
        {
            throw new GdrException("The ship home " + shipHome + " has no " + LABEL_FILE + " label file");
        }
        // The ship home is passed for both folder arguments, so the component and GDR metadata
        // resolve to the same folder.
        return new MetaDataHome(shipHome, shipHome, getClassLoader());
    }
}
