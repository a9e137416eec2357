/*
 * Turns the raw bytes of a reply into its text. It decrypts them with a shared ApiEncrypt and
 * checks the MD5 digest strings of the two length bytes and of the body. Empty input, too short a
 * result or any mismatch throws IOException, which ProxyClient treats as a failed attempt.
 */
package com.belmetor.squidvpn.net.tcpsocket;

import com.belmetor.squidvpn.net.encryption.ApiEncrypt;
import com.belmetor.squidvpn.net.encryption.EncryptionTool;

import java.io.IOException;

public class UpTCPSocketResponse {

    private static ApiEncrypt apiEncrypt = new ApiEncrypt();

    /**
     * The length field is checked against its digest but is not used to cut out the body.
     * Everything after the first 66 bytes is returned, so a 76-byte decrypted reply yields a
     * 10-byte body.
     */
    public static String parseResponseHeader(byte[] responseData) throws IOException {
        // 解密后结构：长度的MD5（32字节） + 长度（2字节） + 内容的MD5（32字节） + 内容
        if (responseData == null || responseData.length == 0) {
            throw new IOException("data is null.");
        }
        byte[] decryptBody = apiEncrypt.Decrypt(responseData);//解密

        // Shorter than the 66 bytes of the two MD5s and the length, it can't be a reply.
        if (decryptBody == null || decryptBody.length < 66) {
            throw new IOException("🍎：failed to decrypt body");
        }

        // 前32字节为长度字段的校验MD5
        byte[] bodyMd5 = new byte[32];
        System.arraycopy(decryptBody, 0, bodyMd5, 0, 32);
        // 接下来2字节为消息长度
        byte[] resLength = new byte[2];
        System.arraycopy(decryptBody, 32, resLength, 0, 2);

        //校验resLength md5
        if (!EncryptionTool.bytesToHex(EncryptionTool.md5(resLength)).equalsIgnoreCase(new String(bodyMd5))) {
            throw new IOException("check resLength md5 fail.");
        }

        // 去掉前面34字节之后的内容
        byte[] mergerBody = new byte[decryptBody.length - 34];

        System.arraycopy(decryptBody, 34, mergerBody, 0, decryptBody.length - 34);

        byte[] bodyMd5_2 = new byte[32];
        System.arraycopy(mergerBody, 0, bodyMd5_2, 0, 32);

        byte[] realBody = new byte[mergerBody.length - 32];
        System.arraycopy(mergerBody, 32, realBody, 0, mergerBody.length - 32);

        String rMd5 = new String(bodyMd5_2);
        if (!EncryptionTool.bytesToHex(EncryptionTool.md5(realBody)).equalsIgnoreCase(rMd5)) {
            throw new IOException("body md5 check error");
        }

        return new String(realBody);
    }
}
