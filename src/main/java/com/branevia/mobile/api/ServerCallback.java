/*
 * Generic success-or-failure callback in which both outcomes deliver a value of type T.
 */
package com.branevia.mobile.api;

/**
 * Result of a server call; which thread calls it is up to the caller that runs the request.
 */
public interface ServerCallback<T> {

    void onSuccess(T result);

    void onFailure(T result);
}
