/*
 * Stores two lists of regular expressions as simple values on the wrapped element and tests
 * strings against them. isTextFile tests a payload entry path and isIgnoredLine tests a line of
 * text. Both go through matches, which reads the stored patterns again on every call.
 */
package com.oracle.cie.gdr.dao.pad;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * Wraps a "text-file-diff-filter": "text-file" regular expressions naming the payload entries
 * compared as text, and "ignore-line" regular expressions naming the lines left out of that comparison.
 */
public class TextFileDiffFilter extends AbstractDataHandlerWrapper
{
    private static final String TEXT_FILE = "text-file";
    private static final String IGNORE_LINE = "ignore-line";

    public TextFileDiffFilter(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public void setTextFiles(final String[] patterns)
    {
        getDataHandler().setSimpleValue(TEXT_FILE, patterns);
    }

    public void setIgnoredLines(final String[] patterns)
    {
        getDataHandler().setSimpleValue(IGNORE_LINE, patterns);
    }

    /** @return whether the payload entry (its path in the jar) is compared as text */
    public boolean isTextFile(final String entry)
    {
        return matches(TEXT_FILE, entry);
    }

    public boolean isIgnoredLine(final String line)
    {
        return matches(IGNORE_LINE, line);
    }

    private boolean matches(final String name, final String value)
    {
        // Patterns are read fresh on every call, so a later set takes effect at once; with none
        // stored, nothing matches.
        final String[] patterns = getDataHandler().getSimpleValue(name);
        if(patterns != null)
        {
            for(final String pattern : patterns)
            {
                // String.matches needs the whole value to match, so "\.xml" fails for "a.xml"
                // while ".*\.xml" succeeds. The first hit returns, and a malformed pattern throws
                // PatternSyntaxException.
                if(value.matches(pattern))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
