package com.belrito.android.xsilibrary.crypto;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.security.KeyPairGeneratorSpec;
import android.text.TextUtils;
import android.util.Base64;

import com.belrito.android.log.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Static helpers for per-alias crypto. Each alias gets an RSA key pair in AndroidKeyStore named
 * "rsa_key_" + alias. It also gets two private files, alias + "secure_random_key" and alias +
 * "secure_aes_iv", which hold an RSA-encrypted password and IV. The AES key is derived from that
 * password with PBKDF2. Most methods log failures and return "" or null instead of throwing.
 */
public final class CryptoHelper {

    /**
     * The separator.
     */
    private static String separator = "]";

    /**
     * Encrypts the given plainText using the PublicKey for the given user alias.
     * The user alias does not need to be an actual user account, anything goes.
     * If there's no generated key for the given user alias one will be generated.
     *
     * @param userAlias - user alias
     * @param plainText - text to be encrypted
     * @return plainText encrypted with the public key
     */
    public static String encryptForUser(Context context, String userAlias, String plainText) {
        // "" is returned both on failure and when there is nothing to return; the exception is
        // only logged.
        String result = "";
        try {
            // The first call for an alias creates its RSA key pair.
            result = CryptoHelper.rsaEncrypt(context, userAlias, plainText);
        } catch (Exception e) {
            Logger.logException("CryptoError", "", e);
        }
        return result;
    }

    /**
     * Decrypts the given encryptedText using the PrivateKey for the given user alias.
     * If there's no generated key for the given user alias an empty String will be returned.
     *
     * @param userAlias     - user alias
     * @param encryptedText - text encrypted via RSA
     * @return encrypted String in plain text or empty String if there's no generated key for the given use alias
     */
    public static String decryptForUser(String userAlias, String encryptedText) {
        String result = "";
        try {
            // Decryption never creates a key. If the alias has no key entry, rsaDecrypt fails and
            // the result is "".
            result = CryptoHelper.decryptToText(userAlias, encryptedText);
        } catch (Exception e) {
            Logger.logException("CryptoError", "", e);
        }
        return result;
    }

    /**
     * Encrypts the given plainText for the given user alias using AES CBC ecnryption. Every text encrypted
     * for the same user alias will be using the same AES key. If there's no AES key and iv corresponding
     * to the given user alias one will be generated.
     *
     * @param context   - application context
     * @param userAlias - user alias
     * @param plainText - text to be encrypted
     * @return plainText encrypted with AES
     */
    public static String encryptAes(Context context, String userAlias, String plainText) {
        String result = "";
        try {
            // Init user alias
            userAlias = sanitizeUser(userAlias);

            // Init salt
            String systemSpecific = deviceSerial()
                    + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                    + userAlias
                    + Build.USER;

            // Init secret key
            SecretKeySpec aesKey = deriveAesKey(context, userAlias, systemSpecific);

            // The transformation must match the other AES methods here, which read the same key
            // and IV files.
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // Set only when no stored IV could be loaded or created. The fresh IV is then written
            // in front of the output so decryptAes can recover it.
            boolean initializingVector = false;

            // Init key iv
            IvParameterSpec iv = loadOrCreateIv(context, userAlias, c);
            byte[] ivBytes = null;

            // loadOrCreateIv returns null only when reading or creating the IV file failed.
            if (iv == null) {
                // One cipher block, which is 16 bytes for AES.
                ivBytes = new byte[c.getBlockSize()];
                SecureRandom random = new SecureRandom();
                random.nextBytes(ivBytes);
                iv = new IvParameterSpec(ivBytes);
                initializingVector = true;
            }
            c.init(Cipher.ENCRYPT_MODE, aesKey, iv);

            // A null plaintext is encrypted as zero bytes. PKCS5 padding still produces one
            // 16-byte block.
            byte[] encryptedByte = c.doFinal((plainText != null ? plainText.getBytes("utf-8") : new byte[0]));
            if (initializingVector) {
                // Output format is Base64(iv) + "]" + Base64(ciphertext). "]" is outside the
                // URL_SAFE alphabet, so splitting on it cannot cut inside either part. Example: a
                // 16-byte IV and a 5-byte plaintext each encode to 24 characters, giving 49
                // characters in total.
                result = String.format("%s%s%s", encodeBase64(ivBytes), CryptoHelper.separator, encodeBase64(encryptedByte));
            } else {
                // Bare ciphertext; the IV is read back from the stored file.
                result = encodeBase64(encryptedByte);
            }
        } catch (Exception e) {
            Logger.logException("CryptoError", "", e);
        }
        return result;
    }

