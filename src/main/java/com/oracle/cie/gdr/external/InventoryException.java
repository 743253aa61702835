/*
 * Checked exception for inventory reads, carrying either a message or a wrapped cause.
 */
package com.oracle.cie.gdr.external;

/**
 * A failure to read the inventory of a home.
 */
public class InventoryException extends Exception
{
    public InventoryException(final String message)
    {
        super(message);
    }

    /**
     * Used to wrap the failures raised while a home is loaded when its inventory is opened.
     */
    public InventoryException(final Throwable cause)
    {
        super(cause);
    }
}
