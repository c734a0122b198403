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
import javacardx.crypto.Cipher;

/**
 * ECDSA signer for ALG_ECDSA_SHA_256 that only accepts a precomputed SHA-256 hash; raw update,
 * sign and verify always throw.
 */
public  class SignETH extends Signature
{
    private byte alg;
    private byte mode;
    private short signSize;

    private Key key;
    InitializedMessageDigest digestSHA256;

    /*
     *  SignETH.class
     *  Hàm khởi tạo cho các thuật toán ký với khóa ECC
     */
    public SignETH(byte algorithm, byte event) {
        alg = algorithm;
        boolean externalAccess = event == JCSystem.CLEAR_ON_RESET;

        switch (alg) {
            //support somecase for ECDSA on ethereum
        case Signature.ALG_ECDSA_SHA_256:
            // Only ALG_ECDSA_SHA_256 creates a digest. With any other value digestSHA256 stays
            // null, and reset() then throws ILLEGAL_VALUE.
            digestSHA256 = MessageDigest.getInitializedMessageDigestInstance(MessageDigest.ALG_SHA_256, externalAccess);
            break;
        }
    }

    /*
     *	(non-Javadoc)
     * 	@see javacard.security.Signature#init(javacard.security.Key, byte)
     */
    public void init(Key theKey, byte theMode) throws CryptoException {
        byte theKeyType = theKey.getType();
        // Public EC key types may only verify, and private EC key types may only sign; any other
        // type is rejected.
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
            break;
        }

        if (!theKey.isInitialized()) {
            CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
        }

        if(theMode == Signature.MODE_SIGN){
            // The casts rely on the type check above: sign mode only gets here with a private key
            // type, and verify mode only with a public key type.
            if (!((EC_FP_PrivateKey) theKey).isInitialized()) {
                CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
            }
        }else{
            if (!((EC_FP_PublicKey) theKey).isInitialized()) {
                CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
            }
        }

        boolean in_transaction = false;
        // Opens a transaction only if none is active, so key and mode are committed together
        // without nesting inside a caller's transaction.
        if( JCSystem.getTransactionDepth() == 0 ){
            in_transaction = true;
            JCSystem.beginTransaction();
        }
        key = theKey;
        mode = theMode;

