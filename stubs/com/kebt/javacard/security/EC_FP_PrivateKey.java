/*
 * Stand-in for the card platform's com.kebt.javacard.security.EC_FP_PrivateKey: an EC private key
 * over F(p), set the Java Card way through jcardsim's key, plus the accessors through which the
 * library hands its parts to SecurityNM. The key array holds S alone, unmasked.
 */
package com.kebt.javacard.security;

import com.licel.jcardsim.bouncycastle.crypto.params.ECDomainParameters;
import com.licel.jcardsim.crypto.ECPrivateKeyImpl;

import javacard.framework.JCSystem;

public class EC_FP_PrivateKey extends ECPrivateKeyImpl {

    private final byte[] rndMask = new byte[0];

    public EC_FP_PrivateKey(byte keyType, short keySize) {
        super(keyType, keySize);
    }

    public byte[] getRndMask() {
        return rndMask;
    }

    public ECDomainParameters getdomainParams() {
        return getDomainParameters();
    }

    public byte[] getKeyArray() {
        return s.getBytes(JCSystem.CLEAR_ON_DESELECT);
    }

    public byte[] getKey() {
        return getKeyArray();
    }

    public short[] getLenBuff() {
        return new short[] { (short) getKeyArray().length };
    }

    public short[] getOffBuff() {
        return new short[] { 0 };
    }

    public short getParamLengthInBits() {
        return getSize();
    }
}
