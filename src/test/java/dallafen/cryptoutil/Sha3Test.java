package dallafen.cryptoutil;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class Sha3Test {

    private static byte[] hash(byte alg, byte[] message) {
        Sha3 sha3 = Sha3.getInstance(alg, false);
        byte[] out = new byte[sha3.getLength()];
        sha3.doFinal(message, (short) 0, (short) message.length, out, (short) 0);
        return out;
    }

    @Test
    void knownDigests() {
        byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(Hex.decode("3a985da74fe225b2045c172d6bd390bd855f086e3e9d525b46bfe24511431532"),
                hash(Sha3.ALG_SHA3_256, abc));
        assertArrayEquals(Hex.decode("c5d2460186f7233c927e7db2dcc703c0e500b653ca82273b7bfad8045d85a470"),
                hash(Sha3.ALG_KECCAK, new byte[0]));
        assertArrayEquals(Hex.decode("4e03657aea45a94fc7d47ba826c8d667c0d1e6e33a64a036ec44f58fa12d6c45"),
                hash(Sha3.ALG_KECCAK, abc));
    }

    @Test
    void unevenUpdatesAcrossTheRateMatchJavaSecurity() throws Exception {
        byte[] message = new byte[300];
        for (int i = 0; i < message.length; i++) {
            message[i] = (byte) (i * 7);
        }
        byte[] algorithms = { Sha3.ALG_SHA3_224, Sha3.ALG_SHA3_384, Sha3.ALG_SHA3_512 };
        String[] names = { "SHA3-224", "SHA3-384", "SHA3-512" };
        for (int a = 0; a < names.length; a++) {
            Sha3 sha3 = Sha3.getInstance(algorithms[a], false);
            byte[] out = new byte[sha3.getLength()];
            for (int round = 0; round < 2; round++) {
                sha3.update(message, (short) 0, (short) 1);
                sha3.update(message, (short) 1, (short) 150);
                sha3.doFinal(message, (short) 151, (short) 149, out, (short) 0);
                // The second round on the same object must start fresh.
                assertArrayEquals(MessageDigest.getInstance(names[a]).digest(message), out, names[a]);
            }
        }
    }
}
