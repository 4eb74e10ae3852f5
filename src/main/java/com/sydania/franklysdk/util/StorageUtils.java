package com.sydania.franklysdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.provider.Settings;

import com.sydania.franklysdk.network.util.IsoDateFormat;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

/**
 * The Class StorageUtils provides basic file storages operations (e.g.
 * store/read file, JSON object, delete file).
 * 
 * 
 */
public final class StorageUtils {

	private StorageUtils() {
	}

	private static final Gson GSON = new GsonBuilder().registerTypeAdapter(
	        Date.class, IsoDateFormat.ISO_DATE_TYPE_ADAPTER).create();

	private static SecretKey generateKey(byte[]... arrs) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		for (byte[] arr : arrs) {
			md.update(arr);
		}
		byte[] key = Arrays.copyOf(md.digest(), 8);
		return new SecretKeySpec(key, "DES");
	}

    private static SecretKey generateKey(Context context) throws NameNotFoundException, NoSuchAlgorithmException {
        return generateKey(getSignature(context), getDeviceId(context).getBytes());
    }

    private static byte[] getSignature(Context context) throws NameNotFoundException, NoSuchAlgorithmException {
        String packageName = context.getPackageName();
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        MessageDigest md = MessageDigest.getInstance("SHA");
        for (Signature signature : packageInfo.signatures) {
            md.update(signature.toByteArray());
        }
        return md.digest();
    }

    private static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    private static byte[] encrypt(SecretKey key, byte[] bytesData) throws NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidKeyException, IOException {
        Cipher cipher = Cipher.getInstance(key.getAlgorithm());
        cipher.init(Cipher.ENCRYPT_MODE, key);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
        cipherOutputStream.write(bytesData);
        cipherOutputStream.close();
        return outputStream.toByteArray();
    }

    private static byte[] decrypt(SecretKey key, byte[] cryptData) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeyException, IOException {
        Cipher cipher = Cipher.getInstance(key.getAlgorithm());
        cipher.init(Cipher.DECRYPT_MODE, key);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(cryptData);
        CipherInputStream cipherInputStream = new CipherInputStream(inputStream, cipher);
        return IOUtils.toByteArray(cipherInputStream);
    }

	/**
	 * Delete file.
	 * 
	 * @param context
	 *            the context
	 * @param fileName
	 *            the file name
	 * @return true, if successful
	 */
	public static boolean delete(Context context, String fileName) {
		return context.deleteFile(fileName);
	}

	/**
	 * Store bytes data to a private file.
	 * 
	 * @param context
	 *            the context
	 * @param fileName
	 *            the file name
	 * @param fileContent
	 *            the bytes data
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static void storeBytes(Context context, String fileName,
			byte[] fileContent) throws IOException {
		FileOutputStream outputStream = null;
		try {
			outputStream = context.openFileOutput(fileName,
					Context.MODE_PRIVATE);
			IOUtils.write(fileContent, outputStream);
		} catch (IOException e) {
			throw e;
		} finally {
			IOUtils.closeQuietly(outputStream);
		}
	}

	/**
	 * Store string data to a private file.
	 * 
	 * @param context
	 *            the context
	 * @param fileName
	 *            the file name
	 * @param fileContent
	 *            the string data
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static void storeString(Context context, String fileName,
			String fileContent) throws IOException {
		byte[] data = fileContent.getBytes();
		storeBytes(context, fileName, data);
	}

	/**
	 * Store object's serialized JSON data to a private file.
	 * 
	 * @param context
	 *            the context
	 * @param fileName
	 *            the file name
	 * @param object
	 *            the object
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static void store(Context context, String fileName, Object object)
			throws IOException {
		String data = GSON.toJson(object);
		storeString(context, fileName, data);
	}


    /**
     * Store encrypted object's serialized JSON data to a private file.
     *
     * @param context
     *            the context
     * @param fileName
     *            the file name
     * @param object
     *            the object
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public static void storeSecure(Context context, String fileName, Object object) throws NameNotFoundException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException {
        SecretKey key = generateKey(context);
        String stringData = GSON.toJson(object);
        byte[] bytesData = stringData.getBytes();
        byte[] cryptData = encrypt(key, bytesData);
        storeBytes(context, fileName, cryptData);
    }

	/**
	 * Returns bytes data from a private file.
	 * 
	 * @param context
	 *            the context
	 * @param fileName
	 *            the file name
	 * @return the bytes data
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static byte[] loadBytes(Context context, String fileName)
			throws IOException {
		FileInputStream inputStream = null;
		try {
			inputStream = context.openFileInput(fileName);
			byte[] fileContent = IOUtils.toByteArray(inputStream);
			return fileContent;
		} catch (IOException e) {
			throw e;
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}

	/**
	 * Returns string data from a private file.
	 * 
	 * @param context
	 *            the context
	 * @param fileName
	 *            the file name
	 * @return the string data
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static String loadString(Context context, String fileName)
			throws IOException {
		byte[] bytesData = loadBytes(context, fileName);
		return new String(bytesData);
	}

	/**
	 * Returns deserialized object's data from a private file.
	 * 
	 * @param <T>
	 *            the generic type
	 * @param context
	 *            the context
	 * @param fileName
	 *            the file name
	 * @param classOfT
	 *            the type of returned object
	 * @return the the object
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static <T> T load(Context context, String fileName,
			Class<T> classOfT) throws IOException {
		String stringData = loadString(context, fileName);
		return GSON.fromJson(stringData, classOfT);
	}


    /**
     * Returns deserialized encrypted object's data from a private file.
     *
     * @param <T>
     *            the generic type
     * @param context
     *            the context
     * @param fileName
     *            the file name
     * @param classOfT
     *            the type of returned object
     * @return the the object
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public static <T> T loadSecure(Context context, String fileName, Class<T> classOfT) throws NameNotFoundException, NoSuchAlgorithmException, IOException, InvalidKeyException, NoSuchPaddingException {
        SecretKey key = generateKey(context);
        byte[] cryptData = loadBytes(context, fileName);
        byte[] bytesData = decrypt(key, cryptData);
        String stringData = new String(bytesData);
        return GSON.fromJson(stringData, classOfT);
    }
}