        if( in_transaction ){
            JCSystem.commitTransaction();
        }
        reset();
    }

    /*
     *	(non-Javadoc)
     * 	@see javacard.security.Signature#init(javacard.security.Key, byte,
     * byte[], short, short)
     */
    public void init(Key theKey, byte theMode, byte[] bArray, short bOff, short bLen)
    throws CryptoException {
        CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
    }

    /**
     * Implementation depends on the algorithm
     * */
    public void reset()
    {
        switch(alg)
        {
            case Signature.ALG_ECDSA_SHA_256:
            digestSHA256.reset();
            break;

            default:
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }
        // Leaves the first 32 bytes of tempBuff untouched and zeroes the rest, which includes the
        // hash copied to offset 32.
        Util.arrayFillNonAtomic( SecurityBuffer.tempBuff, (short)32, (short)(SecurityBuffer.tempBuff.length - 32), (byte)0);
    }

    public void setInitialDigest(byte[] initialDigestBuf, 
                short initialDigestOffset, short initialDigestLength, 
                byte[] digestedMsgLenBuf, short digestedMsgLenOffset, short digestedMsgLenLength)
    throws CryptoException
    {
        // The key must be set by init before a digest state can be loaded.
        SecurityNM.checkKey( key );
        NativeMethods.checkArrayArgs(initialDigestBuf, initialDigestOffset, initialDigestLength);    
        NativeMethods.checkArrayArgs(digestedMsgLenBuf, digestedMsgLenOffset, digestedMsgLenLength);
        
        switch( alg )
        {
            case Signature.ALG_ECDSA_SHA_256:
                digestSHA256.setInitialDigest(initialDigestBuf, initialDigestOffset, initialDigestLength, 
                                digestedMsgLenBuf, digestedMsgLenOffset, digestedMsgLenLength);
                break;

            default:
                CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }
    }

    /*
     *	(non-Javadoc)
     * 	@see javacard.security.Signature#getAlgorithm()
     */
    public byte getAlgorithm() {
        return alg;
    }

    public byte getMessageDigestAlgorithm() {
        return MessageDigest.ALG_SHA_256;
    }

    public byte getCipherAlgorithm() {
        return Signature.SIG_CIPHER_ECDSA;
    }

    public byte getPaddingAlgorithm() {
        return Cipher.PAD_NULL;
    }

    /* RAW SIGNATURE IS NOT SUPPORTED, ALWAYS RETURNS 0 FOR AN INITIALIZED KEY
     *
     */
    public short getLength() throws CryptoException{
        SecurityNM.checkKey( key );
        return 0;
    }

    /**
     * RAW SIGNATURE IS NOT SUPPORTED, REJECT ALL ACTIONS
     * @throws CryptoException
     */
    public void update(byte[] inBuff, short inOffset, short inLength) throws CryptoException {
        CryptoException.throwIt(CryptoException.ILLEGAL_USE);
    }

    /**
     * RAW SIGNATURE IS NOT SUPPORTED, REJECT ALL ACTIONS
     * @throws CryptoException
     */
    public short sign(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff, short sigOffset)
    throws CryptoException
    {
        CryptoException.throwIt(CryptoException.ILLEGAL_USE);
        return 0;
    }

    /**
     * Signs a precomputed hash; only ECDSA is supported.
     * @return sigLength
     * @throws CryptoException
     */
    public short signPreComputedHash(byte[] hashBuff, short hashOff, short hashLength, byte[] sigBuff, short sigOffset) throws CryptoException {
        SecurityNM.checkKey( key );
        byte[] buffETH = SecurityBuffer.hashBuff;
        byte curve = -1;
        // Key size in whole bytes, for example 256 bits gives 32. The public point goes right
        // after the private scalar in buffETH.
        short keyByteLength = (short) (key.getSize()>>3);
        short keyPriOffset = 0; 
        short keyPubOffset = (short)(keyPriOffset + keyByteLength);
        short checker = 0x0000;
        // Room for r and s plus 8 bytes of encoding overhead, for example 32 + 32 + 8 = 72.
        short sigMaxLen = (short) (keyByteLength + keyByteLength + 8);
        
        NativeMethods.checkArrayArgs(hashBuff, hashOff, hashLength);
        NativeMethods.checkArrayArgs(sigBuff, sigOffset, sigMaxLen);
        
        if (hashBuff == null || mode == Signature.MODE_VERIFY) {
            CryptoException.throwIt(CryptoException.INVALID_INIT);
        }
        
        //Clear the work area and read curve parameter A
        Util.arrayFillNonAtomic(buffETH, (short) 0, (short) (keyByteLength*2), (byte) 0);
        ((EC_FP_PrivateKey) key).getA(buffETH, (short) 0);

        // A is written at offset 0 and the next keyByteLength bytes stay zero, so an equal compare
        // means A is all zero. That value selects curve type 1, and any other A selects type 2.
        if (Util.arrayCompare(buffETH, (short) 0, buffETH, keyByteLength, keyByteLength) == 0)//curve parameter A is zero
            {curve = 0x01;}

        else
            {curve = 0x02;}

        ((EC_FP_PrivateKey) key).getS(buffETH, keyPriOffset); //prikey offset 0
        //checker is 0x5A5A on success
        checker = CryptoUtil.point(buffETH, keyPriOffset, buffETH, keyPubOffset, curve);
        // Nothing reads buffETH after this, so the scalar and point leave the shared buffer now
        Util.arrayFillNonAtomic(buffETH, (short) 0, (short) buffETH.length, (byte) 0);
        
        if(checker != (short)0x5A5A){
                CryptoException.throwIt(checker);
                return 0; 
        }
        
        switch( alg )
        {
            case Signature.ALG_ECDSA_SHA_256:
                digestSHA256.reset();
                // The hash must be exactly 32 bytes, the SHA-256 length; otherwise ILLEGAL_USE is
                // thrown.
                if( digestSHA256.getLength() != hashLength )
                {
                    CryptoException.throwIt(CryptoException.ILLEGAL_USE);
                }
                // The hash is placed at offset 32 of tempBuff, the area that reset() clears.
                Util.arrayCopyNonAtomic( hashBuff, hashOff, SecurityBuffer.tempBuff, (short)32, hashLength );
                SecurityNM.loadECCKey(((EC_FP_PrivateKey)key).getRndMask(), ((EC_FP_PrivateKey)key).getDomainParameters(), 
                        ((EC_FP_PrivateKey)key).getKeyArray(), ((EC_FP_PrivateKey)key).getLenBuff(), ((EC_FP_PrivateKey)key).getOffBuff(), keyByteLength, mode );
                signSize = CryptoUtil.ecdsa_signETH( SecurityBuffer.tempBuff, (short)32, hashLength, sigBuff, sigOffset, sigMaxLen, keyByteLength);
                break;

            default:
                CryptoException.throwIt( CryptoException.ILLEGAL_USE );
                break;
        }                
        // Clears the hash copy from tempBuff after a successful signature.
        reset();
        return signSize;
    }

    /**
     * RAW SIGNATURE IS NOT SUPPORTED, REJECT ALL ACTIONS
     * @return boolean
     * @throws CryptoException
     */
    public boolean verify(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff, short sigOffset, short sigLength)
    throws CryptoException
    {
        CryptoException.throwIt(CryptoException.ILLEGAL_USE);
        return false;
    }

    /**
     * RAW SIGNATURE IS NOT SUPPORTED, REJECT ALL ACTIONS
     * @return boolean
     * @throws CryptoException
     */
    public boolean verifyPreComputedHash(byte[] hashBuff, short hashOffset, short hashLength, byte[] sigBuff, short sigOffset, short sigLength)
    throws CryptoException
    {
        CryptoException.throwIt(CryptoException.ILLEGAL_USE);
        return false;
    }
}
