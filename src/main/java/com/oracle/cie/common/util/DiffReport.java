/*
 * Collects the outcome of a diff as a flat list of entries, each naming a data file, an entry path
 * and whether the entry was added or changed. Entries are appended in call order and kept as
 * given, duplicates included.
 */
package com.oracle.cie.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** What a carb diff found: each payload entry added or changed, by the data file of its file map. */
public class DiffReport
{
    /**
     * Immutable value with field-by-field equality, so reports can be compared and entries looked
     * up in sets.
     */
    public static final class Entry
    {
        private final String _dataFile;
        private final String _path;
        private final boolean _added;

        public Entry(final String dataFile, final String path, final boolean added)
        {
            _dataFile = dataFile;
            _path = path;
            _added = added;
        }

        public String dataFile()
        {
            return _dataFile;
        }

        public String path()
        {
            return _path;
        }

        public boolean added()
        {
            return _added;
        }

        @Override
        public boolean equals(final Object o)
        {
            // instanceof also rejects null, so equals(null) is false.
            if(!(o instanceof Entry))
            {
                return false;
            }
            final Entry other = (Entry)o;
            return Objects.equals(_dataFile, other._dataFile) && Objects.equals(_path, other._path)
                   && _added == other._added;
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(_dataFile, _path, _added);
        }

        @Override
        public String toString()
        {
            return "Entry[dataFile=" + _dataFile + ", path=" + _path + ", added=" + _added + "]";
        }
    }

    private final List<Entry> _entries = new ArrayList<Entry>();

    public void add(final String dataFile, final String path, final boolean added)
    {
        _entries.add(new Entry(dataFile, path, added));
    }

    public List<Entry> getEntries()
    {
        // Returns the live list, so callers see later additions and can change the report through
        // it.
        return _entries;
    }
}
