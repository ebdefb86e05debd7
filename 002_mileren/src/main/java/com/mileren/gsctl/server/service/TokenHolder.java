package com.mileren.gsctl.server.service;

/**
 * The Nomad token of the request that the current thread serves.
 */
public class TokenHolder {

    private static final ThreadLocal<String> token = new ThreadLocal<>();

    public static void setToken(String value) {
        token.set(value);
    }

    public static String getToken() {
        return token.get();
    }

    public static void release() {
        token.remove();
    }
}
