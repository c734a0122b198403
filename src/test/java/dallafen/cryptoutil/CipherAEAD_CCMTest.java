package dallafen.cryptoutil;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

import com.kebt.javacard.security.SymmetricKey;

import javacard.security.CryptoException;
import javacard.security.KeyBuilder;

class CipherAEAD_CCMTest {

    private static final byte[] KEY = Hex.decode("404142434445464748494a4b4c4d4e4f");

    private final CipherAEAD_CCM cipher = CipherAEAD_CCM.getInstance(javacardx.crypto.AEADCipher.ALG_AES_CCM, false);

    private static byte[] range(int from, int count) {
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            bytes[i] = (byte) (from + i);
        }
        return bytes;
    }

    /** Runs one message, the text given to update() in the pieces named and the rest to doFinal(). */
    private byte[] run(byte mode, byte[] nonce, byte[] aad, byte[] text, int tagLen, int... pieces) {
        SymmetricKey key = new SymmetricKey(KeyBuilder.TYPE_AES, KeyBuilder.LENGTH_AES_128);
        key.setKey(KEY, (short) 0);
        cipher.init(key, mode, nonce, (short) 0, (short) nonce.length, (short) aad.length, (short) text.length,
                (short) tagLen);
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

    private byte[] tag(int tagLen) {
        byte[] tag = new byte[tagLen];
        cipher.retrieveTag(tag, (short) 0, (short) tagLen);
        return tag;
    }

    @Test
    void knownVectors() {
        assertArrayEquals(Hex.decode("7162015b"),
                run(AEADCipher.MODE_ENCRYPT, range(0x10, 7), range(0, 8), range(0x20, 4), 4));
        assertArrayEquals(Hex.decode("4dac255d"), tag(4));

        assertArrayEquals(Hex.decode("d2a1f0e051ea5f62081a7792073d593d"),
                run(AEADCipher.MODE_ENCRYPT, range(0x10, 8), range(0, 16), range(0x20, 16), 6));
        assertArrayEquals(Hex.decode("1fc64fbfaccd"), tag(6));

        assertArrayEquals(Hex.decode("e3b201a9f5b71a7a9b1ceaeccd97e70b6176aad9a4428aa5"),
                run(AEADCipher.MODE_ENCRYPT, range(0x10, 12), range(0, 20), range(0x20, 24), 8));
        assertArrayEquals(Hex.decode("484392fbc1b09951"), tag(8));
    }

    @Test
    void unevenUpdatesWithoutAadMatchBouncyCastleThenDecrypt() throws Exception {
        byte[] nonce = range(0x50, 13);
        byte[] text = range(0x61, 45);
        CCMBlockCipher reference = new CCMBlockCipher(AESEngine.newInstance());
        reference.init(true, new AEADParameters(new KeyParameter(KEY), 128, nonce));
        byte[] expected = new byte[text.length + 16];
        reference.doFinal(expected, reference.processBytes(text, 0, text.length, expected, 0));

        byte[] ciphertext = run(AEADCipher.MODE_ENCRYPT, nonce, new byte[0], text, 16, 3, 20, 0, 9);
        byte[] tag = tag(16);
        assertArrayEquals(Arrays.copyOf(expected, text.length), ciphertext);
        assertArrayEquals(Arrays.copyOfRange(expected, text.length, expected.length), tag);

        assertArrayEquals(text, run(AEADCipher.MODE_DECRYPT, nonce, new byte[0], ciphertext, 16, 17));
        assertTrue(cipher.verifyTag(tag, (short) 0, (short) 16, (short) 16));
        ciphertext[30] ^= 0x10;
        run(AEADCipher.MODE_DECRYPT, nonce, new byte[0], ciphertext, 16);
        assertFalse(cipher.verifyTag(tag, (short) 0, (short) 16, (short) 16));
    }

    @Test
    void doFinalBeforeTheDeclaredLengthCameIsRefused() {
        SymmetricKey key = new SymmetricKey(KeyBuilder.TYPE_AES, KeyBuilder.LENGTH_AES_128);
        key.setKey(KEY, (short) 0);
        cipher.init(key, AEADCipher.MODE_ENCRYPT, range(0x10, 7), (short) 0, (short) 7, (short) 0, (short) 10, (short) 4);
        byte[] out = new byte[16];
        cipher.update(range(0, 4), (short) 0, (short) 4, out, (short) 0);
        CryptoException e = assertThrows(CryptoException.class,
                () -> cipher.doFinal(range(0, 4), (short) 0, (short) 4, out, (short) 0));
        assertEquals(CryptoException.ILLEGAL_USE, e.getReason());
    }

    @Test
    void aFinishedMessageTakesNoMoreDataAndANewInitHasNoTagYet() {
        byte[] nonce = range(0x10, 7);
        run(AEADCipher.MODE_ENCRYPT, nonce, range(0, 8), range(0x20, 4), 4);
        CryptoException e = assertThrows(CryptoException.class,
                () -> cipher.update(range(0, 4), (short) 0, (short) 4, new byte[16], (short) 0));
        assertEquals(CryptoException.INVALID_INIT, e.getReason());

        SymmetricKey key = new SymmetricKey(KeyBuilder.TYPE_AES, KeyBuilder.LENGTH_AES_128);
        key.setKey(KEY, (short) 0);
        cipher.init(key, AEADCipher.MODE_ENCRYPT, nonce, (short) 0, (short) 7, (short) 0, (short) 4, (short) 4);
        e = assertThrows(CryptoException.class, () -> cipher.retrieveTag(new byte[4], (short) 0, (short) 4));
        assertEquals(CryptoException.ILLEGAL_USE, e.getReason());
    }
}
