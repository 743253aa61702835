/*
 * Loads the patch descriptors found under a meta-data home and keeps only the patches that
 * reference at least one of the given components. The constructor stores the home and the
 * component list, then calls init, which rejects a null home and loads the patches. The filtered
 * set is cached in _patches. getPatch and savePatches both read that cache. refresh reloads it
 * from disk with the same component list.
 */
package com.oracle.cie.gdr;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.pch.Patch;
import com.oracle.cie.gdr.helpers.PatchHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public class PatchLoader
{
    /**
     * Used only to record each exception through throwing just before it is raised.
     */
    private static final Logger  _log = Logger.getLogger(PatchLoader.class.getName());

    // =====================================================
    //  Instance variables
    // =====================================================
    protected MetaDataHome _metaDataHome;

    // Cached patches
    private Set<Patch> _patches;
    /**
     * Component filter from the constructor. loadMetaData calls contains on it for every component
     * of every patch, so a component matches by equals.
     */
    private List<ComponentReference> _components;

    // =====================================================
    //  Constructors
    // =====================================================
    public PatchLoader(MetaDataHome metaDataHome, List<ComponentReference> components)
      throws GdrException, IOException, DataHandlerException
    {
        // Both fields must be set before init runs, because init and loadMetaData read them.
        _metaDataHome = metaDataHome;
        _components = components;
        this.init();
    }

    // =====================================================
    //  Initialization
    // =====================================================
    protected void init()
      throws GdrException, IOException, DataHandlerException
    {
        // Checked before loading because loadMetaData calls methods on the home. With a null home
        // the constructor throws and no loader is returned.
        if(_metaDataHome == null)
        {
            GdrException gdrException =  new GdrException("The meta-data home provided was null.");
            _log.throwing(PatchLoader.class.getName(), "init", gdrException);

            throw gdrException;
        }

        loadMetaData();
    }

    // =====================================================
    //  Patch access
    // =====================================================
    public Patch getPatch(String patchId)
    {
        // A null or empty id returns null without scanning. Otherwise the scan is linear and
        // returns the first patch whose id equals patchId exactly, which is case-sensitive.
        if(!StringUtil.isNullOrEmpty(patchId))
        {
            for (Patch patch : this.getPatches())
            {
                if(patchId.equals(patch.getPatchId()))
                {
                    return patch;
                }
            }
        }

        return null;
    }

    public Set<Patch> getPatches()
    {
        // Returns the cached set itself, so a caller that changes it also changes what getPatch
        // and savePatches see.
        return _patches;
    }


    // =====================================================
    //  Refresh
    // =====================================================
    public void loadMetaData()
      throws IOException, DataHandlerException, GdrException
    {
        // Reads every patch under the GDR meta-data home through the helper for the home's class
        // loader. If this call throws, the earlier cache stays in place, because _patches is only
        // replaced on the next line.
        Set<Patch> patches = PatchHelper.getInstance(_metaDataHome.getClassLoader()).getPatches(_metaDataHome.getGdrMetaDataHome());
        _patches = new HashSet<Patch>();

        for(Patch patch : patches)
        {
          List<ComponentReference> patchComponents = patch.getComponents();

          //For each patch loop through its components
          for(ComponentReference componentRef : patchComponents){
            //If the passed in components list contains the current component keep the patch
            if(_components.contains(componentRef) && !_patches.contains(patch)){
              _patches.add(patch);
            }
          }
        }
    }

    /**
     * Saves all the filtered patches into the location specified.
     *
     * @param dir  Directory to save the filtered patches to.
     * @throws DataHandlerException
     * @throws GdrException
     */
    
    public void savePatches(File dir)
      throws DataHandlerException, GdrException
    {
        // Missing directories are created along with any missing parents. If mkdirs reports
        // failure, the method throws before any patch is written.
        if(!dir.exists())
        {
            if(!dir.mkdirs())
            {
                GdrException gdrException = new GdrException("Directory specified did not exist and could not be created: " + dir);
                _log.throwing(PatchLoader.class.getName(), "savePatches", gdrException);

                throw gdrException;
            }
        }

        // Catches a path that already exists as a plain file.
        if(!dir.isDirectory())
        {
            GdrException gdrException = new GdrException("Directory specified was not a directory: " + dir);
            _log.throwing(PatchLoader.class.getName(), "savePatches", gdrException);

            throw gdrException;
        }

        //Iterate through collection of patches, and save
        Collection<Patch> patches = getPatches();
        for(Patch patch : patches)
        {
            // Each cached patch is written to dir under the file name the helper derives from that
            // patch.
            PatchHelper.getInstance(_metaDataHome.getClassLoader()).save(patch, new File(dir, PatchHelper.getInstance(_metaDataHome.getClassLoader()).getPatchFileName(patch)));
        }
    }

    
    /**
     * Same as loadMetaData: it rebuilds the cache from disk using the component list given at
     * construction.
     */
    public void refresh()
      throws IOException, DataHandlerException, GdrException
    {
        loadMetaData();
    }

    

}
