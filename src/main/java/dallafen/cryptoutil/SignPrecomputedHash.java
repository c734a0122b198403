/*
 * Produces and checks ECDSA signatures, either over a message hashed by the SHA digest picked in
 * the constructor or over a hash the caller supplies. init must run first: it matches the key type
 * to the mode, validates the key through SecurityNM, and records the key, mode and byte length.
 * Each sign or verify path places the hash at offset 0 of the shared SecurityBuffer.tempBuff,
 * loads the key into SecurityNM and calls its native ECDSA routine. reset then runs in a finally
 * block, zeroing tempBuff and restarting the digest whether the call succeeded or threw.
 */
package dallafen.cryptoutil;

import com.kebt.javacard.security.EC_FP_PrivateKey;
import com.kebt.javacard.security.EC_FP_PublicKey;
import com.kebt.javacard.security.SecurityBuffer;
import com.kebt.javacard.security.SecurityNM;
import com.sun.javacard.impl.NativeMethods;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.InitializedMessageDigest;
import javacard.security.Key;
import javacard.security.KeyBuilder;
import javacard.security.MessageDigest;
import javacard.security.Signature;

public class SignPrecomputedHash {

    private byte alg;
    private byte mode;

    /**
     * Key length in bytes, rounded up from the bit size in init; it sets the signature buffer
     * bound.
     */
    private short keySize;

    /**
     * Null until init succeeds; each operation other than init and getAlgorithm calls
     * SecurityNM.checkKey on it first.
     */
    private Key key;

    /**
     * Created once in the constructor and reused; it accumulates update data until sign or verify
     * finalizes it.
     */
    InitializedMessageDigest msgDigest;

    public SignPrecomputedHash(byte algorithm, byte event) {
        alg = algorithm;
        boolean externalAccess = event == JCSystem.CLEAR_ON_RESET;
        // Each ECDSA variant maps to the digest of the same name; any other value throws
        // NO_SUCH_ALGORITHM, so a constructed instance always has a non-null msgDigest.
        switch (algorithm) {
            case Signature.ALG_ECDSA_SHA:
            msgDigest = MessageDigest.getInitializedMessageDigestInstance(MessageDigest.ALG_SHA, externalAccess);
            break;
            case Signature.ALG_ECDSA_SHA_256:
            msgDigest = MessageDigest.getInitializedMessageDigestInstance(MessageDigest.ALG_SHA_256, externalAccess);
            break;
            case Signature.ALG_ECDSA_SHA_384:
            msgDigest = MessageDigest.getInitializedMessageDigestInstance(MessageDigest.ALG_SHA_384, externalAccess);
            break;
            case Signature.ALG_ECDSA_SHA_224:
            msgDigest = MessageDigest.getInitializedMessageDigestInstance(MessageDigest.ALG_SHA_224, externalAccess);
            break;
            case Signature.ALG_ECDSA_SHA_512:
            msgDigest = MessageDigest.getInitializedMessageDigestInstance(MessageDigest.ALG_SHA_512, externalAccess);
            break;
            default:
            CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
            break;
        }

    }

    public static SignPrecomputedHash getInstance(byte alg, boolean externalAccess) throws CryptoException {
        byte event = externalAccess ? JCSystem.CLEAR_ON_RESET : JCSystem.CLEAR_ON_DESELECT;
        return new SignPrecomputedHash(alg, event);
    }



