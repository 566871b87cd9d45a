/*
 * Holds one constant flag, false, that guards logging meant only for debug builds.
 */
package com.fenlerel.inputmethod.latin;

/**
 * Switch for the logging that only debug builds do.
 */
public final class DebugLog {
    public static final boolean DEBUG = false;
}
