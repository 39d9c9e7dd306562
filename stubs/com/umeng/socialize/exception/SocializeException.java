// Plain stand-in for Umeng socialize in this project: the error type of the sign-in listener.
package com.umeng.socialize.exception;

public class SocializeException extends RuntimeException {
}
