/*
 * Shared base of the metadata helpers. It keeps one helper for each subclass and ClassLoader in a
 * static registry, and gives each helper the namespace and loader through which the
 * DataHandlerProvider creates, parses and saves its elements. Subclasses call getInstance with
 * their own class, and their (ClassLoader) constructor is invoked by reflection on first use.
 * Files are named name_version.xml. delete removes a file or folder tree, then prunes the emptied
 * folders above it up to a root the caller gives.
 */
package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.dao.DataHandlerProvider;
import com.oracle.cie.common.dao.IDataHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The part every metadata helper shares: its namespace, the ClassLoader it was made for, the
 * provider that reads and writes its files, and the naming of those files.
 */
public abstract class GdrHelper
{
    /**
     * Keyed first by helper class, then by ClassLoader. Only getInstance touches this map, and
     * being static synchronized it guards every access.
     */
    private static final Map<Class<?>, Map<ClassLoader, GdrHelper>> _instances =
      new HashMap<Class<?>, Map<ClassLoader, GdrHelper>>();

    private final String _namespace;
    private final ClassLoader _classLoader;

    protected GdrHelper(final String namespace, final ClassLoader classLoader)
    {
        _namespace = namespace;
        _classLoader = classLoader;
    }

    /**
     * @return the one helper of that type for that ClassLoader (null stands for the default one),
     *         made through its (ClassLoader) constructor the first time
     */
    @SuppressWarnings("unchecked")
    protected static synchronized <T extends GdrHelper> T getInstance(final Class<T> type, final ClassLoader loader)
    {
        // A null loader maps to GdrHelper's own loader, so getInstance(null) and an explicit
        // request for that loader share one helper, and the stored loader is never null.
        final ClassLoader key = loader != null ? loader : GdrHelper.class.getClassLoader();
        Map<ClassLoader, GdrHelper> helpers = _instances.get(type);
        if(helpers == null)
        {
            helpers = new HashMap<ClassLoader, GdrHelper>();
            _instances.put(type, helpers);
        }
        GdrHelper helper = helpers.get(key);
        if(helper == null)
        {
            try
            {
                // Requires a declared constructor that takes exactly a ClassLoader. A subclass
                // without one, or whose constructor throws, fails here with IllegalStateException;
                // nothing is cached, so the next call tries again.
                helper = type.getDeclaredConstructor(ClassLoader.class).newInstance(key);
            }
            catch(ReflectiveOperationException e)
            {
                throw new IllegalStateException(type.getName() + " cannot be made for " + key, e);
            }
            helpers.put(key, helper);
        }
        return (T)helper;
    }

    public ClassLoader getClassLoader()
    {
        return _classLoader;
    }

    public String getNamespace()
    {
        return _namespace;
    }

    public DataHandlerProvider getDataHandlerProvider()
    {
        return DataHandlerProvider.getInstance();
    }

    /** @return a new, empty element of that name in this helper's namespace */
    public IDataHandler create(final String elementName)
    {
        try
        {
            // Creation failures become IllegalStateException, so callers asking for a new empty
            // element handle no checked exception.
            return getDataHandlerProvider().create(_namespace, elementName, _classLoader);
        }
        catch(DataHandlerException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Parses a file of this helper's namespace whose root has the name given. */
    public IDataHandler load(final String rootName, final File file) throws DataHandlerException
    {
        return getDataHandlerProvider().create(_namespace, rootName, file, _classLoader);
    }

    public void save(final IDataHandler handler, final File file) throws DataHandlerException
    {
        getDataHandlerProvider().save(handler, file);
    }

    public void save(final AbstractDataHandlerWrapper wrapper, final File file) throws DataHandlerException
    {
        save(wrapper.getDataHandler(), file);
    }

    public FileLocatorService getFileLocatorService(final File dir)
    {
        return new FileLocatorService(dir);
    }

    /** @return the file name of a metadata file: {@code <name>_<version>.xml} */
    public static String getFileName(final String name, final String version)
    {
        // For example, name a and version 1.2 give a_1.2.xml; a null part appears as the text
        // null.
        return name + "_" + version + ".xml";
    }

    /** Deletes a file or folder tree, then its parent folders up to (not including) root while they are empty. */
    protected static void delete(final File file, final File root)
    {
        // listFiles is null for a plain file, so the recursion ends there. Each child is deleted
        // with its own parent as root, which stops that child's upward climb at once and leaves
        // the parent to the outer call.
        final File[] children = file.listFiles();
        if(children != null)
        {
            for(final File child : children)
            {
                delete(child, file);
            }
        }
        file.delete();
        // Climbs while each parent can be deleted. File.delete fails on a folder that is not
        // empty, which ends the loop, as does reaching root or the top of the file system.
        // Deleting root/x/y.xml removes x if it is now empty, then stops at root.
        for(File parent = file.getParentFile(); parent != null && !parent.equals(root) && parent.delete();)
        {
            parent = parent.getParentFile();
        }
    }
}
