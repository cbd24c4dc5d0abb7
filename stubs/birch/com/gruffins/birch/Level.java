/*
 * Stand-in for the Birch remote logger's Level (com.gruffins.birch, published on JitPack only, not
 * served here). Levels in increasing severity; NONE turns logging off.
 */
package com.gruffins.birch;

public enum Level {
    TRACE, DEBUG, INFO, WARN, ERROR, NONE
}
