package dallafen.cryptoutil;

import javacard.framework.Util;

public class CryptoUtil {
  public static final native short point(byte[] scalar, short scalarOff, byte[] ret, short retOff, byte curve);

  public static final byte SECP256K1 = 1;

  public static final byte SECP256R1 = 2;

  public static final native short modAdd(byte[] m, short mOff, byte[] n, short nOff, byte[] q, short qOff, byte[] z,
      short zOff, short b);

  public static final native void PBKDF2_HMAC_SHA512(byte[] P, short PLen, short POff, byte[] S, short SOff, short SLen,
      byte[] DK, short DKLen, byte c);

  public static final native void mnemonic2seed(byte[] mnemonic, short mnemonicOff, short mnemonicLen, byte[] salt,
      short saltOff, short saltLen, byte[] seed, short seedOff);

  public static final native void seed2masterkey(byte[] seed, short seedOff, short seedLen, byte[] key, short keyOff,
      short KeyLen, byte[] xprv, short xprvOff, byte curve);

  public static final native short ecdsa_signETH(byte[] seckey, short seckeyLen, short seckeyOff, byte[] msg,
      short msgLen, short msgOff, short ret);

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
    Util.arrayFillNonAtomic(remained, remainLen, (short) (rate - remainLen), (byte) 0);
    remained[remainLen] ^= padding;
    remained[(short) (rate - 1)] ^= (byte) 0x80;
    absorbSHA3(remained, state, rate);
    Util.arrayCopyNonAtomic(state, (short) 0, out, outOff, (short) (capacity / 16));
  }

  private static final long[] KECCAK_ROUND_CONSTANTS = { 0x0000000000000001L, 0x0000000000008082L,
      0x800000000000808aL, 0x8000000080008000L, 0x000000000000808bL, 0x0000000080000001L, 0x8000000080008081L,
      0x8000000000008009L, 0x000000000000008aL, 0x0000000000000088L, 0x0000000080008009L, 0x000000008000000aL,
      0x000000008000808bL, 0x800000000000008bL, 0x8000000000008089L, 0x8000000000008003L, 0x8000000000008002L,
      0x8000000000000080L, 0x000000000000800aL, 0x800000008000000aL, 0x8000000080008081L, 0x8000000000008080L,
      0x0000000080000001L, 0x8000000080008008L };

  private static final int[] KECCAK_ROTATIONS = { 1, 3, 6, 10, 15, 21, 28, 36, 45, 55, 2, 14, 27, 41, 56, 8, 25, 43,
      62, 18, 39, 61, 20, 44 };

  private static final int[] KECCAK_LANES = { 10, 7, 11, 17, 18, 3, 5, 16, 8, 21, 24, 4, 15, 23, 19, 13, 12, 2, 20,
      14, 22, 9, 6, 1 };

  // XORs one rate block into the 200-byte state, then runs Keccak-f[1600] on it.
  private static void absorbSHA3(byte[] block, byte[] state, short rate) {
    long[] a = new long[25];
    for (int i = 0; i < 200; i++) {
      byte b = (byte) (i < rate ? state[i] ^ block[i] : state[i]);
      a[i >> 3] |= (b & 0xFFL) << ((i & 7) * 8);
    }
    long[] c = new long[5];
    for (int round = 0; round < 24; round++) {
      for (int x = 0; x < 5; x++) {
        c[x] = a[x] ^ a[x + 5] ^ a[x + 10] ^ a[x + 15] ^ a[x + 20];
      }
      for (int x = 0; x < 5; x++) {
        long d = c[(x + 4) % 5] ^ Long.rotateLeft(c[(x + 1) % 5], 1);
        for (int y = 0; y < 25; y += 5) {
          a[y + x] ^= d;
        }
      }
      long t = a[1];
      for (int i = 0; i < 24; i++) {
        long next = a[KECCAK_LANES[i]];
        a[KECCAK_LANES[i]] = Long.rotateLeft(t, KECCAK_ROTATIONS[i]);
        t = next;
      }
      for (int y = 0; y < 25; y += 5) {
        System.arraycopy(a, y, c, 0, 5);
        for (int x = 0; x < 5; x++) {
          a[y + x] ^= ~c[(x + 1) % 5] & c[(x + 2) % 5];
        }
      }
      a[0] ^= KECCAK_ROUND_CONSTANTS[round];
    }
    for (int i = 0; i < 200; i++) {
      state[i] = (byte) (a[i >> 3] >>> ((i & 7) * 8));
    }
  }

  public static final native void HKDF_SHA256(byte[] k, short kOff, short kLen, byte[] salt, short saltOff,
      short saltLen, byte[] tempBuffer, short tOff, short tLen, byte[] workBuffer, short wOff, short wLen);

  public static native void aesccm_updateAAD(byte[] aad, short aadOff, byte[] KEY, byte keyLen, byte[] tempBuff,
      short[] vars, byte[] nonce, byte[] T);

  public static native short aesccm_update(byte[] inBuff, short inOff, short inLength, byte[] outBuff, short outOff,
      byte[] KEY, byte keyLen, byte[] tempBuff, short[] vars, byte[] nonce, byte[] T, byte alg, byte operation);

  public static native short aesccm_dofinal(byte[] inBuff, short inOff, short inLength, byte[] outBuff, short outOff,
      byte[] KEY, byte keyLen, byte[] tempBuff, short[] vars, byte[] nonce, byte[] T, byte alg, byte operation);

  public static native short aesgcm_GHASH(byte[] H, byte[] nonce_IV, short nonce_IV_Off, short nonce_IV_Len, byte[] X,
      byte[] tempBuff);

  public static native void aesgcm_updateAAD(byte[] aad, short aadOff, short aadLen, byte[] H, byte[] tempBuff,
      short[] vars, byte[] vars2);

  public static native short aesgcm_update(byte[] inBuff, short inOff, short inLength, byte[] outBuff, short outOff,
      byte[] KEY, byte keyLen, byte[] tempBuff, short[] vars, byte[] nonce, byte[] T, byte[] H, byte alg,
      byte operation);

  public static native short aesgcm_dofinal(byte[] inBuff, short inOff, short inLength, byte[] outBuff, short outOff,
      byte[] KEY, byte keyLen, byte[] tempBuff, short[] vars, byte[] nonce, byte[] T, byte[] H, byte alg,
      byte operation);
}
