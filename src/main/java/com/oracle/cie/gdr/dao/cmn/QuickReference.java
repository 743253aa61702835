/*
 * Keeps a name and version in its own fields. It overrides Reference's getters and setters to use
 * only them, and passes null to the superclass constructor, so the pair works with no backing
 * element.
 */
package com.oracle.cie.gdr.dao.cmn;

/** A name and version held in the object alone, with no element behind them. */
public class QuickReference extends Reference
{
    private String _name;
    private String _version;

    public QuickReference(final String name, final String version)
    {
        super(null);
        _name = name;
        _version = version;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public void setName(final String name)
    {
        _name = name;
    }

    @Override
    public String getVersion()
    {
        return _version;
    }

    @Override
    public void setVersion(final String version)
    {
        _version = version;
    }
}
