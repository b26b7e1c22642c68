/*
 * Stand-in for the Wi-Fi storage/camera device that the app talks to (the real one is hardware).
 * It serves one folder on disk, its storage, on the ports the app fixes: TCP 10000 (one command a
 * connection), HTTP 80 (/svdo/<command>, /fs<path>, /thumb/fs<path>) and FTP 21 (Apache FtpServer,
 * anonymous, writable). Every answer is computed from the folder and the settings below.
 */
package devicestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class DeviceStandIn {

	/** Second line of the SINF reply: WD700, WD603, WD100 or WD620. */
	public String model;
	/** Given after "ok:" by Firmware{version,local}. */
	public String firmware = "34.20130620";
	/** Named by the WIFM reply: "Infra" or "Adhoc". */
	public String mode = "Infra";
	/** Model of a PTP camera that ptpcam -i reports; null when none is attached. */
	public String ptpCamera;

	private final File root;
	private final String address;
	private ServerSocket cmdSocket;
	private HttpServer http;
	private FtpServer ftp;
	private volatile String copyState = "ok";
	private volatile long copyDone;

	public DeviceStandIn(File root, String address, String model) {
		this.root = root;
		this.address = address;
		this.model = model;
	}

	public void start() throws IOException, FtpException {
		System.setProperty("java.awt.headless", "true");
		InetAddress ia = InetAddress.getByName(address);
		cmdSocket = new ServerSocket();
		cmdSocket.setReuseAddress(true);
		cmdSocket.bind(new InetSocketAddress(ia, 10000));
		Thread t = new Thread() {
			@Override
			public void run() {
				serveCommands();
			}
		};
		t.setDaemon(true);
		t.start();
		http = HttpServer.create(new InetSocketAddress(ia, 80), 16);
		http.createContext("/", this::serveHttp);
		http.start();
		startFtp();
	}

	public void stop() {
		try { cmdSocket.close(); } catch (IOException e) { }
		http.stop(0);
		ftp.stop();
	}

	// TCP 10000: one command, one reply, then the connection closes.
	private void serveCommands() {
		while(!cmdSocket.isClosed()) {
			try (Socket s = cmdSocket.accept()) {
				byte [] buf = new byte[1024];
				int n = s.getInputStream().read(buf);
				if(n<=0) continue;
				OutputStream os = s.getOutputStream();
				os.write(command(new String(buf, 0, n).trim()).getBytes());
				os.flush();
			} catch (IOException e) {
				// closed by stop(), or the peer went away
			}
		}
	}

	String command(String cmd) {
		if(cmd.equals("WIFM")) return "ok\n"+mode+"\n";
		if(cmd.equals("SINF")) return "ok\n"+model+"\n";
		if(cmd.equals("PRST")) return "ok\n";
		return "err:unknown command\n";
	}

	private void serveHttp(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int status = HttpURLConnection.HTTP_OK;
		byte [] body;
		try {
			if(path.startsWith("/svdo/")) {
				String reply = svdo(path.substring(6));
				if(reply==null) { status = HttpURLConnection.HTTP_INTERNAL_ERROR; reply = "err:failed\n"; }
				body = reply.getBytes("UTF-8");
			} else if(path.startsWith("/thumb/fs/")) {
				body = thumb(local(path.substring(9)));
			} else if(path.startsWith("/fs/")) {
				body = Files.readAllBytes(local(path.substring(3)).toPath());
			} else {
				status = HttpURLConnection.HTTP_NOT_FOUND;
				body = "not found".getBytes();
			}
		} catch (IOException e) {
			status = HttpURLConnection.HTTP_NOT_FOUND;
			body = "not found".getBytes();
		}
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private File local(String path) {
		return new File(root, path);
	}

	// "/fs<path>" argument of a command, as a file of the folder.
	private File fsArg(String arg) throws IOException {
		if(!arg.startsWith("/fs/")) throw new IOException("not under /fs: "+arg);
		return local(arg.substring(3));
	}

	/** Answers "Name{arg,arg,...}"; null stands for an error status. */
	String svdo(String cmd) throws IOException {
		int open = cmd.indexOf('{');
		if((open==-1)||!cmd.endsWith("}")) return "err:syntax\n";
		String name = cmd.substring(0, open);
		String [] arg = cmd.substring(open+1, cmd.length()-1).split(",");
		if(name.equals("Firmware")) return "ok:"+firmware;
		if(name.equals("FSOpenDir")) return listFolder(fsArg(arg[0]));
		if(name.equals("DCreate")) {
			File f = fsArg(arg[0]);
			return (f.mkdirs()||f.isDirectory()) ? "ok\n" : "err:cannot create\n";
		}
		if(name.equals("DRemove")) {
			File f = fsArg(arg[0]);
			if(!f.exists()) return "err:not found\n";
			return remove(f) ? "ok\n" : "err:cannot remove\n";
		}
		if(name.equals("FCopy")) return fcopy(arg);
		if(name.equals("System")&&arg[0].equals("sync")) return "ok\n";
		if(name.equals("Socket")&&(arg.length==4)) return command(arg[3]);
		if(name.equals("Exec")&&(arg.length==2)&&arg[1].equals("/opt/bin/ptpcam -i")) {
			if(ptpCamera==null) return null;
			return "Camera information\n==================\nModel: "+ptpCamera+"\n";
		}
		return "err:unknown command\n";
	}

	private String listFolder(File dir) {
		File [] files = dir.listFiles();
		if(files==null) return "err:not a folder\n";
		Arrays.sort(files);
		SimpleDateFormat df = new SimpleDateFormat("yyyy MM dd HH mm ss");
		StringBuilder sb = new StringBuilder();
		for(File f : files) {
			sb.append(f.isDirectory() ? "D:" : "F:");
			sb.append(size(f.isDirectory() ? 0 : f.length())).append(':');
			sb.append(df.format(new Date(f.lastModified()))).append(':');
			sb.append(f.getName()).append('\n');
		}
		return sb.append("#\n").toString();
	}

	// Bytes below 1024, else one decimal with a K, M or G suffix.
	static String size(long n) {
		if(n<1024) return String.valueOf(n);
		String [] unit = {"K","M","G"};
		double v = n;
		int u = -1;
		while((v>=1024)&&(u<2)) { v /= 1024; u++; }
		return String.format("%.1f%s", v, unit[u]);
	}

	private boolean remove(File f) {
		File [] sub = f.listFiles();
		if(sub!=null)
			for(File s : sub)
				if(!remove(s)) return false;
		return f.delete();
	}

	// FCopy{submit,/fs<src>,/fs<dst>} starts a copy; FCopy{status} reports on it.
	private String fcopy(String [] arg) throws IOException {
		if(arg[0].equals("status")) {
			String state = copyState;
			if(state.equals("busy")) return "busy:1:"+(copyDone/1024)+":";
			return state+"\n";
		}
		if(!arg[0].equals("submit")||(arg.length!=3)) return "err:syntax\n";
		final File src = fsArg(arg[1]), dst = fsArg(arg[2]);
		if(!src.isFile()) return "err:not found\n";
		copyDone = 0;
		copyState = "busy";
		new Thread() {
			@Override
			public void run() {
				try (InputStream is = Files.newInputStream(src.toPath());
						OutputStream os = Files.newOutputStream(dst.toPath())) {
					byte [] buf = new byte[65536];
					int n;
					while((n = is.read(buf))>0) {
						os.write(buf, 0, n);
						copyDone += n;
					}
					copyState = "ok";
				} catch (IOException e) {
					copyState = "err:"+e.getMessage();
				}
			}
		}.start();
		return "ok\n";
	}

	// The EXIF thumbnail of a JPEG where it has one, else the image scaled to 160 pixels wide.
	private byte [] thumb(File f) throws IOException {
		byte [] jpg = Files.readAllBytes(f.toPath());
		// walk the segments before the image data; the thumbnail sits in APP1 (EXIF)
		int p = 2;
		while((p+4<=jpg.length)&&((jpg[p]&0xff)==0xff)&&((jpg[p+1]&0xff)!=0xda)) {
			int end = p+2+(((jpg[p+2]&0xff)<<8)|(jpg[p+3]&0xff));
			if((jpg[p+1]&0xff)==0xe1) {
				int st = find(jpg, 0xd8, p+4, end);
				int ed = (st==-1) ? -1 : find(jpg, 0xd9, st+2, end);
				if(ed!=-1) return Arrays.copyOfRange(jpg, st, ed+2);
			}
			p = end;
		}
		BufferedImage img = ImageIO.read(f);
		if(img==null) throw new IOException("not an image: "+f);
		int w = Math.min(160, img.getWidth());
		int h = Math.max(1, img.getHeight()*w/img.getWidth());
		BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = small.createGraphics();
		g.drawImage(img, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(small, "jpg", bos);
		return bos.toByteArray();
	}

	// Index of the marker 0xff,m in [from, to), or -1.
	private static int find(byte [] b, int m, int from, int to) {
		for(int i = from; (i<to-1)&&(i<b.length-1); i++)
			if(((b[i]&0xff)==0xff)&&((b[i+1]&0xff)==m)) return i;
		return -1;
	}

	private void startFtp() throws FtpException {
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress(address);
		lf.setPort(21);
		DataConnectionConfigurationFactory dc = new DataConnectionConfigurationFactory();
		dc.setPassiveAddress(address);
		dc.setPassivePorts("30000-30099");
		lf.setDataConnectionConfiguration(dc.createDataConnectionConfiguration());
		sf.addListener("default", lf.createListener());
		ConnectionConfigFactory cc = new ConnectionConfigFactory();
		cc.setAnonymousLoginEnabled(true);
		cc.setMaxLogins(100);
		cc.setMaxAnonymousLogins(100);
		sf.setConnectionConfig(cc.createConnectionConfig());
		UserManager um = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("anonymous");
		user.setHomeDirectory(root.getAbsolutePath());
		List<Authority> auth = new ArrayList<Authority>();
		auth.add(new WritePermission());
		auth.add(new ConcurrentLoginPermission(100, 100));
		user.setAuthorities(auth);
		um.save(user);
		sf.setUserManager(um);
		ftp = sf.createServer();
		ftp.start();
	}

}
