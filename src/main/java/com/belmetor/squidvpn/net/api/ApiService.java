/*
 * Network calls go through ProxyClient, and the results come back as fastjson objects on RxJava
 * Observables. Each create variant wraps customRequest in an Observable. An empty reply is
 * replaced by a failure object with code 10000, which the caller's RequestCallback sends to
 * onFailure. The Activity variant also binds the stream to the screen's lifecycle. testConnect
 * times a TCP connect to a server and then sends a cipher-encrypted probe through it. It accepts
 * the server only if the decrypted reply starts with "HTTP", and reports the outcome as a
 * connectTime/ttl pair plus event codes.
 */
package com.belmetor.squidvpn.net.api;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.model.VpnModel;
import com.belmetor.squidvpn.net.tcpsocket.ProxyClient;
import com.belmetor.squidvpn.net.tcpsocket.UpTCPSocketService;
import com.belmetor.squidvpn.net.tunnel.shadowsocks.CryptFactory;
import com.belmetor.squidvpn.net.tunnel.shadowsocks.ICrypt;
import com.belmetor.squidvpn.utils.CommonsUtils;
import com.belmetor.squidvpn.utils.FireBaseUtils;
import com.belmetor.squidvpn.utils.LogUtils;
import com.belmetor.squidvpn.utils.Str2Hex;

