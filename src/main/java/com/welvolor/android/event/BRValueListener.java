/*
 * Single-value callback. BaseDialog passes itself through it to button listeners.
 */
package com.welvolor.android.event;

public interface BRValueListener<T> {

    void onValue(T value);
}