    /**
     * Decrypts the given encryptedText for the given user alias using AES CBC decryption. The decryption
     * key must be the same used for encrypting the given encryptedText.
     *
     * @param context       - application context
     * @param userAlias     - user alias
     * @param encryptedText - text already encrypted with AES and then base64 encoded
     * @return encryptedText decrypted with  the AES key for the given user alias
     */
    public static String decryptAes(Context context, String userAlias, String encryptedText) throws Exception {
        String result = "";
        try {
            // Init user alias
            userAlias = sanitizeUser(userAlias);

            // Init salt
            String systemSpecific = deviceSerial()
                    + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                    + userAlias
                    + Build.USER;

            // Init secret key
            SecretKeySpec aesKey = deriveAesKey(context, userAlias, systemSpecific);

            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // Init key iv
            IvParameterSpec iv = loadOrCreateIv(context, userAlias, c);
            // Input in the "iv]ciphertext" form written by encryptAes carries its own IV. With no
            // stored IV, the input must carry one.
            if (iv == null || (encryptedText != null && encryptedText.contains(CryptoHelper.separator))) {
                // split takes a regex; a lone "]" is a literal there.
                String[] splitInput = encryptedText.split(CryptoHelper.separator);
                // Exactly one separator is expected. split drops trailing empty strings, so "abc]"
                // gives length 1 and is rejected.
                if (splitInput.length == 2) {
                    byte[] ivbytes = Base64.decode(splitInput[0], Base64.URL_SAFE);
                    iv = new IvParameterSpec(ivbytes);
                    encryptedText = splitInput[1];
                } else {
                    throw new IllegalArgumentException("Invalid encypted text format");
                }
            }
            // Otherwise the input is bare Base64 and the stored IV is used.
            byte[] decodedEncryptedText = (encryptedText != null ? Base64.decode(encryptedText, Base64.URL_SAFE) : new byte[0]);
            c.init(Cipher.DECRYPT_MODE, aesKey, iv);
            // A wrong key or IV usually shows up here as a padding failure.
            byte[] decryptedtext = c.doFinal(decodedEncryptedText);
            result = new String(decryptedtext, "utf-8");
        } catch (Exception e) {
            Logger.logException("CryptoError", "", e);
            // Unlike encryptAes, failures are rethrown, wrapped in a plain Exception, so callers
            // get an error instead of "".
            throw new Exception(e);
        }
        return result;
    }

    /**
     * Uses a SealedObject and CipherOutputStream for writing an enxrypted
     * serializable object. The object to write must be Serializable.
     *
     * @param context - application context
     * @param ostream - stream to write the object that was encrypted into
     * @description - The AES key and IV associated to the given user alias
     * are used for securing the given object. The used strategy is:
     * 1.- Create a CipherOutputStream based on the given OutputStream.
     * 2.- Create a SealedObject based on the source unencypted object.
     * 3.- Create a ObjectOutputStream.
     * 4.- Write the ObjectOutputStream into the given OutputStream
     * using the CiperOutputStream.
     */
    public static void writeEncryptedObject(Context context, String userAlias, Serializable object, OutputStream ostream) {
        // Outside the try, so a null alias throws NullPointerException to the caller instead of
        // being logged.
        userAlias = sanitizeUser(userAlias);
        try {
            String systemSpecific = deviceSerial()
                    + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                    + userAlias
                    + Build.USER;
            SecretKey aesKey = deriveAesKey(context, userAlias, systemSpecific);

            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // readEncryptedObject must load this same IV, so it needs the same alias, device
            // values and files.
            IvParameterSpec iv = loadOrCreateIv(context, userAlias, c);

            c.init(Cipher.ENCRYPT_MODE, aesKey, iv);

            // The object is encrypted twice with one cipher. SealedObject encrypts it once, and
            // the CipherOutputStream encrypts the serialized SealedObject again. After each
            // doFinal the cipher is reset to its initialised key and IV, which is what allows this
            // reuse.
            SealedObject sealedObject = new SealedObject(object, c);

            CipherOutputStream cipherOutputStream = new CipherOutputStream(ostream, c);

            ObjectOutputStream outputStream = new ObjectOutputStream(cipherOutputStream);
            outputStream.writeObject(sealedObject);
            // Close pushes the final padded block through the CipherOutputStream and also closes
            // ostream. Without it the last block is never written.
            outputStream.close();
        } catch (Exception e) {
            // Failures are only logged; the caller gets no sign that the write did not complete.
            Logger.logException("CryptoError", "", e);
        }
    }

