/*
 * Holds one parsed directive as a name, a value and an integer type; getters expose only the name
 * and value.
 */
package com.melrodex.digest;

final class Directive {
    private int type;
    private String name;
    private String value;

    Directive(String name, String value, int type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    final String getValue() {
        return this.value;
    }

    final String getName() {
        return this.name;
    }
}
