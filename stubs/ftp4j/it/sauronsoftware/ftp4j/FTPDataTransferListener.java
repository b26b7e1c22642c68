/*
 * Replacement for the ftp4j library, which no registry here serves: only what the app calls.
 */
package it.sauronsoftware.ftp4j;

/**
 * Told of a transfer as it goes: transferred() gets the bytes sent since its last call.
 */
public interface FTPDataTransferListener {

	public void started();

	public void transferred(int length);

	public void completed();

	public void aborted();

	public void failed();

}
