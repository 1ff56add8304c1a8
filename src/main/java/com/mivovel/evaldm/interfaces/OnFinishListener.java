/*
 * Single callback telling that something finished, with a type string.
 */
package com.mivovel.evaldm.interfaces;

public interface OnFinishListener {
    void onFinish(String type);
}