    /**
     * Uses a SealedObject and CipherInputStream for reading an enxrypted
     * serializable object.
     *
     * @param context - application context
     * @param istream - stream to read encrypted object from
     * @return The object that was encrypted or null if an exception occurred.
     * @description - The AES key and IV associated to the given userAlias
     * are used for decryption. The used strategy is:
     * 1.- Create a CipherInputStream based on the given InputStream.
     * 2.- Create a ObjectInputStream.
     * 3.- Read the ObjectInputStream from the given InputStream using
     * the CiperInputStream which allows decryption.
     */
    public static Object readEncryptedObject(Context context, String userAlias, InputStream istream) {
        // Outside the try, so a null alias throws NullPointerException instead of returning null.
        userAlias = sanitizeUser(userAlias);
        try {
            String systemSpecific = deviceSerial()
                    + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                    + userAlias
                    + Build.USER;
            SecretKey aesKey = deriveAesKey(context, userAlias, systemSpecific);

            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec iv = loadOrCreateIv(context, userAlias, c);

            // Key and IV must be the ones used by writeEncryptedObject for the same alias.
            c.init(Cipher.DECRYPT_MODE, aesKey, iv);

            CipherInputStream cipherInputStream = new CipherInputStream(istream, c);

            ObjectInputStream inputStream = new ObjectInputStream(cipherInputStream);
            // The stream removes the outer layer. The cast expects the SealedObject that
            // writeEncryptedObject wrote.
            SealedObject sealedObject = (SealedObject) inputStream.readObject();
            inputStream.close();
            cipherInputStream.close();
            // Removes the inner layer with the same cipher, which was reset after the stream's
            // final block.
            return sealedObject.getObject(c);
        } catch (Exception e) {
            Logger.logException("CryptoError", "", e);
        }
        // Returns null on any failure: wrong key, corrupt stream or an unexpected class.
        return null;
    }


    /**
     * Retrieves the public key for the given alias
     *
     * @param context - application context
     * @param alias   alias
     * @return PublicKey
     * @throws Exception
     */
    public static PublicKey getPublicKey2(Context context, String alias) throws Exception {
        // Same "rsa_key_" prefix as rsaEncrypt and rsaDecrypt, so all three use the same keystore
        // entry.
        alias = "rsa_key_" + sanitizeUser(alias);
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore takes no input stream; load(null) only prepares it for use.
        keyStore.load(null);
        KeyStore.Entry entry = keyStore.getEntry(alias, null);

        PublicKey publicKey = null;
        if (entry != null) {
            // The cast assumes the entry is a key pair. Any other entry type under this alias
            // throws ClassCastException.
            publicKey = ((KeyStore.PrivateKeyEntry)entry).getCertificate().getPublicKey();
        }

        if (publicKey == null) {
            // The first request for an alias creates the pair and stores it.
            KeyPair keyPair = generateKeyPair(context, alias);
            publicKey = keyPair.getPublic();
        }

        return publicKey;
    }

