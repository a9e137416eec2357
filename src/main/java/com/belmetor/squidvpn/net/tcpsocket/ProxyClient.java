/*
 * Sends one request over a new TCP connection and returns the decoded reply text.
 * UpTCPSocketRequest builds the encrypted bytes, the whole reply is read until the server closes
 * the stream, and UpTCPSocketResponse decrypts and checks it. Any IOException ends that attempt
 * and triggers another, up to three in all, after which an empty string is returned. Timeouts and
 * failed reply checks count as IOExceptions.
 */
package com.belmetor.squidvpn.net.tcpsocket;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.belmetor.squidvpn.utils.AppInfo;
import com.belmetor.squidvpn.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class ProxyClient {
    private static final int RETRY_COUNT = 3;

    private Context context;

    public ProxyClient(Context context) {
        this.context = context;
    }


    /**
     * Takes the host from UpTCPSocketService for the geo value given by AppInfo, takes the port
     * from the same service, and uses the default retry count.
     */
    public String sendRequest(String route, Map<String, Object> bodyMap) {
        return sendRequest(UpTCPSocketService.getServer(AppInfo.getGeo()), UpTCPSocketService.getPort(),
                route, bodyMap);
    }

    public String sendRequest(String host, int port, String route, Map<String, Object> bodyMap) {
        return sendRequest(host, port, route, bodyMap, RETRY_COUNT);
    }

    /**
     * retry is the number of attempts left. At zero or below the call gives up with an empty
     * string, so with RETRY_COUNT 3 a request is tried at most three times.
     */
    public String sendRequest(String host, int port, String route, Map<String, Object> bodyMap, int retry) {
        if (retry < 1) {
            return "";
        }
        Socket socket = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            socket = new Socket();
            socket.connect(
                    new InetSocketAddress(host, port), CONNECT_TIMEOUT);// 连接 超时2s
            socket.setSoTimeout(READ_TIMEOUT);// 设置socket read 超时5s
            out = socket.getOutputStream();
            in = socket.getInputStream();

            out.write(new UpTCPSocketRequest(context, route, bodyMap).getContentBytes());
            out.flush();
            byte[] body = new byte[1024];

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int len = 0;
            // The end of the reply is marked only by the server closing the connection. A read
            // that stalls throws after READ_TIMEOUT, and that counts as a failed attempt.
            while ((len = in.read(body)) != -1) {// read 超时等同于网络链接断开
                output.write(body, 0, len);
            }
            String response = UpTCPSocketResponse.parseResponseHeader(output.toByteArray());
            LogUtils.d("request=> " + host + ":" + port + route);
            // The request constructor has already merged the common fields into bodyMap, including
            // the token for vpnmask- routes. A copy without the token is logged, and the caller's
            // map is left as it is.
            Map<String, Object> loggedParams = bodyMap == null ? null : new HashMap<>(bodyMap);
            if (loggedParams != null) {
                loggedParams.remove("Authorization");// 不在日志中输出令牌
            }
            LogUtils.d("params=> " + JSON.toJSONString(loggedParams));
            LogUtils.d("response=> " + response);
            LogUtils.dLine() ;
            return response;
        } catch (IOException e) {
            // Each failure recurses with one fewer attempt. It reuses the same bodyMap, so the
            // common fields are merged into it again.
            return sendRequest(host, port, route, bodyMap, retry - 1);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Both values are in milliseconds. The read timeout applies to each blocking read, and the
     * connect timeout to opening the connection.
     */
    private static final int READ_TIMEOUT = 5000;
    private static final int CONNECT_TIMEOUT = 2000;
}
