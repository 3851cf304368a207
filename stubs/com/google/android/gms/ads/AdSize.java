/*
 * Stand-in for Google Mobile Ads' AdSize, which no registry here serves.
 */
package com.google.android.gms.ads;

public final class AdSize {
}
