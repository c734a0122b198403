package dallafen.cryptoutil;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

import com.kebt.javacard.security.SymmetricKey;

import javacard.security.CryptoException;
import javacard.security.KeyBuilder;

class CipherAEAD_GCMTest {

    private static final byte[] KEY = Hex.decode("feffe9928665731c6d6a8f9467308308");
    private static final byte[] IV = Hex.decode("cafebabefacedbad");
    private static final byte[] AAD = Hex.decode("feedfacedeadbeeffeedfacedeadbeefabaddad2");
    private static final byte[] TEXT = Hex.decode("d9313225f88406e5a55909c5aff5269a86a7a9531534f7da2e4c303d8a318a72"
            + "1c3c0c95956809532fcf0e2449a6b525b16aedf5aa0de657ba637b39");
    private static final byte[] CIPHERTEXT = Hex.decode("61353b4c2806934a777ff51fa22a4755699b2a714fcdc6f83766e5f97b6c7423"
            + "73806900e49f24b22b097544d4896b424989b5e1ebac0f07c23f4598");
    private static final byte[] TAG = Hex.decode("3612d2e79e3b0785561be14aaca2fccb");

    private final CipherAEAD_GCM cipher = CipherAEAD_GCM.getInstance(javacardx.crypto.AEADCipher.ALG_AES_GCM, false);

    private static SymmetricKey key(byte[] bytes) {
        SymmetricKey key = new SymmetricKey(KeyBuilder.TYPE_AES, KeyBuilder.LENGTH_AES_128);
        key.setKey(bytes, (short) 0);
        return key;
    }

    /** Runs one operation, the text given to update() in the pieces named and the rest to doFinal(). */
    private byte[] run(byte mode, byte[] key, byte[] iv, byte[] aad, byte[] text, int... pieces) {
        cipher.init(key(key), mode, iv, (short) 0, (short) iv.length);
        if (aad.length > 0) {
            cipher.updateAAD(aad, (short) 0, (short) aad.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[text.length + 16];
        int off = 0;
        for (int piece : pieces) {
            out.write(buffer, 0, cipher.update(text, (short) off, (short) piece, buffer, (short) 0));
            off += piece;
        }
        out.write(buffer, 0, cipher.doFinal(text, (short) off, (short) (text.length - off), buffer, (short) 0));
        return out.toByteArray();
    }

    private byte[] tag() {
        byte[] tag = new byte[16];
        cipher.retrieveTag(tag, (short) 0, (short) 16);
        return tag;
    }

    @Test
    void knownVectors() {
        byte[] zero = new byte[16];
        byte[] iv = new byte[12];
        assertEquals(0, run(AEADCipher.MODE_ENCRYPT, zero, iv, new byte[0], new byte[0]).length);
        assertArrayEquals(Hex.decode("58e2fccefa7e3061367f1d57a4e7455a"), tag());
        assertArrayEquals(Hex.decode("0388dace60b6a392f328c2b971b2fe78"), run(AEADCipher.MODE_ENCRYPT, zero, iv, new byte[0], zero));
        assertArrayEquals(Hex.decode("ab6e47d42cec13bdf53a67b21257bddf"), tag());

        assertArrayEquals(CIPHERTEXT, run(AEADCipher.MODE_ENCRYPT, KEY, IV, AAD, TEXT));
        assertArrayEquals(TAG, tag());
    }

    @Test
    void unevenUpdatesThenDecryptAndVerify() {
        assertArrayEquals(CIPHERTEXT, run(AEADCipher.MODE_ENCRYPT, KEY, IV, AAD, TEXT, 5, 0, 20, 17));
        assertArrayEquals(TAG, tag());

        assertArrayEquals(TEXT, run(AEADCipher.MODE_DECRYPT, KEY, IV, AAD, CIPHERTEXT, 33));
        assertTrue(cipher.verifyTag(TAG, (short) 0, (short) 16, (short) 16));

        byte[] flipped = CIPHERTEXT.clone();
        flipped[10] ^= 0x04;
        run(AEADCipher.MODE_DECRYPT, KEY, IV, AAD, flipped);
        assertFalse(cipher.verifyTag(TAG, (short) 0, (short) 16, (short) 16));
    }

    @Test
    void retrieveTagRefusesALengthItDoesNotAllow() {
        run(AEADCipher.MODE_ENCRYPT, KEY, IV, AAD, TEXT);
        CryptoException e = assertThrows(CryptoException.class, () -> cipher.retrieveTag(new byte[16], (short) 0, (short) 5));
        assertEquals(CryptoException.ILLEGAL_VALUE, e.getReason());
    }

    @Test
    void updateAfterDoFinalIsRefused() {
        run(AEADCipher.MODE_ENCRYPT, KEY, IV, AAD, TEXT);
        CryptoException e = assertThrows(CryptoException.class,
                () -> cipher.update(TEXT, (short) 0, (short) 16, new byte[16], (short) 0));
        assertEquals(CryptoException.INVALID_INIT, e.getReason());
    }
}
