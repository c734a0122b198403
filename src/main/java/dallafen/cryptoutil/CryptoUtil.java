package dallafen.cryptoutil;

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

  public static final native void updateSHA3(byte[] input, byte[] state, byte[] buffer, short inputLen, short index,
      byte[] data, short dataLen, short blockSize);

  public static final native void doFinalSHA3(byte[] Msg, byte[] output, byte[] hash, short offset, short len,
      byte[] buffer, short bufferLen, byte[] data, short dataLen, short dataOff, byte blockSize);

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
