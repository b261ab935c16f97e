/*
 * Generic two-outcome callback for sign-in steps, carrying a value of the same type either way.
 */
package com.branevia.mobile.api;

/**
 * Result of a sign-in step; both methods may be called on a worker thread.
 */
public interface AuthCallback<T> {

    void onSuccess(T result);

    void onFailure(T result);
}
