/*
 * Replacement for the ftp4j library, which no registry here serves: only what the app calls.
 */
package it.sauronsoftware.ftp4j;

/**
 * Thrown when a transfer was aborted.
 */
public class FTPAbortedException extends Exception {

}
