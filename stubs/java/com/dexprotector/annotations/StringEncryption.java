/*
 * Stand-in: the marker annotation of a commercial obfuscator that no registry serves.
 * It only marks a class for that obfuscator; the strings stay plain.
 */
package com.dexprotector.annotations;

public @interface StringEncryption {
}
