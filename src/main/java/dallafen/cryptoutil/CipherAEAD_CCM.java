/*
 * Implements AES-CCM as an AEADCipher whose lengths are all declared up front. The eight-argument
 * init checks the key, nonce, tag size and the declared AAD and message lengths and stores them in
 * the transient varBuffer. updateAAD, update and doFinal then hand the block work to CryptoUtil's
 * aesccm_ routines, which keep the running CBC-MAC in tagBuff and any held-back partial block in
 * the shared SecurityBuffer.tempBuff. Calls must come in the order init, updateAAD (once, with the
 * whole AAD, if the declared AAD length is non-zero), any updates, then doFinal, which ends the
 * operation. Afterwards retrieveTag or verifyTag reads the tag from tagBuff.
 */
package dallafen.cryptoutil;

import com.kebt.javacard.security.SecurityBuffer;
import com.kebt.javacard.security.SecurityNM;
import com.kebt.javacard.security.SymmetricKey;
import com.sun.javacard.impl.NativeMethods;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.Key;
import javacard.security.KeyBuilder;
import javacardx.crypto.Cipher;

public class CipherAEAD_CCM extends AEADCipher {
	
	/**
	 * The algorithm byte given to the constructor; it is also passed to the native key loader and
	 * to CryptoUtil.
	 */
	private byte alg;
	private byte cipherAlg;
	private byte padAlg;
	private byte mode;	
	private SymmetricKey key;
	
	/**
	 * Holds the nonce in its first nonceLen bytes; CryptoUtil copies only that many bytes into B0
	 * and each counter block.
	 */
	protected byte[] nonce;
	/**
	 * Shared with CryptoUtil, which reads and writes it by the same offsets, so the offset
	 * constants here and in CryptoUtil must agree.
	 */
	protected short[] varBuffer;
	/**
	 * Holds the running CBC-MAC during the operation and, after doFinal, the finished 16-byte tag
	 * that retrieveTag copies from and verifyTag compares against.
	 */
	protected byte[] tagBuff;
 
	private static final byte AES_BLOCKSIZE = (byte) (128 / 8);
	// 0:state, 1:aadLen, 2:textLen, 3:textRemain, 4:nonceLen, 5:tagLen
	private static final short VARBUFF_SIZE = 10;
	
	// varBuffer offsets
	private static final short OFFSET_STATE = 0; // 1 short
	private static final short OFFSET_LEN_ALEN = 1; // 1 short
	private static final short OFFSET_LEN_MLEN = 2; // 1 short
	private static final short OFFSET_LEN_MREMAIN = 3; // 1 short
	private static final short OFFSET_LEN_NLEN = 4; // 1 short
	private static final short OFFSET_LEN_TLEN = 5; // 1 short
	/**
	 * CTR counter. Init sets it to 0, which tells aesccm_start that B0 has not been processed yet;
	 * after that it holds the counter of the next block.
	 */
	private static final short OFFSET_COUNT = 6; // 1 short
	/**
	 * Declared AAD bytes not yet supplied: init sets it to adataLen, updateAAD subtracts, and
	 * doFinal requires it to be 0.
	 */
	private static final short CCM_AADLen = 7;
	/**
	 * Length of the current update call; it is added before the overflow check and folded into
	 * CCM_totalMSGLen once the check passes.
	 */
	private static final short CCM_updateMSGLen = 8;
	/**
	 * Message bytes accepted so far, including doFinal's input; at doFinal it must equal
	 * OFFSET_LEN_MLEN exactly.
	 */
	private static final short CCM_totalMSGLen = 9;

	// Internal states
	private static final short STATE_NONE = 0;
	/**
	 * Distinct bits, so the state word can record several steps at once. reset clears only
	 * STATE_INIT, which lets STATE_DOFINAL survive doFinal's reset for the tag calls.
	 */
	private static final short STATE_INIT = (short) 0x8000;
	private static final short STATE_UPDATEAAD = 0x4000;
	private static final short STATE_UPDATE = 0x2000;
	private static final short STATE_DOFINAL = 0x1000;

	
	/**
	 * Allocates every working buffer as a transient array cleared on the given event, then rejects
	 * any algorithm but ALG_AES_CCM with NO_SUCH_ALGORITHM.
	 */
	public CipherAEAD_CCM(byte algorithm, byte event) {
		alg = algorithm;
		
        nonce = JCSystem.makeTransientByteArray(AES_BLOCKSIZE, event);
        varBuffer = JCSystem.makeTransientShortArray(VARBUFF_SIZE, event);
		tagBuff = JCSystem.makeTransientByteArray(AES_BLOCKSIZE, event);
		
		varBuffer[OFFSET_STATE] = 0;
		
		switch (algorithm) {
		case javacardx.crypto.AEADCipher.ALG_AES_CCM:
			cipherAlg = javacardx.crypto.AEADCipher.CIPHER_AES_CCM;
			padAlg = Cipher.PAD_NULL;
			
			break;
		
		default:
			CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
			break;
		}
	}
	
