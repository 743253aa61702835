package com.oracle.cie.gdr.carbdiff;

/** What of a changed file map goes into the delta carb. */
public enum Strategy
{
    /** The file map with its whole payload. */
    WHOLE_FILE_MAP,
    /** The file map with only its changed entries, in its payload and in its file entries. */
    CHANGED_ENTRIES
}
