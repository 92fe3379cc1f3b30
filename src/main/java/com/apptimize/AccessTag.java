package com.apptimize;

/**
 * Marker argument of the package constructors that stand in for private ones of an outer class.
 */
final class AccessTag {
}
