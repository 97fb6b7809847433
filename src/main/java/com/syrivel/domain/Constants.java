/*
 * Shared constant values; the private constructor prevents instances.
 */
package com.syrivel.domain;

public final class Constants {
    public static final String EMPTY_STRING = "";

    private Constants() {
    }
}
