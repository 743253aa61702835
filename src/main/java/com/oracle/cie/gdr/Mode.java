/*
 * Names the two directions of a session: install and deinstall.
 */
package com.oracle.cie.gdr;

/** What a session does with what it loads. */
public enum Mode
{
    INSTALL,
    DEINSTALL
}
