package com.norravo.base;

/**
 * Answer of an asynchronous call: onSuccess with its result, or onFailure.
 */
public interface ActionCallback<T> {
    void onSuccess(T result);

    /**
     * Failures arrive as WoogeenException or a subclass such as WoogeenStreamException.
     */
    void onFailure(WoogeenException e);
}
