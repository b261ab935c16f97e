package com.android.internal.util;

/**
 * Stand-in for the platform's internal Predicate, gone from Android's recent SDKs, which ACRA
 * 4.9.2 (org.acra.util.IOUtils) still implements when it reads the process name at start.
 */
public interface Predicate<T> {

    boolean apply(T t);
}
