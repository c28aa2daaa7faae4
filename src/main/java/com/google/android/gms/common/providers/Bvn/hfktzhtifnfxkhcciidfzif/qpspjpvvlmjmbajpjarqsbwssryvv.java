/*
 * Holds three public int constants and has no methods, state or behavior.
 */
package com.google.android.gms.common.providers.Bvn.hfktzhtifnfxkhcciidfzif;

public final class qpspjpvvlmjmbajpjarqsbwssryvv {
    /**
     * These are compile-time constants, so code that uses them copies the value and must be
     * recompiled after a change.
     */
    public static final int UTTBEFDUKJ = 593525612;
    public static final int ZVZASHXNSO = -1838196252;
    public static final int ZZJRHJQKKX = -624231245;
}
