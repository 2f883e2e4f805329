package app.network;

import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Implements a simple class for encryption and decryption in Java / Android.
 */
public class PasswordCipher 
{
	private Cipher encryptCipher;
	private Cipher decryptCipher;
		
	/**
	 * Constructor of the PasswordCipher class. An instance of this class can be used to encrypt or decrypt a password.
	 * @param password a passphrase, used for encryption and decryption.
	 */
	public PasswordCipher(String password)
	{
		byte[] salt = {
		    (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
		    (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
		};
		int iterationCount = 19;
		PBEParameterSpec pbeParamSpec;
		PBEKeySpec pbeKeySpec;
		Key secretKey;
		
		try
		{
			pbeKeySpec = new PBEKeySpec(password.toCharArray(), salt, iterationCount);
			SecretKeyFactory keyFac = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			secretKey = keyFac.generateSecret(pbeKeySpec);
			
			encryptCipher = Cipher.getInstance(secretKey.getAlgorithm());
			decryptCipher = Cipher.getInstance(secretKey.getAlgorithm());
			
			pbeParamSpec = new PBEParameterSpec(salt, iterationCount);
			encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, pbeParamSpec);
			decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, pbeParamSpec);
		} 
		catch (Exception e)
		{
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Decrypts data with the passphrase specified in the constructor.
	 * @param data (a byte array which contains an encrypted password)
	 * @return (a decrypted password)
	 */
	public String decrypt(byte[] data)
	{
		try
		{
			return new String(decryptCipher.doFinal(Base64.decode(data, Base64.URL_SAFE)));
		} 
		catch (Exception e)
		{
			
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Encrypts data with the passphrase specified in the constructor.
	 * @param data (a byte array, representing a plain text password)
	 * @return (an encrypted password)
	 */
	public String encrypt(byte[] data)
	{
		try
		{
			return Base64.encodeToString(encryptCipher.doFinal(data), Base64.URL_SAFE);
		} 
		catch (Exception e)
		{
			
			e.printStackTrace();
		}
		return null;
	}
}
