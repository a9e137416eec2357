package com.belmetor.squidvpn.net.encryption;

import com.belmetor.squidvpn.utils.AesUtil;

/**
 * The API's AES, as AesUtil does it; a failure gives null instead of an exception.
 */
public class ApiEncrypt {

    public byte[] Encrypt(byte[] in) {
        try {
            return AesUtil.Encrypt(in);
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] Decrypt(byte[] in) {
        try {
            return AesUtil.Decrypt(in);
        } catch (Exception e) {
            return null;
        }
    }
}
