/*
 * Unchecked error carrying an HTTP status; IAMClient logs out or re-acquires on 400 and 401, and
 * 500 marks local or network failures.
 */
package com.sg2.ddm.iam.sdk;

public class IAMHttpClientException extends RuntimeException{

    private final int statusCode;


    public IAMHttpClientException(String msg, int statusCode, Throwable cause) {
        super(msg, cause);
        this.statusCode = statusCode;
    }

    public int getStatusCode(){
        return statusCode;
    }
}
