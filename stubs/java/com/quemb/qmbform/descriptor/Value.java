// Stand-in for QMBForm (com.quemb.qmbform), which no registry here serves: a row's value.
package com.quemb.qmbform.descriptor;

public class Value<T> {

    private final T value;

    public Value(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
