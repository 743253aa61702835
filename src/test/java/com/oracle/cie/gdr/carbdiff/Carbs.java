/*
 * Builds in-memory jar bytes and carb files for a component c, version 1.0, which the carb diff
 * tests compare. carb assembles the component definition XML from the given attributes, extra
 * elements and file maps. It then packs that XML, plus one payload jar per file map, into an outer
 * jar through jar. fileMap only groups its arguments into the array layout carb reads, and entries
 * lists what a written jar holds.
 */
package com.oracle.cie.gdr.carbdiff;

import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.gdr.helpers.ComponentHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds small carbs of component c 1.0 for the carb diff tests. */
final class Carbs
{
    /**
     * Prefix shared by every outer jar entry; the compDef and all DataFiles payloads sit under it.
     */
    static final String DIR = "inventory/components/c/1.0/";

    private Carbs()
    {
    }

    /** @return a file map: data file, platform (null: generic), then payload entry names and contents */
    static Object[] fileMap(final Object... values)
    {
        return values;
    }

    /** Writes a carb whose compDef has the attributes and elements given besides its file maps, each with its payload jar. */
    static File carb(final File file, final String attributes, final String elements, final Object[]... fileMaps)
      throws IOException
    {
        final StringBuilder compDef = new StringBuilder("<component-def xmlns='")
          .append(ComponentHelper.getInstance().getNamespace()).append("' name='c' version='1.0' ").append(attributes).append('>');
        // Slots 0 and 1 hold the compDef entry, then two slots per file map, so two file maps give
        // an array of 6.
        final Object[] entries = new Object[2 + 2 * fileMaps.length];
        for(int x = 0; x < fileMaps.length; x++)
        {
            final Object[] fileMap = fileMaps[x];
            compDef.append("<file-map symbol='HOME' data-file='").append(fileMap[0]).append('\'')
                   .append(fileMap[1] == null ? "" : " platform='" + fileMap[1] + "'").append('>');
            // Starts at 2 and steps by 2, so only entry names become file elements; the contents
            // at odd indexes go only into the payload jar.
            for(int y = 2; y < fileMap.length; y += 2)
            {
                compDef.append("<file path='").append(fileMap[y]).append("'/>");
            }
            compDef.append("</file-map>");
            entries[2 + 2 * x] = DIR + "DataFiles/" + fileMap[0];
            entries[3 + 2 * x] = jar(Arrays.copyOfRange(fileMap, 2, fileMap.length));
        }
        // Filled after the loop because the compDef text is only complete once every file map has
        // been appended.
        entries[0] = DIR + "compDef.xml";
        entries[1] = compDef.append(elements).append("</component-def>").toString();
        Files.write(file.toPath(), jar(entries));
        return file;
    }

    /** @return the bytes of a jar holding the entry names and contents (strings or bytes) given in pairs */
    static byte[] jar(final Object... pairs) throws IOException
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try(ZipOutputStream out = new ZipOutputStream(bytes))
        {
            for(int x = 0; x < pairs.length; x += 2)
            {
                out.putNextEntry(new ZipEntry((String)pairs[x]));
                // byte[] contents go in unchanged, and anything else is written as the UTF-8 bytes
                // of its toString, so a nested jar can be passed as bytes.
                out.write(pairs[x + 1] instanceof byte[] ? (byte[])pairs[x + 1]
                                                         : pairs[x + 1].toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Read only after try-with-resources has closed the zip stream, which writes the end of
        // the archive.
        return bytes.toByteArray();
    }

    static List<String> entries(final File jar) throws IOException
    {
        final JarHelper helper = new JarHelper(jar);
        // The finally closes the helper even when reading the entries throws.
        try
        {
            return helper.getEntries();
        }
        finally
        {
            helper.close();
        }
    }
}
