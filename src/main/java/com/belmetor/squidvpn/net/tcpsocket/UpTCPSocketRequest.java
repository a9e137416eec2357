/*
 * Builds the byte packet for one request. The caller's fields and the device and app fields are
 * turned into JSON, framed with a type byte and 16-bit big-endian length prefixes, and guarded by
 * MD5 digest strings. The result is then encrypted with a shared ApiEncrypt. All of this happens
 * in the constructor, so getContentBytes only hands back the finished packet. Replies parsed by
 * UpTCPSocketResponse use the same layout of digest, length and digest.
 */
package com.belmetor.squidvpn.net.tcpsocket;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.belmetor.squidvpn.net.encryption.ApiEncrypt;
import com.belmetor.squidvpn.net.encryption.EncryptionTool;
import com.belmetor.squidvpn.utils.AppInfo;
import com.belmetor.squidvpn.utils.LogUtils;
import com.belmetor.squidvpn.utils.SPUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * 请求数据的封包与加密
 **/
public class UpTCPSocketRequest {

    private static ApiEncrypt apiEncrypt = new ApiEncrypt();

    public byte[] getContentBytes() {
        return contentBytes;
    }

    private byte[] contentBytes;

    /**
     * Returns the bytes written so far, from index 0 up to the current position. It flips the
     * buffer to read mode first.
     */
    private byte[] dump2Byte(ByteBuffer buffer) {
        byte[] b = new byte[buffer.position()];
        buffer.flip();
        buffer.get(b);

        return b;
    }

    /**
     * A non-null bodyMap is changed in place. The common fields are added to it and replace any
     * caller entries that have the same keys.
     */
    public UpTCPSocketRequest(Context context, String route, Map<String, Object> bodyMap) {
        if (bodyMap == null) {
            String content = JSON.toJSONString(commonPostParam(context, route));
            contentBytes = encryptionRequestDataWith(route, content);

        } else {
            bodyMap.putAll(commonPostParam(context, route));

            String content = JSON.toJSONString(bodyMap);

            contentBytes = encryptionRequestDataWith(route, content);
        }
    }


    /**
     * Before encryption the layout is md5Hex(L) (32 bytes), then L (2 bytes), then md5Hex(inner)
     * (32 bytes), then inner. Inner is 0x01, the route length and route bytes, then the data
     * length and data bytes, and lengths count bytes, not characters. For route abc and data {},
     * inner is 1+5+4 = 10 bytes and L is 42 (0x00 0x2A). The buffer passed to Encrypt is 76 bytes.
     */
    public byte[] encryptionRequestDataWith(String route, String data) {
        byte[] routeByte = route.getBytes();
        ByteBuffer nameBuffer = ByteBuffer.allocate(routeByte.length + 2);

        nameBuffer.order(ByteOrder.BIG_ENDIAN);
        nameBuffer.put(int2Uint16(routeByte.length));
        nameBuffer.put(routeByte);

        byte[] dataByte = data.getBytes();
        ByteBuffer dataBuffer = ByteBuffer.allocate(dataByte.length + 2);
        dataBuffer.order(ByteOrder.BIG_ENDIAN);
        dataBuffer.put(int2Uint16(dataByte.length));
        dataBuffer.put(dataByte);

        ByteBuffer req = ByteBuffer.allocate(nameBuffer.position() + dataBuffer.position() + 1);
        req.order(ByteOrder.BIG_ENDIAN);
        req.put((byte) 0x01);
        req.put(dump2Byte(nameBuffer));
        req.put(dump2Byte(dataBuffer));

        byte[] reqByte = dump2Byte(req);
        // The extra 32 bytes are sized for the digest string of reqByte, which is placed in front
        // of it.
        ByteBuffer reqByteWithHash = ByteBuffer.allocate(reqByte.length + 32);
        reqByteWithHash.put(EncryptionTool.md5Hexdata(reqByte));
        reqByteWithHash.put(reqByte);

        byte[] reqByteWithHashData = dump2Byte(reqByteWithHash);// 包含校验MD5的请求包

        byte[] reqTotalLengthByte = int2Uint16(reqByteWithHashData.length);// 请求包整体长度
        // This digest covers only the two length bytes and goes first in the packet.
        byte[] reqLengthMd5 = EncryptionTool.md5Hexdata(reqTotalLengthByte);// 请求包整体长度的校验MD5

        ByteBuffer reqTotalBuffer = ByteBuffer.allocate(reqLengthMd5.length + reqTotalLengthByte.length + reqByteWithHashData.length);
        reqTotalBuffer.put(reqLengthMd5);
        reqTotalBuffer.put(reqTotalLengthByte);
        reqTotalBuffer.put(reqByteWithHashData);

        byte[] requestEncrypt = dump2Byte(reqTotalBuffer);// 未加密提交包

        byte[] sendData = apiEncrypt.Encrypt(requestEncrypt);

        ByteBuffer reqSendBuffer = ByteBuffer.allocate(sendData.length);
        reqSendBuffer.put(sendData);

        return dump2Byte(reqSendBuffer);

    }

