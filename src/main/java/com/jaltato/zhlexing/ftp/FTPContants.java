/*
 * One constant, a relative folder name rather than a full path.
 */
package com.jaltato.zhlexing.ftp;

public class FTPContants {
    /** The folder of downloaded files, beside the app's external cache folder. */
    public static final String localDir = "ftp";
}
