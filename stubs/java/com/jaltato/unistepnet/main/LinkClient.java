/*
 * Stand-in for the maker's network library com.jaltato.unistepnet, which no registry serves:
 * written from the app's calls only. Opens and closes a real TCP connection per channel and keeps
 * its linkState in LinkService.ipInfoMap; the platform protocol itself is not spoken.
 */
package com.jaltato.unistepnet.main;

import com.jaltato.unistepnet.JT808.common.IpInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

public class LinkClient {
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private final ConcurrentHashMap<Integer, Socket> sockets = new ConcurrentHashMap<>();

    /**
     * Sets where a channel connects to. The connection goes to ip:port; domain and domainPort are
     * kept with them.
     */
    public void setTcpParams(int channel, String ip, int port, String domain, int domainPort) {
        IpInfo info = LinkService.ipInfoMap.computeIfAbsent(channel, key -> new IpInfo());
        info.ip = ip;
        info.port = port;
        info.domain = domain;
        info.domainPort = domainPort;
    }

    /**
     * Connects the channel to its parameters; linkState becomes 1 once the connection is open and
     * stays 0 when it fails.
     */
    public boolean createSocket(int channel) {
        IpInfo info = LinkService.ipInfoMap.get(channel);
        if (info == null) {
            return false;
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(info.ip, info.port), CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            info.linkState = 0;
            return false;
        }
        sockets.put(channel, socket);
        info.linkState = 1;
        return true;
    }

    /**
     * Closes the channel's connection; linkState becomes 0.
     */
    public void closeSocket(int channel) {
        Socket socket = sockets.remove(channel);
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // Closed either way.
            }
        }
        IpInfo info = LinkService.ipInfoMap.get(channel);
        if (info != null) {
            info.linkState = 0;
        }
    }
}
