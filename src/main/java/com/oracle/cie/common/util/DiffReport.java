package com.oracle.cie.common.util;

import java.util.ArrayList;
import java.util.List;

/** What a carb diff found: each payload entry added or changed, by the data file of its file map. */
public class DiffReport
{
    public record Entry(String dataFile, String path, boolean added)
    {
    }

    private final List<Entry> _entries = new ArrayList<Entry>();

    public void add(final String dataFile, final String path, final boolean added)
    {
        _entries.add(new Entry(dataFile, path, added));
    }

    public List<Entry> getEntries()
    {
        return _entries;
    }
}
