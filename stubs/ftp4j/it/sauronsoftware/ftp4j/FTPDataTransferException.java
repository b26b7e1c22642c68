/*
 * Replacement for the ftp4j library, which no registry here serves: only what the app calls.
 */
package it.sauronsoftware.ftp4j;

/**
 * Thrown when the data connection of a transfer failed.
 */
public class FTPDataTransferException extends Exception {

	public FTPDataTransferException(String message) {
		super(message);
	}

}
