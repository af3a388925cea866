/*
 * Checked exception that carries a message and the underlying cause.
 */
package com.allaza.quabefen.utils;

public class ReflectionException extends Exception {

    public ReflectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
