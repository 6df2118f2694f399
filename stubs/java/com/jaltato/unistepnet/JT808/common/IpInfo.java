/*
 * Stand-in for the maker's network library com.jaltato.unistepnet, which no registry serves:
 * written from the app's calls only. One channel's TCP parameters and link state.
 */
package com.jaltato.unistepnet.JT808.common;

public class IpInfo {
    public String ip;
    public int port;
    public String domain;
    public int domainPort;
    /** 1 while the channel's connection is open, 0 otherwise. */
    public volatile int linkState = 0;
}