    /**
     * Decrypts the given text with an RSA encrypted AES key and an iv (base64).
     *
     * @param aesEncryptedKey - AES key encrypted with RSA and then base64 encoded
     * @param iv              - iv key
     * @param encryptedText   - text encrypted with AES CBC with the iv specified and the key that was encrypted with RSA and then based64 decoded
     * @return decrypted text
     * @note - The given encryptedText is based64-decoded.
     */
    public static String decryptAesPayload(String aesEncryptedKey, String iv, final String encryptedText) throws Exception {
        // The AES key is RSA-decrypted with the key pair for alias "initial", which must already
        // exist; rsaDecrypt never creates one.
        final byte[] aesDecryptedKey = CryptoHelper.rsaDecrypt("initial", aesEncryptedKey);
        // The key length comes from the decrypted bytes. 16, 24 or 32 bytes give AES-128, 192 or
        // 256; any other length fails in init.
        SecretKey sKey = new SecretKeySpec(aesDecryptedKey, "AES");

        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is URL-safe Base64 and must decode to exactly 16 bytes.
        IvParameterSpec ivp = new IvParameterSpec(Base64.decode(iv, Base64.URL_SAFE));
        byte[] encryptedByte = (encryptedText != null ? Base64.decode(encryptedText, Base64.URL_SAFE) : new byte[0]);

        c.init(Cipher.DECRYPT_MODE, sKey, ivp);

        byte[] plaintext = c.doFinal(encryptedByte);

        return new String(plaintext, "UTF-8");
    }

    /**
     * Encodes the given data using base64 encoding
     *
     * @param data - data to be encoded
     * @return data encoded in base64
     * @throws UnsupportedEncodingException
     */
    public static String encodeBase64(byte[] data) throws UnsupportedEncodingException {
        // URL_SAFE uses '-' and '_' instead of '+' and '/'. NO_WRAP keeps everything on one line,
        // and '=' padding is kept. Example: 32 bytes become 44 characters.
        String baseEncodedText = new String(Base64.encode(data, Base64.URL_SAFE | Base64.NO_WRAP), "utf-8");
        return baseEncodedText;
    }

    /**
     * Decodes the given encodedData using base64 decoding
     *
     * @param encodedData - data encoded in base64 to be decoded
     * @return decoded bytes array
     */
    public static byte[] decodeBase64(String encodedData) {
        // Reads what encodeBase64 writes. Input that is not valid Base64 throws
        // IllegalArgumentException.
        return Base64.decode(encodedData, Base64.URL_SAFE);
    }

    /**
     * Encrypts the given plainText using the PublicKey for the given alias.
     * The alias does not need to be an actual user account, anything goes.
     * If there's no generated key for the given alias one will be generated.
     *
     * @param context   - application context
     * @param alias     - entry alias
     * @param plainText - text to be encrypted
     * @return plainText encrypted with the public key
     * @throws Exception
     */
    private static String rsaEncrypt(Context context, String alias, String plainText) throws Exception {
        // Entry names are "rsa_key_" plus the sanitized alias, e.g. "a+b" becomes "rsa_key_ab".
        alias = "rsa_key_" + sanitizeUser(alias);
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        KeyStore.Entry entry = keyStore.getEntry(alias, null);

        PublicKey publicKey = null;
        if (entry != null) {
            publicKey = ((KeyStore.PrivateKeyEntry)entry).getCertificate().getPublicKey();
        }

        if (publicKey == null) {
            KeyPair keyPair = generateKeyPair(context, alias);
            publicKey = keyPair.getPublic();
        }

        byte[] dataToEncrypt = (plainText != null ? plainText.getBytes("utf-8") : new byte[0]);
        // PKCS#1 v1.5 with a 2048-bit key takes at most 245 bytes of input (256 − 11). Longer
        // plaintext fails in doFinal.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] encryptedBytes = cipher.doFinal(dataToEncrypt);
        // A 2048-bit key gives a 256-byte block, which encodes to 344 characters.
        String encryptedText = encodeBase64(encryptedBytes);
        return encryptedText;
    }

    /**
     * Gets the encrypted string for the given alias and it's base64 decoded.
     * The application context must the same used for encryption.
     *
     * @param alias         - entry alias
     * @param encryptedText - text to be decrypted
     * @return base64 decoded text decrypted
     * @throws Exception
     */
    private static String decryptToText(String alias, String encryptedText) throws Exception {
        byte[] decryptedBytes = CryptoHelper.rsaDecrypt(alias, encryptedText);
        // Read as UTF-8, matching the getBytes("utf-8") in rsaEncrypt.
        String decryptedText = new String(decryptedBytes, "utf-8");
        return decryptedText;
    }

