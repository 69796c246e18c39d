/*
 * Declares an empty class with no fields or methods.
 */
package com.evnonex.driversed.data;

public class StateLocations
{
}
