package com.apptimize;

/**
 * Stand-in: the embedded native hooking libraries (per ABI) are not part of this tree, so each
 * payload is empty (see {@link DefaultPayloads}) and {@link HookRegistry} reports that no library
 * fits this device.
 */
public class LegacyPayloads extends DefaultPayloads {
}