    /**
     * Gets the encrypted string for the given alias. App context must the same
     * used for encryption.
     *
     * @param alias         - entry alias
     * @param encryptedText - text to be decrypted
     * @return decrypted byte array
     * @throws Exception
     */
    private static byte[] rsaDecrypt(String alias, String encryptedText) throws Exception {
        alias = "rsa_key_" + sanitizeUser(alias);
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        // No key is created here. A missing entry is null, and the next line then throws
        // NullPointerException.
        KeyStore.Entry entry = keyStore.getEntry(alias, null);
        PrivateKey privateKey = ((KeyStore.PrivateKeyEntry)entry).getPrivateKey();

        byte[] encryptedBytes = (encryptedText != null ? Base64.decode(encryptedText, Base64.URL_SAFE) : new byte[0]);

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(encryptedBytes);
    }

    /**
     * Generates a KeyPair tied to the app context
     *
     * @param context - application context using the generated KeyPair
     * @param alias   - alias used for identifying the KeyPair
     * @return The generated KeyPair
     * @throws Exception
     */
    private static KeyPair generateKeyPair(Context context, String alias) throws Exception {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The certificate is valid from now until 100 years from now.
        end.add(Calendar.YEAR, 100);
        // The alias goes into the certificate subject. sanitizeUser strips several characters that
        // have special meaning in an X.500 name.
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setKeySize(2048)
                .setSubject(new X500Principal(String.format("CN=%s, OU=%s", alias, context.getPackageName())))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();

        // The pair is generated inside AndroidKeyStore and stored under the alias, where later
        // getEntry calls find it.
        KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        kpGenerator.initialize(spec);
        KeyPair kp = kpGenerator.generateKeyPair();
        return kp;
    }

    /**
     * Generates AES key for the given user alias and salt.
     * The AES key is encrypted and then written to a file. That
     * file is encrypted and decrypted exclusively using that app's
     * keys.
     *
     * @param context   - application context
     * @param userAlias - user alias used for the query to verify the iv
     *                  already exists or not
     * @param salt      - salt used for AES key derivation (should not change)
     * @return AES key
     * @throws Exception
     */
    private static SecretKeySpec deriveAesKey(Context context, String userAlias, String salt) throws Exception {
        // Sanitizing again changes nothing, because sanitizeUser gives the same result when run on
        // its own output.
        userAlias = sanitizeUser(userAlias);
        // The salt doubles as the fallback password. It stays the password if reading or creating
        // the key file fails, because those exceptions are only logged below.
        String password = salt;

        String fileContent;
        StringBuilder fileBuilder = new StringBuilder();
        FileInputStream in = null;

        FileOutputStream fos = null;
        try {
            // Reads the per-alias file holding the RSA-encrypted random password as Base64 text.
            try {
                in = context.openFileInput(userAlias + "secure_random_key");
                byte[] bytes = new byte[1024];
                int size;
                while ((size = in.read(bytes)) != -1) {
                    // The file is ASCII Base64, so decoding 1024-byte chunks separately cannot
                    // split a character.
                    fileBuilder.append(new String(bytes, 0, size));
                    bytes = new byte[1024];
                }
                in.close();

            } catch (FileNotFoundException e) {
                // Doesn't matter here
            } catch (IOException e) {
                // Doesn't matter here
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        // Doesn't matter here
                    }
                }
                // Content is empty when the file is missing, unreadable or empty. All three cases
                // lead to a new password below.
                fileContent = fileBuilder.toString();
            }

