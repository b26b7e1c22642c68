/*
 * Finds devices on the phone's own IPv4 /24 subnet, lists them next to a local-files entry, and
 * opens a file or setting screen for the one picked. getNetworkInfo must succeed first, since it
 * fills local_ip and the ip1–ip3 octets that the scan threads, the handler and the add dialog all
 * read. autoScan splits hosts 1 to 253 over SearchiUSBcam threads, which write results into the
 * shared static arrays iusb_info and iusb_ver and post a "scaned" message per host to
 * MasterHandler; on the UI thread the handler appends found devices to iusb_list and refreshes
 * iUSBAdapter. Picking a WD603 entry whose firmware is below the minimum version pair offers an
 * update: three asset files go up by FTP and a reboot is requested through the HTTP svdo endpoint.
 * Progress and results come back through the same handler.
 */
package com.jalmelix.iusbcam_11;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class MainActivity extends ListActivity {
	private ConnectivityManager mConnectivityManager=null;
    private NetworkInfo mActiveNetInfo = null;	
	/**
	 * Each entry is "MODEL,caption", with a five-character model code or "LOCAL" before the comma;
	 * the adapter cuts the first six characters to get the caption, which for devices is the IP
	 * text.
	 */
	private static ArrayList<String> iusb_list;
	/**
	 * Indexed by the last octet of a probed host; holds the device ID from checkiUSBport or one of
	 * its "er" codes. Worker threads write it and the handler reads it.
	 */
	private static String[] iusb_info = new String[256];
	/**
	 * Firmware version per last octet: the svdo reply text after "ok:", or null when the host is
	 * no device or gave no usable answer.
	 */
	public static String [] iusb_ver = new String[256];
	/**
	 * Set to 1 by the handler for each octet whose result it accepted. autoScan zeroes it for all
	 * 256 slots.
	 */
	static int [] scaned_ip = new int[256];
	static ProgressDialog pdiag;
	private static String local_ip = null;
	private static String ip1=null, ip2=null, ip3=null,ip4=null;
	/**
	 * scan_count counts accepted results and drives the scan progress bar. Threads set in_scan to
	 * 1 while probing, and autoScan reads it to see if a scan is running.
	 */
	private static int scan_count, in_scan;
	private static MasterHandler master_hdl;	
	static iUSBAdapter adapter;
	public static String latest_message;
	static final String [] models = {"iUSBport","iUSBport CAMERA", "iUSBport Mini", "iUSBport 2"};
	static final String [] model_strs = {"WD700","WD603", "WD100", "WD700"};
	/**
	 * The version check compares the major number first and looks at the second number only when
	 * the majors are equal.
	 */
	static final int iusbcam_m_ver = 34;				// Must >=
	static final int iusbcam_d_ver = 20130620;		// Must >=
	AssetManager Assets;
	/**
	 * IP text of the last clicked row. do_update sends its uploads and svdo commands to this
	 * address.
	 */
	public String operating_ip;
    long time_st;	
	
	// Stop any running scan and start a new scan of the local subnet.
	private void autoScan() {
		int i;
		// If still in scanning, abort them. 
		if(in_scan>0) {
			cancel_scan = 1;
			Log.d("autoScan()","Try to stop all running threads!");
			time_st = System.currentTimeMillis();
			while(System.currentTimeMillis()-time_st < 2000) {
				in_scan = 0;
				try { Thread.sleep(100, 0); } catch (InterruptedException e) {e.printStackTrace(); }
			}
			if(in_scan>0) Log.d("autoScan()","Warning! Cannot stop all threads!");
		}
		ProgressBar search_pb = (ProgressBar)this.findViewById(R.id.pB_hourglass);
		search_pb.setVisibility(View.VISIBLE);

		
		// Clear scan state and device IDs.
		for(i=0;i<256;i++) { scaned_ip[i]=0; iusb_info[i] = null; }
		// Clea iUSBport device list.
		iusb_list.clear();
		scan_count = 0;
		in_scan = 0;
		cancel_scan = 0;
		scan_gen++;	// threads and messages of an earlier scan are left out
		operating_ip = null;
		latest_message = "No Message";
		// The local-files row is always first. The adapter gives it the Android icon and hides its
		// setting button.
		iusb_list.add("LOCAL,"+getString(R.string.str_local_files)); 	
		// List in the data to screen.
		adapter.notifyDataSetChanged();		
		// Batches of 8 starting at 1, 9, …, 249 give 32 threads. For base 241, 249 < 255, so the
		// range is 241..248. For base 249, 257 is not below 255, so the last range is clipped to
		// 249..253, and 253 hosts are probed in all.
		int scan_base=1,base_max=8;
		while(scan_base<255) {
			if((scan_base+8)<255) new SearchiUSBcam(master_hdl, iusb_info, scan_base, scan_base+7).start();
			else new SearchiUSBcam(master_hdl, iusb_info, scan_base, 253).start();
			scan_base = scan_base + base_max;
		}
	}
	
    /**
     * Walks every interface and its addresses in enumeration order and returns the first
     * non-loopback address whose text has no ':' (IPv4). Returns null if there is none or the
     * enumeration throws.
     */
    private String getLocalIP(){
        Enumeration<NetworkInterface> mEnumeration;   
    	try
    	{
        	mEnumeration = NetworkInterface.getNetworkInterfaces();      	
    		for (;mEnumeration.hasMoreElements();)
    		{
    			NetworkInterface intf = mEnumeration.nextElement();
    			Enumeration<InetAddress> enumIPAddr = intf.getInetAddresses();
    			
    			for (;enumIPAddr.hasMoreElements();)
    			{
    			    // Get IP address of current station.
    				InetAddress inetAddress = enumIPAddr.nextElement();
    				if (!inetAddress.isLoopbackAddress())
    				{                      
                        String ip = inetAddress.getHostAddress();
                        // Only get IPv4 address.
                        if(ip.indexOf(':')==-1) return ip;
    				}
    			}
    		}
    	}
    	catch (SocketException err)
    	{
    		Log.e("getLocalIP():Error",err.toString());
    	}
    	return null;
    }	
	
	/**
	 * Each failure path stores its text in latest_message and returns null. With isShowErr it
	 * drops the cached dialog 4 so onCreateDialog builds it again with the new text.
	 */
	public String getNetworkInfo(boolean isShowErr) {
        mConnectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        mActiveNetInfo = mConnectivityManager.getActiveNetworkInfo();
        if(mActiveNetInfo == null) {
        	Log.d("MainActivity_onCreate()","Cannot get network info!");
    		latest_message = this.getString(R.string.str_err_no_wifi);
    		if(isShowErr) { removeDialog(4); showDialog(4); }	// made again with this message
    		return null;
        }
        // Get local IP information.
        local_ip = getLocalIP();
        if(local_ip == null) {
        	Log.d("MainActivity_onCreate()","Fail to get local IP address.");
    		latest_message = this.getString(R.string.str_err_no_ip);
    		if(isShowErr) { removeDialog(4); showDialog(4); }	// made again with this message
    		return null;
        } else {
        	// Check valid of IP address.
        	int len = local_ip.length();
        	ip1=null;ip2=null;ip3=null;ip4=null;
        	int posi=0,end=0;
        	end = local_ip.indexOf('.', posi);
        	if(end!=-1) {
        		ip1 = local_ip.substring(posi, end);
        		posi = end+1;
        		end = local_ip.indexOf('.' , posi);
            	if(end!=-1) {
            		ip2 = local_ip.substring(posi, end);
            		posi = end+1;
            		end = local_ip.indexOf('.' , posi);
            		if(end!=-1) {
            			ip3 = local_ip.substring(posi, end);
            			posi = end+1;
            			ip4 = local_ip.substring(posi);            			
            		}
            	}
        	}
        	if((ip1==null)||(ip2==null)||(ip3==null)) {
        		Log.d("MainActivity_onCreate()","Invalid IP addr: "+local_ip);
        		latest_message = this.getString(R.string.str_err_invalid_ip)+" ("+local_ip+")";
        		if(isShowErr) { removeDialog(4); showDialog(4); }	// made again with this message
        		return null;
        	}
        }
        return local_ip;
	}
	
	/**
	 * cancel_scan is read by the SearchiUSBcam threads. Only autoScan sets it back to 0, so a scan
	 * stopped by onPause runs again only after a menu rescan or a new onCreate.
	 */
	private int cancel_scan;
	/**
	 * Raised by each autoScan. Threads copy it when built, and the handler compares it with
	 * msg.arg1.
	 */
	private static int scan_gen;
	
	@Override
	protected void onPause() {
		super.onPause();
		// Running threads stop at their next host. Results already queued are still handled.
		cancel_scan = 1;
	    ProgressBar pb = (ProgressBar)this.findViewById(R.id.pB_hourglass);
		pb.setVisibility(View.INVISIBLE);			
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
        setupActionBar();		
        
		Assets = getAssets();	
		// Must exist before the adapter is set, because getCount reads it. master_hdl must exist
		// before autoScan hands it to the threads.
		iusb_list = new ArrayList<String>();

		// Create message hadler.
		master_hdl = new MasterHandler(this, this);
		
		iusb_list.clear();
		adapter = new iUSBAdapter(this);
		setListAdapter(adapter);
		if(getNetworkInfo(true)!=null) autoScan();
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem mi;		
		// The item IDs FIRST+0..FIRST+2 are the cases matched in onOptionsItemSelected: rescan,
		// about, add device.
		mi = menu.add(Menu.NONE, Menu.FIRST+0,1, this.getString(R.string.str_rescan)); 
		mi.setIcon(null); 	
		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		mi = menu.add(Menu.NONE, Menu.FIRST+1,1, this.getString(R.string.str_about)); 
		mi.setIcon(null); 	
		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, Menu.FIRST+2,1, this.getString(R.string.str_add_iusb)).setIcon(null); 			
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean  bval = true;
		Log.d("Menu-click:","Positin:"+item.getItemId());
		switch(item.getItemId()) {
		    case Menu.FIRST+0:
		    	if(getNetworkInfo(true)!=null) autoScan(); 
		    	break;
		    case Menu.FIRST+1:
		    	// Show about dialog.
		    	showDialog(1);
		    	break;
		    case Menu.FIRST+2:
		    	// Add a iUSBport to list.
		    	addiUSBport();
		    	break;
			case android.R.id.home:
				break;
		    default:
		    	bval = super.onOptionsItemSelected(item);
		}
		return bval;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
      // The row is a FrameLayout whose second child is the caption TextView, which holds the IP
      // text set by getView.
      TextView selected_ip = (TextView) ((FrameLayout) v).getChildAt(1);
      boolean need_update = false;
      
      operating_ip = (String)(selected_ip.getText());
      int posi = operating_ip.lastIndexOf('.');
      if(posi!=-1) {
    	  String last_str = operating_ip.substring(posi+1);
    	  int index, m_nbr, d_nbr; 
    	  String ver;
    	  try {
    		  index = Integer.parseInt(last_str);
    	  } catch (NumberFormatException e) {
    		  Log.d("onListItemClik()","Invalid IP address:"+selected_ip);
    		  return;
    	  }
    	  // Only iUSBport CAMERA firmware is version-checked.
    	  if((index>=0)&&(index<iusb_ver.length)&&iusb_list.get(position).indexOf("WD603")==0) {
    		  ver = iusb_ver[index];
    		  if(ver!=null) {
        		  try {
        			  // Expects the major number in the first two characters and an eight-digit
        			  // second number at characters 3..10. For example, major 33 is below 34, so
        			  // an update is offered whatever the second number is.
        			  m_nbr = Integer.parseInt(ver.substring(0,2));
        			  d_nbr = Integer.parseInt(ver.substring(3,11));
        		  } catch (NumberFormatException e) {
        			  Log.d("onListItemClik()","Invalid firmware version:"+ver);
        			  return;
        		  } 	
        		  if(m_nbr<iusbcam_m_ver) {
        	    	  Log.d("onClickItem()","Need update bacause:"+m_nbr+" < "+iusbcam_m_ver); 
        			  need_update = true;
        		  } else if((m_nbr==iusbcam_m_ver)&&(d_nbr<iusbcam_d_ver)) {
        	    	  Log.d("onClickItem()","Need update bacause:"+d_nbr+" < "+iusbcam_d_ver);     			  
        			  need_update = true;
        		  } else need_update = false;
    		  }
    	  }
      }
      
      // If this is an old version, do update.
      if(need_update) {
    	  showDialog(3);
    	  return ;        
      }      
      
      // No update needed, or no version known: open the file screen for this address.
      Intent fm = new Intent(this, FileActivity.class);
      Bundle bdl = new Bundle();
      bdl.putString("ip", (String)selected_ip.getText());
      fm.putExtras(bdl);
      MainActivity.this.startActivity(fm);
	}

	/**
	 * Dialog IDs: 1 about, 2 invalid IP entry, 3 update confirmation, 4 error with latest_message,
	 * 5 update finished. Android caches a dialog after its first build, so callers of 4 remove it
	 * first to get the current message.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == 1) {
			dialog = new AlertDialog.Builder(MainActivity.this)
					.setIcon(R.drawable.iusbport_icon_info).setTitle(
							R.string.str_about_title).setMessage(
							R.string.str_about_msg).setPositiveButton(
							R.string.str_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
		} else if(id == 2) {
			dialog = new AlertDialog.Builder(MainActivity.this)
					.setIcon(R.drawable.iusbport_icon_info).setTitle(
							R.string.str_error).setMessage(
							R.string.str_err_ip).setPositiveButton(
							R.string.str_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
		} else if(id == 3) {
			dialog = new AlertDialog.Builder(MainActivity.this)
					.setIcon(R.drawable.icon_question).setTitle(
							R.string.str_warning).setMessage(
							this.getString(R.string.str_confirm_update)).
							setNegativeButton(R.string.str_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.cancel();
							}}).
							setPositiveButton(R.string.str_do_update,
							new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										// do update.
										do_update();
							}}).
							create();
		} else if(id == 4) {
			dialog = new AlertDialog.Builder(MainActivity.this)
					.setIcon(R.drawable.icon_question).setTitle(
							R.string.str_error).setMessage(
							latest_message).
							setPositiveButton(R.string.str_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.cancel();
							}}).
							create();
		} else if(id == 5) {
			dialog = new AlertDialog.Builder(MainActivity.this)
					.setIcon(R.drawable.iusbport_icon_info).setTitle(
							R.string.str_warning).setMessage(R.string.str_update_ok).setPositiveButton(
							R.string.str_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									 // Must to leave now so the new version can run properly.
									 MainActivity.this.finish();
									 // Finishing alone would leave the process and its static
									 // lists alive, so the process is ended too.
									 System.exit(0);
							}}).
							create();					
		}
		return dialog;
	}
	
	/**
	 * Holds the activity only weakly, so messages still queued after it is gone do not keep it in
	 * memory.
	 */
	static class MasterHandler extends Handler {
		private Context master;
		WeakReference<MainActivity> mact;
		public MasterHandler(Context context, MainActivity activity) {
			super();
			master = context;
			mact = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			int state = 0;
			MainActivity act = mact.get();
			super.handleMessage(msg);
			// First check if any error happened.
			String message = msg.getData().getString("error");
			if(message!=null) {
				if(pdiag!=null) pdiag.dismiss();
				latest_message = message;
				act.removeDialog(4);	// made again with this message
				act.showDialog(4);
				return ;
			}
			int posi = msg.getData().getInt("upload");
			if(posi!=0) {
				pdiag.setProgress(posi);
				return ;
			}
			// Check if firmware update successfully.
			state = msg.getData().getInt("updateok");
			if(state==1) {
				pdiag.dismiss();
				act.showDialog(5);
				return ;				
			}
			// Get message from worker threads.
			state =  msg.getData().getInt("scaned");
			// Only results from the current scan are accepted, since arg1 carries the thread's
			// generation. Stale or out-of-range results are logged and not counted, but the
			// progress bar is still refreshed.
			if((state>0)&&(state<255)&&(msg.arg1==scan_gen)) {
				scaned_ip[state]=1;			
				// if device is aUSBport, then add it to list.				
				if((iusb_info[state]!=null)&&(iusb_info[state].indexOf("er")==-1)) {
					posi = local_ip.lastIndexOf('.');
					String ip_hdr;
					if(posi>0) ip_hdr = local_ip.substring(0,posi);
					else ip_hdr = "";
					iusb_list.add(iusb_info[state]+","+ip_hdr+"."+state); 	
					// List in the data to screen.
					adapter.notifyDataSetChanged();
				}
				scan_count++;
			} else {
				Log.d("handleMessage()","Invalid Message:"+state);
			}
			Log.d("MasterHandler()","Scaned "+scan_count+" stations.");
			ProgressBar pb = (ProgressBar)act.findViewById(R.id.pB_scan);
			pb.setProgress(scan_count);
		    // Close hourglass if necessary.
			if(scan_count>=250) {
				    ProgressBar search_pb = (ProgressBar)act.findViewById(R.id.pB_hourglass);
				    search_pb.setVisibility(View.INVISIBLE);				
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		boolean rval = false;
		// Back ends the whole process instead of popping the activity. Any other key is left
		// unhandled by returning false.
		if(keyCode==KeyEvent.KEYCODE_BACK) {
			this.finish();
			System.exit(0);
			rval = true;
		} 
		return rval;
	}	
	
	class SearchiUSBcam extends Thread {
		private Handler hdl;
		private int start_ip;
		private int end_ip;
		private String [] device_info;
		/**
		 * Copied when the thread is built, after autoScan raised scan_gen. A newer scan changes
		 * scan_gen, and this thread then stops at its next host.
		 */
		private int gen = scan_gen;
		
		public SearchiUSBcam(Handler handler,String []info,int start_ip,int end_ip) {
			super();
			hdl = handler;
			device_info = info;
			this.start_ip = start_ip;
			this.end_ip = end_ip;
		}

		// Return device ID, such as 'WD100', if return "er0", it means no response.
		private String checkiUSBport(String ip_addr) {
			String ostr = null, res;
			int posi,end;
			WD700Command iusb;
			iusb = new WD700Command(ip_addr, 1000);
			if(iusb.error<0) {
				iusb.Close();
				return "er0";
			}
        	ostr = iusb.Execute("WIFM");
        	iusb.Close();
			if((iusb.error<0)||(ostr==null)) return "er1";
			// If output will not contains 'Adhoc' or 'Infra', it means it is not in
			// station mode.
			if((ostr.indexOf("Adhoc")==-1)&&(ostr.indexOf("Infra")==-1)) return "er2";
			// Now we can send 'SINF' to get device ID.
			iusb = new WD700Command(ip_addr,1000);
			if(iusb.error<0) {
				iusb.Close();
				return "WD700";
			}
        	ostr = iusb.Execute("SINF");
        	iusb.Close();
			if((iusb.error<0)||(ostr==null)) return "WD700";
			// Get device ID from 2nd line.
			posi = ostr.indexOf('\n');
			if(posi==-1) return "WD700";
			end = ostr.indexOf('\n',posi+1);
			if(end==-1) return "WD700";
		    res = ostr.substring(posi+1, end);
			return res;
		}
		
		@Override
		public void run() {
			Bundle bdl = new Bundle();
			for(int i=start_ip;i<=end_ip;i++)  {
				if((cancel_scan==1)||(gen!=scan_gen)) break;
				in_scan = 1;
				String dev_ip = ip1+"."+ip2+"."+ip3+"."+i;
				String dev_id = checkiUSBport(dev_ip);
				// The result is stored before the message is sent, so the handler can already read
				// it.
				device_info[i] = dev_id; 
				// If found a device, get its version.
				if(dev_id.indexOf("er")==-1) {
					// Only devices are asked for their firmware version, through a blocking HTTP
					// call on this worker thread.
					String result = MainActivity.this.executeSvdo(dev_ip, "Firmware{version,local}");
					if(result==null) iusb_ver[i] = null;
					else {
       					if(result.indexOf("ok:")==0) {
       						iusb_ver[i] = result.substring(3);
       						Log.d("checkiUSBport()","Firmawre["+i+"]:"+iusb_ver[i]);
       					} else iusb_ver[i] = null;
					}
				} else iusb_ver[i] = null;
				// Now send message to master.
				Message msg = hdl.obtainMessage();
				bdl = new Bundle();	// one per message: the handler may read it after the next probe
				bdl.putInt("scaned", i);				
				msg.setData(bdl);
				msg.arg1 = gen;
				hdl.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Rows come straight from the static iusb_list. The row icon follows the model code in the
	 * entry, and getItem and getItemId just return the position.
	 */
	public class iUSBAdapter extends BaseAdapter {
		private Context cont;
		private LayoutInflater mInflater;
		private Bitmap icon603,icon700,iconLoc,icon100;
		int len,posi,end;
		// constructor
		public iUSBAdapter(Context context) {
			cont = context;
			mInflater = LayoutInflater.from(context);
			icon603 = BitmapFactory.decodeResource(context.getResources(), R.drawable.iusbport_cam_icon);
			icon700 = BitmapFactory.decodeResource(context.getResources(), R.drawable.iusbport_icon);
			icon100 = BitmapFactory.decodeResource(context.getResources(), R.drawable.iusbport_mini_icon);
			iconLoc = BitmapFactory.decodeResource(context.getResources(), R.drawable.android_icon_128);
		}
		@Override
		public int getCount() {
			return MainActivity.iusb_list.size();
		}
		
		@Override
		public Object getItem(int position) {
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		

		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;		
			// When convertView is not null, we can reuse it directly, there is no need
			// to reinflate it. We only inflate a new View when the convertView supplied
			// by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.listview_item, null);
				// Creates a ViewHolder and store references to the children views.
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.item_caption);
				holder.icon = (ImageView) convertView.findViewById(R.id.item_icon);
				holder.setting = (ImageButton) convertView.findViewById(R.id.iB_setting);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A recycled row may have had its setting button hidden.
			holder.setting.setVisibility(View.VISIBLE);
			String product = MainActivity.iusb_list.get(position).substring(6);			
			// Checks run in order WD603, WD100, WD700. Anything else, including the LOCAL row,
			// gets the Android icon and a hidden setting button.
			if(MainActivity.iusb_list.get(position).indexOf("WD603")!=-1) {
				holder.text.setText(product);
				holder.icon.setImageBitmap(icon603);
			} else if(MainActivity.iusb_list.get(position).indexOf("WD100")!=-1) {
				holder.text.setText(product);
				holder.icon.setImageBitmap(icon100);				
			} else if(MainActivity.iusb_list.get(position).indexOf("WD700")!=-1) {
				holder.text.setText(product);
				holder.icon.setImageBitmap(icon700);				
			} else {
				holder.text.setText(product);
				holder.icon.setImageBitmap(iconLoc);
				holder.setting.setVisibility(View.INVISIBLE);
			}
			// A new listener is set on every bind, because a recycled row may have shown another
			// position before.
			holder.setting.setOnClickListener(new settingListener(position));
			return convertView;
		}

		class settingListener implements View.OnClickListener {
			int position;
			settingListener(int position) {
				this.position = position;
			}
			
			@Override
			public void onClick(View v) {
				// Reads the IP from the caption next to the button in the same row frame and opens
				// the setting screen with it as the "ip" extra.
				TextView selected_ip = (TextView) ((FrameLayout) v.getParent()).getChildAt(1);
				String ip = (String)selected_ip.getText();
				Log.d("settingListener()","Click:"+this.position+" ,IP:"+ip);
				Intent fm = new Intent(MainActivity.this, SettingActivity.class);
				Bundle bdl = new Bundle();
				bdl.putString("ip", ip);
				fm.putExtras(bdl);
				MainActivity.this.startActivity(fm);
			}
			
		}
		
		class ViewHolder {
			TextView text;
			ImageView icon;
			ImageButton setting;
		}
				
	}
	
	/**
	 * The handler tells messages apart by which key the one-entry bundle holds.
	 */
	public void sendMsgInt(Handler hdl, String name,int val) {
		Bundle bdl = new Bundle();
		Message msg = hdl.obtainMessage();
		bdl.putInt(name, val);
		msg.setData(bdl);
		hdl.sendMessage(msg);
	}	
	
    private void do_update() {
        pdiag = new ProgressDialog(this);
        pdiag.setIconAttribute(android.R.attr.alertDialogIcon);
        pdiag.setTitle(R.string.str_uploading);
        pdiag.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pdiag.setMessage(this.getResources().getString(R.string.str_xfer_firmware));
        pdiag.setIndeterminate(false);
        // Not cancelable; only an "updateok" or "error" message dismisses it.
        pdiag.setCancelable(false);
        pdiag.show();
        new Thread() {

			// The stream's available() count is the total size for the progress bar. Any FTP or
			// I/O exception in the connect-to-upload sequence makes it return false, and the
			// stream is closed on both paths.
			private boolean uploadAssetsFile(String assets_file, String ip,String dst_folder, String dst_file) {
				InputStream is;
				int error = 0;
				try {
					is = Assets.open(assets_file);
				} catch (IOException e) {
					Log.d("uploadAssetsFile()","File not found:"+assets_file);
					return false;
				}
				try {
					read_max = is.available();
				} catch (IOException e1) {
					e1.printStackTrace();	
					Log.d("uploadAssetsFile()","Cannot get file size:"+assets_file);
					return false;
				}
				pdiag.setMax(read_max);
				FTPClient ftpcli = new FTPClient();
				try {
					ftpcli.connect(ip);
					ftpcli.login("anonymous","jdoe");
					ftpcli.setType(FTPClient.TYPE_BINARY);
					ftpcli.changeDirectory(dst_folder);
					ftpcli.upload(dst_file, is,0,0,new MyTransferListener());
				} catch (IllegalStateException e) {
					error = -1;
					e.printStackTrace(); Log.d("uploadAssetsFile()","IllegalStateException! "+assets_file);
				} catch (IOException e) {
					error = -1;
					e.printStackTrace(); Log.d("pasteFile()","IOException! "+assets_file);
				} catch (FTPIllegalReplyException e) {
					error = -1;
					e.printStackTrace(); Log.d("pasteFile()","FTPIllegalReplyException! "+assets_file);
				} catch (FTPException e) {
					error = -1;
					e.printStackTrace(); Log.d("pasteFile()","FTPException! "+assets_file);
				} catch (FTPAbortedException e) {
					error = -1;
					e.printStackTrace(); Log.d("pasteFile()","FTPAbortedException! "+assets_file);
				} catch (FTPDataTransferException e) {
					error = -1;
					e.printStackTrace(); Log.d("pasteFile()","FTPDataTransferException! "+assets_file);
				}
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}				
				if(error==-1) {
					Log.d("pasteFile()","Fail to perform FTP operating!");
					return false;
				}
				return true;
			}
			
			// started() resets the counters. transferred() sends at most one progress message per
			// 500 ms, clamped to read_max, e.g. read_max 1000 and read_count 1200 send 1000.
			class MyTransferListener implements FTPDataTransferListener {

				@Override
				public void started() {
					// Transfer started
					read_count = 0;
					st = System.currentTimeMillis();
					et = System.currentTimeMillis();
				}

				@Override
				public void transferred(int length) {
					// Yet other length bytes has been transferred since the last time this
					// method was called
					read_count = read_count + length;
					if((System.currentTimeMillis()-et)>500) {
						et = System.currentTimeMillis();
						if(read_count<=read_max) sendMsgInt(master_hdl,"upload",read_count);
						else sendMsgInt(master_hdl,"upload",read_max);
					}
				}

				@Override
				public void completed() {
				}

				@Override
				public void aborted() {
				}

				@Override
				public void failed() {
				}

			}	
			
	        // Shared by uploadAssetsFile and the listener for the file being sent. They are reset
	        // per file through setMax and started().
	        int read_max,read_count;
	        long st,et;
			@Override
			public void run() {
				boolean res;
				// Create /C/.update on the device.
				String result = MainActivity.this.executeSvdo(operating_ip, "DCreate{/fs/C/.update/}");
				if(result!=null) {
					if(result.indexOf("ok")!=0) Log.d("do_update()","Fail to create /C/.update!");  						
				} else Log.d("do_update()","Fail to create /C/.update!");  
				// iusbportcamera.sef
				res = uploadAssetsFile("iusbportcamera.sef", operating_ip, "/C/.update/", "iusbportcamera.sef");
				if(res==false) {
					Log.d("do_update()","Fail to transfer iusbportcamera.sef to iUSBport CAMERA! ");  
					sendMsgString(master_hdl,"error","Fail to transfer firmware to iUSBport CAMERA! (Stage 1)");   
					return;
				}				
				res = uploadAssetsFile("iusbportautoupdate", operating_ip, "/C/.update/", "iusbportautoupdate");
				if(res==false) {
					Log.d("do_update()","Fail to transfer iusbportautoupdate to iUSBport CAMERA!");  
					sendMsgString(master_hdl,"error","Fail to transfer firmware to iUSBport CAMERA! (Stage 2)");   
					return;
				}
				res = uploadAssetsFile("__sanhotest__.sh", operating_ip, "/C/", "__sanhotest__.sh");				
				if(res==false) {
					Log.d("do_update()","Fail to transfer iusbportautoupdate to iUSBport CAMERA!");  
					sendMsgString(master_hdl,"error","Fail to transfer firmware to iUSBport CAMERA! (Stage 3)");   
					return;
				}
				// Now reboot iUSBport.
				result = executeSvdo(operating_ip, "Socket{text/plain,127.0.0.1,10000,PRST}");
				if((result!=null)&&(result.indexOf("ok")==0)) {
					 sendMsgInt(master_hdl,"updateok",1);
				}
				else
					sendMsgString(master_hdl,"error","Fail reboot iUSBport CAMERA wirelessly! Please reboot the iUSBport!");					
			}
        }.start();
    }	
    
	public void sendMsgString(Handler hdl, String name,String val) {
		Bundle bdl = new Bundle();
		Message msg = hdl.obtainMessage();
		bdl.putString(name, val);
		msg.setData(bdl);
		hdl.sendMessage(msg);
	}	
	
	/**
	 * The command is URI-encoded into the path, e.g. "DCreate{/fs/C/.update/}" goes after
	 * "/svdo/". It returns the body only for status 200 and null for other statuses or exceptions.
	 * It blocks, and it is called only from worker threads.
	 */
	public String executeSvdo(String ip_addr,String command) {
		String res_string;
		String url = "http://"+ip_addr+"/svdo/"+Uri.encode(command);
		HttpGet getRequest = new HttpGet(url);
		HttpResponse response;
		try {
			response = new DefaultHttpClient().execute(getRequest);
			if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK) {
				// Get the response content if any.
				res_string = EntityUtils.toString(response.getEntity());
				return res_string;
			}
						
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		return null;
	}    
	
	
	public void addiUSBport() {
		// Pop up a window for user to add the new station.
		LayoutInflater inflater = LayoutInflater.from(this);
		View entryView = inflater.inflate(R.layout.activity_add_iusb,null);	// add layout.
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		if(entryView!=null) adb.setView(entryView);
		adb.create();
		// The dialog is shown before its views are looked up, since findViewById on an AlertDialog
		// finds views only after its content is set up.
		AlertDialog ad = adb.show();		
		// Setup adaptor for spinner.
		ArrayAdapter<String> adp1 = new ArrayAdapter<String>(ad.getContext(), android.R.layout.simple_spinner_item, models);
		adp1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner sp = (Spinner)ad.findViewById(R.id.sP_main_model);
		if(sp!=null) {
			sp.setAdapter(adp1);
			// Setup buttons.
			Button b = (Button)ad.findViewById(R.id.b_main_add);
			if(b!=null) {
				b.setOnClickListener(new addNew(ad));
			}
			EditText et = (EditText)ad.findViewById(R.id.eT_main_ip);
			if(et!=null) {
				// Pre-filled with the local prefix, e.g. "192.168.1.", so the user only types the
				// last octet.
				et.setText(ip1+"."+ip2+"."+ip3+"."); 
			}			
		} 
	}
	
	class addNew implements View.OnClickListener {
		AlertDialog dialog;
		
		public addNew(AlertDialog dialog) {
			super();
			this.dialog = dialog;
		}
		
		@Override
		public void onClick(View v) {
			int posi,end,model_index;
			String ip=null,i1=null,i2=null,i3=null,i4=null;
			// First check if all IP are same as local segment.
			Spinner sp = (Spinner)dialog.findViewById(R.id.sP_main_model); 
			if(sp!=null) {
				model_index = sp.getSelectedItemPosition();
			} else model_index=0;
			EditText et = (EditText)dialog.findViewById(R.id.eT_main_ip);
			if(et!=null) {
				ip = et.getText().toString();
			}
			if(ip==null) { 
				showDialog(2);
				return ;
			}
        	end = ip.indexOf('.');
        	if(end!=-1) {
        		i1 = ip.substring(0, end);
        		posi = end+1;
        		end = ip.indexOf('.' , posi);
            	if(end!=-1) {
            		i2 = ip.substring(posi, end);
            		posi = end+1;
            		end = ip.indexOf('.' , posi);
            		if(end!=-1) {
            			i3 = ip.substring(posi, end);
            			posi = end+1;
            			i4 = ip.substring(posi);      
            			// Check IP is valid or not.
            			ip = i1+i2+i3+i4;
            		    try {
            			    Integer.parseInt(i4);
            			    Long.parseLong(ip);
            		    } catch (NumberFormatException nfe) {
            		    	showDialog(2);
        					return ;
            		    }   
            		} else {	// Invalid IP address>
            			showDialog(2);
        				return ;            			
            		}
            	} else {
        			showDialog(2);
    				return ;
            	}
        	} else {
        		showDialog(2);
				return ;            			
        	}
        	// Here input IP address is valid, now check if they are in same segment.
        	if(!(i1.equals(ip1) && i2.equals(ip2) && i3.equals(ip3))) {
    			showDialog(2);
				return ;            				        		
        	}
			iusb_list.add(model_strs[model_index]+","+ip1+"."+ip2+"."+ip3+"."+i4); 	
			// List in the data to screen.
			adapter.notifyDataSetChanged();        	
			dialog.dismiss();
		}
		
	}
	
}
