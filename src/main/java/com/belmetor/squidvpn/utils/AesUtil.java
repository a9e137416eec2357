/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, using one key and IV
 * held in static fields, so Decrypt reverses Encrypt output.
 */
package com.belmetor.squidvpn.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {
    private static byte[] AES_KEY = Base64.decode("ASDPW8jfij0AV3ZrhtoC9o==", Base64.DEFAULT);
    /**
     * CBC needs this to decode to 16 bytes, one AES block, or cipher.init throws.
     */
    private static byte[] AES_IV = Base64.decode("AQMFBwkCBAYIADEyMzQ1Ng==", Base64.DEFAULT);

    //加密
    public static byte[] Encrypt(byte[] in) throws Exception {
        //CBC

        SecretKeySpec keySpec = new SecretKeySpec(AES_KEY, "AES");
        //CBC
        IvParameterSpec ivps = new IvParameterSpec(AES_IV);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivps);
        byte[] data = in;
        // Padding rounds output up to the next 16-byte multiple: 20 bytes become 32, and 16 become
        // 32.
        byte[] encry = cipher.doFinal(data);


        return encry;
    }

    //解密
    public static byte[] Decrypt(byte[] in) throws Exception {
        SecretKeySpec keySpec = new SecretKeySpec(AES_KEY, "AES");
        //CBC
        IvParameterSpec ivps = new IvParameterSpec(AES_IV);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivps);

        // Input whose length is not a 16-byte multiple, or whose padding is bad, throws here.
        byte[] decry = cipher.doFinal(in);


        return decry;
    }
}
