/*
 * Runs a loop on its own thread that asks the server, through AtpConnectUtil.checkSingleLogon,
 * about the user's logon every few seconds and passes the parsed reply to the listener. Each pass
 * waits while paused, then sleeps. It sends the user name with either the byte or the string user
 * parameter, depending on the AES setting. Null replies are retried up to BrokerConfig.maxRetries
 * times. pause, resumePolling and stopPolling coordinate with the loop through this object's
 * monitor, and stopPolling also interrupts the sleeping thread.
 */
package com.valrotia.android.stock;

import com.valrotia.android.stock.connect.AtpConnectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PollingThread extends Thread {

    private OnResultListener listener;
    private boolean paused = false;
    private String userName;
    private String userParam;
    private byte[] userParamBytes;
    private int retryCount = 0;
    private Thread worker;
    /**
     * volatile so the loop sees a stop requested from another thread, even while it is outside the
     * lock.
     */
    private volatile boolean stopped = false;
    /**
     * Never changed in this class, so each pass sleeps 5 s; a value of 0 would only sleep and skip
     * the request.
     */
    private int intervalSeconds = 5;

    public PollingThread(String userName, String userParam) {

        this.userName = userName;
        this.userParam = userParam;
    }

    public boolean isPaused() {
        return paused;
    }

    public void pause() {
        synchronized (this) {
            paused = true;
        }
    }

    public void resumePolling() {
        synchronized (this) {

            paused = false;
            // paused is changed under the same lock the loop waits on, so this wake-up cannot slip
            // in between the loop's check and its wait.
            notify();
        }
    }

    public void setListener(OnResultListener listener) {
        this.listener = listener;
    }

    public void setUserParamBytes(byte[] userParamBytes) {
        this.userParamBytes = userParamBytes;
    }

    public void stopPolling() {
        stopped = true;
        synchronized (this) {
            notify();
        }
        Thread worker = this.worker;

        if (worker != null) {
            // Cuts a sleep short; run catches the InterruptedException, and its next check of
            // stopped ends the loop.
            worker.interrupt();
        }
    }

    @Override
    public void run() {
        List<String> value = null;

        while (!stopped) {
            synchronized (this) {
                // The check repeats after every wake-up, so an interrupt or spurious wake-up while
                // still paused goes back to waiting.
                while (paused && !stopped) {
                    try {

                        wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            if (stopped) {
                break;
            }

            String resp = null;

            try {
                // Records the thread running this loop so that stopPolling can interrupt it.
                this.worker = Thread.currentThread();

                if (intervalSeconds > 0) {
                    Thread.sleep(intervalSeconds * 1000);
                }

                else if (intervalSeconds == 0) {
                    Thread.sleep(5000);
                    continue;
                }
                else {
                    Thread.sleep(5000);
                }

                Map<String, Object> params = new HashMap<>();

                if (BrokerConfig.tradeOptions.isAesEncryption()) {
                    params.put("USERPARAMINBYTE", userParamBytes);
                }
                else {
                    params.put("USERPARAM", userParam);
                }

                params.put("USERNAME", userName);
                resp = AtpConnectUtil.checkSingleLogon(params);

                // Example: with maxRetries 3 and only null replies, the server is called 4 times;
                // the counter is reset afterwards, so each pass gets the full number of retries.
                while (retryCount < BrokerConfig.maxRetries && resp == null) {
                    retryCount++;
                    resp = AtpConnectUtil.checkSingleLogon(params);
                }
                retryCount = 0;

                if (resp != null) {
                    value = MessageParser.parseMessageList(resp);

                    if (listener != null)
                        listener.onResult(value);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ServiceException se) {
                se.printStackTrace();
                // The listener tells this case apart by the list [userName, message, "-99"], in
                // that order.
                value = new ArrayList<String>();
                value.add(userName);
                value.add(se.getMessage());
                value.add("-99");

                if (listener != null) {
                    listener.onResult(value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface OnResultListener {
        void onResult(List<String> value);
    }
}