    /**
     * Returns the four bytes of res, high byte first. ByteBuffer defaults to big-endian order.
     */
    private byte[] int2Bytes(int res) {
        ByteBuffer buff = ByteBuffer.allocate(4);
        buff.putInt(res);
        buff.flip();
        byte[] bytes = new byte[4];
        buff.get(bytes);
        return bytes;


    }

    /**
     * Keeps only the low two bytes, high byte first. A length above 65535 is only logged and then
     * wraps: 70000 (0x11170) becomes 0x11 0x70, which reads back as 4464.
     */
    private byte[] int2Uint16(int res) {
        if (res > 65535) {
            LogUtils.d("UpTCPSocketRequest length too long,max is 65535");
        }

        ByteBuffer buff = ByteBuffer.allocate(2);

        byte[] bytes = int2Bytes(res);
        buff.put(bytes[2]);
        buff.put(bytes[3]);

        byte[] b = new byte[buff.position()];
        buff.flip();
        buff.get(b);

        return b;
    }

    /**
     * Routes starting with vpnmask- get capitalised keys plus the language, the stored token and
     * empty FcmToken, ClickId and Channel. Other routes get hyphenated keys plus a time and a crc
     * field. Stored preferences are read with an empty-string default.
     */
    private Map<String, Object> commonPostParam(Context context, String route) {
        String versionName = AppInfo.getAppVersion(context);
        String systemVersion = AppInfo.getOsVersion();
        String model = AppInfo.getDeviceModel();
        String uuid = AppInfo.getUUID(context);
        String productId = "20003";
        String language = AppInfo.getLanguage();

        String googleAdId = (String) SPUtils.get("google_ad_id", "");
        String token = (String) SPUtils.get("token", "");

        Map<String, Object> result = new HashMap<>();

        if (!route.startsWith("vpnmask-")) {
            result.put("os", "android");
            result.put("os-version", systemVersion);
            result.put("device-model", model);
            result.put("uuid", uuid);
            result.put("product-id", productId);
            result.put("app-version", versionName);
            result.put("idfa", googleAdId);
            // The value is in seconds since the epoch.
            long timeMMS = System.currentTimeMillis() / 1000;
            result.put("time", timeMMS);
            result.put("crc", "CRC_PLACEHOLDER");

        } else {
            result.put("Os", "android");
            result.put("OsVersion", systemVersion);
            result.put("DeviceModel", model);
            result.put("UUID", uuid);
            result.put("ProductId", productId);
            result.put("AppVersion", versionName);
            result.put("Idfa", googleAdId);
            result.put("LangCode", language);
            result.put("Authorization", token);
            result.put("FcmToken", "");
            result.put("ClickId", "");
            result.put("Channel", "");
        }

        return result;
    }
}
