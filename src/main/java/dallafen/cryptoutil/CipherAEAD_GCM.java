/*
 * Implements AES-GCM as an AEADCipher. Either init form checks the key, derives the hash subkey H
 * into hashSubkey and builds the pre-counter block J0 in nonce, keeping its last four bytes as a
 * 32-bit counter split over two varBuffer entries; the eight-argument CCM-style form refuses.
 * updateAAD, update and doFinal hand the work to CryptoUtil's aesgcm_ routines, which run GHASH in
 * tagBuff and hold a partial block in SecurityBuffer.tempBuff between updates. No lengths are
 * declared up front: doFinal takes the message length from the bytes counted, then ends the
 * operation with reset, after which retrieveTag or verifyTag reads tagBuff.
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

public class CipherAEAD_GCM extends AEADCipher {

	private byte alg;
	private byte cipherAlg;
	private byte padAlg;
	private byte mode;
	private SymmetricKey key;

	// The [nonce, IV, varBuffer, tagBuff] are transient working buffers
	protected byte[] nonce;
	/**
	 * Indexed with the same offsets by CryptoUtil, so both sets of constants must agree. Here
	 * OFFSET_LEN_NLEN is 12 for an IV used directly and 16 for a GHASH-derived J0.
	 */
	protected short[] varBuffer;
	protected byte[] tagBuff;
	/**
	 * Kept all zero: reset clears it right before common_init encrypts it to get H, and the
	 * two-argument init GHASHes its 16 zero bytes.
	 */
	protected byte[] IV;
	/**
	 * Not cleared by reset; each init computes it afresh.
	 */
	protected byte[] hashSubkey;
	
	private static final byte AES_BLOCKSIZE = (byte) (128 / 8);
	// 0:state, 1:aadLen, 2:textLen, 3:textRemain, 4:nonceLen
	private static final short VARBUFF_SIZE = 9;

	// varBuffer offsets
	private static final short OFFSET_STATE = 0; // 1 short
	private static final short OFFSET_LEN_ALEN = 1; // 1 short
	private static final short OFFSET_LEN_MLEN = 2; // 1 short
	private static final short OFFSET_LEN_MREMAIN = 3; // 1 short
	private static final short OFFSET_LEN_NLEN = 4; // 1 short
	private static final short OFFSET_LEN_TLEN = 5; // 1 short
	/**
	 * OFFSET_COUNT and OFFSET_COUNT2 are the high and low halves of the 32-bit GCM counter, which
	 * aead_block increments before each block.
	 */
	private static final short OFFSET_COUNT = 6; // 1 short
	private static final short OFFSET_COUNT2 = 7; // 1 short
	/**
	 * Running sum of the lengths passed to update and doFinal; doFinal copies it into
	 * OFFSET_LEN_MLEN for the final length block.
	 */
	private static final short GCM_totalMSGLen = 8; // 1

	// Internal states
	private static final short STATE_NONE = 0;
	/**
	 * aesgcm_start in CryptoUtil zeroes the GHASH only while neither STATE_UPDATEAAD nor
	 * STATE_UPDATE is set, so these bits mark whether the operation has begun.
	 */
	private static final short STATE_INIT = (short) 0x8000;
	private static final short STATE_UPDATEAAD = 0x4000;
	private static final short STATE_UPDATE = 0x2000;
	private static final short STATE_DOFINAL = 0x1000;

	/**
	 * Allocates the transient buffers on the given clear event, then rejects any algorithm but
	 * ALG_AES_GCM.
	 */
	public CipherAEAD_GCM(byte algorithm, byte event) {
		alg = algorithm;

		nonce = JCSystem.makeTransientByteArray(AES_BLOCKSIZE, event);
		varBuffer = JCSystem.makeTransientShortArray(VARBUFF_SIZE, event);
		tagBuff = JCSystem.makeTransientByteArray(AES_BLOCKSIZE, event);
		IV = JCSystem.makeTransientByteArray(AES_BLOCKSIZE, event);
		hashSubkey = JCSystem.makeTransientByteArray(AES_BLOCKSIZE, event);

		varBuffer[OFFSET_STATE] = 0;

		switch (algorithm) {
		case javacardx.crypto.AEADCipher.ALG_AES_GCM:
			cipherAlg = javacardx.crypto.AEADCipher.CIPHER_AES_GCM;
			padAlg = Cipher.PAD_NULL;
			break;

		default:
			CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
			break;
		}
	}

	/**
	 * externalAccess picks CLEAR_ON_RESET, and otherwise CLEAR_ON_DESELECT, for all the transient
	 * buffers.
	 */
	public static CipherAEAD_GCM getInstance(byte alg, boolean externalAccess) throws CryptoException {
		short event;

		if (externalAccess) {
			event = JCSystem.CLEAR_ON_RESET;
		} else {
			event = JCSystem.CLEAR_ON_DESELECT;
		}

		return new CipherAEAD_GCM(alg, (byte) event);
	}

	/**
	 * The shared first half of both init forms. It checks and stores the key and mode, clears the
	 * working state and computes H; the caller then sets up J0 and the counter.
	 */
	public void common_init(Key theKey, byte theMode) throws CryptoException {
		byte keyType = theKey.getType();
		if ((keyType != KeyBuilder.TYPE_AES) && (keyType != KeyBuilder.TYPE_AES_TRANSIENT_RESET)
				&& (keyType != KeyBuilder.TYPE_AES_TRANSIENT_DESELECT)) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}

		if ((theMode != MODE_ENCRYPT) && (theMode != MODE_DECRYPT)) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}

		if (!theKey.isInitialized()) {
			CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
		}

		// When no transaction is open, the key and mode writes go into one, so that a tear cannot
		// leave them mismatched.
		boolean in_transaction = false;
		if (JCSystem.getTransactionDepth() == 0) // outside transaction
		{
			in_transaction = true;
			JCSystem.beginTransaction();
		}

		key = (SymmetricKey) theKey;
		mode = theMode;

		if (in_transaction) {
			JCSystem.commitTransaction();
		}

		// reset zeroes IV and nonce along with the counters; the hash subkey computation below
		// relies on IV being all zero.
		reset();
		
		varBuffer[OFFSET_STATE] = 0;
		// check the key is still valid
		SecurityNM.checkKey(key);

		SecurityNM.loadAESKey(key.key, key.length, key.RndMask, alg);
		

		// Generate the hash subkey H = E(K, 0^128)
		SecurityNM.aes_dofinal(IV, (short) 0, AES_BLOCKSIZE, hashSubkey, (short) 0, SecurityBuffer.tempBuff, varBuffer,
				Cipher.ALG_AES_BLOCK_128_ECB_NOPAD, MODE_ENCRYPT);
		varBuffer[OFFSET_STATE] |= STATE_INIT;
	}

	/**
	 * With no IV given, J0 is the GHASH of the 16 zero bytes in IV, as for a 16-byte all-zero IV.
	 * OFFSET_LEN_NLEN becomes 16, so doFinal uses nonce as J0 unchanged.
	 */
	public void init(Key theKey, byte theMode) throws CryptoException {
		common_init(theKey, theMode);

		varBuffer[OFFSET_LEN_NLEN] = CryptoUtil.aesgcm_GHASH(hashSubkey, IV, (short) 0, AES_BLOCKSIZE, nonce,
				SecurityBuffer.tempBuff);

		// nonce[12:13]
		varBuffer[OFFSET_COUNT] = Util.getShort(nonce, (short) (AES_BLOCKSIZE - 4));

		// nonce[14:15]
		varBuffer[OFFSET_COUNT2] = Util.getShort(nonce, (short) (AES_BLOCKSIZE - 2));
	}

	/**
	 * A 12-byte IV is used as J0 = IV || 0^31 || 1. Its bytes go to nonce[0..12), the rest stays
	 * zero from reset, and the counter halves start at 0 and 1, so the first data block uses
	 * counter 2.
	 */
	public void init(Key theKey, byte theMode, byte[] bArray, short bOff, short bLen) throws CryptoException {
		common_init(theKey, theMode);

		// Case of Y0 == nonce, same as CCM
		if (bLen == 12) {
			varBuffer[OFFSET_LEN_NLEN] = bLen;
			varBuffer[OFFSET_COUNT] = 0;
			varBuffer[OFFSET_COUNT2] = 1;

			Util.arrayCopyNonAtomic(bArray, bOff, nonce, (short) 0, varBuffer[OFFSET_LEN_NLEN]);

		} else {
			// Lengths 2 to 14 and 16 are GHASHed into J0; 1, 15 and 17 or more throw
			// ILLEGAL_VALUE.
			if (((bLen > 1) && (bLen < 15)) || (bLen == 16)) {
				if (bLen != 12) {
					varBuffer[OFFSET_LEN_NLEN] = CryptoUtil.aesgcm_GHASH(hashSubkey, bArray, bOff, bLen, nonce,
							SecurityBuffer.tempBuff);

					// nonce[12:13]
					varBuffer[OFFSET_COUNT] = Util.getShort(nonce, (short) (AES_BLOCKSIZE - 4));

					// nonce[14:15]
					varBuffer[OFFSET_COUNT2] = Util.getShort(nonce, (short) (AES_BLOCKSIZE - 2));
				}
			} else {
				CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
			}
		}
	}

	/**
	 * GCM takes no declared lengths or tag size, so the CCM-style form refuses with INVALID_INIT.
	 */
	public void init(Key theKey, byte theMode, byte[] nonceBuf, short nonceOff, short nonceLen, short adataLen,
			short messageLen, short tagSize) throws CryptoException {

		CryptoException.throwIt(CryptoException.INVALID_INIT);
	}

	/**
	 * GHASHes the AAD into tagBuff in 16-byte blocks, zero padding each call's last partial block.
	 * Only H is needed, so the key is neither checked nor loaded here.
	 */
	public void updateAAD(byte[] aadBuf, short aadOff, short aadLen) throws CryptoException {

		if (aadLen < 0) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}

		if ((varBuffer[OFFSET_STATE] & STATE_INIT) != STATE_INIT) {
			CryptoException.throwIt(CryptoException.ILLEGAL_USE);
		}

		// doFinal's length block takes the AAD length from this entry, so it holds the length
		// passed in this call.
		varBuffer[OFFSET_LEN_ALEN] = aadLen;

		// Check the out-of-bounds exception
		NativeMethods.checkArrayArgs(aadBuf, aadOff, aadLen);

		CryptoUtil.aesgcm_updateAAD(aadBuf, aadOff, aadLen, hashSubkey, SecurityBuffer.tempBuff, varBuffer, tagBuff);

		varBuffer[OFFSET_STATE] |= STATE_UPDATEAAD;
		
	}

	/**
	 * Returns only whole 16-byte blocks; a partial block waits in tempBuff until the next call or
	 * doFinal.
	 */
	public short update(byte[] inBuff, short inOffset, short inLength, byte[] outBuff, short outOffset)
			throws CryptoException {
		short outLength = 0;

		try {
			if (inLength < 0) {
				CryptoException.throwIt(CryptoException.ILLEGAL_USE);
			}

			// Counted before the checks; on a failure, reset zeroes it together with the rest.
			varBuffer[GCM_totalMSGLen] += inLength;

			if ((varBuffer[OFFSET_STATE] & STATE_INIT) != STATE_INIT) {
				CryptoException.throwIt(CryptoException.INVALID_INIT);
			}

			// check the key is still valid
			SecurityNM.checkKey(key);

			SecurityNM.loadAESKey(key.key, key.length, key.RndMask, alg);

			// Check the out-of-bounds exception
			NativeMethods.checkArrayArgs(inBuff, inOffset, inLength);
			outLength = CryptoUtil.aesgcm_update(inBuff, inOffset, inLength, outBuff, outOffset, key.key, (byte)key.length, SecurityBuffer.tempBuff,
					varBuffer, nonce, tagBuff, hashSubkey, alg, mode);

			varBuffer[OFFSET_STATE] |= STATE_UPDATE;

			return outLength;
		} catch (RuntimeException e) {
			// Reset internal states if anything goes wrong
			reset();

			// Rethrown after reset; the operation needs a new init.
			throw e;
		}
	}

	/**
	 * Flushes the held-back partial block; CryptoUtil then hashes the length block and XORs E(K,
	 * J0) into the GHASH to form the tag in tagBuff. The finally reset also clears nonce, so any
	 * further update or doFinal needs a new init.
	 */
	public short doFinal(byte[] inBuff, short inOffset, short inLength, byte[] outBuff, short outOffset)
			throws CryptoException {
		short outLength = 0;
		try {
			if (inLength < 0) {
				CryptoException.throwIt(CryptoException.ILLEGAL_USE);
			}
			
			// For example, updates of 40 and 24 bytes followed by a doFinal of 9 bytes give 73.
			varBuffer[GCM_totalMSGLen] += inLength;
			// substitute varBuffer[OFFSET_LEN_MLEN] by total message length
			varBuffer[OFFSET_LEN_MLEN] = varBuffer[GCM_totalMSGLen];

			// check the key is still valid
			SecurityNM.checkKey(key);

			SecurityNM.loadAESKey(key.key, key.length, key.RndMask, alg);
			
			if ((varBuffer[OFFSET_STATE] & STATE_INIT) != STATE_INIT) {
				CryptoException.throwIt(CryptoException.ILLEGAL_USE);
			}

			// Check the out-of-bounds exception
			NativeMethods.checkArrayArgs(inBuff, inOffset, inLength);
			
			outLength = CryptoUtil.aesgcm_dofinal(inBuff, inOffset, inLength, outBuff, outOffset, key.key, (byte)key.length, SecurityBuffer.tempBuff,
					varBuffer, nonce, tagBuff, hashSubkey, alg, mode);

			// Survives the reset in finally, which clears only STATE_INIT, so the tag can still be
			// read.
			varBuffer[OFFSET_STATE] |= STATE_DOFINAL;
		} finally {
			reset();
		}

		return outLength;
	}

	/**
	 * No tag size is fixed at init, so the caller picks one of the allowed lengths here and gets
	 * that many leading bytes of the 16-byte tag.
	 */
	public short retrieveTag(byte[] tagBuf, short tagOff, short tagLen) throws CryptoException {

		if ((mode != MODE_ENCRYPT) || ((varBuffer[OFFSET_STATE] & STATE_DOFINAL) != STATE_DOFINAL)) {
			CryptoException.throwIt(CryptoException.ILLEGAL_USE);
		}

		if ((tagLen != 4) && (tagLen != 8) && (tagLen != 12) && (tagLen != 13) && (tagLen != 14) && (tagLen != 15)
				&& (tagLen != 16)) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}

		// Check the out-of-bounds exception
		NativeMethods.checkArrayArgs(tagBuf, tagOff, tagLen);

		Util.arrayCopyNonAtomic(tagBuff, (short) 0, tagBuf, tagOff, tagLen);

		return tagLen;
	}

	/**
	 * receivedTagLen must be one of the lengths retrieveTag accepts. The comparison covers
	 * receivedTagLen bytes of tagBuff, and requiredTagLen only has to be no larger.
	 */
	public boolean verifyTag(byte[] receivedTagBuf, short receivedTagOff, short receivedTagLen, short requiredTagLen)
			throws CryptoException {

		if ((mode != MODE_DECRYPT) || ((varBuffer[OFFSET_STATE] & STATE_DOFINAL) != STATE_DOFINAL)) {
			CryptoException.throwIt(CryptoException.ILLEGAL_USE);
		}

		if ((receivedTagLen != 4) && (receivedTagLen != 8) && (receivedTagLen != 12) && (receivedTagLen != 13)
				&& (receivedTagLen != 14) && (receivedTagLen != 15) && (receivedTagLen != 16)) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}

		if (requiredTagLen > receivedTagLen) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}

		NativeMethods.checkArrayArgs(receivedTagBuf, receivedTagOff, receivedTagLen);

		short result = SecurityNM.arrayCompare_Securely(receivedTagBuf, receivedTagOff, tagBuff, (short) 0,
				receivedTagLen);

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
	 * Zeroes every varBuffer entry except the state word, clears only STATE_INIT in that word, and
	 * zeroes nonce, IV and 512 bytes of the shared tempBuff. tagBuff and hashSubkey stay as they
	 * are, so the tag remains readable after doFinal.
	 */
	private void reset() {
		for (short i = 1; i < VARBUFF_SIZE; i++) {
			varBuffer[i] = 0;
		}
		// Only a new init starts another operation; the done bit stays for the tag
		varBuffer[OFFSET_STATE] &= (short) ~STATE_INIT;

		Util.arrayFillNonAtomic(nonce, (short) 0, AES_BLOCKSIZE, (byte) 0);
		Util.arrayFillNonAtomic(IV, (short) 0, AES_BLOCKSIZE, (byte) 0);
		
		Util.arrayFillNonAtomic(SecurityBuffer.tempBuff, (short) 0, (short) 512, (byte) 0);
		
	}


}
