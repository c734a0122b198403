/*
 * Software crypto helpers built on Bouncy Castle: elliptic-curve point and modular arithmetic,
 * PBKDF2, HKDF and HMAC-SHA512 derivations, a recoverable ECDSA signer, a Keccak sponge, and the
 * block-level AES-CCM and AES-GCM work for the two cipher classes. The AEAD routines share state
 * with those classes only through the arrays passed in: vars uses the ciphers' varBuffer offsets,
 * T holds the running CBC-MAC or GHASH and finally the tag, and nonce holds the nonce or J0.
 * tempBuff[0..16) keeps a held-back partial block and tempBuff[16..32) receives each counter
 * block. aead_crypt drives both modes through aead_block and mac, and a null H selects CCM.
 */
package dallafen.cryptoutil;

import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.gcm.GCMUtil;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.signers.HMacDSAKCalculator;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.Pack;

import com.kebt.javacard.security.SecurityNM;

import javacard.framework.Util;
import javacard.security.CryptoException;

public class CryptoUtil {
  /**
   * Multiplies the curve's generator by the 32-byte big-endian scalar and writes the uncompressed
   * point encoding, 65 bytes for these 256-bit curves. For an unknown curve, or a scalar of 0 or
   * at least the order n, it returns CryptoException.ILLEGAL_VALUE as a status instead of
   * throwing; on success it returns 0x5A5A.
   */
  public static final short point(byte[] scalar, short scalarOff, byte[] ret, short retOff, byte curve) {
    X9ECParameters params = curveParameters(curve);
    BigInteger d = new BigInteger(1, Arrays.copyOfRange(scalar, scalarOff, scalarOff + 32));
    if (params == null || d.signum() == 0 || d.compareTo(params.getN()) >= 0) {
      return CryptoException.ILLEGAL_VALUE;
    }
    byte[] W = params.getG().multiply(d).getEncoded(false);
    Util.arrayCopyNonAtomic(W, (short) 0, ret, retOff, (short) W.length);
    return (short) 0x5A5A;
  }

  public static final byte SECP256K1 = 1;

  public static final byte SECP256R1 = 2;

  /**
   * Computes (m + n) mod q over b-byte big-endian unsigned values and writes b bytes to z + zOff.
   * Example with b = 1: 0xF0 + 0x20 = 272, and 272 mod 0xFB (251) = 21, written as 0x15.
   */
  public static final short modAdd(byte[] m, short mOff, byte[] n, short nOff, byte[] q, short qOff, byte[] z,
      short zOff, short b) {
    BigInteger sum = new BigInteger(1, Arrays.copyOfRange(m, mOff, mOff + b))
        .add(new BigInteger(1, Arrays.copyOfRange(n, nOff, nOff + b)));
    BigIntegers.asUnsignedByteArray(sum.mod(new BigInteger(1, Arrays.copyOfRange(q, qOff, qOff + b))), z, zOff, b);
    return (short) 0x5A5A;
  }

  /**
   * PLen comes before POff in this signature. c is taken unsigned, so (byte) 0xC8 means 200
   * iterations; the DKLen-byte key is written to DK from offset 0.
   */
  public static final void PBKDF2_HMAC_SHA512(byte[] P, short PLen, short POff, byte[] S, short SOff, short SLen,
      byte[] DK, short DKLen, byte c) {
    pbkdf2(P, POff, PLen, S, SOff, SLen, c & 0xFF, DK, (short) 0, DKLen);
  }

  public static final void mnemonic2seed(byte[] mnemonic, short mnemonicOff, short mnemonicLen, byte[] salt,
      short saltOff, short saltLen, byte[] seed, short seedOff) {
    // Fixed at 2048 iterations and 64 bytes of output, written to seed + seedOff.
    pbkdf2(mnemonic, mnemonicOff, mnemonicLen, salt, saltOff, saltLen, 2048, seed, seedOff, (short) 64);
  }

