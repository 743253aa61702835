/*
 * Prints every component installed in a home directory: its name and version, then indented lines
 * for its file-map symbols, product directories and patch ids. The home comes from the first
 * argument; without one it is the relative path examples/home, which resolves against the working
 * directory.
 */
import com.oracle.cie.gdr.external.Component;
import com.oracle.cie.gdr.external.FileMap;
import com.oracle.cie.gdr.external.InventoryFactory;
import com.oracle.cie.gdr.external.OracleHomeInventory;
import com.oracle.cie.gdr.external.Patch;

import java.io.File;

/** Lists the components installed in a home: name, version, file-map symbols, product dirs, patches. */
public class ListComponents
{
    public static void main(final String[] args) throws Exception
    {
        final File home = new File(args.length > 0 ? args[0] : "examples/home");
        // Any failure to read the inventory leaves main as an exception, since main declares
        // throws Exception and catches nothing.
        final OracleHomeInventory inventory = InventoryFactory.getOracleHomeInventory(home);
        for(final Component component : inventory.getInstalledComponents())
        {
            System.out.println(component.getName() + " " + component.getVersion());
            for(final FileMap fileMap : component.getFileMaps())
            {
                System.out.println("  file map: " + fileMap.getSymbol());
            }
            for(final File dir : component.getProductDirs())
            {
                System.out.println("  product dir: " + dir);
            }
            for(final Patch patch : component.getPatches())
            {
                System.out.println("  patch: " + patch.getPatchId());
            }
        }
    }
}
