/*
 * Declares an empty public class with no fields or methods.
 */
package com.eltavo.monospace.main;

public class ScrolledByListener
{
}
