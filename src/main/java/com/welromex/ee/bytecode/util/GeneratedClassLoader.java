package com.welromex.ee.bytecode.util;

/**
 * Receives the byte code of a generated class, registered under its class name.
 */
public interface GeneratedClassLoader {

    /**
     * bytes holds a complete class file for the class called name.
     */
    void registerClass(String name, byte[] bytes);
}
