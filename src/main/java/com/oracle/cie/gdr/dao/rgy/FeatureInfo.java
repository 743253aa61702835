package com.oracle.cie.gdr.dao.rgy;

import com.oracle.cie.common.dao.DataHandlerHelper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.RegistryHelper;

import java.util.List;

/** A feature set recorded in a home's registry, with its components. */
public class FeatureInfo extends BaseInfoReference
{
    /**
     * Registry entry for a feature set whose component-info elements sit under one "components"
     * container child. getComponents passes the container as found, while setComponents and
     * addComponent ask for it with true so it is made when missing. addComponent appends the
     * component's own data handler without calling copy().
     */
    public FeatureInfo(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    /**
     * Builds a new feature-info element through the registry helper for the loader, then sets its
     * name and version.
     */
    public FeatureInfo(final ClassLoader loader, final String name, final String version)
    {
        this(RegistryHelper.getInstance(loader).create("feature-info"));
        setName(name);
        setVersion(version);
    }

    public List<ComponentInfo> getComponents()
    {
        return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("components"), "component-info",
                                                ComponentInfo.class);
    }

    public void setComponents(final List<ComponentInfo> components)
    {
        DataHandlerHelper.setWrapperList(getSingleOccuranceComplexValue("components", true), "component-info",
                                         components);
    }

    public void addComponent(final ComponentInfo component)
    {
        getSingleOccuranceComplexValue("components", true).addComplexValue("component-info",
                                                                          component.getDataHandler());
    }
}
