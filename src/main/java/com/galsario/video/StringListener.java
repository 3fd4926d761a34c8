/*
 * Single-method callback that receives a String message.
 */
package com.galsario.video;

/**
 * StringListener
 */
public interface StringListener {
    void onMessage(String msg);
}
