/*
 * Besides the wrapped element, the class keeps where the dependency data came from, as both a URL
 * and a local File. setFeatureSetDependencyLocation fills both fields in one call. The getters
 * only return them, so both stay null until that call is made.
 */
package com.oracle.cie.gdr.dao.ftr;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.dependency.dao.Dependency;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/** Wraps a "feature-set-dependency" element: the "dependencies" of the feature set of that name and version. */
public class FeatureSetDependency extends Reference
{
    /**
     * Set only by setFeatureSetDependencyLocation; for a jar URL this is the jar file itself, not
     * the entry inside it.
     */
    private File _featureSetDependencyFileLocation;
    private URL _featureSetDependencyLocation;

    public FeatureSetDependency(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public FeatureSetDependency()
    {
        this(FeatureSetHelper.getInstance().create("feature-set-dependency"));
    }

    public FeatureSetDependency(final ClassLoader loader)
    {
        this(FeatureSetHelper.getInstance(loader).create("feature-set-dependency"));
    }

    /**
     * Starts from a new element made by the default helper, then sets the name and version on it.
     */
    public FeatureSetDependency(final String name, final String version)
    {
        this();
        setName(name);
        setVersion(version);
    }

    public Dependency getDependency(final boolean create)
    {
        return getSingleOccuranceComplexValueWrapped("dependencies", Dependency.class, create);
    }

    public File getFeatureSetDependencyFileLocation()
    {
        return _featureSetDependencyFileLocation;
    }

    public URL getFeatureSetDependencyLocation()
    {
        return _featureSetDependencyLocation;
    }

    /** Keeps the URL and the file it names (for a jar URL, the jar); only file and jar URLs are taken. */
    public void setFeatureSetDependencyLocation(final URL location) throws GdrException
    {
        // The URL is stored before the protocol check, so it stays set even when the call then
        // throws for an unsupported protocol or a bad URI.
        _featureSetDependencyLocation = location;
        try
        {
            if("jar".equals(location.getProtocol()))
            {
                // A jar URL's path is the inner URL followed by "!/entry". Cutting at the first
                // '!' leaves the jar's own URL: jar:file:/a/b.jar!/x.xml has the path
                // file:/a/b.jar!/x.xml, which becomes file:/a/b.jar.
                String path = location.getPath();
                final int index = path.indexOf('!');
                if(index != -1)
                {
                    path = path.substring(0, index);
                }
                // The jar's inner URL must be a file URI, because File(URI) accepts only absolute
                // file URIs.
                _featureSetDependencyFileLocation = new File(new URI(path));
            }
            else if("file".equals(location.getProtocol()))
            {
                // toURI keeps escapes such as %20 intact for File(URI) to decode, where a raw
                // getPath string would still carry them.
                _featureSetDependencyFileLocation = new File(location.toURI());
            }
            else
            {
                throw new GdrException("Unsupported feature set dependency location URL protocol " + location);
            }
        }
        catch(URISyntaxException e)
        {
            // A URISyntaxException from either branch is wrapped in a GdrException that names the
            // location.
            throw new GdrException("Failed to convert URL to File " + location, e);
        }
    }
}
