// Small working replacement for se.simbio.encryption.Encryption, which no registry serves:
// AES/CBC with a key derived from key and salt (PBKDF2), text in Base64.
package se.simbio.encryption;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {
    private final SecretKeySpec mKey;
    private final IvParameterSpec mIv;

    private Encryption(SecretKeySpec key, byte[] iv) {
        mKey = key;
        mIv = new IvParameterSpec(iv);
    }

    public static Encryption getDefault(String key, String salt, byte[] iv) {
        try {
            // The key's characters go straight into PBKDF2 here, whereas the library's default
            // first hashes the key with SHA-1 and Base64-encodes that digest, so text encrypted by
            // one cannot be decrypted by the other.
            PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 1, 128);
            byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return new Encryption(new SecretKeySpec(derived, "AES"), iv);
        } catch (Exception e) {
            return null;
        }
    }

    public String encryptOrNull(String data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, mKey, mIv);
            return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    public String decryptOrNull(String data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, mKey, mIv);
            return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
