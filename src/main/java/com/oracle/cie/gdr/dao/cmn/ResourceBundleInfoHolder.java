/*
 * Lets an object carry a ResourceBundleInfo, which is read and replaced through these two methods.
 */
package com.oracle.cie.gdr.dao.cmn;

/** Something whose display strings come from a resource bundle. */
public interface ResourceBundleInfoHolder
{
    ResourceBundleInfo getResourceBundleInfo();

    void setResourceBundleInfo(ResourceBundleInfo resourceBundleInfo);
}