            if (TextUtils.isEmpty(fileContent)) {
                SecureRandom random = new SecureRandom();
                byte bytes[] = new byte[32];
                random.nextBytes(bytes);

                // The String has at most 32 characters, each at most 3 bytes in UTF-8. That is at
                // most 96 bytes, which fits the 245-byte RSA limit.
                String randomPassword = new String(bytes);
                String encryptedText = rsaEncrypt(context, userAlias, randomPassword);

                // MODE_PRIVATE keeps the file readable only by this app. Example: alias "bob"
                // gives the file name "bobsecure_random_key".
                fos = context.openFileOutput(userAlias + "secure_random_key", Context.MODE_PRIVATE);
                fos.write(encryptedText.getBytes("utf-8"));
                // Later calls get this same password back by RSA-decrypting the file.
                password = randomPassword;
            } else {
                // Needs the RSA pair that encrypted the file. If that pair is gone, this throws
                // and the salt becomes the password, so the derived key differs from the one used
                // earlier.
                password = decryptToText(userAlias, fileContent);
            }
        } catch (Exception e) {
            Logger.logException("CryptoError", "", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    // Doesn't matter here
                }
            }
        }

        // PBKDF2-HMAC-SHA1, 1000 iterations, 256-bit output used directly as an AES-256 key.
        // Changing any of these, the password or the salt gives a different key, and existing data
        // can no longer be decrypted.
        int pswdIterations = 1000;
        int keySize = 256;

        // The salt is serial + ANDROID_ID + alias + Build.USER, built by the caller. A change in
        // any one of them changes the key.
        final byte[] saltBytes = salt.getBytes("utf-8");
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        KeySpec keySpec = new PBEKeySpec(password.toCharArray(), saltBytes, pswdIterations, keySize);
        SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
        return new SecretKeySpec(secretKey.getEncoded(), "AES");
    }

    /**
     * Verifies if IV for the given user alias exists. If it doesn't it it will be generated.
     *
     * @param context   - application context
     * @param userAlias - user alias used for the query to verify the iv already exists or not
     */
    private static IvParameterSpec loadOrCreateIv(Context context, String userAlias, Cipher c) throws Exception {
        userAlias = sanitizeUser(userAlias);
        boolean ivExists = true;
        // One cipher block, which is 16 bytes for AES.
        byte[] ivBytes = new byte[c.getBlockSize()];
        SecureRandom random = new SecureRandom();
        random.nextBytes(ivBytes);
        String fileContent = null;
        StringBuilder fileBuilder = new StringBuilder();
        FileOutputStream fos = null;
        FileInputStream in = null;

        try {
            // Reads the per-alias file holding the IV as RSA-encrypted Base64 text.
            try {
                in = context.openFileInput(userAlias + "secure_aes_iv");
                byte[] bytes = new byte[1024];
                int size;
                while ((size = in.read(bytes)) != -1) {
                    fileBuilder.append(new String(bytes, 0, size));
                    bytes = new byte[1024];
                }
            } catch (FileNotFoundException e) {
                // Doesn't matter here
            } catch (IOException e) {
                // Doesn't matter here
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        // Doesn't matter here
                    }
                }
            }
            // Empty when the file is missing, unreadable or empty.
            fileContent = fileBuilder.toString();

            if (TextUtils.isEmpty(fileContent)) {
                // A new random IV is stored RSA-encrypted. From then on every call for this alias
                // reuses it.
                random.nextBytes(ivBytes);
                String ivText = encodeBase64(ivBytes);
                String encryptedText = rsaEncrypt(context, userAlias, ivText);

                fos = context.openFileOutput(userAlias + "secure_aes_iv", Context.MODE_PRIVATE);
                fos.write(encryptedText.getBytes("utf-8"));
            } else {
                // The file holds Base64 of the IV, so it is RSA-decrypted first and then
                // Base64-decoded back to bytes.
                ivBytes = decodeBase64(decryptToText(userAlias, fileContent));
            }
        } catch (Exception e) {
            // Any failure here (RSA, write or decode) makes the method return null and discards
            // ivBytes.
            ivExists = false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    // Doesn't matter here
                }
            }
        }

        return (ivExists) ? new IvParameterSpec(ivBytes) : null;
    }

    /**
     * Removes the characters + # , " \ > < ; from the given user alias
     *
     * @param userAlias - alias to be cleaned
     * @return clean user alias
     */
    private static String sanitizeUser(String userAlias) {
        // Throws NullPointerException for a null alias. Different aliases can collapse into one,
        // e.g. "+123" and "123", and then share the same keys and files.
        return userAlias.replace("+", "")
                .replace("#", "")
                .replace(",", "")
                .replace("\"", "")
                .replace("\\", "")
                .replace(">", "")
                .replace("<", "")
                .replace(";", "");
    }

    /**
     * Device serial number
     *
     * @return serial number
     */
    private static String deviceSerial() {
        // From API 26, Build.getSerial is used; when access is denied it throws SecurityException
        // and Build.UNKNOWN is used instead. The serial is part of the
        // salt, so a different value here changes every derived AES key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                return Build.getSerial();
            } catch (SecurityException e) {
                return Build.UNKNOWN;
            }
        }
        return Build.SERIAL;
    }

}
