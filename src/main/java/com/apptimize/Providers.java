/*
 * Factory whose create returns a new DefaultProvider on each call.
 */
package com.apptimize;

public class Providers
{
    public static Provider create() {
        return new DefaultProvider();
    }
}
