package com.jalvibex.library.obfuscation;

/**
 * Never referenced: BuildVariantDetector looks it up by name, and a build that strips unused code
 * removes it.
 */
public class UnusedClass {
}
