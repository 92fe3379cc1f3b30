/*
 * Static integer switch shared in the package and read without synchronisation.
 */
package com.apptimize;

/**
 * Control-flow switch read by the developer-mode gate; stays 0.
 */
final class FlowState {
    static int flag;
}
