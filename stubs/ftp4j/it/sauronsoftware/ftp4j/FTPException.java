/*
 * Replacement for the ftp4j library, which no registry here serves: only what the app calls.
 */
package it.sauronsoftware.ftp4j;

/**
 * Thrown when the server refuses a command, with its reply code and text.
 */
public class FTPException extends Exception {

	public FTPException(int code, String message) {
		super(code+" "+message);
	}

}
