/*
 * Stand-in for the card platform's com.kebt.javacard.security.SecurityNM, its native security
 * methods: the members this library calls, doing the work through Bouncy Castle.
 */
package com.kebt.javacard.security;

import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.math.ec.ECCurve;

import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.Key;
import javacard.security.Signature;
import javacardx.crypto.Cipher;

public class SecurityNM {

    private static byte[] aesKey;

    /** The EC key that loadECCKey loaded last, for the next ECDSA sign or verify. */
    public static ECKeyParameters eccKey;

    public static void checkKey(Key key) {
        if (key == null || !key.isInitialized()) {
            CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
        }
    }

    public static void loadAESKey(byte[] key, short length, byte[] rndMask, byte alg) {
        aesKey = Arrays.copyOf(key, length);
    }

    /** AES-ECB with the key loaded by loadAESKey, over whole blocks. */
    public static void aes_dofinal(byte[] in, short inOff, short inLen, byte[] out, short outOff, byte[] tempBuff,
            short[] vars, byte alg, byte mode) {
        BlockCipher engine = AESEngine.newInstance();
        engine.init(mode == Cipher.MODE_ENCRYPT, new KeyParameter(aesKey));
        for (short i = 0; i < inLen; i += 16) {
            engine.processBlock(in, inOff + i, out, outOff + i);
        }
    }

    public static short arrayCompare_Securely(byte[] a, short aOff, byte[] b, short bOff, short len) {
        int diff = 0;
        for (short i = 0; i < len; i++) {
            diff |= a[aOff + i] ^ b[bOff + i];
        }
        return diff == 0 ? (short) 0xAAAA : (short) 0x5555;
    }

    public static void checkECCKey(byte[] rndMask, com.licel.jcardsim.bouncycastle.crypto.params.ECDomainParameters domainParams,
            byte[] keyArray, short[] lenBuff, short[] offBuff, short paramLengthInBits, byte mode) {
        eccKeyParameters(domainParams, keyArray, lenBuff, offBuff, mode);
    }

    public static void loadECCKey(byte[] rndMask, com.licel.jcardsim.bouncycastle.crypto.params.ECDomainParameters domainParams,
            byte[] keyArray, short[] lenBuff, short[] offBuff, short keyLen, byte mode) {
        eccKey = eccKeyParameters(domainParams, keyArray, lenBuff, offBuff, mode);
    }

    /** ECDSA with the loaded private key, DER-encoded as a SEQUENCE of INTEGER r, s. */
    public static short ecdsa_sign(byte[] hash, short off, short len, byte[] sig, short sigOff, short sigMaxLen,
            short keyLen) {
        ECDSASigner signer = new ECDSASigner();
        signer.init(true, eccKey);
        BigInteger[] rs = signer.generateSignature(Arrays.copyOfRange(hash, off, off + len));
        try {
            byte[] der = StandardDSAEncoding.INSTANCE.encode(eccKey.getParameters().getN(), rs[0], rs[1]);
            Util.arrayCopyNonAtomic(der, (short) 0, sig, sigOff, (short) der.length);
            return (short) der.length;
        } catch (java.io.IOException e) {
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
            return 0;
        }
    }

    public static short ecdsa_verify(byte[] hash, short off, short len, byte[] sig, short sigOff, short sigLen) {
        ECDSASigner verifier = new ECDSASigner();
        verifier.init(false, eccKey);
        try {
            BigInteger[] rs = StandardDSAEncoding.INSTANCE.decode(eccKey.getParameters().getN(),
                    Arrays.copyOfRange(sig, sigOff, sigOff + sigLen));
            if (verifier.verifySignature(Arrays.copyOfRange(hash, off, off + len), rs[0], rs[1])) {
                return (short) 0xAAAA;
            }
        } catch (java.io.IOException | IllegalArgumentException e) {
            // A signature that does not decode is not valid.
        }
        return (short) 0x5555;
    }

    /** The key as Bouncy Castle parameters; ILLEGAL_VALUE when it is not a valid key of its curve. */
    private static ECKeyParameters eccKeyParameters(com.licel.jcardsim.bouncycastle.crypto.params.ECDomainParameters dp,
            byte[] keyArray, short[] lenBuff, short[] offBuff, byte mode) {
        try {
            ECCurve curve = new ECCurve.Fp(dp.getCurve().getField().getCharacteristic(),
                    dp.getCurve().getA().toBigInteger(), dp.getCurve().getB().toBigInteger(), dp.getN(), dp.getH());
            ECDomainParameters params = new ECDomainParameters(curve, curve.decodePoint(dp.getG().getEncoded(false)),
                    dp.getN(), dp.getH());
            byte[] value = Arrays.copyOfRange(keyArray, offBuff[0], offBuff[0] + lenBuff[0]);
            if (mode == Signature.MODE_SIGN) {
                return new ECPrivateKeyParameters(new BigInteger(1, value), params);
            }
            return new ECPublicKeyParameters(curve.decodePoint(value), params);
        } catch (IllegalArgumentException e) {
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
            return null;
        }
    }
}
