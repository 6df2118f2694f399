package com.jaltato.zhlexing.interfaces;

/**
 * Receives the replies of the bike's controller that a screen waits for.
 */
public interface IBleDateCallback {
    /**
     * A config block read back from characteristic BEA2; BleCTools.readData already holds it.
     */
    void ble_rcv_BEA2(byte[] bs);
}
