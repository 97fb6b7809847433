package com.syrivel.domain.entity.userdata;

/**
 * The kind of thing a user data entry points at (with its target id), as the show names it.
 */
public final class TargetType {

    private final String value;

    public TargetType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
