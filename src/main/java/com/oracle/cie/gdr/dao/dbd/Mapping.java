/*
 * Extends RootMapping with a directory attribute and a replicate flag. Equality and hash code
 * depend only on the directory. Two mappings with the same directory are therefore equal even when
 * their symbols or mode differ.
 */
package com.oracle.cie.gdr.dao.dbd;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.DistributionHelper;

public class Mapping extends RootMapping
{
    public Mapping(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public Mapping()
    {
        // The cast is needed because a bare null would match the IDataHandler, ClassLoader and
        // String constructors alike.
        this((ClassLoader)null);
    }

    public Mapping(final ClassLoader loader)
    {
        this(DistributionHelper.getInstance(loader).create("mapping"));
    }

    public Mapping(final String directory)
    {
        this(directory, null);
    }

    public Mapping(final String directory, final ClassLoader loader)
    {
        // The node must exist before setDirectory can write the attribute to it.
        this(loader);
        setDirectory(directory);
    }

    public String getDirectory()
    {
        return getStringAttribute("directory");
    }

    public void setDirectory(final String directory)
    {
        setAttribute("directory", directory);
    }
    
    public boolean isReplicate()
    {
        return getBooleanAttribute("replicate");
    }

    @Override
    public boolean equals(final Object o)
    {
        // isAssignableFrom lets an instance of any Mapping subclass reach the directory
        // comparison.
        if( o == null || !Mapping.class.isAssignableFrom(o.getClass()) )
        {
            return false;
        }
        
        final Mapping mapping = (Mapping)o;
        final String thisDirectory = getDirectory();
        final String thatDirectory = mapping.getDirectory();
        
        // Two mappings that both have a null directory compare equal.
        return thisDirectory != null ? thisDirectory.equals(thatDirectory) : thatDirectory == null;
    }

    @Override
    public int hashCode()
    {
        final String directory = getDirectory();
        // A null directory hashes to 0, so equal mappings, including two with null directories,
        // get the same hash.
        return directory != null ? directory.hashCode() : 0;
    }
}