import io.reactivex.Observable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class ApiService {

    /**
     * 基类方法
     *
     * @param activity {@link BaseView}
     * @param vpn      服务器地址，为null时走默认地址
     * @param request  {@link Api}
     * @return
     */
    public static Observable<JSONObject> create(Activity activity, VpnModel vpn, String request) {
        // Delegates with null params, so the request carries no parameters.
        return create(activity, vpn, request, null);
    }

    /**
     * ApiService底层方法匹配
     *
     * @param activity {@link BaseView}
     * @param vpn      服务器地址，为null时走默认地址
     * @param request  {@link Api}
     * @param params   请求参数
     * @return
     */
    public static Observable<JSONObject> create(Activity activity, VpnModel vpn, String request, Map<String, Object> params) {
        // The socket work sits in the emitter body, so it runs only on subscription, on the
        // scheduler chosen by getSchedulerTransformer.
        Observable<JSONObject> observable = Observable.create(e -> {
            ProxyClient tcpSocket = new ProxyClient(activity.getBaseContext());
            String result = customRequest(vpn, tcpSocket, request, params);
            // A null or empty reply becomes {"message": net_failure text, "code": 10000}. Because
            // the code is non-zero, RequestCallback.onNext routes it to onFailure.
            if (TextUtils.isEmpty(result)) {
                Map<String, Object> map = new HashMap();
                map.put("message", CommonsUtils.getAppContext().getString(R.string.net_failure));
                map.put("code", 10000);
                result = new JSONObject(map).toJSONString();
            }
            // If the reply is not valid JSON, parseObject throws. Observable.create delivers that
            // exception as onError, which RequestCallback turns into code 10001.
            e.onNext(JSON.parseObject(result));
            e.onComplete();
        });
        // The cast happens when create is called, so an Activity that does not implement BaseView
        // throws ClassCastException before any request is made.
        return observable.compose(RxJavaUtils.getSchedulerTransformer()).compose(RxJavaUtils.bindToLifecycle((BaseView) activity));
    }

    /**
     * 基类方法
     *
     * @param context
     * @param vpn     服务器地址，为null时走默认地址
     * @param request {@link Api}
     * @return
     */
    public static Observable<JSONObject> create(Context context, VpnModel vpn, String request) {
        return create(context, vpn, request, null);
    }


    /**
     * ApiService底层方法匹配
     *
     * @param context {@link Context}
     * @param vpn     服务器地址，为null时走默认地址
     * @param request {@link Api}
     * @param params  请求参数
     * @return
     */
    public static Observable<JSONObject> create(Context context, VpnModel vpn, String request, Map<String, Object> params) {
        Observable<JSONObject> observable = Observable.create(e -> {
            ProxyClient tcpSocket = new ProxyClient(context);
            String result = customRequest(vpn, tcpSocket, request, params);
            if (TextUtils.isEmpty(result)) {
                Map<String, Object> map = new HashMap();
                map.put("message", CommonsUtils.getAppContext().getString(R.string.net_failure));
                map.put("code", 10000);
                result = new JSONObject(map).toJSONString();
            }
            e.onNext(JSON.parseObject(result));
            e.onComplete();
        });
        // Same flow as the Activity variant but without lifecycle binding, so disposal is up to
        // the subscriber.
        return observable.compose(RxJavaUtils.getSchedulerTransformer());
    }

    /**
     * 真正的网络请求
     *
     * @param vpn        默认备用vpn或已连接的vpn
     * @param tcpSocket  请求客户端
     * @param request    请求接口
     * @param parameters 请求参数
     * @return
     */
    public static String customRequest(VpnModel vpn, ProxyClient tcpSocket, String request, Map<String, Object> parameters) {
        String data = null;
        // With a server, the request goes to its IP but uses the port from
        // UpTCPSocketService.getPort(), not vpn.getPort(). With null it uses ProxyClient's default
        // route.
        if (vpn != null) {
            data = tcpSocket.sendRequest(vpn.getIp(), UpTCPSocketService.getPort(), request, parameters);
        } else {
            data = tcpSocket.sendRequest(request, parameters);
        }
        // May be null or empty; both create variants replace that with a code 10000 object.
        return data;
    }

    /*********************************************      测试连接        **********************************************/

    /***
     * @Description: 测试连接服务器，获取连接时间
     * @param vpn
     * @return io.reactivex.Observable<com.alibaba.fastjson.JSONObject>
     */
    public static Observable<JSONObject> testConnect(VpnModel vpn) {
        // This event fires when testConnect is called, before anyone subscribes.
        FireBaseUtils.getInstance().reportEvents("net_ttl_send");
        Observable<JSONObject> observable = Observable.create(e -> {
            long connectTime = getConnectTime(vpn);
            long ttl = -1;
            String errorCode = "90001";
            // The mapping is -1 → 90001, -2 → 90002, -3 → 90003, and any other value → 90000. In
            // every branch ttl ends up equal to connectTime.
            if (connectTime == -1) {
                ttl = -1;
                errorCode = "90001";
            } else if (connectTime == -2) {
                ttl = -2;
                errorCode = "90002";
            } else if (connectTime == -3) {
                ttl = -3;
                errorCode = "90003";
            } else {
                ttl = connectTime;
                errorCode = "90000";
            }
            // A connect measured at 0 ms is not greater than 0, so it reports
            // net_ttl_recv_failed_90000 even though the code is 90000.
            if (ttl > 0) {
                FireBaseUtils.getInstance().reportEvents("net_ttl_recv_suc");
            } else {
                FireBaseUtils.getInstance().reportEvents("net_ttl_recv_failed_" + errorCode);
            }
            Map<String, Object> map = new HashMap();
            map.put("connectTime", connectTime);// 连接时间
            map.put("ttl", ttl);// 连接状态
            e.onNext(new JSONObject(map));
            e.onComplete();
        });
        return observable.compose(RxJavaUtils.getSchedulerTransformer());
    }

    /***
     * @Description: 测试连接服务器，获取连接时间
     * @param vpn
     * @return long
     */
    public static long getConnectTime(VpnModel vpn) {
        // Returns the connect time in milliseconds. It returns -1 on any exception, -2 if the
        // decrypted reply does not start with "HTTP", and -3 if fewer than 16 bytes arrived.
        LogUtils.d("测试连接开始 ==> " + JSON.toJSONString(vpn));
        Socket socket = null;
        InputStream inputStream;
        OutputStream outputStream;
        long startTime = 0;
        try {

            // Only socket creation and connect are timed; the probe exchange below is not.
            startTime = System.nanoTime();

            socket = new Socket();
            SocketAddress socketAddress = new InetSocketAddress(vpn.getIp(), vpn.getPort());
            // A 5-second connect timeout; exceeding it throws and yields -1.
            socket.connect(socketAddress, 5 * 1000);

            long endTime = System.nanoTime();

            // Converts nanoseconds to milliseconds with truncation, for example 42,900,000 ns →
            // 42.
            long timeSpan = (endTime - startTime) / 1000000;


            outputStream = socket.getOutputStream();
            // send message type
            String userId = "oid_detector_email";
            userId += "||";
            userId += "android_detector_uuid";
            userId += "||";
            userId += "android";
            userId += "||";
            userId += "7.1.1";
            userId += "||";
            userId += "google";
            userId += "||";
            userId += "1.0.0";
            // The frame is a type byte 6, a big-endian short length, then the string bytes in the
            // default charset. A string over 253 bytes would overflow the 256-byte buffer and
            // yield -1.
            ByteBuffer buffer = ByteBuffer.allocate(256);
            buffer.put((byte) 6);
            byte[] bs = userId.getBytes();
            short length = (short) bs.length;
            buffer.putShort(length);
            buffer.put(bs);
            ((Buffer) buffer).flip();
            byte[] message = new byte[buffer.limit()];
            buffer.get(message);

            // A fixed byte sequence appended after the identity frame; both parts are encrypted
            // together as one write.
            byte[] a = Str2Hex.hexStr2Bytes("030e7777772e676f6f676c652e636f6d0050474554202f20485454502f312e310d0a486f73743a207777772e676f6f676c652e636f6d0d0a557365722d4167656e743a206375726c2f372e34332e300d0a4163636570743a202a2f2a0d0a0d0a");
            byte[] sendData = Str2Hex.addBytes(message, a);


            // The cipher comes from the server's method and password. The same instance later
            // decrypts the reply, so any cipher state carries over from encrypt to decrypt.
            ICrypt curCrypt = CryptFactory.get(vpn.getMethod(), vpn.getPassword());
            sendData = curCrypt.encrypt(sendData);
            outputStream.write(sendData);
            outputStream.flush();

            // read message
            socket.setSoTimeout(5 * 1000);
            inputStream = socket.getInputStream();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buff = new byte[64];
            int len;
            // Reads 64-byte chunks until 64 bytes are collected or the stream ends. Each read
            // overwrites buff, and the reply is checked from what was collected.
            do {
                // Each read can block for up to the 5-second SO timeout; a timeout throws and
                // yields -1.
                len = inputStream.read(buff);
                if (len == -1) {
                    break;
                }
                byteArrayOutputStream.write(buff, 0, len);
            } while (byteArrayOutputStream.size() < 64);

            // The streams and socket are closed before decoding; the collected bytes stay in
            // byteArrayOutputStream.
            outputStream.close();
            inputStream.close();
            socket.close();

            // A reply shorter than 16 bytes leads to -3.
            if (byteArrayOutputStream.size() >= 16) {
                byte[] str = curCrypt.decrypt(byteArrayOutputStream.toByteArray());
                String strres = new String(str);
                // If the decrypted text is shorter than 4 characters, substring throws, and the
                // catch returns -1.
                String strS = new String(str).substring(0, 4);
                LogUtils.d("测试连接解码结果，64位原始str=" + strres + timeSpan);
                if ("HTTP".equals(strS)) {
                    LogUtils.d("测试连接正常,连接时间：" + timeSpan + " => " + vpn.toString());
                    return timeSpan;
                } else {
                    LogUtils.d("测试连接出错,错误码：-2 => 错误信息：解析数据不是HTTP -> str=" + strS);
                    return -2;
                }
            }
            LogUtils.d("测试连接出错,错误码：-3 => ,错误信息：未读满16字节");
            return -3;
        } catch (Exception e) {
            LogUtils.d("测试连接出错,错误码：-1 ,错误信息：" + e.getMessage());
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
            }
        }
        return -1;
    }
}
