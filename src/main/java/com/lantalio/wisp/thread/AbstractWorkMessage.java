package com.lantalio.wisp.thread;

import android.os.Handler;
import android.util.Log;

public abstract class AbstractWorkMessage implements Runnable {
    private static final String TAG = AbstractWorkMessage.class.getSimpleName();

    protected Handler mHandler;
    private Object mResult;
    
    public AbstractWorkMessage() {
    }
    
    public AbstractWorkMessage(Handler handler) {
        this.mHandler = handler;
    }
    
    /**
     * Returns a runnable representing the work to do.
     * @return The work to run
     */
    public abstract Runnable getWork();
    
    /**
     * Returns an action to apply after the work is done.
     * @return The action posted through the handler
     */
    public abstract Runnable getResultMessage();
    
    /**
     * Runs the work and posts the result through the handler.
     */
    @Override
    public void run() {
        Log.v(TAG, "About to do work");
        this.getWork().run();
        Log.v(TAG, "Finished work");
        // Fetched only after the work finishes, so the result message can read what the work
        // stored with setResult.
        Runnable resultMessage = getResultMessage();
        Log.v(TAG, "Got result message");
        // mHandler must be set, by the one-argument constructor or a subclass, before run;
        // otherwise this throws NullPointerException.
        mHandler.post(resultMessage);
        Log.v(TAG, "Posted result message");
    }
    
    public final Object getResult() {
        return this.mResult;
    }
    
    public final void setResult(Object anObject) {
        this.mResult = anObject;
    }
}