    public void init(Key theKey, byte theMode) throws CryptoException {

        byte theKeyType = theKey.getType();
        // A public key may only verify and a private key may only sign; any other key type, or a
        // mismatched mode, throws ILLEGAL_VALUE before anything is stored.
        switch (theKeyType) {
            // public key types, verify only
            case KeyBuilder.TYPE_EC_F2M_PUBLIC:
            case KeyBuilder.TYPE_EC_FP_PUBLIC:
            if (theMode != Signature.MODE_VERIFY) {
                CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
            }
            break;
            // private key types, sign only
            case KeyBuilder.TYPE_EC_F2M_PRIVATE:
            case KeyBuilder.TYPE_EC_FP_PRIVATE:
            case KeyBuilder.TYPE_EC_F2M_PRIVATE_TRANSIENT_RESET:
            case KeyBuilder.TYPE_EC_F2M_PRIVATE_TRANSIENT_DESELECT:
            case KeyBuilder.TYPE_EC_FP_PRIVATE_TRANSIENT_RESET:
            case KeyBuilder.TYPE_EC_FP_PRIVATE_TRANSIENT_DESELECT:
            if (theMode != Signature.MODE_SIGN) {
                CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
            }
            break;

            default:
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }

        if (!theKey.isInitialized()) {
            CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
        }

        // By this point the switch guarantees a private key in sign mode and a public key
        // otherwise, so the mode picks the matching key view for the native check.
        if(theMode == Signature.MODE_SIGN)
        {
            SecurityNM.checkECCKey( ((EC_FP_PrivateKey)theKey).getRndMask(), ((EC_FP_PrivateKey)theKey).getdomainParams(), ((EC_FP_PrivateKey)theKey).getKey(), ((EC_FP_PrivateKey)theKey).getLenBuff(), ((EC_FP_PrivateKey)theKey).getOffBuff(), ((EC_FP_PrivateKey)theKey).getParamLengthInBits(), theMode);
        }
        else {
            SecurityNM.checkECCKey( ((EC_FP_PublicKey)theKey).getRndMask(), ((EC_FP_PublicKey)theKey).getdomainParams(), ((EC_FP_PublicKey)theKey).getKey(), ((EC_FP_PublicKey)theKey).getLenBuff(), ((EC_FP_PublicKey)theKey).getOffBuff(), ((EC_FP_PublicKey)theKey).getParamLengthInBits(), theMode);
        }

        // A transaction is begun only when none is open, so key, mode and keySize change together;
        // inside a caller's transaction the writes join it and the caller commits.
        boolean in_transaction = false;
        if( JCSystem.getTransactionDepth() == 0 ){
            in_transaction = true;
            JCSystem.beginTransaction();
        }

        key = theKey;
        mode = theMode;
        
        // Ceiling of bits / 8: a 256-bit key gives 32, and a 521-bit key gives 65 + 1 = 66.
        keySize = (short) ((key.getSize() >> 3) + ((key.getSize() % 8 ==0) ? 0 : 1));

        if( in_transaction ){
            JCSystem.commitTransaction();
        }
        // Clears any digest data and tempBuff contents left from an earlier key.
        reset();
    }


    public void init(Key theKey, byte theMode, byte[] bArray, short bOff, short bLen)
    throws CryptoException {
        CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
    }

   
    /**
     * Zeroes the whole of tempBuff, not just the hash, so any other data kept in that shared array
     * is lost too.
     */
    private void reset() {
        msgDigest.reset();
        Util.arrayFillNonAtomic( SecurityBuffer.tempBuff, (short)0, (short)SecurityBuffer.tempBuff.length, (byte)0);
    }

   
    public byte getAlgorithm() {
        return alg;
    }

   
    /**
     * The same bound sign checks sigBuff against, twice keySize plus 8; for example, 72 bytes for
     * a 256-bit key.
     */
    public short getLength() throws CryptoException{
        SecurityNM.checkKey( key );
        return (short)(keySize + keySize + 8);
    }

    public void update(byte[] inBuff, short inOffset, short inLength) throws CryptoException {
        SecurityNM.checkKey( key );
        // Data only accumulates here; nothing is signed until sign or verify passes the final
        // chunk.
        msgDigest.update(inBuff, inOffset, inLength);
    }

    public short sign(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff, short sigOffset)
    throws CryptoException
    {
        try
        {
            short sigMaxLen = (short)(keySize + keySize + 8);
            SecurityNM.checkKey( key );
            NativeMethods.checkArrayArgs(inBuff, inOffset, inLength);
            // sigBuff must have room for the full bound from sigOffset, even if the signature
            // written turns out shorter.
            NativeMethods.checkArrayArgs(sigBuff, sigOffset, sigMaxLen);
            
            if (mode == Signature.MODE_VERIFY)
                CryptoException.throwIt(CryptoException.INVALID_INIT);
            
            // Finishes the digest over everything passed to update plus this final chunk, writing
            // it to tempBuff at offset 0; hashLen is its size, e.g. 32 for SHA-256.
            short hashLen = msgDigest.doFinal( inBuff, inOffset, inLength, SecurityBuffer.tempBuff, (short)0x00);
            SecurityNM.loadECCKey( ((EC_FP_PrivateKey)key).getRndMask(), ((EC_FP_PrivateKey)key).getdomainParams(), 
                    ((EC_FP_PrivateKey)key).getKey(), ((EC_FP_PrivateKey)key).getLenBuff(), ((EC_FP_PrivateKey)key).getOffBuff(),
                    keySize, mode );

            return SecurityNM.ecdsa_sign( SecurityBuffer.tempBuff, (short)0, hashLen, sigBuff, sigOffset, sigMaxLen, keySize);
        }
        finally
        {
            // Runs even when signing throws, so data fed through update is discarded and the next
            // sign starts a fresh digest.
            reset();
        }
    }

