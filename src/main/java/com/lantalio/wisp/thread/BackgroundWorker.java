/*
 * Runs posted Runnables one by one on a background thread that owns an Android Looper. start
 * launches that thread and blocks until it has built its Handler, then keeps the Handler for
 * posting. postMessage and postMessageDelayed queue work through it, and stop quits the Looper.
 * Calls must follow that order, since posting or stopping before start returns finds no Handler.
 */
package com.lantalio.wisp.thread;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class BackgroundWorker {
    
    private static final String TAG = "WispWorker";
    /**
     * Created together with the worker, so each instance can be started only once; a second start
     * call throws IllegalThreadStateException.
     */
    private WorkerThread mWorkerThread = new WorkerThread();

    private int mMessageCount = 0;
    
    private Handler workerHandler;
    @SuppressWarnings("unused")
    private Handler mClientHandler;
    
    public void start() {
        synchronized (this) {
            Log.v(TAG, "Starting worker thread");
            mWorkerThread.start();
            Log.v(TAG, "Started worker thread and waiting");
            boolean interrupted = false;
            // Released by the worker thread once its handler exists
            while (mWorkerThread.workerHandler == null) {
                try {
                    // Releases this monitor so the worker thread can enter its synchronized block
                    // and notify; the loop condition also covers a notify sent before this wait
                    // begins.
                    wait();
                } catch (InterruptedException e) {
                    // Keep waiting for the handler, and pass the interrupt on afterwards
                    Log.v(TAG, "Interrupted from wait");
                    interrupted = true;
                }
            }
            if (interrupted)
                Thread.currentThread().interrupt();
            Log.v(TAG, "Woken up");
        }
        
        // Read only after the loop above has seen it, so the handler already exists.
        this.workerHandler = mWorkerThread.workerHandler;
        Log.v(TAG,"Started with handler: " + workerHandler);
    }
    
    /**
     * Stops the worker thread
     */
    public void stop() {
        Looper looper = workerHandler.getLooper();
        // Ends Looper.loop on the worker thread, which then exits; queued messages not yet run are
        // dropped.
        looper.quit();
    }

    public void postMessage(Runnable message) {
        workerHandler.post(message);
        this.mMessageCount += 1;
    }

    public void postMessageDelayed(Runnable message, long delayMillis) {
        workerHandler.postDelayed(message,delayMillis);
        this.mMessageCount += 1;
    }
        class WorkerThread extends Thread {
            public static final String TAG = "WorkerThread";
            public volatile Handler workerHandler;
            
            @Override
            public void run() {
                // Must come before the Handler below, which binds to the Looper of the thread
                // creating it.
                Looper.prepare();
                workerHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        msg.getCallback().run();
                    }
                };
                Log.v(WorkerThread.TAG,"Worker thread about to notify worker");
                // Notify needs this monitor; the volatile handler is already set, so start sees it
                // once woken.
                synchronized (BackgroundWorker.this) {
                    BackgroundWorker.this.notify();
                }
                Log.v(WorkerThread.TAG, "Worker thread about to loop");
                Looper.loop();
            }
    }

}
