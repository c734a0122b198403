package dallafen.cryptoutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import org.bouncycastle.util.BigIntegers;
import org.junit.jupiter.api.Test;

import com.kebt.javacard.security.EC_FP_PrivateKey;
import com.kebt.javacard.security.EC_FP_PublicKey;

import javacard.security.CryptoException;
import javacard.security.KeyBuilder;
import javacard.security.Signature;

class SignPrecomputedHashTest {

    private static final byte[] MESSAGE = "a message for the card".getBytes(StandardCharsets.US_ASCII);

    private final KeyPair pair;
    private final EC_FP_PrivateKey privateKey = new EC_FP_PrivateKey(KeyBuilder.TYPE_EC_FP_PRIVATE, KeyBuilder.LENGTH_EC_FP_256);
    private final EC_FP_PublicKey publicKey = new EC_FP_PublicKey(KeyBuilder.TYPE_EC_FP_PUBLIC, KeyBuilder.LENGTH_EC_FP_256);

    SignPrecomputedHashTest() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        pair = generator.generateKeyPair();
        // The card's 256-bit F(p) keys start with the P-256 domain parameters.
        byte[] s = BigIntegers.asUnsignedByteArray(32, ((ECPrivateKey) pair.getPrivate()).getS());
        privateKey.setS(s, (short) 0, (short) 32);
        java.security.spec.ECPoint w = ((ECPublicKey) pair.getPublic()).getW();
        byte[] point = new byte[65];
        point[0] = 4;
        BigIntegers.asUnsignedByteArray(w.getAffineX(), point, 1, 32);
        BigIntegers.asUnsignedByteArray(w.getAffineY(), point, 33, 32);
        publicKey.setW(point, (short) 0, (short) 65);
    }

    @Test
    void signatureVerifiesWithJavaSecurity() throws Exception {
        SignPrecomputedHash signer = SignPrecomputedHash.getInstance(Signature.ALG_ECDSA_SHA_256, false);
        signer.init(privateKey, Signature.MODE_SIGN);
        signer.update(MESSAGE, (short) 0, (short) 5);
        byte[] sig = new byte[72];
        short sigLen = signer.sign(MESSAGE, (short) 5, (short) (MESSAGE.length - 5), sig, (short) 0);

        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(pair.getPublic());
        verifier.update(MESSAGE);
        assertTrue(verifier.verify(Arrays.copyOf(sig, sigLen)));
    }

    @Test
    void verifiesJavaSecuritySignatureAndRejectsChangedMessage() throws Exception {
        java.security.Signature javaSigner = java.security.Signature.getInstance("SHA256withECDSA");
        javaSigner.initSign(pair.getPrivate());
        javaSigner.update(MESSAGE);
        byte[] sig = javaSigner.sign();

        SignPrecomputedHash verifier = SignPrecomputedHash.getInstance(Signature.ALG_ECDSA_SHA_256, false);
        verifier.init(publicKey, Signature.MODE_VERIFY);
        assertTrue(verifier.verify(MESSAGE, (short) 0, (short) MESSAGE.length, sig, (short) 0, (short) sig.length));
        byte[] changed = MESSAGE.clone();
        changed[0] ^= 1;
        assertFalse(verifier.verify(changed, (short) 0, (short) changed.length, sig, (short) 0, (short) sig.length));
    }

    @Test
    void rejectsHashOfWrongLengthAndPrivateKeyForVerify() {
        SignPrecomputedHash signer = SignPrecomputedHash.getInstance(Signature.ALG_ECDSA_SHA_256, false);
        signer.init(privateKey, Signature.MODE_SIGN);
        CryptoException e = assertThrows(CryptoException.class,
                () -> signer.signPreComputedHash(new byte[20], (short) 0, (short) 20, new byte[72], (short) 0));
        assertEquals(5, e.getReason());

        e = assertThrows(CryptoException.class, () -> signer.init(privateKey, Signature.MODE_VERIFY));
        assertEquals(CryptoException.ILLEGAL_VALUE, e.getReason());
    }

    @Test
    void signatureBuffersMustHoldTheSignature() throws Exception {
        byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest(MESSAGE);
        SignPrecomputedHash signer = SignPrecomputedHash.getInstance(Signature.ALG_ECDSA_SHA_256, false);
        signer.init(privateKey, Signature.MODE_SIGN);
        // A signature is 70 to 72 bytes; 71 bytes of room is refused whatever this one's length
        for (int i = 0; i < 8; i++) {
            assertThrows(ArrayIndexOutOfBoundsException.class,
                    () -> signer.signPreComputedHash(hash, (short) 0, (short) 32, new byte[72], (short) 1));
        }

        java.security.Signature javaSigner = java.security.Signature.getInstance("SHA256withECDSA");
        javaSigner.initSign(pair.getPrivate());
        javaSigner.update(MESSAGE);
        byte[] sig = javaSigner.sign();
        short tooLong = (short) (sig.length + 1);
        SignPrecomputedHash verifier = SignPrecomputedHash.getInstance(Signature.ALG_ECDSA_SHA_256, false);
        verifier.init(publicKey, Signature.MODE_VERIFY);
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> verifier.verifyPreComputedHash(hash, (short) 0, (short) 32, sig, (short) 0, tooLong));
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> verifier.verify(MESSAGE, (short) 0, (short) MESSAGE.length, sig, (short) 0, tooLong));
    }
}
