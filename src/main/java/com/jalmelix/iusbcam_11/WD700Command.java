package com.jalmelix.iusbcam_11;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/*
* Class to access GX-WD700Camera over a TCP connection on port 10000.
* */
class WD700Command
{
    public String ip_addr;
    public int error;
    public String result;
    private Socket socket;
    private InputStream sock_in;
    private OutputStream sock_out;

    /**
     * Connects at once, waiting up to timeout milliseconds. On failure error is -1 after an
     * exception or -2 if not connected, and the streams stay unset.
     */
    public WD700Command(String ip_address, int timeout) {

        socket = null;
        error = 0;
        this.ip_addr = ip_address;

        try {
            socket = new Socket();
            InetSocketAddress isa = new InetSocketAddress(this.ip_addr, 10000);

            socket.connect(isa, timeout);
            sock_in = socket.getInputStream();
            sock_out = socket.getOutputStream();
        }
        catch(IOException ex) {
            ex.printStackTrace();
            Log.e("WD700Command(" + ip_address + "): Network exception", ex.getMessage());

            this.error = -1;
            return;
        }

        if(!socket.isConnected()) {
            this.error = -2;
            return;
        }
    }

    /**
     * Returns the reply from a single read of at most 65536 bytes. On a null return error is -1
     * (output shut down, write failed or empty read), -2 (read failed) or -3 (input shut down).
     */
    public String Execute(String command)
    {
        int ret = 0;
        byte dev_ret[] = new byte[65536];

        // Cleared first so a code left by the constructor or an earlier call is not taken for this
        // call's result.
        this.error = 0;
        byte dev_cmd[] = command.getBytes();

        try {
            if(socket.isOutputShutdown()) {
                this.error = -1;
                return null;
            }
            sock_out.write(dev_cmd, 0, dev_cmd.length);
            sock_out.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
            this.error = -1;
            return null;
        }

        if(!socket.isInputShutdown()) {
            try {
                if ((ret = sock_in.read(dev_ret)) > 0) {
                    // terminate the reply unless it filled the whole buffer
                    if (ret < dev_ret.length) {
                        dev_ret[ret] = 0;
                    }
                    this.result = new String(dev_ret, 0, ret);
                    return this.result;
                }
                else {
                    //command returned with null result;
                    this.error = -1;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                this.error = -2;
            }
        }
        else {
            this.error = -3;
        }
        return null;
    }

    public void Close() {
        try {
            socket.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