  /**
   * Computes I = HMAC-SHA512(key, seed) and writes all 64 bytes to xprv. The left 32 bytes must
   * form a number from 1 to n - 1 for the curve; while they do not, the HMAC runs again over the
   * previous 64-byte I.
   */
  public static final void seed2masterkey(byte[] seed, short seedOff, short seedLen, byte[] key, short keyOff,
      short KeyLen, byte[] xprv, short xprvOff, byte curve) {
    HMac hmac = new HMac(new SHA512Digest());
    hmac.init(new KeyParameter(key, keyOff, KeyLen));
    byte[] I = Arrays.copyOfRange(seed, seedOff, seedOff + seedLen);
    BigInteger IL;
    do {
      hmac.update(I, 0, I.length);
      I = new byte[64];
      // doFinal also returns the HMAC to its keyed start, so each pass is a fresh HMAC over the
      // new I.
      hmac.doFinal(I, 0);
      IL = new BigInteger(1, Arrays.copyOf(I, 32));
    } while (IL.signum() == 0 || IL.compareTo(curveParameters(curve).getN()) >= 0);
    Util.arrayCopyNonAtomic(I, (short) 0, xprv, xprvOff, (short) 64);
  }

  // Signs the hash with the key that SecurityNM.loadECCKey loaded, the Ethereum way: r || s || v
  public static final short ecdsa_signETH(byte[] hash, short hashOff, short hashLen, byte[] sig, short sigOff,
      short sigMaxLen, short keyLen) {
    // k comes deterministically from the private key and the hash via HMAC-SHA256, so the same key
    // and hash always give the same signature.
    ECPrivateKeyParameters key = (ECPrivateKeyParameters) SecurityNM.eccKey;
    BigInteger n = key.getParameters().getN();
    byte[] message = Arrays.copyOfRange(hash, hashOff, hashOff + hashLen);
    HMacDSAKCalculator kCalculator = new HMacDSAKCalculator(new SHA256Digest());
    kCalculator.init(n, key.getD(), message);
    BigInteger r, s;
    ECPoint R;
    do {
      BigInteger k = kCalculator.nextK();
      R = key.getParameters().getG().multiply(k).normalize();
      r = R.getAffineXCoord().toBigInteger().mod(n);
      // The hash is used directly as the integer e, with no truncation to the bit length of n.
      s = k.modInverse(n).multiply(new BigInteger(1, message).add(key.getD().multiply(r))).mod(n);
    } while (r.signum() == 0 || s.signum() == 0);
    // Bit 0 of the recovery id is the parity of R's y coordinate; bit 1 records whether R's x was
    // at least n before the reduction.
    int recoveryId = (R.getAffineYCoord().testBitZero() ? 1 : 0)
        | (R.getAffineXCoord().toBigInteger().compareTo(n) >= 0 ? 2 : 0);
    // s in the lower half of n, as Ethereum wants; its R is then -R
    if (s.compareTo(n.shiftRight(1)) > 0) {
      s = n.subtract(s);
      // Replacing s with n - s matches the point -R, whose y parity is the opposite, so bit 0
      // flips.
      recoveryId ^= 1;
    }
    BigIntegers.asUnsignedByteArray(r, sig, sigOff, keyLen);
    BigIntegers.asUnsignedByteArray(s, sig, sigOff + keyLen, keyLen);
    // The layout is r and s, each keyLen bytes big-endian, then v = 27 + recoveryId; with keyLen
    // 32, v lands at sigOff + 64 and 65 is returned.
    sig[(short) (sigOff + 2 * keyLen)] = (byte) (27 + recoveryId);
    return (short) (2 * keyLen + 1);
  }

  /**
   * vars[0] counts the bytes of a partial rate block waiting in remained (0 to rate - 1). Each
   * input byte is appended, and a block is absorbed as soon as it fills. rate is bitRate / 8; for
   * example, 1088 bits give 136 bytes.
   */
  public static final void updateSHA3(byte[] remained, byte[] state, byte[] in, short inOff, short inLen,
      byte[] vars, short bitRate, short capacity) {
    short rate = (short) (bitRate / 8);
    short remainLen = (short) (vars[0] & 0xFF);
    for (short i = 0; i < inLen; i++) {
      remained[remainLen++] = in[(short) (inOff + i)];
      if (remainLen == rate) {
        absorbSHA3(remained, state, rate);
        remainLen = 0;
      }
    }
    vars[0] = (byte) remainLen;
  }

