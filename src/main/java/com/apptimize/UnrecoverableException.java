/*
 * Runtime exception subtype with neither a message nor a cause.
 */
package com.apptimize;

public class UnrecoverableException extends ApptimizeRuntimeException {
}
