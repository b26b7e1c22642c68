/*
 * Replacement for the ftp4j library, which no registry here serves: only what the app calls.
 * The work is handed to commons-net's FTPClient, passive and binary.
 */
package it.sauronsoftware.ftp4j;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

/**
 * An FTP client on port 21: connect, login, choose the type and folder, then upload.
 */
public class FTPClient {

	public static final int TYPE_BINARY = 2;

	private org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
	private int type;

	public void connect(String host) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		try {
			ftp.connect(host, FTP.DEFAULT_PORT);
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage());
		}
		if(!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
			int code = ftp.getReplyCode();
			String text = ftp.getReplyString();
			ftp.disconnect();
			throw new FTPException(code, text);
		}
	}

	public void login(String username, String password) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		if(!ftp.isConnected()) throw new IllegalStateException("Not connected");
		if(!ftp.login(username, password)) refused();
	}

	public void setType(int type) {
		this.type = type;
	}

	public void changeDirectory(String path) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		if(!ftp.changeWorkingDirectory(path)) refused();
	}

	public void upload(File file, FTPDataTransferListener listener) throws IllegalStateException, IOException,
			FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException {
		InputStream is = new FileInputStream(file);
		try {
			upload(file.getName(), is, 0, 0, listener);
		} finally {
			is.close();
		}
	}

	/**
	 * Stores the stream, after skipping streamOffset bytes of it, as fileName in the current
	 * folder; restartAt, when not 0, asks the server to resume at that byte.
	 */
	public void upload(String fileName, InputStream inputStream, long restartAt, long streamOffset,
			FTPDataTransferListener listener) throws IllegalStateException, IOException,
			FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException {
		if(!ftp.isConnected()) throw new IllegalStateException("Not connected");
		ftp.enterLocalPassiveMode();
		if(!ftp.setFileType(type==TYPE_BINARY ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE)) refused();
		ftp.setRestartOffset(restartAt);
		inputStream.skip(streamOffset);
		OutputStream os = ftp.storeFileStream(fileName);
		if(os==null) refused();
		if(listener!=null) listener.started();
		byte [] buf = new byte[65536];
		int n;
		try {
			while((n = inputStream.read(buf))>0) {
				os.write(buf, 0, n);
				if(listener!=null) listener.transferred(n);
			}
			os.close();
		} catch (IOException e) {
			if(listener!=null) listener.failed();
			throw new FTPDataTransferException(e.getMessage());
		}
		if(!ftp.completePendingCommand()) {
			if(listener!=null) listener.failed();
			refused();
		}
		if(listener!=null) listener.completed();
	}

	private void refused() throws FTPException {
		throw new FTPException(ftp.getReplyCode(), ftp.getReplyString());
	}

}