    public boolean verify(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff, short sigOffset, short sigLength)
    throws CryptoException
    {
        try{
            SecurityNM.checkKey( key );
            NativeMethods.checkArrayArgs(sigBuff, sigOffset, sigLength);
            if (mode == Signature.MODE_SIGN)
                CryptoException.throwIt(CryptoException.INVALID_INIT);
            
            short hashLen = msgDigest.doFinal( inBuff, inOffset, inLength, SecurityBuffer.tempBuff, (short)0x00);
            SecurityNM.loadECCKey( ((EC_FP_PublicKey)key).getRndMask(), ((EC_FP_PublicKey)key).getdomainParams(), 
                    ((EC_FP_PublicKey)key).getKey(), ((EC_FP_PublicKey)key).getLenBuff(), ((EC_FP_PublicKey)key).getOffBuff(),
                    keySize, mode );
            
            // True only when the native check returns exactly 0xAAAA; any other returned value
            // yields false.
            return (SecurityNM.ecdsa_verify(SecurityBuffer.tempBuff, (short)0, hashLen, sigBuff, sigOffset, sigLength)==(short)0xAAAA);

        }
        finally
        {
            reset();
        }
    }

    public void setInitialDigest(byte[] initialDigestBuf, 
                short initialDigestOffset, short initialDigestLength, 
                byte[] digestedMsgLenBuf, short digestedMsgLenOffset, short digestedMsgLenLength)
    throws CryptoException
    {
        // Requires init first; the digest resumes from the given intermediate state and byte
        // count, so later update and sign calls continue that hash.
        SecurityNM.checkKey( key );
        NativeMethods.checkArrayArgs(initialDigestBuf, initialDigestOffset, initialDigestLength);    
        NativeMethods.checkArrayArgs(digestedMsgLenBuf, digestedMsgLenOffset, digestedMsgLenLength);

        msgDigest.setInitialDigest(initialDigestBuf, initialDigestOffset, initialDigestLength, 
                        digestedMsgLenBuf, digestedMsgLenOffset, digestedMsgLenLength);
    }

    public short signPreComputedHash(byte[] hashBuff, short hashOff, short hashLength, byte[] sigBuff, short sigOffset) throws CryptoException {
        try
        {
            short sigMaxLen = (short)(keySize + keySize + 8);
            SecurityNM.checkKey( key );
            NativeMethods.checkArrayArgs(sigBuff, sigOffset, sigMaxLen);
            
            if (hashBuff == null || mode == Signature.MODE_VERIFY)
                CryptoException.throwIt(CryptoException.INVALID_INIT);
            
            // The caller's hash must match the digest length of the chosen algorithm, for example
            // 32 bytes for SHA-256; otherwise ILLEGAL_USE is thrown.
            if( msgDigest.getLength() != hashLength )
            {
                CryptoException.throwIt(CryptoException.ILLEGAL_USE);
            }
            
            // The hash takes the place the digest output occupies in sign, so the same native call
            // serves both paths; msgDigest itself is untouched apart from the reset.
            Util.arrayCopyNonAtomic( hashBuff, hashOff, SecurityBuffer.tempBuff, (short)0, hashLength );
            SecurityNM.loadECCKey( ((EC_FP_PrivateKey)key).getRndMask(), ((EC_FP_PrivateKey)key).getdomainParams(), 
                    ((EC_FP_PrivateKey)key).getKey(), ((EC_FP_PrivateKey)key).getLenBuff(), ((EC_FP_PrivateKey)key).getOffBuff(),
                    keySize, mode );

            return SecurityNM.ecdsa_sign( SecurityBuffer.tempBuff, (short)0, hashLength, sigBuff, sigOffset, sigMaxLen, keySize);
        }
        finally
        {
            reset();
        }
    }


    /**
     * Checks a caller-computed hash against a signature; only a public-key init may use it, and
     * the hash length follows the same rule as in signPreComputedHash.
     */
    public boolean verifyPreComputedHash(byte[] hashBuff, short hashOffset, short hashLength, byte[] sigBuff, short sigOffset, short sigLength)
    throws CryptoException
    {
        try{
            SecurityNM.checkKey( key );
            NativeMethods.checkArrayArgs(sigBuff, sigOffset, sigLength);
            if (mode == Signature.MODE_SIGN)
                CryptoException.throwIt(CryptoException.INVALID_INIT);
            
            if( msgDigest.getLength() != hashLength )
            {
                CryptoException.throwIt(CryptoException.ILLEGAL_USE);
            }            
            
            Util.arrayCopyNonAtomic( hashBuff, hashOffset, SecurityBuffer.tempBuff, (short)0, hashLength );

            SecurityNM.loadECCKey( ((EC_FP_PublicKey)key).getRndMask(), ((EC_FP_PublicKey)key).getdomainParams(), 
                    ((EC_FP_PublicKey)key).getKey(), ((EC_FP_PublicKey)key).getLenBuff(), ((EC_FP_PublicKey)key).getOffBuff(),
                    keySize, mode );

            // Same 0xAAAA test as verify; reset still runs afterwards, so the copied hash does not
            // stay in tempBuff.
            return (SecurityNM.ecdsa_verify(SecurityBuffer.tempBuff, (short)0, hashLength, sigBuff, sigOffset, sigLength) == (short)0xAAAA);
        }
        finally
        {
            reset();
        }
    }
}
