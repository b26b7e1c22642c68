/*
 * Replacement for the ftp4j library, which no registry here serves: only what the app calls.
 */
package it.sauronsoftware.ftp4j;

/**
 * Thrown when the server sent a reply that is not FTP.
 */
public class FTPIllegalReplyException extends Exception {

	public FTPIllegalReplyException(String message) {
		super(message);
	}

}
