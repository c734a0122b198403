package dallafen.cryptoutil;

/**
 * Base of the AEAD ciphers, with the Java Card mode values of javacardx.crypto.Cipher.
 */
public abstract class AEADCipher {

	public static final byte MODE_DECRYPT = 1;

	public static final byte MODE_ENCRYPT = 2;
}
