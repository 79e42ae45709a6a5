/*
 * Keeps one TCP command connection to the device and matches each JSON request to its JSON reply
 * by msg_id. startEngine marks the engine running and queues a connect task on a single-thread
 * executor; that task opens the socket, starts ReadThread and tells the EngineListener.
 * sendRequest queues a MakeRequest on the same executor, so requests run one at a time: each
 * writes its JSON, then waits on the shared BridgeObj until the read thread hands over the reply
 * with the same msg_id or the timeout passes. The read thread turns notification and session-lost
 * messages into local broadcasts, and an empty or unparsable message stops the engine. stopEngine
 * clears the flag, wakes and joins the reader, drops queued tasks and closes the streams, after
 * which startEngine may run again.
 */
package pridalin.sis.com.pridalin.network.socket;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import pridalin.sis.com.pridalin.App;
import pridalin.sis.com.pridalin.network.Conf;
import pridalin.sis.com.pridalin.network.cmd.DeviceCommand;

/**
 * 在 Connection 关闭后，允许重新启动。
 * <p>
 * 当其请求前，应先调用 {@link #getEngineStatus()} 判断当前的 Connection
 * 是否已经关闭。
 */
public class SocketEngine {

    /**
     * Broadcast locally by the read thread when a message with msg_id CMD_SESSION_LOST arrives.
     */
    public static final String ACTION_SESSION_LOST = "com.timabvt.shotkampro.network.socket.ACTION_SESSION_LOST";
    public static final String ACTION_NOTIFICATION = "com.timabvt.shotkampro.network.socket.ACTION_NOTIFICATION";
    private static final String TAG = "SocketEngine";
    protected static final int intCount = 10;
    /**
     * Guarded by the instance monitor through getEngineStatus/setEngineStatus; true from
     * startEngine until stopEngine, and the read loop runs only while it is true.
     */
    protected boolean engineStatus = false;
    private static SocketEngine instance;
    private static final int timeout = 20000;//命令执行超时时间


    /**
     * Handoff between a request task and the read thread: key is the msg_id being awaited and
     * rawString is the reply; both are read and written under this object's monitor.
     */
    public class BridgeObj {
        public BridgeObj(SocketEngine engine) {
            socketEngine = engine;
        }

        final SocketEngine socketEngine;

        public int key;
        public String rawString;
    }

    private EngineListener eventListener;//外部事件监听接口
    private MakeRequest makeRequest;
    private ExecutorService executorService = null;//单线程池，控制并发请求

    private ReadThread readThread = null;//读取反馈数据的线程
    /**
     * One bridge for the whole engine is enough because the single-thread executor runs at most
     * one MakeRequest at a time.
     */
    private final BridgeObj bridgeObj = new BridgeObj(SocketEngine.this);
    //socket的控制
    private Socket socket = null;
    /**
     * Set by ConnectTask and reset to null by closeConnections, so they exist only while a
     * connection is open.
     */
    private JsonReader jsonReader = null;
    private OutputStream outputStream = null;


    /**
     * Reads messages until the engine status turns false, dispatching each one by its msg_id.
     */
    public class ReadThread extends Thread {

        public ReadThread(SocketEngine engine) {
            socketEngine = engine;
        }

        final SocketEngine socketEngine;