  public static final void doFinalSHA3(byte[] remained, byte[] state, byte[] in, short inOff, short inLen,
      byte[] out, short outOff, byte[] vars, short bitRate, short capacity, byte padding) {
    updateSHA3(remained, state, in, inOff, inLen, vars, bitRate, capacity);
    short rate = (short) (bitRate / 8);
    short remainLen = (short) (vars[0] & 0xFF);
    // Pads the last block: zeros after the waiting bytes, the caller's padding byte XORed at the
    // first free position, and 0x80 XORed into the last byte. When only one byte is free, both
    // land on it.
    Util.arrayFillNonAtomic(remained, remainLen, (short) (rate - remainLen), (byte) 0);
    remained[remainLen] ^= padding;
    remained[(short) (rate - 1)] ^= (byte) 0x80;
    absorbSHA3(remained, state, rate);
    // Output is capacity / 16 bytes read straight from the state; for example, capacity 512 gives
    // 32 bytes. state and vars[0] are left as the final absorb leaves them, so the caller must
    // reset them before the next hash.
    Util.arrayCopyNonAtomic(state, (short) 0, out, outOff, (short) (capacity / 16));
  }

  /**
   * One constant per round, XORed into lane 0 at the end of each of the 24 rounds.
   */
  private static final long[] KECCAK_ROUND_CONSTANTS = { 0x0000000000000001L, 0x0000000000008082L,
      0x800000000000808aL, 0x8000000080008000L, 0x000000000000808bL, 0x0000000080000001L, 0x8000000080008081L,
      0x8000000000008009L, 0x000000000000008aL, 0x0000000000000088L, 0x0000000080008009L, 0x000000008000000aL,
      0x000000008000808bL, 0x800000000000008bL, 0x8000000000008089L, 0x8000000000008003L, 0x8000000000008002L,
      0x8000000000000080L, 0x000000000000800aL, 0x800000008000000aL, 0x8000000080008081L, 0x8000000000008080L,
      0x0000000080000001L, 0x8000000080008008L };

  /**
   * Rotation amounts for the rho-pi step, matched index by index with KECCAK_LANES.
   */
  private static final int[] KECCAK_ROTATIONS = { 1, 3, 6, 10, 15, 21, 28, 36, 45, 55, 2, 14, 27, 41, 56, 8, 25, 43,
      62, 18, 39, 61, 20, 44 };

  /**
   * The order in which rho-pi visits the lanes; each entry receives the previously displaced lane,
   * rotated by the matching KECCAK_ROTATIONS entry.
   */
  private static final int[] KECCAK_LANES = { 10, 7, 11, 17, 18, 3, 5, 16, 8, 21, 24, 4, 15, 23, 19, 13, 12, 2, 20,
      14, 22, 9, 6, 1 };

  // XORs one rate block into the 200-byte state, then runs Keccak-f[1600] on it.
  private static void absorbSHA3(byte[] block, byte[] state, short rate) {
    // Lanes are little-endian: byte i goes to lane i / 8 at bit (i % 8) * 8. Only the first rate
    // bytes of block are XORed into the state.
    long[] a = new long[25];
    for (int i = 0; i < 200; i++) {
      byte b = (byte) (i < rate ? state[i] ^ block[i] : state[i]);
      a[i >> 3] |= (b & 0xFFL) << ((i & 7) * 8);
    }
    long[] c = new long[5];
    for (int round = 0; round < 24; round++) {
      // Theta: each lane is XORed with a mix of the column parities on either side.
      for (int x = 0; x < 5; x++) {
        c[x] = a[x] ^ a[x + 5] ^ a[x + 10] ^ a[x + 15] ^ a[x + 20];
      }
      for (int x = 0; x < 5; x++) {
        long d = c[(x + 4) % 5] ^ Long.rotateLeft(c[(x + 1) % 5], 1);
        for (int y = 0; y < 25; y += 5) {
          a[y + x] ^= d;
        }
      }
      // t carries the lane displaced by the previous move, starting with lane 1, so each lane
      // moves once per round.
      long t = a[1];
      for (int i = 0; i < 24; i++) {
        long next = a[KECCAK_LANES[i]];
        a[KECCAK_LANES[i]] = Long.rotateLeft(t, KECCAK_ROTATIONS[i]);
        t = next;
      }
      // Chi works on a copy of each row in c, because every new lane needs the old values of the
      // next two lanes in its row.
      for (int y = 0; y < 25; y += 5) {
        System.arraycopy(a, y, c, 0, 5);
        for (int x = 0; x < 5; x++) {
          a[y + x] ^= ~c[(x + 1) % 5] & c[(x + 2) % 5];
        }
      }
      a[0] ^= KECCAK_ROUND_CONSTANTS[round];
    }
    // Written back in the same little-endian order in which it was loaded.
    for (int i = 0; i < 200; i++) {
      state[i] = (byte) (a[i >> 3] >>> ((i & 7) * 8));
    }
  }

