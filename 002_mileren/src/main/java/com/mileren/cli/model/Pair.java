package com.mileren.cli.model;

/**
 * Generic key and value holder. Only the value has a setter, so the key is fixed after
 * construction; the empty constructor leaves both null.
 */
public class Pair<K, V> {
    private K key;
    private V value;

    public Pair() {
    }

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }
}
