/*
 * Single-method callback for anything that can flush on request.
 */
package com.apptimize;

public interface FlushController {
    void flush();
}
