/*
 * Computes Keccak or SHA3 digests in steps. The constructor fixes the rate, capacity, padding byte
 * and output length for the chosen variant. update feeds message bytes through
 * CryptoUtil.updateSHA3, and doFinal completes the hash through CryptoUtil.doFinalSHA3 with that
 * padding byte, then clears everything. The running state is not held in the instance but in the
 * static arrays SecurityBuffer.PSSBuff, tempBuff and hashBuff, which each method fetches again. No
 * other code may write those arrays between the first update and doFinal, and only one hash can be
 * in progress at a time.
 */
package dallafen.cryptoutil;

import com.kebt.javacard.security.SecurityBuffer;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;

public class Sha3 {

    protected byte[] varBuff = null;

    protected byte[] chainingVars = null;

    protected byte[] remainedMessage = null;

    protected static final short REMAINLEN_OFFSET = 0;
    protected static final short TOTALLEN_OFFSET = 1;
    protected static final short VAR_COUNT = 5;

    public static final byte ALG_KECCAK = 0x00;
    public static final byte ALG_SHA3_224 = 0x01;
    public static final byte ALG_SHA3_256 = 0x02;
    public static final byte ALG_SHA3_384 = 0x03;
    public static final byte ALG_SHA3_512 = 0x04;

    public static final byte LENGTH_SHA3_224 = 28;

    public static final byte LENGTH_SHA3_256 = 32;

    public static final byte LENGTH_SHA3_384 = 48;

    public static final byte LENGTH_SHA3_512 = 64;

    public byte algorithm;
    public short BIT_RATE;
    public short CAPACITY;
    public byte padding;
    public byte hashlen;

    protected Sha3(byte alg, byte event) throws CryptoException {
        try{
            // Rate plus capacity is 1600 bits for every variant, and the rate over 8 gives the
            // block size, e.g. 1088 / 8 = 136 bytes for SHA3-256; Keccak differs from SHA3-256
            // only in its padding byte.
            switch(alg){
                case ALG_KECCAK:
                    algorithm = alg;
                    BIT_RATE = 1088;
                    CAPACITY = 512;
                    padding = 0x01;
                    hashlen = LENGTH_SHA3_256;
                    break;

                case ALG_SHA3_224:
                    algorithm = alg;
                    BIT_RATE = 1152;
                    CAPACITY = 448;
                    padding = 0x06;
                    hashlen = LENGTH_SHA3_224;
                    break;

                case ALG_SHA3_256:
                    algorithm = alg;
                    BIT_RATE = 1088;
                    CAPACITY = 512;
                    padding = 0x06;
                    hashlen = LENGTH_SHA3_256;
                    break;

                case ALG_SHA3_384:
                    algorithm = alg;
                    BIT_RATE = 832;
                    CAPACITY = 768;
                    padding = 0x06;
                    hashlen = LENGTH_SHA3_384;
                    break;

                case ALG_SHA3_512:
                    algorithm = alg;
                    BIT_RATE = 576;
                    CAPACITY = 1024;
                    padding = 0x06;
                    hashlen = LENGTH_SHA3_512;
                    break;

                // Any other value throws NO_SUCH_ALGORITHM, so reset is skipped and no instance is
                // returned.
                default:
                    CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
                    break;
            }
            // Starting from zeroed buffers also discards any hash another instance had in
            // progress.
            reset();
        }catch(CryptoException ce){
            CryptoException.throwIt(ce.getReason());
        }
    }

    public static Sha3 getInstance(byte alg, boolean externalAccess) throws CryptoException {
        // Maps the flag to the event byte the constructor takes: CLEAR_ON_RESET for external
        // access, CLEAR_ON_DESELECT otherwise.
        byte event = externalAccess ? JCSystem.CLEAR_ON_RESET : JCSystem.CLEAR_ON_DESELECT;
        return new Sha3(alg, event);
    }

    public byte getLength()
    {
        return hashlen;
    }

    public void reset(){
        byte[] varBuff = SecurityBuffer.PSSBuff;
        byte[] chainingVars = SecurityBuffer.tempBuff;
        byte[] remainedMessage = SecurityBuffer.hashBuff;

        // Zeroes 5 bytes of PSSBuff, 512 of tempBuff and 200 of hashBuff; 200 bytes is 1600 bits,
        // the rate plus capacity of every variant. Each array must be at least that long or the
        // fill throws.
        Util.arrayFillNonAtomic(varBuff, (short)0, VAR_COUNT, (byte)0);
        Util.arrayFillNonAtomic(chainingVars, (short)0, (short)512, (byte)0);
        Util.arrayFillNonAtomic(remainedMessage, (short)0, (short)200, (byte)0);
    }

    public void update(byte[] inBuff, short inOffset, short inLength) throws CryptoException {
        byte[] varBuff = SecurityBuffer.PSSBuff;
        byte[] chainingVars = SecurityBuffer.tempBuff;
        byte[] remainedMessage = SecurityBuffer.hashBuff;
        try{
            // A failed update clears the partial hash before rethrowing, so the message must be
            // fed again from its start.
            CryptoUtil.updateSHA3(remainedMessage, chainingVars, inBuff, inOffset, inLength, varBuff, BIT_RATE, CAPACITY);
        }catch(Exception e){
            reset();
            throw e;
        }
    }

    public void doFinal(byte[] inBuff, short inOffset, short inLength, byte[] outBuff, short outOffset) throws CryptoException {
        byte[] varBuff = SecurityBuffer.PSSBuff;
        byte[] chainingVars = SecurityBuffer.tempBuff;
        byte[] remainedMessage = SecurityBuffer.hashBuff;

        try{
            CryptoUtil.doFinalSHA3(remainedMessage, chainingVars, inBuff, inOffset, inLength, outBuff, outOffset, varBuff, BIT_RATE, CAPACITY, padding);
        }catch(Exception e){
            reset();
            throw e;
        }finally{
            // Runs after success as well as failure, so the next update starts a new message
            // without an explicit reset.
            reset();
        }
    }
}
