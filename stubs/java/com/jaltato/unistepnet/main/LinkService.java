/*
 * Stand-in for the maker's network library com.jaltato.unistepnet, which no registry serves:
 * written from the app's calls only. The platform link's shared state.
 */
package com.jaltato.unistepnet.main;

import com.jaltato.unistepnet.JT808.common.IpInfo;

import java.util.concurrent.ConcurrentHashMap;

public class LinkService {
    /** Each channel's parameters and link state, by channel number. */
    public static ConcurrentHashMap<Integer, IpInfo> ipInfoMap = new ConcurrentHashMap<>();
    /** The device the link speaks for. */
    public static String deviceNumber;
    public static LinkClient linkClient = new LinkClient();
}
