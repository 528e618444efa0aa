/*
 * Decrypts push message bodies with AES in CBC mode without padding, using key material parsed
 * from a hex push key. The constructor takes the 16-byte AES key from the first 32 hex characters.
 * It derives the IV as the MD5 digest of the next 4 bytes, then builds one cipher up front so a
 * bad key fails construction. Each decrypt builds a new cipher from the stored key and IV, so no
 * cipher state is shared between calls.
 */
package com.pelverix.android;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class PushMessageDecoder {

    private final String pushKey;

    private final SecretKey secretKey;
    private final IvParameterSpec ivSpec;
    private final MessageDigest md5;
    
    public PushMessageDecoder(String pushKey) {
        this.pushKey = pushKey;
        
        this.md5 = createMd5Digest();
        
        // Bytes 0 to 15 come from hex characters 0 to 31. The IV bytes read characters 32 to 39,
        // so a key shorter than 40 characters makes charAt throw.
        byte[] rawPushKey = hexToBytes(this.pushKey, 0, 16);
        byte[] rawIvSpec = hexToBytes(this.pushKey, 16, 20);
        
        md5.reset();
        md5.update(rawIvSpec);
        // MD5 turns the 4 IV bytes into 16, the IV length AES-CBC requires.
        byte[] md5Bytes = md5.digest();

        this.secretKey = new SecretKeySpec(rawPushKey, "AES");
        this.ivSpec = new IvParameterSpec(md5Bytes);
        
        Exception e = validateKey();
        
        if (e != null) {
            // A checked cipher exception is rethrown unchanged from a constructor that declares
            // none.
            throw sneakyThrow(e);
        }
    }
    
    private static byte[] hexToBytes(String str, int start, int end) {
        byte[] bytes = new byte[end - start];
        // Each output byte is built from two hex digits. For "a3", the digit 10 shifted left by 4
        // gives 160, plus 3 gives 163, stored as the byte -93.
        for (int i = start * 2, j = 0; i < end * 2; i += 2 , j++) {
            bytes[j] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                    + Character.digit(str.charAt(i + 1), 16));
        }
        return bytes;
    }
    
    private static MessageDigest createMd5Digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            NpLog.error("NPPushMessageDecoder - Failed to initialize MD5.");
        }
        return null;
    }
    
    private Cipher createCipher() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // With NoPadding, the input to doFinal must be a multiple of 16 bytes long.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
        return cipher;
    }

    /**
     * Returns the failure from building a cipher, logged with a message for its cause, or null
     * when the key and IV are accepted.
     */
    private Exception validateKey() {
        Exception result = null;
        try {
            createCipher();
        } catch (InvalidKeyException e) {
            result = e;
            NpLog.error("Push Key is invalid!");
            
        } catch (NoSuchAlgorithmException e) {
            result = e;
            NpLog.error("Failed to init cipher!");
        } catch (NoSuchPaddingException e) {
            result = e;
            NpLog.error("Failed to init cipher!");
        } catch (InvalidAlgorithmParameterException e) {
            result = e;
            NpLog.error("Push Key IV is invalid!");
        }
        
        return result;
    }
    
    private Cipher getCipher() {
        
        try {
            return createCipher();
        } catch (InvalidKeyException e) {
            assert false : "Should be checked in Ctor";
        } catch (NoSuchAlgorithmException e) {
            assert false : "Should be checked in Ctor";
        } catch (NoSuchPaddingException e) {
            assert false : "Should be checked in Ctor";
        } catch (InvalidAlgorithmParameterException e) {
            assert false : "Should be checked in Ctor";
        }
        
        assert false : "This line should not be reached!";
        return null;
    }

    public final String getPushKey() {
        return pushKey;
    }
    
    public final String decrypt(byte[] bytes) {
        Cipher cipher = getCipher();
        String value = null;

        try {
            // Bytes are decoded with the platform default charset. trim then removes characters at
            // or below U+0020, including NULs, from both ends.
            value = new String(cipher.doFinal(bytes));
            value = value.trim();
        } catch (Exception e) {
            // Any failure, such as input whose length is not a multiple of 16, is logged and null
            // is returned.
            NpLog.error("Error while decrypting message! " + e);
        }
        
        return value;
    }
    
    /**
     * Rethrows the given throwable unchanged without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because generics erase T, the cast is unchecked at runtime and the original throwable
        // propagates as it is.
        throw (T) thrown;
    }

}
