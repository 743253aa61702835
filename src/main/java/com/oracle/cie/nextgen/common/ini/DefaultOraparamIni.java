/*
 * Looks up one key in the [Oracle] section of an ini file whose path comes from a system property.
 * Each call reads the file again from the start, so nothing is cached between lookups. Any missing
 * piece, or a read error, falls back to the default value.
 */
package com.oracle.cie.nextgen.common.ini;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the [Oracle] section of the installer's ini file, whose path is the value of the system
 * property {@value #INI_FILE_PROPERTY}.
 */
public final class DefaultOraparamIni
{
    private static final Logger _log = Logger.getLogger(DefaultOraparamIni.class.getName());

    public static final String INI_FILE_PROPERTY = "cie.oraparam.ini";

    private static final String SECTION = "Oracle";

    private DefaultOraparamIni()
    {
    }

    /**
     * @return the value of the key in the [Oracle] section, or the default when the file, the
     *         section or the key is absent
     */
    public static String getOraparamProfileString(final String key, final String defaultValue)
    {
        final String path = System.getProperty(INI_FILE_PROPERTY);
        // An unset property, or a path that is not a regular file, returns the default without
        // opening anything.
        if (path == null || !new File(path).isFile())
        {
            return defaultValue;
        }
        String value = defaultValue;
        // The file is read as UTF-8 and closed by try-with-resources.
        try (BufferedReader reader = Files.newBufferedReader(new File(path).toPath(), StandardCharsets.UTF_8))
        {
            boolean inSection = false;
            String line;
            while ((line = reader.readLine()) != null)
            {
                line = line.trim();
                if (line.startsWith("[") && line.endsWith("]"))
                {
                    // Every bracketed line switches sections. The name is trimmed and compared
                    // case-sensitively, so "[ Oracle ]" matches and "[oracle]" does not.
                    inSection = SECTION.equals(line.substring(1, line.length() - 1).trim());
                }
                else if (inSection && !line.startsWith("#") && !line.startsWith(";"))
                {
                    final int eq = line.indexOf('=');
                    // eq > 0 skips lines with no '=' and lines that start with '='. The key is
                    // compared case-sensitively after trimming.
                    if (eq > 0 && line.substring(0, eq).trim().equals(key))
                    {
                        // Later matches overwrite earlier ones. With "a=1" and then "a = 2" in the
                        // section, the result is "2"; "a=" gives an empty string.
                        value = line.substring(eq + 1).trim();
                    }
                }
            }
        }
        catch(IOException e)
        {
            // After a read error, whatever value was found before the error is returned, or the
            // default if none was.
            _log.log(Level.WARNING, "Cannot read " + path, e);
        }
        return value;
    }
}
