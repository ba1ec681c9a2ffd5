// Stand-in for the Essbase calculator's context of a custom-defined function, written from the calls of this code.
package com.brinera.essbase.calculator;

/**
 * Context that the Essbase calculator passes to the main(Context, String[]) of a custom-defined function.
 */
public class Context
{
}
