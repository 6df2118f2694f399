/*
 * Only a container for listener interfaces; each request calls exactly one of success or fail.
 */
package com.jaltato.zhlexing.http.interfaces;

public interface HttpResultListener {
    /**
     * The result of a request that changes something on the server, delivered on the main thread.
     */
    interface HttpRemoteControlListener {
        void success();

        void fail(String msg);
    }
}
