import java.nio.charset.StandardCharsets;

import com.kebt.javacard.security.EC_FP_PrivateKey;
import com.kebt.javacard.security.EC_FP_PublicKey;
import com.kebt.javacard.security.SymmetricKey;

import dallafen.cryptoutil.AEADCipher;
import dallafen.cryptoutil.CipherAEAD_GCM;
import dallafen.cryptoutil.CryptoUtil;
import dallafen.cryptoutil.Sha3;
import dallafen.cryptoutil.SignPrecomputedHash;

import javacard.security.KeyBuilder;
import javacard.security.RandomData;
import javacard.security.Signature;

/**
 * The library used as a card applet would: hashes, encrypts and signs the message given as argument.
 */
public class Example {

    public static void main(String[] args) {
        if (args.length == 0) {
            System.out.println("Usage: mvn -q compile exec:java -Dexec.args=\"a message\"");
            return;
        }
        byte[] message = String.join(" ", args).getBytes(StandardCharsets.UTF_8);
        short length = (short) message.length;
        RandomData random = RandomData.getInstance(RandomData.ALG_SECURE_RANDOM);

        Sha3 sha3 = Sha3.getInstance(Sha3.ALG_SHA3_256, false);
        byte[] hash = new byte[sha3.getLength()];
        sha3.doFinal(message, (short) 0, length, hash, (short) 0);
        print("SHA3-256", hash, hash.length);

        byte[] keyBytes = new byte[16];
        byte[] iv = new byte[12];
        random.nextBytes(keyBytes, (short) 0, (short) 16);
        random.nextBytes(iv, (short) 0, (short) 12);
        SymmetricKey aesKey = new SymmetricKey(KeyBuilder.TYPE_AES, KeyBuilder.LENGTH_AES_128);
        aesKey.setKey(keyBytes, (short) 0);
        CipherAEAD_GCM gcm = CipherAEAD_GCM.getInstance(javacardx.crypto.AEADCipher.ALG_AES_GCM, false);
        gcm.init(aesKey, AEADCipher.MODE_ENCRYPT, iv, (short) 0, (short) 12);
        byte[] ciphertext = new byte[length + 16];
        short ciphertextLength = gcm.doFinal(message, (short) 0, length, ciphertext, (short) 0);
        byte[] tag = new byte[16];
        gcm.retrieveTag(tag, (short) 0, (short) 16);
        print("AES-GCM ciphertext", ciphertext, ciphertextLength);
        print("AES-GCM tag", tag, tag.length);
        gcm.init(aesKey, AEADCipher.MODE_DECRYPT, iv, (short) 0, (short) 12);
        byte[] decrypted = new byte[length + 16];
        short decryptedLength = gcm.doFinal(ciphertext, (short) 0, ciphertextLength, decrypted, (short) 0);
        System.out.println("AES-GCM decrypted: " + new String(decrypted, 0, decryptedLength, StandardCharsets.UTF_8));
        System.out.println("AES-GCM verifyTag: " + gcm.verifyTag(tag, (short) 0, (short) 16, (short) 16));

        // A fresh P-256 key: a random scalar, its public point from CryptoUtil.point
        byte[] s = new byte[32];
        byte[] w = new byte[65];
        do {
            random.nextBytes(s, (short) 0, (short) 32);
        } while (CryptoUtil.point(s, (short) 0, w, (short) 0, CryptoUtil.SECP256R1) != (short) 0x5A5A);
        EC_FP_PrivateKey privateKey = new EC_FP_PrivateKey(KeyBuilder.TYPE_EC_FP_PRIVATE, KeyBuilder.LENGTH_EC_FP_256);
        privateKey.setS(s, (short) 0, (short) 32);
        EC_FP_PublicKey publicKey = new EC_FP_PublicKey(KeyBuilder.TYPE_EC_FP_PUBLIC, KeyBuilder.LENGTH_EC_FP_256);
        publicKey.setW(w, (short) 0, (short) 65);
        SignPrecomputedHash ecdsa = SignPrecomputedHash.getInstance(Signature.ALG_ECDSA_SHA_256, false);
        ecdsa.init(privateKey, Signature.MODE_SIGN);
        byte[] signature = new byte[72];
        short signatureLength = ecdsa.sign(message, (short) 0, length, signature, (short) 0);
        print("ECDSA P-256 SHA-256 signature", signature, signatureLength);
        ecdsa.init(publicKey, Signature.MODE_VERIFY);
        System.out.println("ECDSA verify: " + ecdsa.verify(message, (short) 0, length, signature, (short) 0, signatureLength));
    }

    private static void print(String label, byte[] bytes, int length) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < length; i++) {
            hex.append(String.format("%02x", bytes[i]));
        }
        System.out.println(label + ": " + hex);
    }
}
