/*
 * Public fields only; with Gson, each field name becomes a JSON key.
 */
package com.midetor.essley_zen.network.bean;

/**
 * The feedback form as it is posted: type 1 to 3, contact and content.
 */
public class Feedback {
    public int feedType;
    public String feedContent;
    public String feedContact;
}
