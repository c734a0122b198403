/*
 * Stand-in for the card platform's com.kebt.javacard.security.SecurityBuffer: the shared work
 * buffers that the library's classes use.
 */
package com.kebt.javacard.security;

public class SecurityBuffer {

    public static final byte[] tempBuff = new byte[512];

    public static final byte[] hashBuff = new byte[200];

    public static final byte[] PSSBuff = new byte[5];
}
