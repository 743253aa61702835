/*
 * Wraps a "root-mapping" data node that stores its symbols as a String array under the simple
 * value "symbol", along with a mode attribute. Alongside the node it keeps a lazily built list of
 * MappingSymbol objects. The directory map name is held only in the field and is never written to
 * the node. setSymbols(List) updates both the cached list and the node. setSymbols(String[])
 * writes only the node.
 */
package com.oracle.cie.gdr.dao.dbd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.DistributionHelper;

import java.util.ArrayList;
import java.util.List;

public class RootMapping extends AbstractDataHandlerWrapper
{
    private String _directoryMapName;
    private List<MappingSymbol> _mappingSymbols;
    
    public RootMapping(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public RootMapping()
    {
        this((ClassLoader)null);
    }

    public RootMapping(final ClassLoader loader)
    {
        this(DistributionHelper.getInstance(loader).create("root-mapping"));
    }

    public String[] getSymbols()
    {
        // The cast assumes the stored simple value is a String array.
        return (String [])getDataHandler().getSimpleValue("symbol");
    }

    public MappingSymbol getMappingSymbol(final String symbol, final boolean regex)
    {
        // Builds a new MappingSymbol on each call; getMappingSymbols uses it to convert each
        // stored string.
        return new MappingSymbol(symbol, regex);
    }
    
    public List<MappingSymbol> getMappingSymbols()
    {
        // The list is built from the node on the first call. After that it is replaced only by
        // setSymbols(List).
        if(_mappingSymbols == null)
        {
            _mappingSymbols = new ArrayList<MappingSymbol>();
            
            final String symbols[] = getSymbols();
            
            // When there are no stored symbols, the cache becomes an empty list rather than null.
            if(symbols != null && symbols.length > 0)
            {
                for(final String symbol : symbols)
                {
                    // Symbols read back from the node are always wrapped with regex set to false.
                    _mappingSymbols.add(getMappingSymbol(symbol, false));                    
                }
            }
        }

        return _mappingSymbols;
    }

    public void setSymbols(final List<MappingSymbol> symbols)
    {
        String symbolArray[] = null;

        if(symbols != null)
        {
            // Copying the caller's list means later additions to or removals from it do not change
            // the cached list.
            _mappingSymbols = new ArrayList<MappingSymbol>(symbols);
            symbolArray = new String[symbols.size()];
            
            // For example, two MappingSymbols whose getSymbol values are "A" and "B" become the
            // array {"A", "B"}, in list order.
            for(int x = 0; x < symbols.size(); x++)
            {
                symbolArray[x] = symbols.get(x).getSymbol();
            }
        }
        else
        {
            // Clearing the cache makes the next getMappingSymbols call rebuild it from the node,
            // which then yields an empty list.
            _mappingSymbols = null;
        }
        
        // A null list writes a null array to the node.
        setSymbols(symbolArray);
    }

    public void setSymbols(final String[] symbols)
    {
        getDataHandler().setSimpleValue("symbol", symbols);
    }

    public String getMode()
    {
        return getStringAttribute("mode");
    }

    public void setMode(final String mode)
    {
        setAttribute("mode", mode);
    }

    public String getDirectoryMapName()
    {
        return _directoryMapName;
    }

    public void setDirectoryMapName(final String directoryMapName)
    {
        this._directoryMapName = directoryMapName;
    }
}
