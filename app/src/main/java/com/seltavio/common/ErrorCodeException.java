/*
 * Checked exception that carries an integer code, set through the constructor or setCode,
 * alongside its message.
 */
package com.seltavio.common;

public class ErrorCodeException extends Exception {

    private int code;

    public ErrorCodeException(){}

    public ErrorCodeException(String msg, int code){
        super(msg);
        setCode(code);
    }

    public void setCode(int code){
        this.code = code;
    }
}
