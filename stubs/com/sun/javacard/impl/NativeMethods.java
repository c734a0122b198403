/*
 * Stand-in for the card platform's com.sun.javacard.impl.NativeMethods, which is not served
 * anywhere: only the bounds check that this library calls.
 */
package com.sun.javacard.impl;

public class NativeMethods {

    /** NullPointerException for a null array, ArrayIndexOutOfBoundsException when off or len fall outside it. */
    public static void checkArrayArgs(byte[] array, short off, short len) {
        if (array == null) {
            throw new NullPointerException();
        }
        if (off < 0 || len < 0 || off + len > array.length) {
            throw new ArrayIndexOutOfBoundsException();
        }
    }
}
