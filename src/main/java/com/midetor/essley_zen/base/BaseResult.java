/*
 * Holds a result's numeric code, message and typed data payload.
 */
package com.midetor.essley_zen.base;

public class BaseResult<T> {

    public int code;
    public String message;
    public T data;


}
