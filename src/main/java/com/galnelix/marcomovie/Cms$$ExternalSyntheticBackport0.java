/*
 * Declares an empty final class with no members or behavior.
 */
package com.galnelix.marcomovie;

public final class Cms$$ExternalSyntheticBackport0 {
}
