/*
 * Stand-in for the card platform's com.kebt.javacard.security.SymmetricKey: an AES key whose
 * plain bytes the library reads from its public fields. Keys are not masked here, so RndMask
 * stays empty.
 */
package com.kebt.javacard.security;

import javacard.framework.Util;
import javacard.security.AESKey;
import javacard.security.CryptoException;

public class SymmetricKey implements AESKey {

    public final byte[] key;

    /** The key's length in bytes. */
    public final short length;

    public final byte[] RndMask = new byte[0];

    private final byte type;
    private boolean initialized;

    public SymmetricKey(byte type, short lengthInBits) {
        this.type = type;
        this.length = (short) (lengthInBits / 8);
        this.key = new byte[length];
    }

    public void setKey(byte[] keyData, short kOff) throws CryptoException {
        Util.arrayCopy(keyData, kOff, key, (short) 0, length);
        initialized = true;
    }

    public byte getKey(byte[] keyData, short kOff) {
        SecurityNM.checkKey(this);
        Util.arrayCopy(key, (short) 0, keyData, kOff, length);
        return (byte) length;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void clearKey() {
        Util.arrayFillNonAtomic(key, (short) 0, length, (byte) 0);
        initialized = false;
    }

    public byte getType() {
        return type;
    }

    public short getSize() {
        return (short) (length * 8);
    }
}
