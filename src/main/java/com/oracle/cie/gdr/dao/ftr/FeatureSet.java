/*
 * Wraps a "feature-set-def" node. Name, version, display texts, flags, components, libraries,
 * compatibility, dependencies and POM data are read from and written to that node. Other state
 * lives only in fields: upgrade, supersede and replace links; removed components; status;
 * selection flags copied from a FeatureSetReference; file location; and resource bundle. Component
 * and library wrapper lists are cached on first read and dropped by their setters. Equality and
 * hashing use only name and version, and so do the hash sets that collect replaced feature sets.
 */
package com.oracle.cie.gdr.dao.ftr;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.DataHandlerHelper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.DependencyHolder;
import com.oracle.cie.dependency.dao.Dependency;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfo;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfoHolder;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.pom.PomArtifact;
import com.oracle.cie.gdr.dao.pom.PomFeaturesetDefinition;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.selection.Status;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class FeatureSet extends AbstractDataHandlerWrapper implements DependencyHolder, ResourceBundleInfoHolder 
{
	private boolean _dummy;
    private Status _status = Status.notinstalled;
    /**
     * Null until getComponents first runs; setComponents sets it back to null.
     */
    private List<Components> _cachedComponentWrappers;
    /**
     * Derived from _featureSetLocation by setFeatureSetLocation and never set on its own.
     */
    private File _featureSetFileLocation;
    private URL _featureSetLocation;
    
    private FeatureSet _superseded;
    private Collection<FeatureSet> _replaces;
    private Collection<Component> _removedComponents;
    private FeatureSet _upgrades;
    private FeatureSet _upgradesInHome;
    
    /**
     * When set, getDependency() takes its dependency from here instead of from the node's
     * "dependencies" element.
     */
    private FeatureSetDependency _featureSetDependency;
    private List<FeatureLibrary> _cachedFeatureLibraryWrappers;
    
    /**
     * These five flags are filled in from a FeatureSetReference by setFeatureRefAttributes. Until
     * then they default to false, except _generic, which defaults to true.
     */
    private boolean _external;
    private boolean _visible;
    private boolean _required;
    private boolean _selected;
    private boolean _generic = true;
    
    private boolean _isFullyInstalled;

    private ResourceBundleInfo _resourceBundleInfo;
    
    public FeatureSet(IDataHandler dataHandler)
    {
        super(dataHandler);
    }
    
    public FeatureSet()
    {
        this(FeatureSetHelper.getInstance().create("feature-set-def"));
    }

    public FeatureSet(final ClassLoader loader)
    {
        this(FeatureSetHelper.getInstance(loader).create("feature-set-def"));
    }

    /**
     * The display name starts out equal to the name. toString then shows that value unless
     * setDisplayName changes it.
     */
    public FeatureSet(final String name, final String version)
    {
        this();
        setName(name);
        setVersion(version);
        setDisplayName(name);
    }

    public FeatureSet(final String name, final String version, final ClassLoader loader)
    {
        this(loader);
        setName(name);
        setVersion(version);
        setDisplayName(name);
    }

    /**
     * A null reference leaves all five flags unchanged. The reference's consumption type is not
     * copied.
     */
    public void setFeatureRefAttributes(final FeatureSetReference ref)
    {
        if(ref != null)
        {
            setVisible(ref.isVisible());
            setRequired(ref.isRequired());
            setExternal(ref.isExternal());
            setSelected(ref.isSelected());
            setGeneric(ref.isGeneric());
        }
    }

    public File getFeatureSetFileLocation()
    {
        return _featureSetFileLocation;
    }

    public URL getFeatureSetLocation()
    {
        return _featureSetLocation;
    }

    public void setFeatureSetLocation(final URL featureSetLocation) throws GdrException
    {
        // The URL is stored before conversion, so it stays set even when this method throws. A
        // null URL throws NullPointerException at getProtocol.
        this._featureSetLocation = featureSetLocation;
        
        try
        {
            // For example, "jar:file:/a/b.jar!/x.xml" has the path "file:/a/b.jar!/x.xml". Cutting
            // it at "!" leaves "file:/a/b.jar", which becomes the File /a/b.jar.
            if( "jar".equals(featureSetLocation.getProtocol()) )
            {
                // Get to the file, a jar, from URL
                String path = featureSetLocation.getPath();
                
                // Strip off the embedded portion, ie beyond !.
                int index;
                
                if((index = path.indexOf("!")) != -1)
                {
                    path = path.substring(0, index);
                }
                
                // new File(URI) needs an absolute, hierarchical file URI. Any other URI throws
                // IllegalArgumentException, which the catch below does not handle.
                _featureSetFileLocation = new File(new URI(path));
            }
            else if( "file".equals(featureSetLocation.getProtocol()) )
            {
                _featureSetFileLocation = new File(featureSetLocation.toURI());
            }
            else
            {
                // Any protocol other than jar or file is rejected, and the field is left at its
                // previous value.
                throw new GdrException("Unsupported feature set location URL protocol " + featureSetLocation);
            }
        }
        catch (URISyntaxException e)
        {
            throw new GdrException("Failed to convert URL to File " + featureSetLocation, e);
        }
    }
    
    public List<Components> getComponents()
    {
        if(_cachedComponentWrappers == null)
        {
            // Later calls return this same list until setComponents clears it.
            _cachedComponentWrappers = getComplexValueWrappedList("components", Components.class);
        }
        
        return _cachedComponentWrappers;
    }

    public void setComponents(final List<Components> components)
    {
    	// need to clear cached component wrappers
    	this._cachedComponentWrappers = null;
        setComplexValueWrappedList("components", components);
    }
    
    /**
     * The node can hold several components elements, each with several references. They are
     * flattened, in order, into a new list, so changes to the returned list are not written back
     * to the node.
     */
    public List<ComponentReference> getComponentReferences()
    {
        // There can be multiple components elements and multiple component-ref inside
        final List<ComponentReference> componentReferences = new ArrayList<ComponentReference>();
        final List<Components> components = getComponents();
        Components comps;
        List<ComponentReference> compRefs;
        
        if(components != null && !components.isEmpty())
        {
            for(final Iterator<Components> iter = components.iterator(); iter.hasNext();)
            {
                comps = iter.next();

                compRefs = comps.getComponentReferences();

                if(compRefs != null && !compRefs.isEmpty())
                {
                    componentReferences.addAll(compRefs);
                }
            }
        }

        return componentReferences;
    }
    
    public void setComponentReferences(final List<ComponentReference> componentReferences)
    {
        // Create components and add the references
        final List<Components> components = new ArrayList<Components>();
        // All existing components elements are replaced by a single one that holds every given
        // reference.
        final Components comps = new Components(componentReferences);
        components.add(comps);
        setComponents(components);
    }
    
    public List<FeatureReference> getCompatibleFeatures()
    {
        // Reads the "feature" entries under the single "compatibility" element, calling without
        // the extra true argument the setter passes.
        return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("compatibility"), "feature", FeatureReference.class);
    }

    public void setCompatibleFeatures(final List<FeatureReference> featureReferences)
    {
        // Unlike the getter, this passes true as the extra argument to
        // getSingleOccuranceComplexValue.
        DataHandlerHelper.setWrapperList(getSingleOccuranceComplexValue("compatibility", true),
                                "feature", featureReferences);
    }
    
    public void setFeatureSetDependency( FeatureSetDependency featureSetDependency )
    {
    	this._featureSetDependency = featureSetDependency;
    }
    
    public FeatureSetDependency getFeatureSetDependency()
    {
    	return this._featureSetDependency;
    }
    
    public boolean hasFeatureDependency()
    {
    	return this._featureSetDependency != null;
    }
    
    public Dependency getDependency()
    {
    	// An attached FeatureSetDependency takes priority. Otherwise the "dependencies" element is
    	// read with create set to false.
    	return _featureSetDependency != null ? _featureSetDependency.getDependency(false) : getDependency(false);
    }

    public Dependency getDependency(final boolean create)
    {
        return getSingleOccuranceComplexValueWrapped("dependencies", Dependency.class, create);
    }

    public List<PomFeaturesetDefinition> getPoms()
    {
        return getComplexValueWrappedList("pom", PomFeaturesetDefinition.class);
    }

    public PomArtifact getDefaultPomOverride()
    {
        return getSingleOccuranceComplexValueWrapped("default-pom-override", PomArtifact.class);
    }
    
    public List<FeatureLibrary> getLibraries()
    {
    	if ( _cachedFeatureLibraryWrappers == null )
    	{
    	    // Cached the same way as components; setLibraries clears the cache.
    	    _cachedFeatureLibraryWrappers = DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("libraries"),
                                        "library", FeatureLibrary.class);
    	}
    	
        return _cachedFeatureLibraryWrappers;
    }
    
    public void setLibraries(final List<FeatureLibrary> library)
    {
    	this._cachedFeatureLibraryWrappers = null;
        DataHandlerHelper.setWrapperList(getSingleOccuranceComplexValue("libraries", true), "library", library);
    }

    /**
     * Returns name
     *
     * @return the name
     */
    @Override
    public String getName()
    {
        // The getName and getVersion overrides read the node attributes that equals, hashCode and
        // matchesReference compare.
        return getStringAttribute("name");
    }
    
    /**
     * Sets the name
     *
     * @param name the name to set
     */
    private void setName(final String name)
    {
        // Private; within this class only the constructors call it, and the same holds for
        // setVersion.
        setAttribute("name", name);
    }
    
    /**
     * Returns version
     *
     * @return the version
     */
    @Override
    public String getVersion()
    {
        return getStringAttribute("version");
    }
    
    /**
     * Sets the version
     *
     * @param version the version to set
     */
    private void setVersion(final String version)
    {
        setAttribute("version", version);
    }

    public String getDisplayName()
    {
        return getStringAttribute("display-name");
    }

    public void setDisplayName(final String displayName)
    {
        setAttribute("display-name", displayName);
    }
    
    public String getDisplayNameKey()
    {
        return getStringAttribute("display-name-key");
    }

    public void setDisplayNameKey(final String displayNameKey)
    {
        setAttribute("display-name-key", displayNameKey);
    }

    public String getLocalizedDisplayName()
    {
        // Passes the bundle info, the key and the plain display name to
        // ResourceBundleInfo.getLocalizedString. The bundle info is null until
        // setResourceBundleInfo is called.
        return ResourceBundleInfo.getLocalizedString(getResourceBundleInfo(), getDisplayNameKey(), getDisplayName());
    }

    public String getDescription()
    {
        return getStringAttribute("description");
    }
    
    public void setDescription(final String description)
    {
        setAttribute("description", description);
    }

    public String getDescriptionKey()
    {
        return getStringAttribute("description-key");
    }
    
    public void setDescriptionKey(final String descriptionKey)
    {
        setAttribute("description-key", descriptionKey);
    }

    public String getLocalizedDescription()
    {
        return ResourceBundleInfo.getLocalizedString(getResourceBundleInfo(), getDescriptionKey(), getDescription());
    }

    public boolean isMultiVersion()
    {
        return getBooleanAttribute("multi-version");
    }
    
    public void setMultiVersion(final boolean multiVersion)
    {
        setAttribute("multi-version", multiVersion);
    }
    
    public String getRmProd()
    {
        return getStringAttribute("rm-prod");
    }

    public String getConsumptionType()
    {
        return getStringAttribute("consumption-type");
    }

    public void setConsumptionType(final String consumptionType)
    {
        setAttribute("consumption-type", consumptionType);
    }

    public boolean isThirdParty()
    {
        return getBooleanAttribute("third-party");
    }

    public void setThirdParty(final boolean thirdParty)
    {
        setAttribute("third-party", thirdParty);
    }

    public String getType()
    {
        return getStringAttribute("type");
    }

    public void setType(final String type)
    {
        setAttribute("type", type);
    }

    public String getSubType()
    {
        return getStringAttribute("sub-type");
    }
    
    public void setSubType(final String subType)
    {
        setAttribute("sub-type", subType);
    }
    
    public boolean isSingleton()
    {
        return getBooleanAttribute("singleton");
    }
    
    public void setSingleton(final boolean singleton)
    {
        setAttribute("singleton", singleton);
    }
    
    public boolean hasPomGen()
    {
        return getBooleanAttribute("pom-gen");
    }
    
    public void setPomGen(final boolean pomGen)
    {
        setAttribute("pom-gen", pomGen);
    }

    public FeatureSet getSuperseded()
    {
        return _superseded;
    }

    public void setSuperseded(final FeatureSet superseded)
    {
        this._superseded = superseded;
    }

    public boolean isSuperseded()
    {
        return _superseded != null;
    }
    
    public String getSupersededVersion()
    {
        // Returns null when no superseding feature set has been recorded.
        return _superseded != null ? _superseded.getVersion() : null;
    }

    public Collection<FeatureSet> getReplaces()
    {
        return _replaces;
    }

    public void setReplaces(final Collection<FeatureSet> replaces)
    {
        this._replaces = replaces;
    }
    
    public void addReplaces(final FeatureSet replaces)
    {
        if(_replaces == null)
        {
            // A HashSet built on name and version equality. For example, adding two FeatureSets
            // that both have name "x" and version "1.0" keeps only one.
            _replaces = new HashSet<FeatureSet>();
        }
        
        _replaces.add(replaces);
    }
    
    public boolean hasReplaces()
    {
        return _replaces != null && !_replaces.isEmpty();
    }

    public Collection<Component> getRemovedComponents()
    {
        return _removedComponents;
    }

    public void setRemovedComponents(final Collection<Component> removedComponents)
    {
        this._removedComponents = removedComponents;
    }
    
    public void addRemovedComponent(final Component removedComponent)
    {
        if(_removedComponents == null)
        {
            // Duplicates are dropped according to Component's own equals and hashCode.
            _removedComponents = new HashSet<Component>();
        }
        
        _removedComponents.add(removedComponent);
    }
    
    public boolean hasRemovedComponents()
    {
        return _removedComponents != null && !_removedComponents.isEmpty();
    }

    public FeatureSet getUpgrades()
    {
        // An explicitly set upgrade takes precedence. The in-home upgrade is returned only when no
        // explicit upgrade is set. isUpgrades follows the same rule.
        if( _upgrades == null && isUpgradesInHome() )
        {
            return getUpgradesInHome();
        }

        return _upgrades;
    }

    public void setUpgrades(final FeatureSet upgrades)
    {
        this._upgrades = upgrades;
    }
    
    public boolean isUpgrades()
    {
        return _upgrades != null || isUpgradesInHome();
    }

    public FeatureSet getUpgradesInHome()
    {
        return _upgradesInHome;
    }

    public void setUpgradesInHome(final FeatureSet upgradesInHome)
    {
        this._upgradesInHome = upgradesInHome;
    }

    public boolean isUpgradesInHome()
    {
        return _upgradesInHome != null;
    }

    /**
     * The package-private setters for external, required and visible limit who can change these
     * flags to code in this package, such as setFeatureRefAttributes.
     */
    void setExternal(final boolean external)
    {
        this._external = external;
    }

    public boolean isExternal()
    {
        return _external;
    }

	public boolean isDummy() {
		return _dummy;
	}

	public void setDummy(boolean dummy) {
		this._dummy = dummy;
	}

    public void setSelected(final boolean selected)
    {
        _selected = selected;
    }
    
    public boolean isSelected()
    {
        return _selected;
    }
    
    public boolean isRequired()
    {
        return _required;
    }

    void setRequired(final boolean required)
    {
    	this._required = required;
    }

    public boolean isVisible()
    {
        return _visible;
    }

    void setVisible(final boolean visible)
    {
        this._visible = visible;
    }

    public Status getStatus()
    {
        return _status;
    }

    public void setStatus(final Status status)
    {
        this._status = status;
    }

    public boolean isGeneric()
    {
    	return _generic;
    }
    
    public void setGeneric(final boolean generic)
    {
    	_generic = generic;
    }

    public boolean isFullyInstalled()
    {
        return _isFullyInstalled;
    }

    public void setFullyInstalled(final boolean fullyInstalled)
    {
        this._isFullyInstalled = fullyInstalled;
    }

	@Override
	public ResourceBundleInfo getResourceBundleInfo()
	{
		return _resourceBundleInfo;
	}

	@Override
	public void setResourceBundleInfo(final ResourceBundleInfo resourceBundleInfo)
	{
		_resourceBundleInfo = resourceBundleInfo;
	}

	public boolean matchesReference(final Reference ref)
	{
	    // Compares the exact name and version strings. A reference whose name or version is null
	    // throws NullPointerException instead of returning false.
	    return ref != null && ref.getName().equals(getName()) && ref.getVersion().equals(getVersion());
	}
	
    @Override
    public boolean equals(final Object o)
    {
        if(this == o)
        {
        	return true;
        }
        
        // Comparing getClass means a subclass instance is never equal to a plain FeatureSet, even
        // when name and version match.
        if(o == null || getClass() != o.getClass())
        {
        	return false;
        }
        
        final FeatureSet that = (FeatureSet)o;
        final String thisName = getName();
        final String thisVersion = getVersion();
        
        final String thatName = that.getName();
        final String thatVersion = that.getVersion();

        // Null-safe on both fields: two feature sets with null names and equal versions are equal.
        return (thisName != null ? thisName.equals(thatName) : thatName == null) &&
        		(thisVersion != null ? thisVersion.equals(thatVersion) : thatVersion == null);
    }

    @Override
    public int hashCode()
    {
        final String thisName = getName();
        final String thisVersion = getVersion();

        int result = thisName != null ? thisName.hashCode() : 0;
        // For example, name "a" (hash 97) and a null version give 31 * 97 + 0 = 3007.
        result = 31 * result + (thisVersion != null ? thisVersion.hashCode() : 0);
        
        return result;
    }

    @Override
    public String toString()
    {
        return toString(true);
    }

    public String toString(final boolean useDisplayName)
    {
        // For example, display name "Core Tools" with version "1.2" gives "Core Tools 1.2". With
        // useDisplayName false, or when the display name is empty, the name is used instead, as in
        // "core.tools 1.2". A null version prints as "null".
        String name = useDisplayName ? getDisplayName() : null;

        if(StringUtil.isNullOrEmpty(name, true))
        {
            name = getName();
        }

        return new StringBuilder().append(name)
                .append(' ').append(getVersion()).toString();
    }
}