	/**
	 * externalAccess picks CLEAR_ON_RESET, and otherwise CLEAR_ON_DESELECT, as the clear event for
	 * all the transient buffers.
	 */
	public static CipherAEAD_CCM getInstance(byte alg, boolean externalAccess)
            throws CryptoException {
        short event;
		
		if (externalAccess) {
            event = JCSystem.CLEAR_ON_RESET;
        } else {
            event = JCSystem.CLEAR_ON_DESELECT;
        }
        
        return new CipherAEAD_CCM(alg, (byte)event);
	}
	
	/**
	 * CCM needs the nonce and all the lengths before any data, so both shorter init forms refuse
	 * with INVALID_INIT.
	 */
	public void init(Key theKey, byte theMode) throws CryptoException {
		CryptoException.throwIt(CryptoException.INVALID_INIT);
	}
	
	public void init(Key theKey, byte theMode, byte[] bArray, short bOff, short bLen) throws CryptoException {
		CryptoException.throwIt(CryptoException.INVALID_INIT);
	}

	public void init(Key theKey, byte theMode, 
			byte[] nonceBuf, short nonceOff, short nonceLen,
			short adataLen, short messageLen, short tagSize) throws CryptoException { 
		
		byte keyType = theKey.getType();
		if ((keyType != KeyBuilder.TYPE_AES)
				&& (keyType != KeyBuilder.TYPE_AES_TRANSIENT_RESET)
				&& (keyType != KeyBuilder.TYPE_AES_TRANSIENT_DESELECT)) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}

