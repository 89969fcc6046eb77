package com.ixredex.mypersonalchatbot;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps SharedPreferences values, and optionally their keys, AES-encrypted and Base64-encoded. The
 * key comes from the SHA-256 of the password, so reading back needs the same password.
 */
public class EncryptedPreferences {

	private final SharedPreferences preferences;
	private final Cipher encryptCipher;
	private final Cipher decryptCipher;
	private final Cipher ecbCipher;
	private final boolean encryptKeys;

	/**
	 * Any failure while setting up a cipher is rethrown as CryptoException.
	 */
	public EncryptedPreferences(Context context, String prefsFile, String password, boolean encryptKeys) throws CryptoException {
		try {
			encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			ecbCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			initCiphers(password);
			preferences = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
			this.encryptKeys = encryptKeys;
		} catch (GeneralSecurityException e) {
			throw new CryptoException(e);
		} catch (UnsupportedEncodingException e) {
			throw new CryptoException(e);
		}
	}

	/**
	 * Initializes the encryption and decryption ciphers with password-based
	 * AES keys.
	 */
	protected void initCiphers(final String password) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
		final IvParameterSpec ivParamSpec = createIv();
		final SecretKeySpec secretKey = createKey(password);
		// Encryption and decryption share one key and one fixed IV, so stored values can be
		// decrypted without storing an IV next to them.
		encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParamSpec);
		decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, ivParamSpec);
		ecbCipher.init(Cipher.ENCRYPT_MODE, secretKey);
	}

	/**
	 * Create the key from the given password string.
	 */
	protected SecretKeySpec createKey(final String password) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		byte[] keyBytes;
		// SHA-256 always yields 32 bytes, which gives a 256-bit AES key.
		keyBytes = sha256(password);
		final SecretKeySpec key = new SecretKeySpec(keyBytes, "AES/CBC/PKCS5Padding");
		return key;
	}

	/**
	 * Create the initialization vector from the first block of a fixed string.
	 */
	protected IvParameterSpec createIv() {
		// Only the first block-size bytes are used (16 for AES). The string must be at least that
		// long or arraycopy throws.
		final byte[] ivData = "fldsjfodasjifudslfjdsaofshaufihadsf".getBytes();
		final byte[] iv = new byte[encryptCipher.getBlockSize()];
		System.arraycopy(ivData, 0, iv, 0, encryptCipher.getBlockSize());
		final IvParameterSpec ivParamSpec = new IvParameterSpec(iv);
		return ivParamSpec;
	}

	/**
	 * Given an input string, interpret the string as bytes and compute the SHA-256 hash.
	 */
	protected byte[] sha256(final String str) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		final MessageDigest digester = MessageDigest.getInstance("SHA-256");
		digester.reset();
		final byte[] digest = digester.digest(str.getBytes("UTF-8"));
		return digest;
	}

	/**
	 * Store an encrypted string value in the preferences, or remove the key if the value is null.
	 */
	public void putString2(final String key, final String value) {
		if (value == null) {
			// commit writes synchronously and blocks until the file is saved.
			preferences.edit().remove(encryptKey(key)).commit();
		} else {
			putEncrypted(encryptKey(key), value);
		}
	}

	/**
	 * Retrieves an encrypted value from the preferences, or null if the key is absent.
	 */
	public String getString(final String key) throws CryptoException {
		String encypted = "";
		// The lookup uses the same encrypted form of the key as putString2. decrypt throws
		// CryptoException if the stored text was not written with this password.
		if (preferences.contains(encryptKey(key))) {
			encypted = preferences.getString(encryptKey(key), "");
			// Decrypt the stored value.
			return decrypt(encypted);
		}
		return null;
	}

	/**
	 * If preference key encryption is enabled, then encrypt the preference key with the AES
	 * algorithm in ECB mode and the password-derived key. Using
	 * ECB ensures the same key produces the exact same cipher text.
	 * Blocks are padded to 16 bytes with the PKCS5 scheme.
	 */
	private String encryptKey(final String key) {
		String encryptedKey = key;
		// With encryptKeys false, the plain key is the preference name.
		if (encryptKeys) {
			encryptedKey = encrypt(key, ecbCipher);
		}
		return encryptedKey;
	}

	private void putEncrypted(final String key, final String value) throws CryptoException {
		final String encryptedStr = encrypt(value, encryptCipher);
		preferences.edit().putString(key, encryptedStr).commit();
	}

	/**
	 * Encrypt a string with the given cipher and encode the result as Base64.
	 */
	protected String encrypt(final String str, final Cipher cipher) throws CryptoException {
		byte[] value, encrypted;
		try {
			value = str.getBytes("UTF-8");
			encrypted = doCipher(cipher, value);
		} catch (UnsupportedEncodingException e) {
			throw new CryptoException(e);
		}

		final String encryptedStr = Base64.encodeToString(encrypted, Base64.NO_WRAP);
		return encryptedStr;
	}

	protected String decrypt(final String str) {
		final byte[] value = Base64.decode(str, Base64.NO_WRAP);
		final byte[] decrypted = doCipher(decryptCipher, value);
		try {
			final String result = new String(decrypted, "UTF-8");
			return result;
		} catch (UnsupportedEncodingException e) {
			throw new CryptoException(e);
		}
	}

	/**
	 * Every failure, including bad padding from a wrong password, is wrapped in CryptoException.
	 * doFinal resets the cipher, so one instance can be reused for each call.
	 */
	private static byte[] doCipher(final Cipher cipher, final byte[] value) throws CryptoException {
		try {
			final byte[] encrypted = cipher.doFinal(value);
			return encrypted;
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}

	/**
	 * An exception used to wrap checked exceptions when performing cryptographic operations with this class.
	 */
	public static class CryptoException extends RuntimeException {
		public CryptoException(final Throwable cause) {
			super(cause);
		}
	}
}
