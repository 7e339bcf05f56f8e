/*
 * Mutable box around one public value of type T; the no-argument constructor leaves it null.
 */
package com.jalvibex.library.util;

public class ValueHolder<T> {
    public T value;

    public ValueHolder(T value) {
        this.value = value;
    }

    public ValueHolder() {
    }
}