  /**
   * Extract, then expand, with HMAC-SHA256. The 32-byte PRK from salt and k is also copied to
   * tempBuffer + tOff, and wLen bytes are expanded from it with no info into workBuffer + wOff.
   */
  public static final void HKDF_SHA256(byte[] k, short kOff, short kLen, byte[] salt, short saltOff,
      short saltLen, byte[] tempBuffer, short tOff, short tLen, byte[] workBuffer, short wOff, short wLen) {
    HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA256Digest());
    byte[] prk = hkdf.extractPRK(Arrays.copyOfRange(salt, saltOff, saltOff + saltLen),
        Arrays.copyOfRange(k, kOff, kOff + kLen));
    Util.arrayCopyNonAtomic(prk, (short) 0, tempBuffer, tOff, (short) prk.length);
    hkdf.init(HKDFParameters.skipExtractParameters(prk, null));
    hkdf.generateBytes(workBuffer, wOff, wLen);
  }

  /**
   * Continues the CBC-MAC in T after B0, starting it here if this is the message's first call. The
   * data fed in is the 2-byte big-endian AAD length followed by the AAD, cut into 16-byte blocks
   * with the last zero padded. Example: 20 AAD bytes make 22 bytes, one full block and then one of
   * 6. The AAD length comes from vars, not from a parameter.
   */
  public static void aesccm_updateAAD(byte[] aad, short aadOff, byte[] KEY, byte keyLen, byte[] tempBuff,
      short[] vars, byte[] nonce, byte[] T) {
    BlockCipher aes = aes(KEY, keyLen);
    aesccm_start(aes, vars, nonce, T);
    // CBC-MAC over the 2-byte AAD length, then the AAD, zero padded
    Util.setShort(tempBuff, (short) 0, vars[OFFSET_LEN_ALEN]);
    short pos = 2;
    for (short i = 0; i < vars[OFFSET_LEN_ALEN]; i++) {
      tempBuff[pos++] = aad[(short) (aadOff + i)];
      if (pos == AES_BLOCK) {
        mac(aes, null, T, tempBuff, (short) 0, pos);
        pos = 0;
      }
    }
    if (pos > 0) {
      mac(aes, null, T, tempBuff, (short) 0, pos);
    }
  }

  /**
   * Starts the MAC with B0 on the first call, then runs CTR and CBC-MAC over the input, holding
   * back any partial block.
   */
  public static short aesccm_update(byte[] inBuff, short inOff, short inLength, byte[] outBuff, short outOff,
      byte[] KEY, byte keyLen, byte[] tempBuff, short[] vars, byte[] nonce, byte[] T, byte alg, byte operation) {
    BlockCipher aes = aes(KEY, keyLen);
    aesccm_start(aes, vars, nonce, T);
    return aead_crypt(inBuff, inOff, inLength, outBuff, outOff, aes, tempBuff, vars, nonce, T, null, operation,
        false);
  }

  public static short aesccm_dofinal(byte[] inBuff, short inOff, short inLength, byte[] outBuff, short outOff,
      byte[] KEY, byte keyLen, byte[] tempBuff, short[] vars, byte[] nonce, byte[] T, byte alg, byte operation) {
    BlockCipher aes = aes(KEY, keyLen);
    aesccm_start(aes, vars, nonce, T);
    short outLength = aead_crypt(inBuff, inOff, inLength, outBuff, outOff, aes, tempBuff, vars, nonce, T, null,
        operation, true);
    // The tag: the MAC xor S0 = E(K, A0)
    aesccm_block(tempBuff, (short) 0, (byte) (14 - vars[OFFSET_LEN_NLEN]), nonce, vars[OFFSET_LEN_NLEN], (short) 0);
    aes.processBlock(tempBuff, 0, tempBuff, 0);
    GCMUtil.xor(T, tempBuff, 0, AES_BLOCK);
    return outLength;
  }

  /**
   * GHASHes the IV into X in zero-padded 16-byte blocks and returns 16, which the caller stores as
   * the nonce length, so that 16 marks a derived J0. Example: 14 IV bytes give one padded block,
   * then the length block with 112 in its last four bytes.
   */
  public static short aesgcm_GHASH(byte[] H, byte[] nonce_IV, short nonce_IV_Off, short nonce_IV_Len, byte[] X,
      byte[] tempBuff) {
    Util.arrayFillNonAtomic(X, (short) 0, AES_BLOCK, (byte) 0);
    for (short off = 0; off < nonce_IV_Len; off += AES_BLOCK) {
      mac(null, H, X, nonce_IV, (short) (nonce_IV_Off + off), (short) Math.min(AES_BLOCK, nonce_IV_Len - off));
    }
    // The length block [0]64 || [len(IV) * 8]64
    Util.arrayFillNonAtomic(tempBuff, (short) 0, AES_BLOCK, (byte) 0);
    // Only the low 32 bits of the 64-bit bit length are written; the other bytes stay zero from
    // the fill.
    Pack.intToBigEndian(nonce_IV_Len * 8, tempBuff, 12);
    mac(null, H, X, tempBuff, (short) 0, AES_BLOCK);
    return AES_BLOCK;
  }

  /**
   * Zeroes T on the operation's first call, then GHASHes the AAD in 16-byte blocks with the last
   * zero padded.
   */
  public static void aesgcm_updateAAD(byte[] aad, short aadOff, short aadLen, byte[] H, byte[] tempBuff,
      short[] vars, byte[] vars2) {
    aesgcm_start(vars, vars2);
    for (short off = 0; off < aadLen; off += AES_BLOCK) {
      mac(null, H, vars2, aad, (short) (aadOff + off), (short) Math.min(AES_BLOCK, aadLen - off));
    }
  }

  /**
   * Zeroes T if neither AAD nor data came before, then encrypts or decrypts in CTR mode and
   * GHASHes the ciphertext.
   */
  public static short aesgcm_update(byte[] inBuff, short inOff, short inLength, byte[] outBuff, short outOff,
      byte[] KEY, byte keyLen, byte[] tempBuff, short[] vars, byte[] nonce, byte[] T, byte[] H, byte alg,
      byte operation) {
    aesgcm_start(vars, T);
    return aead_crypt(inBuff, inOff, inLength, outBuff, outOff, aes(KEY, keyLen), tempBuff, vars, nonce, T, H,
        operation, false);
  }

  public static short aesgcm_dofinal(byte[] inBuff, short inOff, short inLength, byte[] outBuff, short outOff,
      byte[] KEY, byte keyLen, byte[] tempBuff, short[] vars, byte[] nonce, byte[] T, byte[] H, byte alg,
      byte operation) {
    BlockCipher aes = aes(KEY, keyLen);
    aesgcm_start(vars, T);
    short outLength = aead_crypt(inBuff, inOff, inLength, outBuff, outOff, aes, tempBuff, vars, nonce, T, H,
        operation, true);
    // GHASH the length block [len(A) * 8]64 || [len(C) * 8]64, then T = E(K, J0) xor GHASH
    Util.arrayFillNonAtomic(tempBuff, (short) 0, AES_BLOCK, (byte) 0);
    // Each bit length fills the low 4 bytes of its 8-byte half. Example: 20 AAD bytes and 100
    // message bytes put 160 at byte 7 and 800 (0x0320) at bytes 14 and 15.
    Pack.intToBigEndian(vars[OFFSET_LEN_ALEN] * 8, tempBuff, 4);
    Pack.intToBigEndian(vars[OFFSET_LEN_MLEN] * 8, tempBuff, 12);
    mac(null, H, T, tempBuff, (short) 0, AES_BLOCK);
    Util.arrayCopyNonAtomic(nonce, (short) 0, tempBuff, (short) 0, AES_BLOCK);
    // A 12-byte IV leaves nonce[12..16) zero, so J0 needs its final 1 set here; a GHASH-derived J0
    // (length 16) is used as it is.
    if (vars[OFFSET_LEN_NLEN] == 12) {
      tempBuff[15] = 1;
    }
    aes.processBlock(tempBuff, 0, tempBuff, 0);
    GCMUtil.xor(T, tempBuff, 0, AES_BLOCK);
    return outLength;
  }

  private static final short AES_BLOCK = 16;

  // PBKDF2 with HMAC-SHA512, len bytes to out + outOff
  private static void pbkdf2(byte[] P, short POff, short PLen, byte[] S, short SOff, short SLen, int c, byte[] out,
      short outOff, short len) {
    // The derived key length is requested in bits, len * 8.
    PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA512Digest());
    generator.init(Arrays.copyOfRange(P, POff, POff + PLen), Arrays.copyOfRange(S, SOff, SOff + SLen), c);
    byte[] DK = ((KeyParameter) generator.generateDerivedParameters(len * 8)).getKey();
    Util.arrayCopyNonAtomic(DK, (short) 0, out, outOff, len);
  }

  // The named curve's parameters, null for another curve
  private static X9ECParameters curveParameters(byte curve) {
    return curve == SECP256K1 ? CustomNamedCurves.getByName("secp256k1")
        : curve == SECP256R1 ? CustomNamedCurves.getByName("secp256r1") : null;
  }

  // The ciphers' varBuffer offsets and state bits
  private static final short OFFSET_STATE = 0;
  private static final short OFFSET_LEN_ALEN = 1;
  private static final short OFFSET_LEN_MLEN = 2;
  private static final short OFFSET_LEN_MREMAIN = 3;
  private static final short OFFSET_LEN_NLEN = 4;
  private static final short OFFSET_LEN_TLEN = 5;
  private static final short OFFSET_COUNT = 6;
  private static final short OFFSET_COUNT2 = 7;
  /**
   * These bits must match the GCM cipher's state values, because aesgcm_start reads the cipher's
   * state word.
   */
  private static final short STATE_UPDATEAAD = 0x4000;
  private static final short STATE_UPDATE = 0x2000;

  /**
   * The engine is set up for encryption even when decrypting, because CTR and CBC-MAC only ever
   * run AES forward. The key is the first keyLen bytes of KEY.
   */
  private static BlockCipher aes(byte[] KEY, byte keyLen) {
    BlockCipher aes = AESEngine.newInstance();
    aes.init(true, new KeyParameter(KEY, 0, keyLen));
    return aes;
  }

  // At a GCM operation's first call, starts the GHASH in T afresh
  private static void aesgcm_start(short[] vars, byte[] T) {
    // After init the state word holds only STATE_INIT, so this test holds on the first updateAAD,
    // update or doFinal of an operation.
    if ((vars[OFFSET_STATE] & (STATE_UPDATEAAD | STATE_UPDATE)) == 0) {
      Util.arrayFillNonAtomic(T, (short) 0, AES_BLOCK, (byte) 0);
    }
  }

  // At a CCM message's first call (init set the counter to 0): T = E(K, B0), nothing held back, CTR from counter 1
  private static void aesccm_start(BlockCipher aes, short[] vars, byte[] nonce, byte[] T) {
    // OFFSET_COUNT is non-zero once B0 has been processed, so later calls continue the existing
    // MAC.
    if (vars[OFFSET_COUNT] != 0) {
      return;
    }
    short q = (short) (15 - vars[OFFSET_LEN_NLEN]);
    // Example: a 13-byte nonce (q = 2), an 8-byte tag and some AAD give 0x40 | 3 << 3 | 1 = 0x59.
    byte flags = (byte) ((vars[OFFSET_LEN_ALEN] > 0 ? 0x40 : 0) | ((vars[OFFSET_LEN_TLEN] - 2) / 2) << 3 | (q - 1));
    // B0 carries the declared message length in its last two bytes.
    aesccm_block(T, (short) 0, flags, nonce, vars[OFFSET_LEN_NLEN], vars[OFFSET_LEN_MLEN]);
    aes.processBlock(T, 0, T, 0);
    vars[OFFSET_LEN_MREMAIN] = 0;
    vars[OFFSET_COUNT] = 1;
  }

  // The CCM block flags || N || [value]q at buff + off
  private static void aesccm_block(byte[] buff, short off, byte flags, byte[] nonce, short nonceLen, short value) {
    // The zero fill comes first, so for q above 2 the bytes between the nonce and the 2-byte value
    // stay zero; value must fit in 16 bits.
    Util.arrayFillNonAtomic(buff, off, AES_BLOCK, (byte) 0);
    buff[off] = flags;
    Util.arrayCopyNonAtomic(nonce, (short) 0, buff, (short) (off + 1), nonceLen);
    Util.setShort(buff, (short) (off + 14), value);
  }

  // One MAC step over the len bytes at block + off, zero padded: X = (X xor block) * H for GCM, T = E(K, T xor
  // block) for CCM's CBC-MAC (H null)
  private static void mac(BlockCipher aes, byte[] H, byte[] X, byte[] block, short off, short len) {
    // Only len bytes are XORed in, which zero pads a short block.
    GCMUtil.xor(X, block, off, len);
    if (H == null) {
      aes.processBlock(X, 0, X, 0);
    } else {
      GCMUtil.multiply(X, H);
    }
  }

  // CTR mode and the MAC over the input, holding a partial block back in tempBuff[0..16) unless it is the last
  // call; returns what it wrote. H is GCM's hash subkey, null for CCM.
  private static short aead_crypt(byte[] inBuff, short inOff, short inLength, byte[] outBuff, short outOff,
      BlockCipher aes, byte[] tempBuff, short[] vars, byte[] nonce, byte[] T, byte[] H, byte operation,
      boolean last) {
    // remain continues from the previous call, so the bytes held back then are completed by this
    // input first.
    short remain = vars[OFFSET_LEN_MREMAIN];
    short written = 0;
    for (short i = 0; i < inLength; i++) {
      tempBuff[remain++] = inBuff[(short) (inOff + i)];
      if (remain == AES_BLOCK) {
        written += aead_block(aes, tempBuff, remain, outBuff, (short) (outOff + written), vars, nonce, T, H,
            operation);
        remain = 0;
      }
    }
    // Example: update(20) writes 16 bytes and holds 4; a doFinal of 10 then has 14 waiting,
    // flushes them and returns 14.
    if (last && remain > 0) {
      written += aead_block(aes, tempBuff, remain, outBuff, (short) (outOff + written), vars, nonce, T, H,
          operation);
      remain = 0;
    }
    vars[OFFSET_LEN_MREMAIN] = remain;
    return written;
  }

  // The len bytes in tempBuff[0..16) xor E(K, the next counter block), to outBuff; GCM's GHASH takes the
  // ciphertext, CCM's CBC-MAC the plain text
  private static short aead_block(BlockCipher aes, byte[] tempBuff, short len, byte[] outBuff, short outOff,
      short[] vars, byte[] nonce, byte[] T, byte[] H, byte operation) {
    if (H == null) {
      // CCM counter block: flags q - 1, the nonce, then the 16-bit counter. The counter is used
      // before the post-increment, so after aesccm_start the first block gets 1.
      aesccm_block(tempBuff, AES_BLOCK, (byte) (14 - vars[OFFSET_LEN_NLEN]), nonce, vars[OFFSET_LEN_NLEN],
          vars[OFFSET_COUNT]++);
    } else {
      // GCM increments the 32-bit counter before use, wrapping modulo 2^32 as int arithmetic does.
      // With a 12-byte IV the halves start at 0 and 1, giving 2 for the first block.
      int counter = ((vars[OFFSET_COUNT] & 0xFFFF) << 16 | (vars[OFFSET_COUNT2] & 0xFFFF)) + 1;
      vars[OFFSET_COUNT] = (short) (counter >>> 16);
      vars[OFFSET_COUNT2] = (short) counter;
      // The counter block goes to tempBuff[16..32): the first 12 bytes of nonce, then the counter
      // big-endian.
      Util.arrayCopyNonAtomic(nonce, (short) 0, tempBuff, AES_BLOCK, (short) 12);
      Pack.intToBigEndian(counter, tempBuff, AES_BLOCK + 12);
    }
    aes.processBlock(tempBuff, AES_BLOCK, tempBuff, AES_BLOCK);
    // True for CCM encryption and GCM decryption, where the MAC takes the data before the XOR; for
    // CCM decryption and GCM encryption it takes the data after. Thus CCM always MACs plaintext
    // and GCM always hashes ciphertext.
    boolean macInput = (H == null) == (operation == AEADCipher.MODE_ENCRYPT);
    if (macInput) {
      mac(aes, H, T, tempBuff, (short) 0, len);
    }
    // XORs the keystream into the len data bytes in place; the rest of the keystream block is
    // discarded.
    GCMUtil.xor(tempBuff, 0, tempBuff, AES_BLOCK, len);
    if (!macInput) {
      mac(aes, H, T, tempBuff, (short) 0, len);
    }
    Util.arrayCopyNonAtomic(tempBuff, (short) 0, outBuff, outOff, len);
    return len;
  }
}
