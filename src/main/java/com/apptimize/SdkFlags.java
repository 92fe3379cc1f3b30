/*
 * Two process-wide mutable switches, both false unless code sets them.
 */
package com.apptimize;

/**
 * Build-time switches of the hooking engine.
 */
public class SdkFlags {
    public static boolean hooksDisabled = false;
    public static boolean resetEnabled = false;
}