        /**
         * Puts the socket's input at end of stream, so the reader's next read gets no more data
         * and the loop can see the cleared status.
         */
        private void shutdownInput() {
            if (null != socket) {
                try {
                    socket.shutdownInput();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        /**
         * type and param come from optString, so a missing field becomes an empty string and falls
         * to the default branch; param is forwarded only with the file-complete broadcast, and a
         * parse error is printed and ignored.
         */
        private void handleNotification(String notification) {
            Log.d("SocketEngine", "handleNotification:" + notification);
            try {
                JSONObject jsonObject = new JSONObject(notification);
                String type = jsonObject.optString("type");
                String param = jsonObject.optString("param");
                switch (type) {
                    case "starting_video_record"://相机已经开始录像
                        LocalBroadcastManager.getInstance(App.context)
                                .sendBroadcast(new Intent("com.timabvt.shotkampro.service.ConnectService.ACTION_RECORD_STARTED"));
                        break;
                    case "event_record_complete":
                    case "video_record_complete":
                        LocalBroadcastManager.getInstance(App.context)
                                .sendBroadcast(new Intent("com.timabvt.shotkampro.service.ConnectService.ACTION_RECORD_STOPPED"));
                        break;
                    case "get_file_complete"://下载文件完成
                        Intent intent = new Intent("com.timabvt.shotkampro.service.ConnectService.ACTION_GET_FILE_COMPLETE");
                        intent.putExtra("param", param);
                        LocalBroadcastManager.getInstance(App.context).sendBroadcast(intent);
                        break;
                    default:
                        Log.d("SocketEngine", "Get unknown notification:" + notification);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            String errorMessage = null;

            while (getEngineStatus()) {
                String msg = null;
                int key = -1;
                try {
                    Log.d("Read", "call00");
                    msg = jsonReader.readJson();
                    if (!TextUtils.isEmpty(msg)) {
                        // 字符串已成功获取,转回JSON对象，并取得命令类型和内容
                        Log.d("SocketEngine", "[socket response]: " + msg);
                        JSONObject content = new JSONObject(msg);
                        key = content.getInt("msg_id");
                    } else {
                        // 字符串为空，没有获取到反馈数据。
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        key = -1;
                    }
                } catch (Exception e) {
                    // JSON解析失败
                    e.printStackTrace();
                    msg = null;
                    key = -1;
                    Log.e("SocketEngine", "Error while pares json:" + e.getMessage());
                }
                switch (key) {
                    // -1 covers an empty read, invalid JSON and a message without an integer
                    // msg_id, since getInt throws in that case. The status check means a stop
                    // already made elsewhere leaves errorMessage null.
                    case -1:
                        // key为-1时，强制认为命令通道异常。
                        if (getEngineStatus()) {
                            Log.e("SocketEngine", "Key is -1, will not shutdwon the Engine!");
                            // Called on the read thread itself, so stopEngine skips its join; the
                            // status is now false and the loop ends after this pass.
                            stopEngine();
                            errorMessage = "Parse Json Failed!";
                        }
                        break;
                    case DeviceCommand.CMD_NOTIFICATION:
//            当返回消息的 msg_id 值为 7 时，表示这是一条通知信息。
                        Log.d("SocketEngine", "Got notification:" + msg);
                        handleNotification(msg);
                        break;
                    case DeviceCommand.CMD_SESSION_LOST:
                        LocalBroadcastManager.getInstance(App.context)
                                .sendBroadcast(new Intent(ACTION_SESSION_LOST));
                        break;//current session timeout
                    default:
                        // A reply is handed over only when its msg_id equals the awaited key;
                        // otherwise it is dropped. For example, a reply with id 5 while request 3
                        // waits is discarded and request 3 keeps waiting.
                        synchronized (bridgeObj) {
                            if (key == bridgeObj.key) {
                                bridgeObj.rawString = msg;
                                bridgeObj.notifyAll();
                            }
                        }
                }
                Log.e("QQQQQQQQQQQ", "@@@@@@@@@@");
            }

            Log.e("RRRRRRRR", "############");

            Log.d("SocketEngine", "[socket info]: Read thread die.");
            // Runs once per read thread, with null when the engine was stopped from outside and
            // "Parse Json Failed!" when the reader stopped it.
            eventListener.onEngineStopped(errorMessage);
        }
    }

    /**
     * 将字节流转字符串
     */
    private String convertStreamToString(InputStream is) {
        Scanner s = null;
        try {
            s = new Scanner(is).useDelimiter("\r\n");
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return s.hasNext() ? s.next() : "";
    }

    /**
     * 创建连接任务。属于引擎启动中的一部分。
     *
     * @return 连接任务。
     */
    private Runnable createConnectTask() {
        return new ConnectTask(this);
    }

    /**
     * Queued first on the fresh executor, so any request sent right after startEngine runs only
     * once the connection attempt has finished.
     */
    class ConnectTask implements Runnable {
        final SocketEngine socketEngine;

        ConnectTask(SocketEngine engine) {
            socketEngine = engine;
        }

        @Override
        public void run() {
            try {
                Log.d("SocketEngine", "[socket info]: Initialize the socket.");
                socket = new Socket();
                socket.setTcpNoDelay(true);
                // The connect attempt gives up after 5000 ms and ends up in the IOException
                // branch.
                socket.connect(new InetSocketAddress(Conf.IP, Conf.CMD_PORT), 5000);
                outputStream = socket.getOutputStream();
                jsonReader = new JsonReader(socket.getInputStream());

                readThread = new ReadThread(socketEngine);
                readThread.start();

                // Called after the read thread is running, so replies to requests the listener
                // sends are already read.
                eventListener.onEnginStarted();

                Log.d("SocketEngine", "[socket info]: Read thread start.");
            } catch (IOException e) {
                e.printStackTrace();
                // Clears the status, shuts the executor down and closes whatever was opened; the
                // listener then gets the failure reason.
                stopEngine();
                eventListener.onEngineStopped("Connect to Command port failed:" + e.getMessage());
            }
        }
    }

    /**
     * One request/response round trip, run on the executor thread; the callback is always called
     * exactly once from here.
     */
    class MakeRequest implements Runnable {
        final SocketEngine socketEngine;
        final String requestBody;
        final RequestCallback requestCallback;

        MakeRequest(SocketEngine engine, String body, RequestCallback callback) {
            socketEngine = engine;
            requestBody = body;
            requestCallback = callback;
        }

        @Override
        public void run() {
            try {
                Log.d("Write", "call");
                // The body must be JSON with an integer msg_id; otherwise the catch below reports
                // an error before anything is written.
                JSONObject obj = new JSONObject(requestBody);

                // Key and rawString are reset under the lock before the write, so a stale reply from
                // an earlier request cannot count as this one's answer.
                synchronized (bridgeObj) {
                    bridgeObj.key = obj.getInt("msg_id");
                    bridgeObj.rawString = null;
                    // The write happens under the lock, so the read thread cannot hand over the reply
                    // before the wait starts.
                    outputStream.write(requestBody.getBytes());
                    outputStream.flush();
                    Log.d("SocketEngine", "[socket request]: " + requestBody);
                    try {
                        // Waits at most 20000 ms and wakes early when the read thread calls
                        // notifyAll. If stopEngine interrupts the wait, the exception is printed
                        // and the request is reported as a timeout.
                        bridgeObj.wait(timeout);//设置等待反馈命令超时
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // An empty rawString means no matching reply arrived in time.
                if (TextUtils.isEmpty(bridgeObj.rawString)) {
                    requestCallback.onResponse(RawResponse.error("Command execute time out."));
                    Log.e("SocketEngine", "[socket error]: Command execute time out.");
                } else {
                    requestCallback.onResponse(RawResponse.ok(bridgeObj.rawString));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Covers invalid request JSON and failed writes.
                requestCallback.onResponse(RawResponse.error("Write data fial:" + e.getMessage()));
            }

        }
    }


    /**
     * 创建请求任务。对于每一个请求来说，都有一个对应的任务。
     *
     * @param message 文本消息。
     * @return 请求任务。
     */
    private Runnable request(SocketEngine socketEngine, String message, RequestCallback requestCallback) {
        // Keeps the latest task in makeRequest as well as returning it for the executor.
        this.makeRequest = new MakeRequest(socketEngine, message, requestCallback);
        return makeRequest;
    }

    /**
     * 安静的关闭所有可关闭的对象。
     *
     * @param target 可关闭对象
     */
    private void closeQuietly(Object target) {
        if (null != target) {
            try {
                // 优先处理Socket类型。
                if (target instanceof Socket) {
                    ((Socket) target).close();
                } else if (target instanceof Closeable) {
                    ((Closeable) target).close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * 关闭反馈和命送通道。
     */
    private void closeConnections() {
        // Closes reader, writer, then socket, and nulls all three so the next ConnectTask starts
        // from fresh objects.
        closeQuietly(jsonReader);
        closeQuietly(outputStream);
        closeQuietly(socket);
        jsonReader = null;
        outputStream = null;
        socket = null;
    }

    /*****************************************
     * 下面是开放给外边的方法
     ******************************************/
    public static SocketEngine getInstance() {
        // Lazily creates the one shared engine under the class lock.
        synchronized (SocketEngine.class) {
            synchronized (SocketEngine.class) {
                if (instance == null) {
                    instance = new SocketEngine();
                }
                return instance;
            }
        }
    }

    /**
     * 获取连接的状态。注意：该状态不标示任务队列运行状态。
     *
     * @return 如果Connection已经启动，返回true。
     */
    public synchronized boolean getEngineStatus() {
        return engineStatus;
    }


    /**
     * 发起一次请求。
     *
     * @param message 请求的文本内容。
     */
    public void sendRequest(String message, RequestCallback requestCallback) {
        Log.d("sendRequest", "sendRequest....");
        // Never started or already stopped: the callback runs at once on the caller's thread with
        // a stopped response. Otherwise it runs later on the executor thread.
        if (null == executorService || executorService.isShutdown()) {
            requestCallback.onResponse(RawResponse.stopped("Socket engine stopped."));
            return;
        }
        executorService.execute(request(this, message, requestCallback));
    }

    /**
     * 设置Connection状态。
     *
     * @param status 状态。
     */
    public synchronized void setEngineStatus(boolean status) {
        engineStatus = status;
    }

    /**
     * 启动Socket通讯，初始化单一的输入输出和请求的线程池。
     *
     * @return 已在运行时返回false，否则返回true。
     */
    public boolean startEngine(EngineListener listener) {
        // Returns false while running or still connecting, since the status is set before the
        // connect task runs; each start makes a new executor.
        if (getEngineStatus()) {
            return false;
        }
        setEngineStatus(true);

        eventListener = listener;
        executorService = Executors.newSingleThreadExecutor();
        executorService.execute(createConnectTask());
        Log.d(TAG, "Engine Started...");
        return true;
    }

    /**
     * 停止该Connection。后果是清空所有请求任务。
     */
    public void stopEngine() {
        // Status goes false first so the read loop ends and its -1 case does not call stopEngine
        // again.
        setEngineStatus(false);

        // 先关闭Socket的输入接收，然后关闭读取线程
        if (null != readThread) {
            readThread.shutdownInput();
            // The join is skipped when the read thread stops itself, which would otherwise wait on
            // its own end forever.
            if (Thread.currentThread() != readThread)
                try {
                    readThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            readThread = null;
        }

        // 暴力关闭写入线程，没有回头。。。。
        if (null != executorService) {
            // Interrupts the running request and discards queued ones; callbacks of discarded
            // requests are never called.
            executorService.shutdownNow();
        }

        // Streams are closed only after the reader has finished, when this is called from another
        // thread.
        closeConnections();
        Log.d(TAG, "Engine Stopped...");
    }

}
