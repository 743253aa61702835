/*
 * Decides whether a file-map symbol belongs to a mapping, by exact comparison or by regular
 * expression.
 */
package com.oracle.cie.gdr.dao.dbd;

/** A symbol of a mapping: a plain name, or a regular expression that file-map symbols are matched against. */
public class MappingSymbol
{
    private final String _symbol;
    private final boolean _regex;

    public MappingSymbol(final String symbol, final boolean regex)
    {
        _symbol = symbol;
        _regex = regex;
    }

    public String getSymbol()
    {
        return _symbol;
    }

    /** @return whether a file map's symbol is this one */
    public boolean matches(final String symbol)
    {
        // String.matches requires the whole symbol to match. For example, "lib.*" accepts "libfoo"
        // but not "mylib".
        return _regex ? symbol.matches(_symbol) : _symbol.equals(symbol);
    }

    @Override
    public String toString()
    {
        return _symbol;
    }
}
