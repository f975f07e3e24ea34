/*
 * Fetches update information over HTTP and hands the result to an Android Handler. checkAppUpdate
 * opens the connection with fixed timeouts and reads the body as text through readStream.
 * parseJson then turns that text into a BHUpgrateInfo with Gson. Finally one Message is posted:
 * its what is HTTP_GET_SUCCESS or HTTP_GET_FAIL, and its arg1 echoes the caller's checkCode. The
 * network work runs on the calling thread, so it must be called off the Android main thread. Being
 * static synchronized, it lets one check run at a time across the class.
 */
package com.zaltator.protocol.core;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zaltator.protocol.objects.BHUpgrateInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetUrlConnection {

    /**
     * Candidate checkCode values. Whatever checkCode is passed comes back unchanged in
     * Message.arg1.
     */
    final static int CHECK_CODE_FIRMWARE = 16;
    public final static int CHECK_CODE_App = 17;

    protected static final String TAG = "NetUrlConnection";

    /**
     * Values placed in Message.what.
     */
    final static int HTTP_GET_SUCCESS =	1;
    final static int HTTP_GET_FAIL =		2;

    /**
     * Connect timeout of 20 s and read timeout of 30 s, in milliseconds.
     */
    private static final int CONNECTION_TIME_OUT = 1000 * 20;
    private static final int SO_TIME_OUT = 1000 * 30;


    /**
     * 请求升级信息，结果下发给Handler。
     * @param checkCode
     *            下发消息的arg1
     * @param urlApi
     *            接口查询url
     * @param handler
     *            接收结果的Handler
     */
    public static synchronized void checkAppUpdate(final int checkCode, final String urlApi, final Handler handler) {

        BHUpgrateInfo result = null;
        HttpURLConnection urlConn = null;
        try {
            URL sourceUrl = new URL(urlApi);
            urlConn = (HttpURLConnection) sourceUrl.openConnection();
            urlConn.setConnectTimeout(CONNECTION_TIME_OUT);
            urlConn.setReadTimeout(SO_TIME_OUT);

            // Any status below 300 counts as success and its body is parsed. Redirects and error
            // codes are only logged and end as HTTP_GET_FAIL.
            if (urlConn.getResponseCode() < 300) {
                InputStream in = new BufferedInputStream(urlConn.getInputStream());
                String jsonStr = readStream(in);

                result = parseJson(jsonStr);
            } else {
                Log.w("NetServer", "HTTP Request is FAIL, Response code is " + urlConn.getResponseCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConn != null)
                urlConn.disconnect();
        }
        // A null result covers HTTP errors, exceptions and bodies Gson could not parse. In that
        // case msg.obj is left unset.
        if (result == null) {
            Message msg = handler.obtainMessage();
            msg.what = HTTP_GET_FAIL;
            msg.arg1 = checkCode;
            handler.sendMessage(msg);
        } else {
            Message msg = handler.obtainMessage();
            msg.what = HTTP_GET_SUCCESS;
            msg.obj = result;
            msg.arg1 = checkCode;
            handler.sendMessage(msg);
        }
    }

    /**
     * 读取InputStream
     *
     * @param in
     *            待读取的流
     * @return 读出的字符串
     */
    private static String readStream(InputStream in) throws Exception {

        StringBuilder strB = new StringBuilder();
        BufferedReader buffReader = null;
        InputStreamReader isr = null;
        try {
            isr = new InputStreamReader(in);
            buffReader = new BufferedReader(isr);
            String line;
            // readLine strips line terminators and the lines are joined without them, so the text
            // arrives as one line. The reader uses the platform default charset.
            while ((line = buffReader.readLine()) != null) {
                strB.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the BufferedReader also closes the reader and stream beneath it, so the
            // later close calls repeat an earlier close.
            if (buffReader != null)
                buffReader.close();
            if (isr != null)
                isr.close();
            if (in != null)
                in.close();
        }
        return strB.toString();
    }

    /**
     *
     * @param jsonData：
     *            目标JSON字符串
     *
     * @return BHUpgrateInfo:解析出的升级信息，失败时为null
     */
    private static BHUpgrateInfo parseJson(final String jsonData) {
        //初始化解析框架
        Gson gson = new Gson();
        BHUpgrateInfo info = null;
        try {

            // Parse errors are caught and yield null, which checkAppUpdate reports as
            // HTTP_GET_FAIL.
            info = gson.fromJson(jsonData, new TypeToken<BHUpgrateInfo>(){}.getType());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

}
