/*
 * Adapts a DAO variable to the external Variable, reading its name and value from the wrapped
 * object on every call.
 */
package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.external.Variable;

/**
 * A component's variable.
 */
public class VariableImpl implements Variable
{
    private final com.oracle.cie.gdr.dao.cpd.Variable _variable;

    public VariableImpl(final com.oracle.cie.gdr.dao.cpd.Variable variable)
    {
        _variable = variable;
    }

    @Override
    public String getName()
    {
        return _variable.getName();
    }

    @Override
    public String getValue()
    {
        return _variable.getValue();
    }
}
