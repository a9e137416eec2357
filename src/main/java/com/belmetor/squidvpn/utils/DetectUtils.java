/*
 * Measures how fast each known proxy server accepts a connection and answers a test request, then
 * saves the servers grouped by country. start() loads the cached "country_servers" JSON or the
 * bundled defaults and passes them to start(JSONObject), which probes every server with
 * getConnectTime on a thread pool. A watcher thread waits for the pool to finish and hands the
 * probed list to handleList, which saves it back under the same key that start() and
 * switchVpnModel read. switchVpnModel picks one stored server at random and test probes it.
 */
package com.belmetor.squidvpn.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belmetor.squidvpn.model.VpnModel;
import com.belmetor.squidvpn.net.tunnel.shadowsocks.CryptFactory;
import com.belmetor.squidvpn.net.tunnel.shadowsocks.ICrypt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DetectUtils {
    private static DetectUtils    sInstance;
    /**
     * Milliseconds, used as the connect timeout, the read timeout and the speed given to a server
     * that fails the probe.
     */
    private static final int TIMEOUT = 3000;
    /**
     * Flattened list from the latest start(JSONObject) call; each probe task writes its model back
     * into its own slot.
     */
    private List<VpnModel> mList;
    /**
     * Server picked by switchVpnModel; null until a pick succeeds.
     */
    private VpnModel mVpnModel;
    private DetectUtils() {
    }

    public static synchronized DetectUtils getInstance() {
        if (sInstance == null) {
            sInstance = new DetectUtils();
        }
        return sInstance;
    }

    /**
     * Returns at once, before the probes started by start(servers) finish, so the returned entries
     * carry no new speeds. When the cached string does not parse to an object, the bundled
     * default_servers.json is used: its default_server is saved tagged vpnType 1, its
     * fastest_server tagged vpnType 2, and its country_servers object is what gets probed.
     */
    public JSONObject start() {
        JSONObject svrObj = JSON.parseObject((String) SPUtils.get("country_servers", ""));
        if (svrObj == null) {
            JSONObject jsonObject = CommonsUtils.is2Json("default_servers.json");

            svrObj = jsonObject.getJSONObject("data");
            JSONObject dftObj = svrObj.getJSONObject("default_server");
            if (dftObj != null) {
                dftObj.put("vpnType", 1);
            }
            SPUtils.save("default_server", JSON.toJSONString(dftObj));

            JSONObject fastObj = svrObj.getJSONObject("fastest_server");
            if (fastObj != null) {
                fastObj.put("vpnType", 2);
            }
            SPUtils.save("fastest_server", JSON.toJSONString(fastObj));

            svrObj = svrObj.getJSONObject("country_servers");
        }
        start(svrObj);
        return svrObj;
    }

    /**
     * Returns without waiting: the probes and the final save all run on other threads.
     */
    public void start(JSONObject servers) {
        //定义一个任务容器
        ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
        System.currentTimeMillis();
        try {
            mList = CommonsUtils.getServerList(servers);
            for (int i = 0; i < mList.size(); i++) {
                VpnModel vpnModel = mList.get(i);
                final int index = i;
                // The loop counter changes, so it is copied into index, because the lambda may
                // only capture effectively final variables.
                cachedThreadPool.execute(() -> {
                    //耗时操作
                    vpnModel.setSpeed(getConnectTime(vpnModel));
                    if (index < mList.size()){
                        mList.set(index, vpnModel);
                    }

                });
            }
        } finally {
            //关闭线程池
            cachedThreadPool.shutdown();

            //额外的线程用来等待所有任务都执行完成
            new Thread(() -> {
                // shutdown lets queued probes finish; this loop polls isTerminated until the last
                // one has ended, so handleList sees every measured speed.
                while (!cachedThreadPool.isTerminated()) {
                    // 等待所有任务都执行结束
                }
                handleList(mList);

            }).start();
        }
    }

    /**
     * Keeps the order from CommonsUtils.collectionSort within each country: sorted A(US), B(JP),
     * C(US) becomes {"US":[A, C], "JP":[B]}, which replaces the stored "country_servers" string.
     */
    private void handleList(List<VpnModel> list){
        Map<String, Object> serverMap = new HashMap<>();
        list = CommonsUtils.collectionSort(list);
        for (int i=0; i<list.size(); i++){
            VpnModel vpnModel = list.get(i);
            JSONArray countryArray;
            if (serverMap.containsKey(vpnModel.getCountryCode())){
                countryArray = (JSONArray) serverMap.get(vpnModel.getCountryCode());
                if (countryArray != null) {
                    countryArray.add(vpnModel);
                }

            }else {
                countryArray = new JSONArray();
                countryArray.add(vpnModel);
            }
            serverMap.put(vpnModel.getCountryCode(), countryArray);
        }

        JSONObject jsonObject = new JSONObject(serverMap);
        SPUtils.save("country_servers", JSON.toJSONString(jsonObject));
    }

    /**
     * The returned value is the TCP connect time only, not the round trip: a nanoTime gap of
     * 45,300,000 ns gives 45. It is returned only if the encrypted test request gets a non-empty
     * reply within TIMEOUT.
     */
    public int getConnectTime(VpnModel model) {
        Socket socket = new Socket();
        try {
            long oldmillis = System.nanoTime();
            socket.connect(new InetSocketAddress(model.getIp(), model.getPort()), TIMEOUT);
            long ntime = System.nanoTime();
            long newmillis = (ntime - oldmillis);
            int ms = (int)(newmillis/1000000);
            OutputStream outputStream = socket.getOutputStream();

            // Joined, these pieces form a 72-byte text.
            String str = "oid_detector_email||" + "android_detector_uuid||" + "android||";
            String output = str + "7.1.1" + "||";
            output += "google" + "||";
            output += "1.0.0";

            // Header layout: one type byte 6, a two-byte big-endian length, then the text bytes.
            // If the text exceeds 253 bytes, the 256-byte buffer overflows and the probe returns
            // the timeout.
            int byteBufferCapacity = 256;
            ByteBuffer proxyConfig = ByteBuffer.allocate(byteBufferCapacity);
            // ShadowSocks报头部分
            proxyConfig.put((byte) 6);
            byte[] domainBytes = output.getBytes();
            proxyConfig.putShort((short) domainBytes.length);
            proxyConfig.put(domainBytes);
            ((Buffer) proxyConfig).flip();

            // After flip the limit equals the bytes written, 1 + 2 + 72 = 75, so array holds
            // exactly the header.
            byte[] array = new byte[proxyConfig.limit()];
            byte[] dArr3;
            proxyConfig.get(array);
            dArr3 = Str2Hex.addBytes(array, Str2Hex.hexStr2Bytes("030e7777772e676f6f676c652e636f6d005047455420"
                    + "2f20485454502f312e310d0a486f73743a207777772e676f6f676c652e636f6d0d0a557365"
                    + "722d4167656e743a206375726c2f372e34332e300d0a4163636570743a202a2f2a0d0a0d0a"));

            ICrypt crypt = CryptFactory.get(model.getMethod(), model.getPassword());
            dArr3 = crypt.encrypt(dArr3);
            outputStream.write(dArr3);
            outputStream.flush();

            // Reads also stop after TIMEOUT; the timeout exception is caught and becomes the
            // TIMEOUT result.
            socket.setSoTimeout(TIMEOUT);
            InputStream inputStream = socket.getInputStream();
            int num = -1;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int expectedCount = 64;
            byte[] arr2 = new byte[expectedCount];
            // Stops once at least 64 bytes are collected or the stream ends; a 10-byte chunk
            // followed by a 64-byte one leaves 74 bytes.
            do {
                num = inputStream.read(arr2);
                if (num == -1) {
                    break;
                }
                baos.write(arr2, 0, num);
            } while (baos.size() < expectedCount);

            outputStream.close();
            inputStream.close();
            socket.close();
            // Both branches return the connect time; a reply without HTTP only reports
            // "detect_ttl_not_http". The reply is checked from what was collected.
            if (baos.size() > 0) {
                arr2 = crypt.decrypt(baos.toByteArray());
                // A decrypted reply shorter than four characters makes substring throw, so the
                // catch returns TIMEOUT even though the connect succeeded.
                if ("HTTP".equals(new String(arr2).substring(0, 4))) {
                    return ms;
                } else {
                    FireBaseUtils.getInstance().reportEvents("detect_ttl_not_http");
                    return ms;
                }
            }

        } catch (Exception e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        // After any exception, or with no reply at all, the server counts as taking the whole
        // timeout, so it sorts after every server that answered.
        return TIMEOUT;
    }

    /**
     * With no server picked yet, this call only picks one; the next call probes it on a new thread
     * and discards the time.
     */
    public void test(){
        if (mVpnModel != null){
            LogUtils.d("V test = " + mVpnModel.toString());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getConnectTime(mVpnModel);
                }
            }).start();
        }else {
            switchVpnModel();
        }
    }

    /**
     * Draws a random index over the stored list; an empty list shows a toast and leaves mVpnModel
     * as it was.
     */
    public void switchVpnModel(){
        List<VpnModel> list = CommonsUtils.getServerList((String) SPUtils.get("country_servers", ""));
        if (list.size() > 0){
            int rando = new Random().nextInt(list.size());
            mVpnModel = list.get(rando);
            LogUtils.d("V switch = " + mVpnModel.toString());
        }else {
            ToastUtils.show("空数据");
        }
    }
}