		if ((theMode != MODE_ENCRYPT) && (theMode != MODE_DECRYPT)) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}

		if (!theKey.isInitialized()) {
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		}
		
		// key and mode are persistent fields. When no transaction is open, their two writes are
		// wrapped in one so that a tear cannot leave a new key with an old mode; inside a caller's
		// transaction they join that one.
		boolean in_transaction = false;
        if (JCSystem.getTransactionDepth() == 0  ) // outside transaction
        {
            in_transaction = true;
            JCSystem.beginTransaction();
        }

		key = (SymmetricKey) theKey;
		mode = theMode;
		
		if( in_transaction ) {
			JCSystem.commitTransaction();
		}
		
		// reset clears the INIT bit, the AAD and message counters and tempBuff. Zeroing the whole
		// state word afterwards also drops STATE_DOFINAL, so the previous operation's tag can no
		// longer be read.
		reset();
		varBuffer[OFFSET_STATE] = 0;
		
		// Check assigned lengths
		if ((adataLen < 0) || (messageLen < 0)) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		
		// Any throw above this point leaves the state word at 0, so updateAAD, update and doFinal
		// refuse until an init succeeds.
		varBuffer[OFFSET_LEN_ALEN] = adataLen;
		varBuffer[OFFSET_LEN_MLEN] = messageLen;
		varBuffer[CCM_AADLen] = adataLen;
		
		// CCM nonces are 7 to 13 bytes, which leaves q = 15 - nonceLen bytes (2 to 8) for B0's
		// length field and the counter; for example, 13 gives q = 2.
		if (nonceLen < 7 || nonceLen > 13) {
			CryptoException.throwIt( CryptoException.ILLEGAL_VALUE);
		} else {
			varBuffer[OFFSET_LEN_NLEN] = nonceLen;
			varBuffer[OFFSET_COUNT] = 0;
			
			Util.arrayCopyNonAtomic(nonceBuf, nonceOff, nonce, (short) 0, varBuffer[OFFSET_LEN_NLEN]);
		}
		
		// Only the even sizes from 4 to 16 are allowed, because B0 encodes the tag size as (t - 2)
		// / 2 in three bits; for example, 8 is encoded as 3.
		if ((tagSize != 4) && (tagSize != 6) && (tagSize != 8) && (tagSize != 10) && (tagSize != 12) && (tagSize != 14) && (tagSize != 16)) {
			CryptoException.throwIt( CryptoException.ILLEGAL_VALUE);
		} else {
			varBuffer[OFFSET_LEN_TLEN] = tagSize;
		}

		// Set last, only after every check has passed.
		varBuffer[OFFSET_STATE] |= STATE_INIT;
	}
	
	/**
	 * Must run before the first update: aesccm_updateAAD starts the CBC-MAC with B0 and then feeds
	 * the AAD, and update continues that same chain in tagBuff.
	 */
	public void updateAAD(byte[] aadBuf, short aadOff, short aadLen) throws CryptoException {
		
		if (aadLen < 0) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}

		if ((varBuffer[OFFSET_STATE] & STATE_INIT) != STATE_INIT) {
			CryptoException.throwIt(CryptoException.ILLEGAL_USE);
		}
		
		// Check the out-of-bounds exception
		NativeMethods.checkArrayArgs(aadBuf, aadOff, aadLen);
		
		// check the key is still valid
		SecurityNM.checkKey(key);
		
		// Loads the key into the native engine before CryptoUtil uses key.key; update and doFinal
		// repeat the same check-then-load pair.
		SecurityNM.loadAESKey(key.key, key.length, key.RndMask, alg);
		
		// Checks the length of the current input
		if (aadLen != varBuffer[OFFSET_LEN_ALEN]) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		
		CryptoUtil.aesccm_updateAAD(aadBuf, aadOff, key.key, (byte)key.length, SecurityBuffer.tempBuff,
                varBuffer, nonce, tagBuff);
		// The declared AAD has now come
		varBuffer[CCM_AADLen] -= aadLen;
		varBuffer[OFFSET_STATE] |= STATE_UPDATEAAD;
	}
	
	/**
	 * Returns only whole 16-byte blocks; a trailing partial block waits in tempBuff for the next
	 * call. For example, 20 bytes in a fresh message give 16 bytes out and 4 held back.
	 */
	public short update(byte[] inBuff, short inOffset, short inLength, byte[] outBuff, short outOffset) throws CryptoException {
		short outLength = 0;
		
		try {
			if (inLength < 0) {
				CryptoException.throwIt(CryptoException.ILLEGAL_USE);
			}
			
			// Counted before the state check; on any failure the catch calls reset, which zeroes
			// this counter again.
			varBuffer[CCM_updateMSGLen] += inLength;
		
			if ((varBuffer[OFFSET_STATE] & STATE_INIT) != STATE_INIT) {
				CryptoException.throwIt(CryptoException.INVALID_INIT);
			}
			
			// check the key is still valid
			SecurityNM.checkKey(key);
			
			SecurityNM.loadAESKey(key.key, key.length, key.RndMask, alg);
			
			// Check the out-of-bounds exception
			NativeMethods.checkArrayArgs(inBuff, inOffset, inLength);
				
			// Checks if an update call is allowed as well as the user sent not more data as the user promised
			if (varBuffer[CCM_totalMSGLen] + varBuffer[CCM_updateMSGLen] > varBuffer[OFFSET_LEN_MLEN]) {
				// The sum is computed in int, so it cannot wrap. Example: with 100 declared and 60
				// accepted, a call of 50 gives 110 > 100 and throws, and reset then drops the
				// whole operation.
				CryptoException.throwIt(CryptoException.ILLEGAL_USE);
			}
					
			varBuffer[CCM_totalMSGLen] += varBuffer[CCM_updateMSGLen];
			varBuffer[CCM_updateMSGLen] = 0;

			outLength = CryptoUtil.aesccm_update(inBuff, inOffset, inLength, outBuff, outOffset, key.key,
                                (byte)key.length, SecurityBuffer.tempBuff, varBuffer, nonce, tagBuff, alg, mode);
	
			varBuffer[OFFSET_STATE] |= STATE_UPDATE;

			return outLength;
		} catch (RuntimeException e) {
			// Reset internal states if anything goes wrong
			reset();

			// Rethrown unchanged after reset; the operation cannot continue and needs a new init.
			throw e;
		}
	}
	
	/**
	 * Takes the last input and finishes: every declared message byte and the declared AAD must
	 * have arrived, the held-back partial block is processed, and the tag is left in tagBuff. The
	 * finally reset runs on success and on failure alike, so either way the operation ends here.
	 */
	public short doFinal(byte[] inBuff, short inOffset, short inLength, byte[] outBuff, short outOffset) throws CryptoException {
		short outLength = 0;
		
		try {
			if (inLength < 0) {
				CryptoException.throwIt(CryptoException.ILLEGAL_USE);
			}
			
			// Counted first, so that the equality check below covers this input; for example, with
			// 100 declared and 96 taken by updates, doFinal must pass exactly 4 bytes.
			varBuffer[CCM_totalMSGLen] += inLength;

			// check the key is still valid
			SecurityNM.checkKey(key);
			
			SecurityNM.loadAESKey(key.key, key.length, key.RndMask, alg);
			
			if ((varBuffer[CCM_totalMSGLen] != varBuffer[OFFSET_LEN_MLEN]) || ((varBuffer[OFFSET_STATE] & STATE_INIT) != STATE_INIT)) {
				CryptoException.throwIt(CryptoException.ILLEGAL_USE);
			}

			// Check the out-of-bounds exception
			NativeMethods.checkArrayArgs(inBuff, inOffset, inLength);
			
			// Non-zero means the declared AAD never arrived, or arrived more than once.
			if (varBuffer[CCM_AADLen] != 0) {
				CryptoException.throwIt(CryptoException.ILLEGAL_USE);
			}

			outLength = CryptoUtil.aesccm_dofinal(inBuff, inOffset, inLength, outBuff, outOffset, key.key,
                                (byte)key.length, SecurityBuffer.tempBuff, varBuffer, nonce, tagBuff, alg, mode);
			// This bit survives the reset in finally, which clears only STATE_INIT, so the tag
			// calls can still run afterwards.
			varBuffer[OFFSET_STATE] |= STATE_DOFINAL;
		} finally {
			reset();
		}
		
		return outLength;
	}
	
	public short retrieveTag(byte[] tagBuf, short tagOff, short tagLen) throws CryptoException {
		
		if ((mode != MODE_ENCRYPT) || ((varBuffer[OFFSET_STATE] & STATE_DOFINAL) != STATE_DOFINAL) ) {
			CryptoException.throwIt(CryptoException.ILLEGAL_USE);
		}
		
		// The caller gets the first tagSize bytes of the 16-byte value in tagBuff.
		if (tagLen != varBuffer[OFFSET_LEN_TLEN]) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		
		// Check the out-of-bounds exception
		NativeMethods.checkArrayArgs(tagBuf, tagOff, tagLen);

		Util.arrayCopyNonAtomic(tagBuff, (short)0, tagBuf, tagOff, tagLen);
		
		return tagLen;
		
	}
	
	/**
	 * receivedTagLen must equal the declared tag size. requiredTagLen is only checked not to
	 * exceed it; the comparison always covers all receivedTagLen bytes.
	 */
	public boolean verifyTag(byte[] receivedTagBuf, short receivedTagOff, short receivedTagLen, short requiredTagLen) throws CryptoException {
		
		if ((mode != MODE_DECRYPT) || ((varBuffer[OFFSET_STATE] & STATE_DOFINAL) != STATE_DOFINAL) ) {
			CryptoException.throwIt(CryptoException.ILLEGAL_USE);
		}
		
		if ((receivedTagLen != varBuffer[OFFSET_LEN_TLEN]) || (requiredTagLen > receivedTagLen)) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		
		NativeMethods.checkArrayArgs(receivedTagBuf, receivedTagOff, receivedTagLen);
		
		short result = SecurityNM.arrayCompare_Securely(receivedTagBuf, receivedTagOff, tagBuff, (short)0, receivedTagLen);
		
		// The secure compare reports a match as 0xAAAA and a mismatch as 0x5555
		if ((short) 0xAAAA == result) {
			return true;
		} else if ((short) 0x5555 == result) {
			return false;
		}
		
		// Any other result from the compare counts as a mismatch.
		return false;
	}
	
	public byte getAlgorithm() {
		return alg;
	}
	
	public byte getCipherAlgorithm() {
		return cipherAlg;
	}
	
	public byte getPaddingAlgorithm() {
		return padAlg;
	}
	
	/**
	 * Leaves the nonce, the lengths, the tag size, tagBuff and every state bit except STATE_INIT
	 * untouched. It zeroes 512 bytes of the shared tempBuff, so that buffer must be at least that
	 * long; this also discards any held-back partial block.
	 */
	private void reset() {
		varBuffer[OFFSET_STATE] &= (short) ~STATE_INIT;
		varBuffer[CCM_AADLen] = 0;
		Util.arrayFillNonAtomic(SecurityBuffer.tempBuff, (short) 0, (short) 512, (byte) 0);
		varBuffer[CCM_updateMSGLen] = 0;
		varBuffer[CCM_totalMSGLen] = 0;
	}
	
}
