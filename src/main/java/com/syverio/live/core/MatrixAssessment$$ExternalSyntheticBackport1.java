/*
 * Declares an empty final class in the core package with no fields or methods.
 */
package com.syverio.live.core;

public final class MatrixAssessment$$ExternalSyntheticBackport1 {}
