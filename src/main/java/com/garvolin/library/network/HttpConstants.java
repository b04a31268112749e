/*
 * Holds the base URL for HTTP requests as a mutable static string.
 */
package com.garvolin.library.network;

public class HttpConstants {

    /**
     * 发版前需要确认URL环境是否正确
     */
    public static String BASE_URL = "http://api.example/";

}
