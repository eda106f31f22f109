/*
 * A Runnable that also exposes an Integer result through getResult.
 */
package com.lantalio.wisp.thread;

public interface ResultRunnable extends Runnable {
    
    public Integer getResult();

}
