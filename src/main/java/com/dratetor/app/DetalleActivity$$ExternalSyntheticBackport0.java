/*
 * Declares an empty final class in this package, with no members.
 */
package com.dratetor.app;

public final class DetalleActivity$$ExternalSyntheticBackport0 {}
