/*
 * Browses and manages files in two stores: a remote device reached over HTTP at ip_addr as storage
 * index 0 (with FTP for uploads), and local storage as index 1. Each folder shows as a list or a
 * grid, with selection, copy and paste, delete, new folder, open-in-another-app and an in-app
 * image viewer with swipe navigation. Folder contents live in the parallel lists file_name,
 * file_size, file_date and file_info, which worker threads clear and refill before posting to
 * MasterHandler, the only place where results reach the UI thread. Workers report through Bundle
 * keys: "updateUI" with a small code, "error" with a string id, "openFile" with a cache name and
 * "pdiag.*" with progress text, and the handler's switch picks the next step, which is how the
 * thumbnail loop and the preview-then-image chain advance. Flags such as inOpening, cancelOpening,
 * prefetch_task and last_err are plain fields polled across threads, so the order in which they
 * are set and cleared carries the protocol between them.
 */
package com.jalmelix.iusbcam_11;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Stack;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class FileActivity extends Activity {

    /**
     * Colon-separated extension lists searched with indexOf in FileType.getIntentType, so any
     * substring of a list counts as a hit: "PEG" is found inside "JPEG", and an empty type is
     * found at index 0 of typeText.
     */
    private static final String typeVideo	= "3GP:ASF:AVI:M4V:MOV:MPG:MPEG:RMV:RMVB:WMV:MP4:MID";
    private static final String typeImage	= "JPG:PNG:GIF:TIF:BMP:JPEG";
    private static final String typeAudio	= "MP3:M4A:WAV:WMA:RM:OGG";
    private static final String typeText	= "TXT:CONF:LOG:INF:H:CPP";
    private static final String typeWord	= "DOC:DOCX:RTF";
	
	/**
	 * Holds the ten items created by onCreateOptionsMenu, ids 1 to 10 in order; updateMenu does
	 * nothing until every slot is filled.
	 */
	private MenuItem mi[]	= new MenuItem[10];
	private float scrn_density;
	GestureOverlayView gov_layer;
	Bitmap currentPreview;
	/**
	 * inOpening is true while a file is being fetched for opening, cancelOpening asks a running
	 * prefetchFile to stop after its current block, and inBrowser is true while the full-screen
	 * image viewer replaces the file list.
	 */
	public	 boolean  inOpening;
	public	 boolean  cancelOpening;
	public	 boolean  inBrowser;
	/**
	 * Direction of the last image switch, true for next; handler case 7 uses it to fetch the
	 * preview of the following or the preceding image, and a change of direction discards
	 * nextPreview.
	 */
	public	 boolean  isNextReq;
	String	 nextName;
	ProgressDialog pdiag;
	private	 String	 ext_sd_path;
	private	 String	  int_sd_path;
	private	 int scrn_width,scrn_height,scrn_dpi;
	private	 int edit_mode,view_style;
	public	 FileAdapter list_adp;
	public	 iconFileAdapter icon_adp;
	/**
	 * Parallel lists with one entry per row of the current folder, filled by the fetch threads.
	 * file_info is a two-character code: first char 'D' folder, 'F' file or 'M' camera entry,
	 * second char '1' when the row is selected, else '0'. file_size holds a byte count as decimal
	 * text.
	 */
	public	 ArrayList<String> file_name = new ArrayList<String>();
	public	 ArrayList<String> file_size = new ArrayList<String>();
	public	 ArrayList<String> file_date = new ArrayList<String>();
	public	 ArrayList<String> file_info = new ArrayList<String>();
	/**
	 * Clipboard filled by copySelected: folder names carry a leading space as a marker, and
	 * filesz_copied keeps the matching size at the same index. pasteCopied reuses both as its work
	 * list while descending into folders.
	 */
	public	 ArrayList<String> file_copied = new ArrayList<String>();
	public	 ArrayList<String> filesz_copied = new ArrayList<String>();
	/**
	 * Full paths of the rows chosen for deletion, handed to the removal thread by removeSelected.
	 */
	public	 ArrayList<String> file_selected = new ArrayList<String>();
	/**
	 * Row indices, as text, of the folders entered: pushed when a folder is opened and popped when
	 * going up, so last_folder_index can scroll the parent back to the row that was opened.
	 */
	public	 Stack<String> last_position = new Stack<String>();
	/**
	 * Hand-off slot: the preview fetch threads store a decoded bitmap here, and the handler moves
	 * it into currentPreview or nextPreview.
	 */
	public	 Bitmap last_preview	= null;
    /**
     * Thumbnail work queues, pushed by the adapters' getView for JPG rows and popped one entry at
     * a time by fetchSysThumb or fetchiUSBThumb. For each view style the position, view and name
     * stacks are pushed and popped together, so their tops describe the same row; being stacks,
     * the rows drawn most recently are served first.
     */
    public	 Stack<String> thumb_task_list = new Stack<String>();
    public	 Stack<String> thumb_task_icon = new Stack<String>();
    public	 Stack<View> thumb_view_list = new Stack<View>();
    public	 Stack<View> thumb_view_icon = new Stack<View>();
    public	 Stack<String> thumb_name_list = new Stack<String>();
    public	 Stack<String> thumb_name_icon = new Stack<String>();
    /**
     * 0 while onCreate runs, 1 once setup has finished.
     */
    public	 int init_fin;
    /**
     * thumb_thread_alive is 1 while a chain of thumbnail threads runs, so updateFileList starts no
     * second chain; it drops back to 0 when a thread finds the active store has changed.
     */
    public	 int thumb_thread_alive,thumb_cancel_update;
    /**
     * Result of one thumbnail fetch: the worker thread records the bitmap, the row name and the
     * target view here, and updateThumb applies them on the UI thread only if the view still shows
     * that name.
     */
    public	 Bitmap thumb_bmp_update_list,thumb_bmp_update_icon;
    public	 String thumb_name_update_list,thumb_name_update_icon;
    public	 View thumb_view_update_list,thumb_view_update_icon;	// for Ui update only
    /**
     * Local virtual root: storage1_root_path and storage1_root_title are parallel lists built by
     * generateSysRoot, each path ending in '/'. At local path "/" the rows are these titles, and
     * getSelectItemName maps a title back to its path.
     */
    public	 ArrayList<String> storage1_root_path = new ArrayList<String>();
    public	 ArrayList<String> storage1_root_title = new ArrayList<String>();
    public	 ArrayList<String> storage0_root_path = new ArrayList<String>();
    public	 ArrayList<String> storage0_root_title = new ArrayList<String>();
	/**
	 * Current folder of each store, index 0 remote and 1 local; each starts at "/", and the paths
	 * set through getSelectItemName end with '/', so a file's full path is the folder plus the
	 * name.
	 */
	public	 String[] storage_path = new String[2];
	/**
	 * storage_index picks the active store; the copied and pasted indices record the clipboard's
	 * source and target store, so pasteCopied can choose the transfer method.
	 */
	public	 int storage_index;
	int storage_index_copied,storage_index_pasted;
	public	 emptyAdapter empty_adp = new emptyAdapter();
	/**
	 * prefetch_task is 1 while prefetchFile downloads, and waitPrefetch waits for it to return to
	 * 0. last_err doubles as a completion flag for folder fetches: it is set to 1 before a fetch
	 * starts, then to 0 on success or to a negative code on failure.
	 */
	public	 int prefetch_task,prefetch_cancel,last_err;
	/**
	 * Latest WebView load progress reported by the chrome client; 100 means no load is running, so
	 * displayiUSBFile calls stopLoading only for other values.
	 */
	public	 int wv_loading = 100;
	public	 String wv_name;
	/**
	 * wv_name and wv_size describe the image in the viewer, last_index is the row last clicked or
	 * switched to, and last_folder_index is the row the next list bind scrolls to.
	 */
	public	 int wv_size,last_index,last_folder_index;
	public	 String ip_addr,iusb_model;
	/**
	 * nextPreview is the preview of the neighbouring image in the travel direction, shown in
	 * iV_animation as it slides in; nextPreviewReady turns true when handler case 9 stores it.
	 */
	public	 boolean nextPreviewReady;
	Bitmap nextPreview;
	/**
	 * Source and target folders of the clipboard; pasteCopied refuses to paste when they are
	 * equal.
	 */
	String folder_copied,folder_pasted;
	public	 Context fm_cont;
	/**
	 * WebView scale seen at the start of the first swipe on a page. Every load progress event
	 * resets it to 0 so it is captured anew, and it is compared at gesture end so swipes while
	 * zoomed do not switch images.
	 */
	float	 wv_start_scale;
	
	/**
	 * Refreshes the cached screen metrics and sizes the WebView and the two preview image views to
	 * full width, centred vertically. On a 1080x1920 screen the WebView gets height 720 at top
	 * 600, and the preview views get height 810 at top 555.
	 */
	private void setupLayout(int layout) {
		
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		scrn_width	= metric.widthPixels;
		scrn_height	= metric.heightPixels;
		scrn_density	= metric.density;
		scrn_dpi		= metric.densityDpi;
		int y,h;
		h=scrn_width*2/3;
		y=(scrn_height-h)/2;
		scaleView(R.id.wV_file,0,y,scrn_width,h);
		Log.d("setupLayout()","Main Image: Y="+y+", H="+h);
		h=scrn_width*3/4;
		y=(scrn_height-h)/2;
		scaleView(R.id.iV_preview,0,y,scrn_width,h);
		scaleView(R.id.iV_animation,0,y,scrn_width,h);
		Log.d("setupLayout()","Preview Image: Y="+y+", H="+h);
		
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Flags are reset before anything can start a fetch, since the handler and the worker
		// threads read them.
		init_fin	=0;
		fm_cont	=this;
		inOpening	=false;
		cancelOpening	=false;
		inBrowser	=false;
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_file);
		// The handler must exist before openStorageFolder below, because the fetch thread posts
		// its progress and completion to it.
		master_hdl	=new MasterHandler(this);
		setupActionBar();
		Intent it =getIntent();
		// The "ip" extra names the remote device; when it equals the local-files label the session
		// is local only, starting on store 1 with the store toggle disabled by updateMenu.
		ip_addr=it.getStringExtra("ip");
		
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		scrn_width	= metric.widthPixels;
		scrn_height	= metric.heightPixels;
		scrn_density	= metric.density;
		scrn_dpi		= metric.densityDpi;
		Log.d("onCreate()","W/H/Den/Dpi:"+scrn_width+"/"+scrn_height+"/"+scrn_density+"/"+scrn_dpi);
		setupBrowser();
		setupLayout(0);
		nextPreview=null;
		nextPreviewReady=false;
		isNextReq=true;
		nextName=null;
		currentPreview=null;
		storage_path[0]="/";
		storage_path[1]="/";
		if(ip_addr.equals(getString(R.string.str_local_files)))
			storage_index=1;
		else
			storage_index=0;
		view_style=0;
		edit_mode=0;
		thumb_task_list.clear();
		thumb_task_icon.clear();
		thumb_view_list.clear();
		thumb_view_icon.clear();
		thumb_name_list.clear();
		thumb_name_icon.clear();
		thumb_view_update_list	= null;
		thumb_bmp_update_list	= null;
		thumb_view_update_icon	= null;
		thumb_bmp_update_icon	= null;
		thumb_thread_alive	= 0;
		thumb_cancel_update	= 0;
		file_copied.clear();
		filesz_copied.clear();
		last_err			= 0;
		prefetch_task	= 0;
		prefetch_cancel	= 0;
		// The options menu does not exist yet, so this call returns at once; the menu is brought
		// into line later, when the folder listing posts updateUI 2.
		updateMenu();
		last_position.clear();
		last_folder_index		= 0;
		iusb_model		= null;

		// The adapters are created before the first fetch because handler case 2 binds them as
		// soon as the listing arrives.
		list_adp	=new FileAdapter(FileActivity.this);
		icon_adp	=new iconFileAdapter(FileActivity.this);
		
		// Starts the asynchronous load of the chosen store's root; the rows appear when the fetch
		// thread posts updateUI 2.
		openStorageFolder(storage_index);
		init_fin	=1;
		
		
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayHomeAsUpEnabled(false);
	}
	
	/**
	 * Resizes the views for the new screen metrics and rebinds the list, which also recomputes the
	 * grid column count from the new width.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		
		super.onConfigurationChanged(newConfig);
		Log.d("onConfigurationChanged()","Got this event:"+newConfig.orientation);
		setupLayout(newConfig.orientation);
		updateFileList(fm_cont);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	
		// Item ids 1 to 10 go into mi[0] to mi[9] and are the case labels of
		// onOptionsItemSelected. All of them start disabled; updateMenu enables them to match the
		// current state.
		mi[0]=menu.add(Menu.NONE, 1, 1, getString(R.string.str_remote));
		mi[0].	setIcon(null);
		mi[0].	setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		mi[1]=menu.add(Menu.NONE, 2, 1, getString(R.string.str_edit));
		mi[1].	setIcon(null);
		mi[1].	setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		mi[2]=menu.add(Menu.NONE, 3, 1, getString(R.string.str_menu_copy));
		mi[2].	setIcon(null);
		mi[2].	setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		mi[3]=menu.add(Menu.NONE, 4, 1, getString(R.string.str_menu_paste));
		mi[3].	setIcon(null);
		mi[3].	setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		mi[4]=menu.add(Menu.NONE, 5, 1, getString(R.string.str_new_folder));
		mi[4].	setIcon(null);
		mi[5]=menu.add(Menu.NONE, 6, 1, getString(R.string.str_menu_delete));
		mi[5].	setIcon(null);
		mi[6]=menu.add(Menu.NONE, 7, 1, getString(R.string.str_menu_select_all));
		mi[6].	setIcon(null);
		mi[7]=menu.add(Menu.NONE, 8, 1, getString(R.string.str_menu_select_invert));
		mi[7].	setIcon(null);
		mi[8]=menu.add(Menu.NONE, 9, 1, getString(R.string.str_menu_refresh));
		mi[8].	setIcon(null);
		mi[9]=menu.add(Menu.NONE, 10, 1, getString(R.string.str_iconview));
		mi[9].	setIcon(null);
		
		for(int i=0;i<10;i++)
			mi[i].	setEnabled(false);
		
		return true;
		
	}
	
	public void updateMenu() {
	
		// Returns until all ten items exist, since the handler can call this before the menu is
		// created.
		int i;
		for(i=0;i<10;i++)
			if(mi[i]==null)
				return;
		
		// While the image viewer is shown, every action is disabled.
		if(inBrowser) {
			
			for(i=0;i<10;i++)
				mi[i].setEnabled(false);
			return;
			
		}
		
		// The store toggle's title names the store it switches to: the remote view offers local
		// and the local view offers remote.
		if(ip_addr.equals(getString(R.string.str_local_files))) {
			
			mi[0].setEnabled(false);
			mi[0].setTitle(R.string.str_remote);
			
		} else {
			
			mi[0].setEnabled(true);
			if(storage_index==0)
				mi[0].setTitle(R.string.str_local);
			else
				mi[0].setTitle(R.string.str_remote);
			
		}
		
		// Inside PTP folders refresh, paste, new folder and delete are all disabled, leaving the
		// device's PTP tree read-only here.
		if(isPTP())
			mi[8].	setEnabled(false);
		else
			mi[8].	setEnabled(true);
		
		if(view_style==0)
			mi[9].	setTitle(R.string.str_iconview);
		else
			mi[9].	setTitle(R.string.str_listview);
		mi[9].	setEnabled(true);
		
		if((file_copied.size()>0)&&!isPTP())
			mi[3].	setEnabled(true);
		else
			mi[3].	setEnabled(false);
		
		// New folder is refused at a store's root, the local virtual root included.
		if(storage_path[storage_index].equals("/")||isPTP())
			mi[4].	setEnabled(false);
		else
			mi[4].	setEnabled(true);
		
		// Outside edit mode the selection actions are off. In edit mode copy, delete and invert
		// need at least one selected row, while select all is always available.
		if(edit_mode==0) {
			
			mi[1].setTitle(R.string.str_edit);
			mi[1].setEnabled(true);
			mi[2].setEnabled(false);
			mi[5].setEnabled(false);
			mi[6].setEnabled(false);
			mi[7].setEnabled(false);
			
		} else {
			
			mi[1].setTitle(R.string.str_browse);
			mi[1].setEnabled(true);
			if(getSelectedCount()>0) {
				
				mi[2].	setEnabled(true);
				if(isPTP())
					mi[5].setEnabled(false);
				else
					mi[5].setEnabled(true);
				mi[7].	setEnabled(true);
				
			} else {
				
				mi[2].setEnabled(false);
				mi[5].setEnabled(false);
				mi[7].setEnabled(false);
				
			}
			mi[6].	setEnabled(true);
			
		}
		
	}
	
	public int getSelectedCount() {
		
		int i,d;
		// Counts the rows whose second file_info character is '1'.
		for(i=d=0;i<file_info.size();i++)
			if(file_info.get(i).charAt(1)=='1')
				d++;
		Log.d("getSelectedCount()","Selected item:"+d);
		return(d);
		
	}
	
	/**
	 * Clears the selection flag of every row while keeping its type character.
	 */
	public void clearSelected() {
		
		String sel_ch;
		int i;
		file_selected.	clear();
		for(i=0;i<file_info.size();i++) {
			
			sel_ch	=file_info.get(i);
			file_info.set(i,sel_ch.substring(0,1)+"0");
			
		}
		
	}
	
	public void selectAll() {
		
		String sel_str;
		int i;
		for(i=0;i<file_info.size();i++) {
			
			sel_str=file_info.get(i);
			// Every row is marked except dot-named folders such as ".." and camera entries.
			if((sel_str.charAt(0)=='D')&&(file_name.get(i).charAt(0)=='.'))
				continue;
			if(sel_str.charAt(0)=='M')
				continue;
			file_info.set(i,sel_str.substring(0,1)+"1");
			
		}
		
	}
	
	/**
	 * Flips the selection flag of each row, skipping the same rows selectAll skips.
	 */
	public void selectInvert() {
		
		String sel_str;
		int i;
		for(i=0;i<file_info.size();i++) {
			
			sel_str=file_info.get(i);
			if((sel_str.charAt(0)=='D')&&(file_name.get(i).charAt(0)=='.'))
				continue;
			if(sel_str.charAt(0)=='M')
				continue;
			if(sel_str.charAt(1)=='0')
				file_info.set(i,sel_str.substring(0,1)+"1");
			else
				file_info.set(i,sel_str.substring(0,1)+"0");
			
		}
		
	}
	
	/**
	 * Snapshots the selected rows of the current folder into the clipboard and returns how many
	 * were taken. The source folder and store are recorded and the paste target reset to none
	 * (-1). Camera entries are left out and folders get a leading space, so selecting folder
	 * "DCIM" and file "a.jpg" gives [" DCIM", "a.jpg"], with their sizes in filesz_copied.
	 */
	public int copySelected() {
		
		int i,d;
		String sel_str;
		
		file_copied.	clear();
		filesz_copied.	clear();
		folder_copied =storage_path[storage_index];
		storage_index_copied=storage_index;
		folder_pasted=	"";
		storage_index_pasted=-1;
		for(i=d=0;i<file_info.size();i++) {
			
			sel_str=file_info.get(i);
			if(sel_str.charAt(1)!='1')
				continue;
			if(sel_str.charAt(0)=='M')
				continue;
			if(sel_str.charAt(0)=='D')
				file_copied.add(" "+file_name.get(i));
			else
				file_copied.add(file_name.get(i));
			filesz_copied.add(file_size.get(i));
			d++;
			
		}
		
		return(d);
		
	}
	
	/**
	 * Collects the full paths of the selected rows and starts the removal thread for the active
	 * store, returning the count. That thread posts updateUI 6 to reload the folder, or an "error"
	 * message.
	 */
	public int removeSelected() {
		
		int i,d;
		String sel_str;
		
		file_selected.	clear();
		for(i=d=0;i<file_info.size();i++) {
			
			sel_str=file_info.get(i);
			if(sel_str.charAt(1)=='1') {
				
				file_selected.add(storage_path[storage_index]+file_name.get(i));
				d++;
				
			}
			
		}
		
		if(storage_index==0)
			new removeiUSBItems(master_hdl,file_selected).start();
		else if(storage_index==1)
			new removeLocalItems(master_hdl,file_selected).start();
		
		return(d);
		
	}
	
	/**
	 * Builds the local virtual root from three sources in order: the standard public folders under
	 * primary external storage that exist, then that storage's root, then the secondary storage
	 * path from Dev_MountInfo. "/" stands for an absent store and excludes it. Paths and titles
	 * are appended in pairs so index i of one list matches index i of the other, which
	 * fetechSysFolder relies on.
	 */
	public void generateSysRoot() {
		
		File file;
		String sdcardStat;
		sdcardStat = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(sdcardStat)){
			
			File sdcardDir = Environment.getExternalStorageDirectory();
			int_sd_path=sdcardDir.getPath();
			Log.d("Internal SD Path",int_sd_path);
			
		} else {
			
			int_sd_path="/";
			
		}
		
        Dev_MountInfo dev=Dev_MountInfo.getInstance();
        Dev_MountInfo.DevInfo info=dev.getExternalInfo();
        if(info!=null) {
            ext_sd_path=info.getPath();
			Log.d("External SD Path",ext_sd_path);
        }
        else {
			Log.d("External SD","Not Found!");
        	ext_sd_path="/";
		}

		storage1_root_path.	clear();
		storage1_root_title.	clear();
		if(!int_sd_path.equals("/")) {
			
			file=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			if (file.exists()) {
				
				storage1_root_path.	add(file.getPath()+"/");
				storage1_root_title.	add(getString(R.string.str_camera_roll));
				
			}
	
			file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			if(file.exists()) {
				
				storage1_root_path.	add(file.getPath()+"/");
				storage1_root_title.	add(getString(R.string.str_sys_downloads));
				
			}
	
			file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
			if(file.exists()) {
				
				storage1_root_path.	add(file.getPath()+"/");
				storage1_root_title.	add(getString(R.string.str_sys_movies));
				
			}
	
			file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
			if(file.exists()) {
				
				storage1_root_path.	add(file.getPath()+"/");
				storage1_root_title.	add(getString(R.string.str_sys_music));
				
			}
	
			file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			if (file.exists()) {
				
				storage1_root_path.	add(file.getPath()+"/");
				storage1_root_title.	add(getString(R.string.str_sys_pictures));
				
			}

		}
		if(!int_sd_path.equals("/")) {
			
			storage1_root_path.	add(int_sd_path+"/");
			storage1_root_title.	add(getString(R.string.str_int_sd_card));
			
		}
		if(!ext_sd_path.equals("/")) {
			
			storage1_root_path.	add(ext_sd_path+"/");
			storage1_root_title.	add(getString(R.string.str_ext_sd_card));
			
		}
		
	}
		
	/**
	 * True when path is one of the local shortcut roots; going up from such a folder returns to
	 * the virtual root "/" instead of its real parent.
	 */
	public boolean isSysRoot(String path) {
		
		int i;
		for(i=0;i<storage1_root_path.size();i++)
			if(storage1_root_path.get(i).equals(path))
				return true;
		
		return(false);
		
	}
	
	public boolean isiUSBRoot(String path) {
		
		int i;
		for(i=0;i<storage0_root_path.size();i++)
			if(storage0_root_path.get(i).equals(path))
				return true;
		
		return(false);
		
	}
	
	/**
	 * Asks the device for its info text and returns the second line, the text between the first
	 * and second '\n'; for "a\nb\nc" that is "b". A failed request or a missing line yields the
	 * fixed default model string. It does network I/O and is only called from fetechiUSBFolder's
	 * thread.
	 */
	public String getiUSBModel() {
		
		String devinfo = executeSvdo("Socket{text/plain,127.0.0.1,10000,SINF}");
		if(devinfo==null)
			return("WD700");

		int posi=devinfo.indexOf('\n');
		if(posi==-1)
			return("WD700");

		int end=devinfo.indexOf('\n',posi+1);
		if(end==-1)
			return("WD700");

		return(devinfo.substring(posi+1,end));
		
	}
	
	/**
	 * Shows an error dialog for a string resource id; its single button only closes the dialog. It
	 * must run on the UI thread, which is why workers send an "error" key to MasterHandler instead
	 * of calling it.
	 */
	public void showErrorMessage(int msg_id) {
		
		AlertDialog.Builder warn = new AlertDialog.Builder(FileActivity.this);
		warn.setIconAttribute(android.R.attr.alertDialogIcon);
		warn.setTitle(getString(R.string.str_error));
		warn.setMessage(getString(msg_id));
		warn.setCancelable(true);
		warn.create();
		warn.setPositiveButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface diaglog, int which) {

				diaglog.cancel();

			}

		});
		
		warn.show();
		return;
		
	}

	/**
	 * Runs a device command as an HTTP GET on /svdo/, with the command URL-encoded into the path.
	 * It returns the response body on status 200 and null on any other status or on a network
	 * error. The call blocks, and every caller in this class runs on a worker thread.
	 */
	public String executeSvdo(String command) {
		
		String url="http://"+ip_addr+"/svdo/"+Uri.encode(command);
		HttpGet	get =new HttpGet(url);
		
		try {
			
			HttpResponse resp=new DefaultHttpClient().execute(get);
			if(resp.getStatusLine().getStatusCode()!=HttpStatus.SC_OK)
				return(null);
			else
				return(EntityUtils.toString(resp.getEntity()));
			
		} catch (ClientProtocolException e) {
			
			return(null);
			
		} catch (IOException e) {
			
			return(null);
			
		}
		
	}

	/**
	 * Checks that the clipboard can go to the current folder, then copies it on a worker thread
	 * behind a progress dialog. The thread works level by level, reusing file_copied as its work
	 * list, and finally posts updateUI 6, which reloads the current folder.
	 */
	public void pasteCopied() {
		
		folder_pasted=storage_path[storage_index];
		storage_index_pasted=storage_index;
		// Pasting into the source folder itself is refused.
		if(folder_pasted.equals(folder_copied)) {
			
			Log.d("pasteCopied()","Cannot paste to "+folder_pasted+" ! Same Folder");
			showErrorMessage(R.string.str_cannot_paste);
			return;
			
		}
		
		// Items copied out of the PTP folder may only be pasted to local storage.
		if((storage_index_pasted==0)&&folder_copied.equals("/PTP/")) {
			
			Log.d("pasteCopied()","Cannot paste to "+folder_pasted+" ! /PTP to iUSBport ");
			showErrorMessage(R.string.str_cannot_paste);
			return;
			
		}
		// Refuses to paste a folder into itself or below it. With " DCIM" copied from "/a/", a
		// target of "/a/DCIM/x/" starts with "/a/DCIM/" and is rejected.
		for(int i=0;i<file_copied.size();i++)
			if((file_copied.get(i).charAt(0)==' ')&&(folder_pasted.indexOf(folder_copied+file_copied.get(i).substring(1)+"/")==0)) {
				
				Log.d("pasteCopied()","Cannot paste to "+folder_pasted+" ! Parent Folder");
				showErrorMessage(R.string.str_cannot_paste);
				return;
				
			}
		
		pdiag	= new ProgressDialog(FileActivity.this);
		pdiag.setIconAttribute(android.R.attr.alertDialogIcon);
		
		// Store 0 as the target means the data goes to the device, hence the upload title.
		if(storage_index==0)
			pdiag.setTitle(R.string.str_uploading);
		else
			pdiag.setTitle(R.string.str_downloading);
		
		pdiag.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pdiag.setMessage("Transferring ...");
		pdiag.setIndeterminate(false);
		pdiag.setCancelable(false);
		pdiag.setButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface diaglog, int which) {

				diaglog.cancel();

			}

		});

		pdiag.show();
		// Fields of this anonymous thread are shared with MyTransferListener, which reports FTP
		// upload progress through read_count, read_max and the same message fields.
		new Thread() {
			
			// shared with MyTransferListener during FTP upload
			Bundle bdl;
			Message msg;
			String item,src_file,dst_file;
			String src_folder,dst_folder;
			String progress;
			int read_count,read_max;
			int speed;
			long st,et;
			
			// ftp4j calls these on the uploading thread; only transferred reports progress.
			class MyTransferListener implements FTPDataTransferListener {

				@Override
				public void started() {
					
					read_count=0;
					st=System.currentTimeMillis();
					et=System.currentTimeMillis();
					
				}
				
				@Override
				public void transferred(int length) {
					
					// Progress is sent at most every 500 ms. Bytes per millisecond approximate
					// KB/s: 1,024,000 bytes after 1,000 ms shows 1024 KB/s.
					read_count+=length;
					if((System.currentTimeMillis()-et)>500) {
						
						// event only happen every 0.5 seconds
						et=System.currentTimeMillis();
						if(read_count<=read_max)
							pdiag.setProgress(read_count);
						else
							pdiag.setProgress(read_max);
						speed=(int)(read_count/(et-st));
						progress=src_file+" ("+speed+"KB/s)";
						msg	=master_hdl.obtainMessage();
						bdl		=new Bundle(); 
						bdl.		putString("pdiag.message",progress);
						msg.	setData(bdl);
						master_hdl.sendMessage(msg);
						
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

		@Override
		public void run() {		
		
			// pending_folder holds pairs of source and destination folders still to copy, pushed
			// source first so that destination pops first. The four scratch lists receive folder
			// listings without touching the visible rows.
			Stack<String> pending_folder	=new Stack<String>();
			ArrayList<String> fileif=new ArrayList<String>();
			ArrayList<String> filesz=new ArrayList<String>();
			ArrayList<String> filedt=new ArrayList<String>();
			ArrayList<String> filenm=new ArrayList<String>();
			URL url=null;
			HttpURLConnection conn = null;
			byte[] buf = new byte[65536];
			BufferedInputStream in_bis=null;
			BufferedOutputStream out_bis = null;
			int count;
			int all_file_nbr,total_files,ret,error;
			int i,isfolder;
			FileOutputStream fos;
			FTPClient ftpcli;
			File out_file,in_file;
			String str_url,result,s;
			
			
			count=all_file_nbr=0;
			error		=0;
			src_folder	=folder_copied;
			dst_folder	=folder_pasted;
			
			// Each pass copies one list of names from src_folder to dst_folder. Folders met in the
			// list are created and queued, and the next pass copies the contents of one queued
			// folder.
			while(true) {
				
				total_files	=file_copied.size();
				// The total grows as subfolders are listed, so the "n of m" title counts only the
				// files known so far.
				all_file_nbr+=total_files;
				for(i=0;i<total_files;i++) {
					
					item	=file_copied.get(i);
					// A leading space marks a folder, both in the clipboard and in the rebuilt
					// list.
					if(item.charAt(0)==' ') {
						
						isfolder	=1;
						src_file	=src_folder+item.substring(1);
						dst_file	=dst_folder+item.substring(1);
						
					} else {
						
						isfolder	=0;
						src_file	=src_folder+item;
						dst_file	=dst_folder+item;
						
					}
					
					error	=0;
					if(isfolder==1) {
						// Folder
						
						if(storage_index_pasted==0) {
							// Create iUSBport Folder
							
							result =executeSvdo("DCreate{/fs"+dst_file+"}");
							if(result==null)
								error	=-1;
							
						} else {
							// Create Local Folder
							
				    		out_file	=new File(dst_file);
				    		if(!out_file.exists()) {
				    			
								if(!out_file.mkdirs()) 
									error	=-2;
								
				    		}
							
						}
						
						// Stops this pass; the error is reported after the loop.
						if(error!=0) {
							
							Log.d("filePaste()","Cannot create "+dst_file+" !");
							break;
							
						}
						
						// Queues the pair for a later pass that lists the source folder.
						pending_folder.	push(src_file+"/");
						pending_folder.	push(dst_file+"/");
						Log.d("pasteFile()","Add pending src folder:"+src_file+"/");
						Log.d("pasteFile()","Add pending dst folder:"+dst_file+"/");
						
					} else {
						// File
						
						count++;
						String title =getString(R.string.str_copying)+" ("+count+" of "+all_file_nbr+") ...";
						Log.d("pasteFile()",title);
						msg	=master_hdl.obtainMessage();
						bdl 	=new Bundle(); 
						bdl.		putString("pdiag.title",title);
						msg.	setData(bdl);
						master_hdl.sendMessage(msg);
						
						progress	=src_file;
						msg	=master_hdl.obtainMessage();
						bdl 	=new Bundle(); 
						bdl.		putString("pdiag.message",progress);
						msg.	setData(bdl);
						master_hdl.sendMessage(msg);
						// Sizes are stored as text and clamped to int because the progress dialog
						// takes an int maximum.
						read_max=(int)Math.min(Long.parseLong(filesz_copied.get(i)),Integer.MAX_VALUE);
						
						ret 	=src_file.lastIndexOf('.');
						// A CR2 or NEF file copied from the device to local storage is saved with
						// ".JPG" appended, and the expected size is cut to a seventh as the code's
						// estimate, so a 21,000,000-byte file gets a progress maximum of
						// 3,000,000.
						if((ret!=-1)&&(storage_index_copied==0)&&(storage_index_pasted==1)&&
						   (src_file.substring(ret+1).equalsIgnoreCase("CR2")||src_file.substring(ret+1).equalsIgnoreCase("NEF"))) {
							
							dst_file	+=".JPG";
							Log.d("pasteFile()","Generate JPG file :"+dst_file);
							read_max/=7;	// estimate
							
						}

						pdiag.setMax(read_max);
						pdiag.setProgress(0);
						
						// The transfer method depends on the (source store, target store) pair:
						// HTTP download, copy on the device, FTP upload or local stream copy.
						if((storage_index_copied==0)&&(storage_index_pasted==1)) {
							
							// Download
							error	=0;
							// Download: streams the file from the device's /fs tree over HTTP into
							// the local destination, 64 KiB at a time.
							str_url="http://"+ip_addr+"/fs"+Uri.encode(src_file);
							
							try {
								
								url=new URL(str_url);
								
							} catch (MalformedURLException e) {
								
								e.printStackTrace();
								error	=-1;
								Log.d("pasteFile()","Invalid URL:"+str_url);
								
							}
							
							if(error==0)
							   	try {
							   		
									conn = (HttpURLConnection)url.openConnection();
									conn.setConnectTimeout(5000);
									conn.setDoInput(true);
									conn.setUseCaches(false);
									in_bis=new BufferedInputStream(conn.getInputStream());
									
								} catch (IOException e) {
									
									e.printStackTrace();
									error		=-1;
									Log.d("pasteFile()","Http Error!");
									
								}
							
							if(error==0)
								try {
									
									fos=new FileOutputStream(dst_file);
									out_bis=new BufferedOutputStream(fos);
									
								} catch (FileNotFoundException e) {
									
									e.printStackTrace();
									error	=-2;
									conn.disconnect();
									Log.d("pasteFile()","Cannot create "+dst_file);
									
								}
							
							read_count	=0;
							st		   =System.currentTimeMillis();
							et		   =System.currentTimeMillis();
							while(error==0) {
							
								try {
									
									// read returns -1 at the end of the stream, which ends the
									// loop.
									ret=in_bis.read(buf);
									if(ret<=0)
										break;
									
								} catch (IOException e) {
									
									e.printStackTrace();
									error=-1;
									Log.d("pasteFile()","Fail to read source file!");
									break;
									
								}
								
								try {
									
									out_bis.write(buf,0,ret);
									
								} catch (IOException e) {
									
									e.printStackTrace();
									error=-2;
									Log.d("pasteFile()","Fail to write destination file!");
									break;
									
								}
								
								read_count	+=ret;
								if((System.currentTimeMillis()-et)>500) {
									
									// event only happen every 0.5 seconds
									et=System.currentTimeMillis();
									if(read_count<=read_max)
										pdiag.setProgress(read_count);
									else
										pdiag.setProgress(read_max);
									speed=(int)(read_count/(et-st));
									progress=src_file+" ("+speed+"KB/s)";
									msg	 =master_hdl.obtainMessage();
									bdl 	 =new Bundle(); 
									bdl.		 putString("pdiag.message",progress);
									msg.	 setData(bdl);
									master_hdl.sendMessage(msg);
									
								}
								
							}

							// Streams are closed whatever the outcome; the null checks skip those
							// that were never opened.
							try {
								
								if(in_bis!=null) in_bis.close();
								if(conn!=null) conn.disconnect();
								if(out_bis!=null) {
									out_bis.flush();
									out_bis.close();
								}
								
							} catch (IOException e) {
								
								e.printStackTrace();
								Log.d("pasteFile()","Fail to close files!");
								
							}
							// The bar is filled at the end because read_max may be below or above
							// the real size.
							pdiag.setProgress(read_max);
							
						} else if((storage_index_copied==0)&&(storage_index_pasted==0)) {
							
							// iUSBport to iUSBport
							
							error	=0;
							// Device to device: the copy runs on the device itself. FCopy submit
							// starts it and the reply must contain "ok"; FCopy status is then
							// polled every 500 ms until a reply starts with "ok" or "err".
							result =executeSvdo("FCopy{submit,/fs"+src_file+",/fs"+dst_file+"}");
							if(result==null) {
								
								error	=-1;
								Log.d("pasteFile()","SVDO 'FCopy' error!");
								
							} else {
								
								if(result.indexOf("ok")==-1)
								{
									
									error	=-1;
									Log.d("pasteFile()","Fail to submit FCopy:"+result);
								}
								
							}
							
							read_count	=0;
							st		   =System.currentTimeMillis();
							et		   =System.currentTimeMillis();
							while(error==0) {
							
								try
								{
									
									Thread.sleep(500);
									
								} catch (InterruptedException e1) {
									
									e1.printStackTrace();
									
								}
								
								et =System.currentTimeMillis();
								result=executeSvdo("FCopy{status}");
								// A failed status request sets the error, which ends the poll loop
								// at its condition.
								if(result==null) {
									
									error	=-1;
									continue;
									
								}
								
								if(result.indexOf("ok")==0)
									break;
								
								if(result.indexOf("err")==0) {
									
									error	=-1;
									Log.d("pasteFile()","Fail to copy :"+result);
									break;
									
								}
								
								if(result.indexOf("busy")==0) {
									
									// Parses the copied amount from a "busy" reply: starting at
									// index 5, the first ':' opens the number and the next ':'
									// closes it. For "busy:7:300:" the ':' at 6 and at 10 give
									// "300", that is 307,200 bytes.
									int scan_st=0,scan_ed=0;
									int j;
									
									for(j=5;j<result.length();j++)
										if(result.charAt(j)==':') {
											
											scan_st=j+1;
											j++;
											break;
											
										}
									
									for(;j<result.length();j++)
										if(result.charAt(j)==':') {
											
											scan_ed=j;
											break;
											
										}
									
									// If the number cannot be parsed, the previous read_count is
									// kept and only the message is refreshed.
									if((scan_st>0)&&(scan_ed>scan_st)&&(scan_ed<result.length())) {
										
										s	=result.substring(scan_st,scan_ed);
										try {
											
											read_count	=Integer.parseInt(s)*1024;
											
										} catch(NumberFormatException e) {
										
											e.printStackTrace();
											Log.d("pasteFile()","FCopy progress err:"+result);
											
										}
										
										if(read_count<=read_max)
											pdiag.setProgress(read_count);
										else
											pdiag.setProgress(read_max);
										
										speed=(int)(read_count/(et-st));
										progress=src_file+" ("+speed+"KB/s)";
										msg		=master_hdl.obtainMessage();
										bdl 		=new Bundle(); 
										bdl.			putString("pdiag.message",progress);
										msg.		setData(bdl);
										master_hdl.sendMessage(msg);
										
										
									} else {
										
										Log.d("pasteFile()","Cannot parse FCopy status:"+result);
										
									}
									
								}
								
							}
							
						} else if((storage_index_copied==1)&&(storage_index_pasted==0)) {
							
							// local to iUSBport
							error	=0;
							// Local to device: the file is uploaded over FTP with an anonymous
							// login in binary mode into dst_folder, reporting progress through
							// MyTransferListener. Any ftp4j or I/O exception counts as a device
							// error (-1).
							in_file		=new File(src_file);
							if((!in_file.exists())||(in_file.isDirectory())) {
								error		=-2;
								Log.d("pasteFile()","File not found! "+src_file);
							}
							if(error==0) {
								ftpcli=new FTPClient();
								try
								{
									ftpcli.	connect(ip_addr);
									ftpcli.	login("anonymous","guest");
									ftpcli.	setType(FTPClient.TYPE_BINARY);
									ftpcli.	changeDirectory(dst_folder);
									ftpcli.	upload(in_file,new MyTransferListener());
								}
								catch (IllegalStateException e) {
									error	=-1;
									e.printStackTrace();
									Log.d("pasteFile()","IllegalStateException!");
								}
								catch (IOException e) {
									error	=-1;
									e.printStackTrace();
									Log.d("pasteFile()","IOException!");
								}
								catch (FTPIllegalReplyException e) {
									error	=-1;
									e.printStackTrace();
									Log.d("pasteFile()","FTPIllegalReplyException!");
								}
								catch (FTPException e) {
									error	=-1;
									e.printStackTrace();
									Log.d("pasteFile()","FTPException!");
								}
								catch (FTPAbortedException e) {
									error	=-1;
									e.printStackTrace();
									Log.d("pasteFile()","FTPAbortedException!");
								}
								catch (FTPDataTransferException e) {
									error	=-1;
									e.printStackTrace();
									Log.d("pasteFile()","FTPDataTransferException!");
								}
								if(error==-1)
									Log.d("pasteFile()","Fail to perform FTP operating!");
							}
						} else if((storage_index_copied==1)&&(storage_index_pasted==1)) {
							
							// Local to Local
							error	=0;
							// Local to local: a plain stream copy, where failures count as local
							// errors (-2).
							try {
								
								in_bis = new BufferedInputStream(new FileInputStream(src_file));
								
							} catch (FileNotFoundException e) {
								
								e.printStackTrace();
								error	=-2;
								Log.d("pasteFile()","Cannot open "+src_file);
								
							}
							
							if(error==0)
								try {
									
									fos=new FileOutputStream(dst_file);
									out_bis=new BufferedOutputStream(fos);
									
								} catch (FileNotFoundException e) {
									
									e.printStackTrace();
									error	=-2;
									if(conn!=null) conn.disconnect();
									Log.d("pasteFile()","Cannot create "+dst_file);
									
								}
							
							read_count	=0;
							st		   =System.currentTimeMillis();
							et		   =System.currentTimeMillis();
							while(error==0) {
							
								try {
									
									ret=in_bis.read(buf);
									if(ret<=0)
										break;
									
								} catch (IOException e) {
									
									e.printStackTrace();
									error=-2;
									Log.d("pasteFile()","Fail to read source file!");
									break;
									
								}
								
								try {
									
									out_bis.write(buf,0,ret);
									
								} catch (IOException e) {
									
									e.printStackTrace();
									error=-2;
									Log.d("pasteFile()","Fail to write destination file!");
									break;
									
								}
								
								read_count	+=ret;
								if((System.currentTimeMillis()-et)>500) {
									
									// event only happen every 0.5 seconds
									et=System.currentTimeMillis();
									if(read_count<=read_max)
										pdiag.setProgress(read_count);
									else
										pdiag.setProgress(read_max);
									speed=(int)(read_count/(et-st));
									progress=src_file+" ("+speed+"KB/s)";
									msg	 =master_hdl.obtainMessage();
									bdl 	 =new Bundle(); 
									bdl.		 putString("pdiag.message",progress);
									msg.	 setData(bdl);
									master_hdl.sendMessage(msg);
									
								}
								
							}

							try {
								
								if(in_bis!=null) in_bis.close();
								if(out_bis!=null) {
									out_bis.flush();
									out_bis.close();
								}
								
							} catch (IOException e) {
								
								e.printStackTrace();
								Log.d("pasteFile()","Fail to close files!");
								
							}
							pdiag.setProgress(read_max);
							
						}
						
						// A failed file ends the pass.
						if(error!=0)
							break;
						
					}
					
				}
				
				// A pass that wrote to the device is followed by a sync command, even when it
				// failed.
				if(storage_index_pasted==0)
					executeSvdo("System{sync}");

				// -1 marks a device or network failure and -2 a local file failure; the handler
				// shows the matching message.
				if(error!=0) {
					
					msg	=master_hdl.obtainMessage();
					bdl 	=new Bundle(); 
					if(error==-1)
						bdl.		putInt("error",R.string.str_iusb_err);
					else if(error==-2)
						bdl.		putInt("error",R.string.str_local_err);
					else
						bdl.		putInt("error",R.string.str_unknown_err);
					msg.	setData(bdl);
					master_hdl.sendMessage(msg);
					Log.d("pasteFile()","Fail to copy file ("+error+")!");
					break;
					
				}
				
				// No queued folders left means the whole clipboard has been copied.
				if(pending_folder.size()==0)
					break;
				
				dst_folder	=pending_folder.pop();
				src_folder	=pending_folder.pop();
				// Lists the next source folder by running a fetch thread with a null handler, so
				// it posts nothing and only fills the scratch lists. last_err is set to 1 first,
				// and this thread polls it every 10 ms until the fetch writes 0 or a negative
				// code.
				if(storage_index_copied==0) {
					
					last_err=1;
					new fetechiUSBFolder(null,src_folder,filenm,filesz,filedt,fileif).start();
					
				} else {
					
					last_err=1;
					new fetechSysFolder(null,src_folder,filenm,filesz,filedt,fileif).start();
					
				}
				
				while(last_err==1) {
					
					try {
						
						Thread.sleep(10);
						
					} catch (InterruptedException e) {
						
						e.printStackTrace();
						
					}
					
				}
				
				if(last_err!=0) {
					
					error	=last_err;
					break;
					
				}
				
				// The listing becomes the next pass's work list: dot names (".." included) and
				// camera entries are dropped, and folders get the leading-space marker.
				file_copied.	clear();
				filesz_copied.	clear();
				for(i=0;i<filenm.size();i++) {
					
					if(filenm.get(i).charAt(0)=='.')
						continue;
					if(fileif.get(i).charAt(0)=='M')
						continue;
					if(fileif.get(i).charAt(0)=='D')
						file_copied.add(" "+filenm.get(i));
					else
						file_copied.add(filenm.get(i));
					filesz_copied.add(filesz.get(i));
					
				}
				
			}
			
			// The dialog is closed and updateUI 6 posted whatever the outcome, which clears the
			// selection and the clipboard and reloads the current folder.
			pdiag.	cancel();
			msg	=master_hdl.obtainMessage();
			bdl 	=new Bundle(); 
			bdl.		putInt("updateUI",6);
			msg.	setData(bdl);
			master_hdl.sendMessage(msg);
			
		}}.start();
		
	}
	
	/**
	 * Dialog 3 asks for a new folder name; dialog 4 confirms deletion of the selected rows.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog di=null;
		if(id==3) {
		
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.activity_newfolder, null);
			di	=new AlertDialog.Builder(FileActivity.this)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle(R.string.str_new_folder)
				.setView(textEntryView)
				.setPositiveButton(R.string.str_create, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						EditText et=(EditText)((AlertDialog)dialog).findViewById(R.id.eT_folder_name);
						String name=et.getText().toString();
						String result=null;
						// Accepts a name that is non-empty, does not start with '.' and contains
						// no '/' or '\'; any other name leads to no action.
						if((name.length()>0)&&(name.charAt(0)!='.')&&(name.indexOf('\\')==-1)&&(name.indexOf('/')==-1)) {
							
							String folder =storage_path[storage_index]+name;
							// On the device the folder is created on a worker thread, which posts
							// updateUI 6 or an error itself.
							if((storage_index==0)&&(folder!=null)) {
								
								new createiUSBFolder(master_hdl,folder).start();
								
							} else {

								// Locally mkdirs runs right here. result stays null, and the
								// failure message is posted, when the folder already exists or
								// cannot be made.
								if(storage_index==1) {
									
									File out_file=new File(folder);
									if(!out_file.exists()) {
										
										if(out_file.mkdirs()) 
											result="ok";
										
									}
									
								}

								if((result==null)||(result.indexOf("ok")!=0)) {
									
									Message msg	=master_hdl.obtainMessage();
									Bundle bdl 	=new Bundle(); 
									bdl.		putInt("error",R.string.str_fail_create);
									msg.	setData(bdl);
									master_hdl.sendMessage(msg);
									
								} else {
									
									dialog.	dismiss();
									Message msg=master_hdl.obtainMessage();
									Bundle bdl =new Bundle(); 
									bdl.		 putInt("updateUI",6);
									msg.	 setData(bdl);
									master_hdl.sendMessage(msg);
									
								}
								
							}

						}

					}
					
				})
				.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
					
				}).create();
			
		} else if(id==4) {
			
			di	=new AlertDialog.Builder(FileActivity.this)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle(R.string.str_confirm_delete)
				.setPositiveButton(R.string.str_menu_delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						// Deletes the selected rows through the removal thread of the active
						// store.
						removeSelected();

					}
					
				})
				.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
					
				}).create();
			
		}

		return(di);
		
	}	
	
	/**
	 * Back key order: leave the image viewer, then ignore back in edit mode, then cancel an open
	 * in progress, then climb one folder. The key is passed to super only at a store's root. The
	 * handled branches return without passing the key on.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if(keyCode==KeyEvent.KEYCODE_BACK) {
			
			if(hideBrowser()) {
				
				// The viewer forces landscape; leaving it lets the sensor choose again.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				updateMenu();
				return(false);
				
			}
			
			if(edit_mode!=0)
				return(false);
			if(inOpening) {
				
				Log.d("onKeyDown()","Try to canncel opening ...");
				cancelOpening=true;
				return(false);
				
			}
			
			// From a local shortcut root the parent is the virtual root "@/"; the saved row index
			// restores the scroll position there.
			if((storage_index==1)&&isSysRoot(storage_path[storage_index])) {
				
				if(last_position.isEmpty())
					last_folder_index=0;
				else
					last_folder_index=Integer.parseInt(last_position.pop());
				openFileItem("@/",0);
				return(false);
				
			}
			
			// Parent of the current folder: for "@/a/b/" the last '/' is at 5, and "@/a/b" is cut
			// back to "@/a/". At the root the last '/' is at 1, so back leaves the activity after
			// the download cache is cleared.
			String fname	="@"+storage_path[storage_index];
			int posi =fname.lastIndexOf('/');
			if((posi!=-1)&&(posi!=1)) {
			
				if(last_position.isEmpty())
					last_folder_index=0;
				else
					last_folder_index=Integer.parseInt(last_position.pop());
				
				String fname1=fname.substring(0,posi);
				String fname2=fname1.substring(0,fname1.lastIndexOf('/')+1);
				openFileItem(fname2,0);
				return(false);
				
			} else {
				
				clearCache();
				return(super.onKeyDown(keyCode,event));

			}
			
		}

		return(super.onKeyDown(keyCode,event));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		
		case android.R.id.home:
			return(true);
			
		// Toggles between the stores. Each store keeps its own path in storage_path, so switching
		// back returns to the folder left there.
		case 1:
			clearFileList(fm_cont);
			if(storage_index==0)
				storage_index=1;
			else
				storage_index=0;
			openStorageFolder(storage_index);
			updateMenu();
			break;
			
		// Toggles edit mode; the rebind shows or hides the checkboxes.
		case 2:
			Log.d("onOptionsItemSelected()","Edit/Browse function call updateFileList()");
			if(edit_mode==0)
				edit_mode=1;
			else
				edit_mode=0;
			updateFileList(fm_cont);
			updateMenu();
			break;
			
		// Copying ends edit mode.
		case 3:
			Log.d("onOptionsItemSelected()","Copy function call updateFileList()");
			copySelected();
			edit_mode=0;
			updateFileList(fm_cont);
			updateMenu();
			break;
			
		// The conditions updateMenu applies to the paste item are checked again here.
		case 4:
			if(!isPTP()&&(file_copied.size()>0))
				pasteCopied();
			break;
			
		case 5:
			if(!isPTP())
				showDialog(3);
			break;
			
		// Edit mode ends as soon as the confirmation is shown; the selection itself stays in
		// file_info until the reload after deletion.
		case 6:
			if(!isPTP())
			{
				showDialog(4);
				edit_mode=0;
			}
			break;
			
		case 7:
			Log.d("onOptionsItemSelected()","Select All function call updateFileList()");
			selectAll();
			updateFileList(fm_cont);
			break;
			
		case 8:
			Log.d("onOptionsItemSelected()","Select Invert function call updateFileList()");
			selectInvert();
			updateFileList(fm_cont);
			break;
			
		// Refresh drops the selection and the clipboard, detaches the list and reloads the current
		// folder.
		case 9:
			if(!isPTP()) {
				
				clearSelected();
				file_copied.	clear();
				updateMenu();
				GridView view=(GridView)findViewById(R.id.gV_file);
				ListView  flv=(ListView)findViewById(R.id.lV_file);
				flv.			setAdapter(empty_adp);
				flv.			setAdapter(empty_adp);
				updateFileList(fm_cont);
				openStorageFolder(storage_index);
				
			}
			break;
			
		// Switches between list (0) and grid (1); the list is detached first, and updateFileList
		// binds the adapter for the new style.
		case 10:
			Log.d("onOptionsItemSelected()","Icon/List function call updateFileList()");
			GridView view=(GridView)findViewById(R.id.gV_file);
			ListView  flv=(ListView)findViewById(R.id.lV_file);
			if(view_style==0) {
				
				flv.			setAdapter(empty_adp);
				view_style	=1;
				
			} else {
				
				flv.			setAdapter(empty_adp);
				view_style	=0;
				
			}
			updateMenu();
			updateFileList(fm_cont);
			break;
			
		}
		
		return super.onOptionsItemSelected(item);
		
	}

	/**
	 * True only for the "/CameraControl/" folder on the two device models compared here; such a
	 * folder opens the camera screen instead of a listing.
	 */
	public boolean isCamera(String folder) {	
	
		if((iusb_model!=null)&&(iusb_model.equals("WD620")||iusb_model.equals("WD603"))&&folder.equals("/CameraControl/"))
			return(true);
		return(false);
		
	}

	/**
	 * True when the remote store is at or below "/PTP/", where the menu disables write actions.
	 */
	public boolean isPTP() {	
		
		if((storage_index==0)&&(storage_path[0].indexOf("/PTP/")==0))
			return(true);
		return(false);
		
	}

	/**
	 * Starts CamctlActivity with the same device address as its "ip" extra.
	 */
	public void openCamera() {
		
		Log.d("openStorageFolder()","Open camera ...");
		Intent it =new Intent(this,CamctlActivity.class);
		Bundle bdl=new Bundle();
		bdl		.putString("ip",ip_addr);
		it		.putExtras(bdl);
		startActivity(it);
		
	}
	
	/**
	 * Starts loading the current folder of a store and returns whether a fetch was started. The
	 * selection is cleared and last_err set to 1 (pending). The fetch thread clears and refills
	 * the shared row lists itself and posts updateUI 1, then updateUI 2 on success. The remote
	 * camera folder opens the camera screen instead and returns false.
	 */
	public boolean openStorageFolder(int index) {	
	
		clearSelected();
		last_err=1;
		if(index==0) {
		
			if((iusb_model!=null)&&(iusb_model.equals("WD620")||iusb_model.equals("WD603"))&&storage_path[0].equals("/CameraControl/")) {
			
				openCamera();
				return(false);
				
			}
			
			new fetechiUSBFolder(master_hdl,storage_path[0],file_name,file_size,file_date,file_info).start();
			return(true);
			
		} else if(index==1) {
		
			// The local virtual root is rebuilt each time it is opened, so it follows the current
			// mount state.
			if(storage_path[index].equals("/"))
				generateSysRoot();
			new fetechSysFolder(master_hdl,storage_path[1],file_name,file_size,file_date,file_info).start();
			return(true);
		
		} else {
			
			Log.d("openStorageFolder()","Out of storage index! ("+index+")");
			return(false);
			
		}
		
	}
	
	/**
	 * Shows the current path and names the store in the action bar: the device address for store
	 * 0, fixed text for local.
	 */
	public void updateStorageInfo() {
		
		TextView tv=(TextView)findViewById(R.id.tV_path);
		tv.setText(storage_path[storage_index]);
		ActionBar ab = getActionBar();
		if(storage_index==0)
			ab.setTitle(ip_addr);
		else
			ab.setTitle("Local Storage");
		
	}

	/**
	 * Formats a byte count with one decimal digit, taken from the remainder divided by 102,
	 * roughly a tenth of 1024. 1536 gives "1.5 KB". 1,572,864 leaves a remainder of 524,288;
	 * divided by 102 that is 5140, and by 1024 that is 5, so "1.5 MB". Sizes of a gigabyte and
	 * more are still shown in MB.
	 */
	public String Byte2Str(long size) {
		
		long n1,n2;
		
		if(size<1024)
			return(String.valueOf(size)+" B");
		else if(size<(1024*1024)) {
			
			n1=size/1024;
			n2=(size-n1*1024)/102;
			return(String.valueOf(n1)+"."+String.valueOf(n2)+" KB");
			
		} else {
			
			n1=size/1024/1024;
			n2=(size-n1*1024*1024)/102/1024;
			return(String.valueOf(n1)+"."+String.valueOf(n2)+" MB");
			
		}
		
	}
	
	/**
	 * Turns a row into the name the open and select code works with: folders become "@" plus a
	 * path ending in '/', files the plain full path. In folder "/DCIM/", folder row "100A" gives
	 * "@/DCIM/100A/" and row "a.jpg" gives "/DCIM/a.jpg". isOpen pushes or pops last_position as a
	 * folder is entered or left; isIgnoreParent treats ".." as an ordinary folder name.
	 */
	public String getSelectItemName(int index,boolean isOpen,boolean isIgnoreParent) { 
										
		String fname,fname1,fname2;
		int i;
		
		// At the local virtual root the rows are shortcut titles, and the title's index gives the
		// real path.
		if((storage_index==1)&&storage_path[storage_index].equals("/")) {
			
			i=storage1_root_title.indexOf(file_name.get(index));
			if(i!=-1) {
				
				if(isOpen) {
					
					last_folder_index=0;
					last_position.	push(String.valueOf(index));
					Log.d("Save Folder Position:",String.valueOf(index));
					
				}
				
				fname	="@"+storage1_root_path.get(i);
				Log.d("getSelectItemName()","Convert to system path: "+fname);
				return(fname);
				
			}
			
		}
		
		final String name=file_name.get(index);
		
		if(file_info.get(index).charAt(0)=='D') {
			
			// When ".." is followed, a local shortcut root leads back to the virtual root.
			// Otherwise the last path component is dropped, and "@/" stays "@/" because posi > 1
			// fails.
			if(name.equals("..")&&!isIgnoreParent) {
				
				if(isOpen) {
					
					if(!last_position.isEmpty()) {
						
						last_folder_index=Integer.parseInt(last_position.pop());
						Log.d("Restore folder index:",String.valueOf(last_folder_index));
						
					} else {
						
						Log.d("last_folder_index:","Stack is empty !");
						last_folder_index=0;
						
					}
					
				}

				if((storage_index==1)&&isSysRoot(storage_path[storage_index])) {
					
					fname	="@/";
					
				} else {
					
					fname	="@"+storage_path[storage_index];
					fname2	=fname;
					int posi =fname.lastIndexOf('/');
					if((posi!=-1)&&(posi>1)) {
							
						fname1=fname.substring(0,posi);
						fname2=fname1.substring(0,fname1.lastIndexOf('/')+1);
						
					}
					Log.d("processSelectItem()","Back from "+fname+" to "+fname2);
					fname=fname2;
					
				}

			} else {
			
				if(isOpen) {
					
					last_folder_index=0;
					last_position.	push(String.valueOf(index));
					Log.d("Save Folder Position:",String.valueOf(index));
					
				}
				// At the device root the PTP row shows a camera name plus the PTP suffix, so it is
				// recognised by the suffix and mapped back to "/PTP/".
				if((storage_index==0)&&storage_path[storage_index].equals("/")&&(name.indexOf(getString(R.string.str_ptp_device))!=-1))
					fname=	"@/PTP/";
				else
					fname =	"@"+storage_path[storage_index]+name+"/";
				
			}
			
		} else {
		
			// Camera entries are returned like folders, which lets openFileItem hand them to
			// isCamera.
			if(file_info.get(index).charAt(0)=='M')
				fname=	"@"+storage_path[storage_index]+name+"/";
			else
				fname=storage_path[storage_index]+name;
			
		}
		
		return(fname);
		
	}

	/**
	 * Deletes every app-private file except those whose names start with the reserved prefix,
	 * which removes the download cache written by prefetchFile.
	 */
	public void clearCache(){
		
		String[] cache_files;
		int i;
		
        cache_files=fileList();
        for(i=0;i<cache_files.length;i++)
        	if(cache_files[i].indexOf("__iUSBport")!=0)
        		deleteFile(cache_files[i]);
		
	}

	/**
	 * Maps a device path to a flat private file name by replacing '/' with '_'. CR2 and NEF names
	 * get ".JPG" appended, as in pasteCopied, so "/DCIM/IMG_1.CR2" becomes "_DCIM_IMG_1.CR2.JPG".
	 * The extension match is case-sensitive.
	 */
	public String getCacheFile(String name) {
		
		String cname	=name.replace('/','_');
		
		if((name.indexOf(".CR2")!=-1)||(name.indexOf(".NEF")!=-1))
			cname +=".JPG";
		Log.d("getCacheFile","Convert '"+name+"' to '"+cname+"'");
		return(cname);
		
	}
	
	/**
	 * Builds a caption of the form "name f/N shutter ISOn date" from the EXIF tags of an image
	 * file, using the viewer's file name when one is set. Returns "" when the file cannot be read
	 * or has no exposure time tag.
	 */
	public String getEXIFInfo(String local_name) {
		
		ExifInterface ei;
		try {
			
			ei=new ExifInterface(local_name);
			
		} catch (IOException e) {
			
			e.printStackTrace();
			return("");
			
		}
		
		String name;
		if(wv_name!=null) {
			
			int posi = wv_name.lastIndexOf('/');
			name=wv_name.substring(posi+1);
			
		} else {
			
			name=local_name;
		
		}
		
		String aperture	="f/"	+ei.getAttribute(ExifInterface.TAG_F_NUMBER);
		String shutter = ei.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
		if(shutter==null)
			return("");
		
		try {
			
			float speed			=Float.parseFloat(shutter);
			int speed_hi			=(int)speed;
			float speed_lo_f		=speed-speed_hi;
			// Exposures under a second are written as 1/x, with x rounded to the nearest ten:
			// 0.004 s gives (250+5)/10*10 = 250, so 1/250. Longer ones become whole seconds, a
			// quote and the tenths digit, so 2.5 s is 2"5. A non-numeric tag is kept as read.
			if(speed_hi==0) {
				
				int speed_lo		=((int)(1/speed_lo_f)+5)/10;
				speed_lo		   *=10;
				shutter			="1/"+speed_lo+"\"";
				
			} else {
				
				int speed_lo		=(int)(speed_lo_f*10);
				shutter				=speed_hi+"\""+speed_lo;
				
			}
			
		} catch(NumberFormatException e) {
		
			
		}
		
		String iso = "ISO"	+ei.getAttribute(ExifInterface.TAG_ISO);
		String date= ei.getAttribute(ExifInterface.TAG_DATETIME);
		return(name+" "+aperture+" "+shutter+" "+iso+" "+date);
		
	}
	
	/**
	 * Opens the in-app image viewer for name. It hides the action bar and the file views, stops a
	 * load still in progress, hides the switch buttons and fetches a small preview on a worker
	 * thread. The preview thread posts updateUI 7, whose handler shows the preview and continues
	 * toward the full image. The caption shows the file name and its size.
	 */
	public void displayiUSBFile(String name,int size) {
		
		inBrowser=true;
		
		ActionBar actionBar = getActionBar();
		actionBar.	hide();
		WebView mWebView=(WebView)findViewById(R.id.wV_file);
		if(wv_loading!=100) {
		
			Log.d("displayiUSBFile()","Stop previous loading:"+wv_loading);
			mWebView.stopLoading();
			
		}
		Log.d("displayiUSBFile()","Disable image switcher.");
		enableSwitchImage(false);
		wv_name	=name;
		wv_size	=size;
		Log.d("displayiUSBFile()","Try to fetch preview ...");
		if(storage_index==0)
			new fetchiUSBPreview(master_hdl,name,"updateUI",7).	start();
		else
			new fetchLocalPreview(master_hdl,name,"updateUI",7).	start();
		
        ListView lv=(ListView)findViewById(R.id.lV_file);
        lv.setVisibility(View.INVISIBLE);
        GridView gv=(GridView)findViewById(R.id.gV_file);
        gv.setVisibility(View.INVISIBLE);

        String disp_name;
        int posi =name.lastIndexOf('/');
        if(posi==-1)
        	disp_name=name;
        else
        	disp_name=name.substring(posi+1);
        
        TextView tv =	(TextView)findViewById(R.id.tV_file_exif);
        String exif =	disp_name+" "+Byte2Str(size);
        tv.			setText(exif);
		
	}

	/**
	 * Sets the margins and size of a view: a left or top of -9999 keeps the margins, and -1 keeps
	 * the width or height. The view's layout params must be margin params, since they are cast
	 * without a check.
	 */
	private boolean scaleView(int id,int left,int top,int width,int height) {
		
		View v;
		v=findViewById(id);
		if(v!=null) {
			
			ViewGroup.LayoutParams lp	=v.getLayoutParams();
			ViewGroup.MarginLayoutParams mp=(ViewGroup.MarginLayoutParams)v.getLayoutParams();
			if((left!=-9999)&&(top!=-9999))
				mp.setMargins(left,top,0,0);
			if(width!=-1)
				lp.width	=width;
			if(height!=-1)
				lp.height=height;
			v.	setLayoutParams(lp);
			return(true);
			
		}
		
		return(false);
		
	}
	
	/**
	 * Configures the viewer WebView for zoomable, page-fitting display and wires the previous/next
	 * buttons and the swipe overlay. Returns false if the WebView or the overlay is missing from
	 * the layout.
	 */
	public boolean setupBrowser() {
		
		WebView mWebView =	(WebView)findViewById(R.id.wV_file);
		if(mWebView==null)
			return(false);
		
		mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setPluginsEnabled(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.requestFocus();
		mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setWebChromeClient(new WebChromeClient() {
        	
             // Each progress event resets wv_start_scale so the next swipe captures the new page's
             // scale. At 100, a DelayEvent posts updateUI 8 1.5 s later, which hides the preview
             // overlays and the load bar.
             public void onProgressChanged(WebView view, int progress) {
            	  
                wv_loading	=progress;
                wv_start_scale=0;
                if(progress==100) {
                	  
                	new DelayEvent(1500,"updateUI",8).	start();
                	Log.d("displayiUSBFileMain()","Finished!");
                	  
                }

              }  
        	
        });
        
		// A missing previous or next button is skipped; a missing gesture overlay makes the method
		// return false.
		final ImageButton ib=(ImageButton)findViewById(R.id.iB_prev_item);
        if(ib!=null)
        	ib.	setOnClickListener(new clickPrevFile());
		final ImageButton ib2=(ImageButton)findViewById(R.id.iB_next_item);
        if(ib2!=null)
            ib2.	setOnClickListener(new clickNextFile());

        gov_layer=(GestureOverlayView)findViewById(R.id.gOV_fm);
        if(gov_layer!=null) {
        	
        	gov_layer.addOnGestureListener(new gestureMainImage());
        	gov_layer.setVisibility(View.INVISIBLE);
        	
        } else
        	return(false);
        
		return(true);
		
	}

	/**
	 * Shows or hides the previous/next image buttons. They are hidden while a switch or a load
	 * runs and are shown again by handler case 9.
	 */
	public void enableSwitchImage(boolean isEnable) {
		
		if(isEnable) {
			
			final ImageButton ib=(ImageButton)findViewById(R.id.iB_prev_item);
	        ib.		setVisibility(View.VISIBLE);
	        final ImageButton ib2=(ImageButton)findViewById(R.id.iB_next_item);
	        ib2.	setVisibility(View.VISIBLE);
	        
		} else {
			
			final ImageButton ib=(ImageButton)findViewById(R.id.iB_prev_item);
	        ib.		setVisibility(View.INVISIBLE);
	        final ImageButton ib2=(ImageButton)findViewById(R.id.iB_next_item);
	        ib2.	setVisibility(View.INVISIBLE);
	        
		}
		
	}
	
	/**
	 * Final step of opening an image: hides the load bar, enables the swipe overlay and loads the
	 * file URI into the WebView.
	 */
	public void displayiUSBFileMain(Uri uri,String local_name) {
		
		String url_name =uri.toString();
		ProgressBar pb	=(ProgressBar)findViewById(R.id.pB_file_load);
		pb.					setVisibility(View.INVISIBLE);
		
        gov_layer		=(GestureOverlayView)findViewById(R.id.gOV_fm);
        gov_layer.			setVisibility(View.VISIBLE); 
		WebView mWebView=(WebView)findViewById(R.id.wV_file);
    	Log.d("displayiUSBFileMain()","Try to render main image.");
		mWebView.loadUrl(url_name);
		mWebView.setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * Closes the image viewer if it is visible and restores the view that matches view_style,
	 * returning true; returns false when the viewer was not shown. inBrowser ends false either
	 * way.
	 */
	public boolean hideBrowser() {		
	
        gov_layer=(GestureOverlayView)findViewById(R.id.gOV_fm);
        gov_layer.setVisibility(View.INVISIBLE);
		
        WebView mWebView=(WebView)findViewById(R.id.wV_file);
        if(mWebView.getVisibility()==View.VISIBLE) {
			
        	if(view_style==0) {
        		
		        ListView lv=(ListView)findViewById(R.id.lV_file);
		        lv.setVisibility(View.VISIBLE);
        		
        	} else {
        		
		        GridView gv=(GridView)findViewById(R.id.gV_file);
		        gv.setVisibility(View.VISIBLE);
        		
        	}
	        ProgressBar pb=(ProgressBar)findViewById(R.id.pB_file_load);
	        pb.setVisibility(View.INVISIBLE);
	        
			mWebView.setVisibility(View.INVISIBLE);
			ImageButton ib=(ImageButton)findViewById(R.id.iB_prev_item);
	        ib.setVisibility(View.INVISIBLE);
	        ImageButton ib2=(ImageButton)findViewById(R.id.iB_next_item);
	        ib2.setVisibility(View.INVISIBLE);
	        ImageView iv=(ImageView)findViewById(R.id.iV_preview);
	        iv.setVisibility(View.INVISIBLE);
	        iv=(ImageView)findViewById(R.id.iV_animation);
	        iv.setVisibility(View.INVISIBLE);
	        ActionBar actionBar = getActionBar();
			actionBar.show();
			inBrowser=false;
	        return(true);
	        
        }
        
        inBrowser=false;
        return(false);

	}
	
	class clickNextFile implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
		
			goNextImage();
			
		}
		
	}
	
	class clickPrevFile implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
		
			goPreviousImage();
			
		}
		
	}
	
	/**
	 * Turns horizontal swipes on the viewer into image switches.
	 */
	class gestureMainImage implements GestureOverlayView.OnGestureListener
	{
		int start_x,start_y;
		
		public void onGesture(GestureOverlayView overlay,MotionEvent event)
		{
		}
		
		public void onGestureCancelled(GestureOverlayView overlay,MotionEvent event)
		{
			
			Log.d("gestureMainImage()","onGestureCancelled");
			
		}
		
		public void onGestureEnded(GestureOverlayView overlay,MotionEvent event)
		{
			int x=(int)event.getRawX();
			int y=(int)event.getRawY();
			int	dx=x-start_x;
			int absx=Math.abs(dx);
			int dy=Math.abs(y-start_y);
			
			// A swipe counts when horizontal movement dominates, vertical travel is at most a
			// quarter of the screen height and horizontal travel at least an eighth of its width,
			// for example 160 px on a 1280 px wide screen. It switches only when the WebView scale
			// still equals the scale at the first swipe, so panning a zoomed image does not
			// switch; a leftward swipe goes to the next image.
			if((dy<=absx)&&(dy<=scrn_height/4)&&(absx>=scrn_width/8)) {
				
				WebView  mWebView=(WebView)findViewById(R.id.wV_file);
				float scale	=mWebView.getScale();
				Log.d("gestureMainImage()","End Scale:"+String.valueOf(scale));
				if(scale==wv_start_scale) {
					
					if(dx<0)
						goNextImage();
					else
						goPreviousImage();
					
				}
				
			}
			
		}
		
		public void onGestureStarted(GestureOverlayView overlay,MotionEvent event)
		{
			int x=(int)event.getRawX();
			int y=(int)event.getRawY();
			start_x	=x;start_y=y;
			WebView  mWebView=(WebView)findViewById(R.id.wV_file);
			// Captured once per page load, since the progress callback in setupBrowser resets it
			// to 0.
			if(wv_start_scale==0) {
				
				wv_start_scale=mWebView.getScale();
				Log.d("gestureMainImage()","Satrt Scale:"+String.valueOf(wv_start_scale));
				
			}
			
		}
		
	}
	
	/**
	 * Adapter with no rows, bound to detach the visible list while the row lists are being
	 * replaced.
	 */
	public class emptyAdapter	extends BaseAdapter {

		
		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return(null);
		}

		@Override
		public long getItemId(int position) {
			return(0);
		}

		@Override
		public View getView(int position,View convertView,ViewGroup parent) {
			return(null);
		}
		
	}
	
	/**
	 * List-view adapter that reads the shared row lists directly; its row count follows file_name.
	 */
	public class FileAdapter	extends BaseAdapter {
		
		private LayoutInflater mInflater;
		private Bitmap folder_icon,file_icon;
		private Context cont;
		int len,posi,end;
		String ip_hdr;

		public FileAdapter(Context context) {

			cont	=context;
			mInflater	= LayoutInflater.from(context);
			folder_icon	=BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_folder);
			file_icon	=BitmapFactory.decodeResource(context.getResources(),R.drawable.file_common);
			
		}

		class FileViewHolder {
			TextView name;
			TextView date;
			TextView info;
			CheckBox select;
			ImageView icon;
		}
		
		@Override
		public int getCount() {
			return file_name.size();
		}

		@Override
		public Object getItem(int position) {
			return(position);
		}

		@Override
		public long getItemId(int position) {
			return(position);
		}

		@Override
		public View getView(int position,View convertView,ViewGroup parent) {
			
			FileViewHolder holder;
		 
			// Rows are recycled: a FileViewHolder stored as the view's tag keeps the child views.
			if (convertView == null) {
				
				convertView = mInflater.		inflate(R.layout.activity_fileview_item,null);
				holder	 = new FileViewHolder();
				holder.		 name	=(TextView)convertView.findViewById(R.id.file_name);
				holder.		 date	=(TextView)convertView.findViewById(R.id.file_date);
				holder.		 info	=(TextView)convertView.findViewById(R.id.file_info);
				holder.		 select=(CheckBox)convertView.findViewById(R.id.file_cb);
				holder.		 icon	=(ImageView)convertView.findViewById(R.id.file_icon);
				convertView	.setTag(holder);
				
			} else {
				
				holder=(FileViewHolder) convertView.getTag();
				
			}
			
			// The lists are refilled by worker threads, so during a reload a position can lie past
			// their end; null is returned then.
			if(position>=file_name.size()) {
				
				Log.d("ListView:getView()","Position out of name range! "+position+" / "+file_name.size());
				for(int i=0;i<file_name.size();i++)
					Log.d("file_name["+i+"]:",file_name.get(i));
				return(null);
				
			}
			
			final String name=file_name.get(position);
			holder.		name.	setText(name);
			// A recycled view keeps its old checkbox state, so the box is reset first and then set
			// from file_info in edit mode.
			holder.		select.	setChecked(false);
			if(edit_mode==0)
				holder.select.	setVisibility(View.INVISIBLE);
			else
				holder.		select.	setVisibility(View.VISIBLE);
			if(edit_mode!=0) {
				
				if(file_info.get(position).charAt(1)=='1')
					holder.select.setChecked(true);
				else
					holder.select.setChecked(false);
				
			}
			if(position>=file_info.size()) {
				
				Log.d("ListView:getView()","Position out of info range! "+position+" / "+file_info.size());
				return(null);
				
			}
			
			// Folders and camera entries show a folder label; files show their formatted size,
			// parsed from file_size.
			if(file_info.get(position).charAt(0)=='D')  {
			
				/* case:Folder, Folder icon on the left */
				/* Upper Folder icon for '..' */
				if(name.charAt(0)=='.')
					holder.icon.setImageBitmap(BitmapFactory.decodeResource(cont.getResources(),R.drawable.icon_upper_folder)); 
				else
					holder.icon.	setImageBitmap(folder_icon);
				holder.info.	setText(R.string.str_folder);
				/* Date Information */
				holder.	date. setText(file_date.get(position));
				
			} else if(file_info.get(position).charAt(0)=='M')  {
				
				/* case:Camera Icon */
				holder.icon.	setImageBitmap(BitmapFactory.decodeResource(cont.getResources(),R.drawable.camera_icon)); 
				holder.info.	setText(R.string.str_folder);
				/* Date Information*/
				holder.	date.	setText(file_date.get(position));
				
			} else {
				
				/* Case:File, Size information. */
				holder.info.setText(Byte2Str(Long.parseLong(file_size.get(position))));
				/* Date Information*/
				holder.	date.	setText(file_date.get(position));
				if(name.lastIndexOf('.')==-1) {
					
					holder.icon.	setImageBitmap(file_icon); 
					
				} else {
				
					// JPG rows get the generic photo icon first and are queued for a real
					// thumbnail: the position, the recycled view and the name go onto the list
					// stacks together.
					FileIcon fi=	new FileIcon(cont,name);
					Bitmap   b =	fi.getIcon();
					holder.icon.	setImageBitmap(b);
					if(fi.isPhoto()) {
					
						thumb_task_list.	add(Integer.toString(position));
						thumb_view_list.	add(convertView);
						thumb_name_list.	add(name);
						
					}
					
				}
				
			}
			
			return(convertView);
			
		}
		
	}
	
	/**
	 * Grid counterpart of FileAdapter with only a name, a checkbox and an icon; JPG rows are
	 * queued on the _icon stacks.
	 */
	public class iconFileAdapter	extends BaseAdapter {
		
		private LayoutInflater mInflater;
		private Bitmap folder_icon,file_icon;
		private Context cont;
		int len,posi,end;
		String ip_hdr;

		public iconFileAdapter(Context context) {

			cont		=context;
			mInflater	= LayoutInflater.from(context);
			folder_icon	=BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_folder);
			file_icon	=BitmapFactory.decodeResource(context.getResources(),R.drawable.file_common);
			
		}

		class IconViewHolder {
			TextView name;
			CheckBox select;
			ImageView icon;
		}
		
		@Override
		public int getCount() {
			return file_name.size();
		}

		@Override
		public Object getItem(int position) {
			return(position);
		}

		@Override
		public long getItemId(int position) {
			return(position);
		}

		@Override
		public View getView(int position,View convertView,ViewGroup parent) {
			
			IconViewHolder holder;
		 
			if (convertView == null) {
				
				convertView = mInflater.		inflate(R.layout.activity_iconview_item,null);
				holder	 = new IconViewHolder();
				holder.		 name	=(TextView)convertView.findViewById(R.id.iv_file_name);
				holder.		 select=(CheckBox)convertView.findViewById(R.id.iv_file_cb);
				holder.		 icon	=(ImageView)convertView.findViewById(R.id.iv_file_icon);
				convertView	.setTag(holder);
				
			} else {
				
				holder=(IconViewHolder) convertView.getTag();
				
			}
			
			// Stale positions during a reload get null, as in FileAdapter.
			if((position>=file_name.size())||(position>=file_info.size())) {
				
				Log.d("getView()","Request out of range! "+position+"/"+file_name.size()+"/"+file_info.size());
				return(null);
				
			}
			
			final String name=file_name.get(position);
			holder.		name.	setText(name);
			holder.		select.	setChecked(false);
			if(edit_mode==0)
				holder.select.	setVisibility(View.INVISIBLE);
			else
				holder.		select.	setVisibility(View.VISIBLE);
			if(edit_mode!=0) {
				
				if(file_info.get(position).charAt(1)=='1')
					holder.select.setChecked(true);
				else
					holder.select.setChecked(false);
				
			}
			
			if(file_info.get(position).charAt(0)=='D')  {
			
				/* case:Folder, Folder icon on the left */
				/* Upper Folder icon for '..' */
				if(name.charAt(0)=='.')
					holder.icon.setImageBitmap(BitmapFactory.decodeResource(cont.getResources(),R.drawable.icon_upper_folder)); 
				else
					holder.icon.	setImageBitmap(folder_icon);
				
			} else if(file_info.get(position).charAt(0)=='M')  {
				
				/* case:Camera Icon */
				holder.icon.	setImageBitmap(BitmapFactory.decodeResource(cont.getResources(),R.drawable.camera_icon)); 
				
			} else {
				
				/* Case:File */
				if(name.lastIndexOf('.')==-1) {
					
					holder.icon.	setImageBitmap(file_icon); 
					
				} else {
				
					FileIcon fi=	new FileIcon(cont,name);
					Bitmap   b =	fi.getIcon();
					holder.icon.	setImageBitmap(b);
					if(fi.isPhoto()) {
					
						thumb_task_icon.add(Integer.toString(position));
						thumb_view_icon.add(convertView);
						thumb_name_icon.add(name);
						
					}
					
				}
				
			}
			
			return(convertView);
			
		}
		
	}
	
	/**
	 * Thumbnail decoder for a local image file.
	 */
	class searchThumb {
		
		File image;
		
		public searchThumb(File image)	{
			
			this.image=image;
			
		}
		
		/**
		 * Decodes in two passes: bounds first, then pixels with inSampleSize set to the smaller of
		 * width/160 and height/120. A 4000x3000 photo gives 25 and 25, so it is decoded at
		 * 160x120; a picture under 160 px wide gives 0, which BitmapFactory treats as no
		 * reduction. The stream is reopened because the first pass consumes it. An undecodable
		 * file yields the generic photo icon, an unreadable one null.
		 */
		public Bitmap decodeThumb()		{
			
			Bitmap bitmap=null;
			
		    final BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inJustDecodeBounds=true;
		    BufferedInputStream	bis;
		    int xscale,yscale;
		    
		    try {
		    	
		    	bis =new BufferedInputStream(new FileInputStream(image));
		    	
			} catch(FileNotFoundException e) {
				
				e.printStackTrace();
				return(bitmap);
				
			}
			
			BitmapFactory.decodeStream(bis, null, options);
			if((options.outHeight==-1)||(options.outWidth==-1))
				return(bitmap);
			
			xscale=options.outWidth/160;
			yscale=options.outHeight/120;
			if(xscale<yscale)
				options.inSampleSize=xscale;
			else
				options.inSampleSize =yscale;
			options.inJustDecodeBounds=false;
			try {
				
				bis.	close();
				bis =new BufferedInputStream(new FileInputStream(image));
				
			} catch (IOException e) {
				
				e.printStackTrace();
				
			}
			
			Bitmap bmp	=BitmapFactory.decodeStream(bis,null,options);
			try {
				
				bis.close();
				
			} catch (IOException e) {
				
				e.printStackTrace();
				
			}
			
			if(bmp==null)
				bmp	  =BitmapFactory.decodeResource(getResources(),R.drawable.file_photo);
			
			return(bmp);
			
		}
		
		/**
		 * Looks for the JPEG preview embedded in the file's header. It reads the first 256 KiB and
		 * scans from offset 16, past the file's own start marker, for an FF D8 start-of-image
		 * marker, then from there for the FF D9 end marker, and decodes the bytes in between. A
		 * start without an end gives the generic photo icon; with no embedded start it falls back
		 * to decodeThumb.
		 */
		public Bitmap getJPGThumb() {	
			
			Bitmap bitmap=null;
			
			byte[] buffer = new byte[256*1024];
		    int i,ffd8,ffd9,hdr_len;
		    
		    if(!image.exists())	
		    	return(bitmap);
		    
		    if(image.isDirectory())
		    	return(bitmap);
		    
		    BufferedInputStream bis;
		    try {
		    	
		    	bis =	new BufferedInputStream(new FileInputStream(image));
		    	
			} catch(FileNotFoundException e) {
				
				e.printStackTrace();
				return(bitmap);
				
			}
		    
		    try {
				
		    	hdr_len=	bis.read(buffer);
		    	
			} catch (IOException e1) {
				
				e1.printStackTrace();
				return(bitmap);
				
			}
		    
		    try {
				
		    	bis.close();
                
			} catch (IOException e1) {
				
				e1.printStackTrace();
				return(bitmap);
				
			}
		   
		    i=16;
		    // The outer scan stops 1024 bytes short of the data read, so a read of 1040 bytes or
		    // less finds no embedded preview.
		    while(i<(hdr_len-1024))	// go through EXIF
		    	if((buffer[i]==(byte)0xff)&&(buffer[i+1]==(byte)0xd8)) {
		    		
		    		ffd8	=i;
		    		i	   +=2;
		    		while(i<(hdr_len-2)) {
		    		
		    			if((buffer[i]==(byte)0xff)&&(buffer[i+1]==(byte)0xd9)) {
	    		   		
		    				ffd9	=i+2;
		    				return(BitmapFactory.decodeByteArray(buffer,ffd8,ffd9-ffd8+1));
	    		   		
		    			}
		    			i++;
		    			
		    		}
		    		
		    		return(BitmapFactory.decodeResource(getResources(),R.drawable.file_photo));
		    		
		    	}
		    	else
		    		i++;
		    
		    return(decodeThumb());
		    
		}
		
	}
	
	/**
	 * Checks that the view queued with the current thumbnail task still shows thumb_name; a
	 * recycled view may already show another row, and the task is then skipped.
	 */
	private boolean isMatchedThumb(String thumb_name) {
		
		if((view_style==0)&&(thumb_view_update_list!=null)) {
			
			FileAdapter.FileViewHolder fvh	=(FileAdapter.FileViewHolder) thumb_view_update_list.getTag();
			if(fvh==null) {
				
				Log.d("isMatchedThumb()","File View Holder not found!");
				return(false);
				
			}
			
			String name	=(String)fvh.name.getText();
			if(name.equals(thumb_name))
				return(true);
			
		} else if((view_style==1)&&(thumb_view_update_icon!=null)) {
			
			iconFileAdapter.IconViewHolder ivh=(iconFileAdapter.IconViewHolder) thumb_view_update_icon.getTag();
			if(ivh==null) {
				
				Log.d("isMatchedThumb()","Icon View Holder not found!");
				return(false);
				
			}
			
			String name	=(String)ivh.name.getText();
			if(name.equals(thumb_name))
				return(true);
			
		}
		
		return(false);
		
	}
	
    /**
     * Applies the fetched thumbnail on the UI thread, again only if the target view still shows
     * the fetched name.
     */
    private void updateThumb() {
    	
		if((view_style==0)&&(thumb_view_update_list!=null)) {
		
			FileAdapter.FileViewHolder	fvh	=(FileAdapter.FileViewHolder) thumb_view_update_list.getTag();
			if(fvh==null) {
				
				Log.d("updateThumb(0)","File View Holder not found!");
				
			} else {
				
				String name	=(String)fvh.name.getText();
				if(name.equals(thumb_name_update_list))
					fvh.		 icon.	setImageBitmap(thumb_bmp_update_list);
				else
					Log.d("updateThumb(0)","Ingore un-matched item! "+thumb_name_update_list+" ? "+name);
				
			}
			
		} else
			if((view_style==1)&&(thumb_view_update_icon!=null)) {
			
				iconFileAdapter.IconViewHolder	ivh	=(iconFileAdapter.IconViewHolder) thumb_view_update_icon.getTag();
				if(ivh==null) {
					
					Log.d("updateThumb(1)","Icon View Holder not found!");
					
				} else {
					
					String name	=(String)ivh.name.getText();
					if(name.equals(thumb_name_update_icon))
						ivh.		 icon.	setImageBitmap(thumb_bmp_update_icon);
					else
						Log.d("updateThumb(1)","Ingore un-matched item! "+thumb_name_update_icon+" ? "+name);
					
				}
				
			}
		
	}
    
    /**
     * Fits the preview image view to a width x height picture through setDisplaySize.
     */
    private void setupPreviewSize(int width,int height) {
    	
    	setDisplaySize ds=new setDisplaySize(width,height);
    	scaleView(R.id.iV_preview,ds.fit_left,ds.fit_top,ds.fit_width,ds.fit_height);
		Log.d("setupPreviewSize()","Preview Image: L="+ds.fit_left+", T="+ds.fit_top+", Size="+ds.fit_width+"x"+ds.fit_height);
		
    }
    
    private void setupAnimationSize(int width,int height) {
    	
    	setDisplaySize ds=new setDisplaySize(width,height);
    	scaleView(R.id.iV_animation,ds.fit_left,ds.fit_top,ds.fit_width,ds.fit_height);
		Log.d("setupAnimationSize()","Animation Image: L="+ds.fit_left+", T="+ds.fit_top+", Size="+ds.fit_width+"x"+ds.fit_height);
		
    }
    
    /**
     * Sizes the WebView to the main image before it loads. Remote images are read from the private
     * cache by name, local ones by path, and only their bounds are decoded. Returns false when the
     * file is missing or not a decodable image, leaving the size unchanged.
     */
    private boolean setupMainSize(String local_name) {
    	
    	FileInputStream fis=null;
		BufferedInputStream	bis;
		
		final BitmapFactory.Options options = new BitmapFactory.Options();
		if(storage_index==0)
			try {
				
				fis=openFileInput(local_name);
				
			} catch (FileNotFoundException e) {
				
				Log.d("setupMainSize()","Cache File not found:"+local_name);
				return(false);
				
			}
		else
			try {
				
				fis=new FileInputStream(local_name);
				
			} catch (FileNotFoundException e) {
				
				Log.d("setupMainSize()","Local File not found:"+local_name);
				return(false);
				
			}
        bis=new BufferedInputStream(fis);
		options.inJustDecodeBounds=true;
		BitmapFactory.decodeStream(bis,null,options);
		try {
			
			bis.close();
			
		} catch (IOException e) {
			
			e.printStackTrace();
			
		}
		if((options.outHeight==-1)||(options.outWidth==-1)) { 
			
			Log.d("setupMainImage()","Image format error! "+local_name);
			return(false);
			
		}
		
    	setDisplaySize ds=new setDisplaySize(options.outWidth,options.outHeight);
    	scaleView(R.id.wV_file,ds.fit_left,ds.fit_top,ds.fit_width,ds.fit_height);
		Log.d("setupMainSize()","Main Image: L="+ds.fit_left+", T="+ds.fit_top+", Size="+ds.fit_width+"x"+ds.fit_height);
		return(true);
		
    }
    
    /**
     * Moves the bitmap left by the preview thread into currentPreview, recycling the one shown
     * before, and shows it; a null preview leaves the view empty without resizing it.
     */
    public void displayThumb() {
    	
		if(currentPreview!=null)
			currentPreview.recycle();
		currentPreview	=last_preview;
		last_preview	=null;
		if(currentPreview!=null)
			setupPreviewSize(currentPreview.getWidth(),currentPreview.getHeight());
		ImageView	iv=(ImageView)findViewById(R.id.iV_preview);
		iv.		setImageBitmap(currentPreview);
		iv.		setVisibility(View.VISIBLE);
		iv=(ImageView)findViewById(R.id.iV_animation);
		iv.		setVisibility(View.INVISIBLE);
    	
    }
    
    /**
     * Loads the full image in the viewer. For the device it downloads the file to the cache with a
     * progress bar, and the "openFile" message then calls displayiUSBFileMain because inBrowser is
     * set; local images load straight from their path.
     */
    public void loadMain() {
    	
		if(storage_index==0) {
			
			ProgressBar pb	=(ProgressBar)findViewById(R.id.pB_file_load);
			pb.					setVisibility(View.VISIBLE);
			pb.					setProgress(1);
			pb.					setMax(wv_size);
			inOpening		=true;
			Log.d("loadMain()","File locates at iUSBport. Call prefetchFile().");
			new prefetchFile(wv_name,pb,wv_size).	start();
			
		} else
			if(storage_index==1) {
				
				Uri uri=Uri.fromFile(new File(wv_name));
				setupMainSize(wv_name);
				Log.d("loadMain()","Display local image. Call displayiUSBFileMain():"+wv_name);
				displayiUSBFileMain(uri,wv_name);
				inOpening		=false;
				cancelOpening	=false;
				
			}
    	
    }
    
	/**
	 * Steps backwards from the current row, wrapping from 0 to the last row, and returns the first
	 * row whose name has an image type. Returns null if the search comes back to the current row
	 * first, so a single image has no neighbour. Folder names have an empty type, which maps to
	 * text/plain, so they are passed over.
	 */
	public String getPreviousImageName() {
	
		int cur_index,new_index;
		cur_index =getSelectedIndex();
		
		new_index=cur_index;
		while(true) {
			
			new_index=new_index-1;
			if(new_index==-1)
				new_index=file_name.size()-1;
			
			String sel_name =getSelectItemName(new_index,false,true);
			FileType ft =new FileType(sel_name);
			String ityp =ft.getIntentType();
			if(ityp==null)
				continue;
			
			if(new_index==cur_index)
				return(null);
			
			if(ityp.indexOf("image")==0)
				return(sel_name);
			
		}
		
	}
	
	/**
	 * Switches the viewer to the previous image. It cancels any running download, then moves the
	 * selected row backwards, scrolling the list, until it reaches an image. Returning to the
	 * start row, or an index the view rejects, ends it with the switch buttons hidden.
	 */
	public void goPreviousImage() {
		
		String sel_name;
		int    cur_index,new_index,sel_size;
		int    ret;
		
		Log.d("goPreviousImage()","Disable image switcher.");
		enableSwitchImage(false);
		if(inOpening)	// if first loading
			Log.d("goPreviousImage()","Waiting for last prefetching ...");
		else
			Log.d("goPreviousImage()","There is no last prefetching task.");
		waitPrefetch();
		cur_index=getSelectedIndex();
		while(true) {
			
			new_index =getSelectedIndex()-1;
			if(new_index==-1)
				new_index=file_name.size()-1;
			
			Log.d("clickPrevFile()","call setSelectedIndex()");
			ret=setSelectedIndex(new_index);
			if(ret==-1) {
				
				Log.d("clickPrevFile()","Cannot seek to previous image! ("+new_index+")");
				return;
				
			}
			
			sel_name =getSelectItemName(new_index,false,true);
			sel_size =Integer.parseInt(file_size.get(new_index));
			String ityp =new FileType(sel_name).getIntentType();
			if(ityp==null)
				continue;
			else if(new_index==cur_index)
				return;
			else if(ityp.indexOf("image")==0)
				break;
			
		}
		
		Log.d("goPreviousImage()","Previous image is "+sel_name);
		
		// nextPreview was fetched for the forward direction, so it is discarded when the direction
		// flips, and the slide then shows an empty view.
		if(isNextReq) {
				
			isNextReq=false;
			if(nextPreview!=null)
				nextPreview.recycle();
			nextPreview	=null;
			
		}

		// The new preview slides in from the left while the current one slides out to the right
		// over 500 ms; when the incoming animation ends, previewAniListener opens the selected
		// image.
		ImageView iv =	(ImageView)findViewById(R.id.iV_animation);
		iv.				setImageBitmap(nextPreview);
		iv.				setVisibility(View.VISIBLE); 
        AnimationSet as = new AnimationSet(true);
        TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,
        Animation.RELATIVE_TO_SELF, 0.0f,
        Animation.RELATIVE_TO_SELF, 0.0f,
        Animation.RELATIVE_TO_SELF, 0.0f
        );
        ta.setDuration(500);
        as.addAnimation(ta);
        as.setAnimationListener(new previewAniListener(sel_name,sel_size));
        
        iv =(ImageView)findViewById(R.id.iV_preview);
        iv.		   setVisibility(View.VISIBLE); 
        AnimationSet as2 = new AnimationSet(true);
        TranslateAnimation ta2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
        Animation.RELATIVE_TO_SELF, 1.0f,
        Animation.RELATIVE_TO_SELF, 0.0f,
        Animation.RELATIVE_TO_SELF, 0.0f
        );
        ta2.setDuration(500);
        as2.addAnimation(ta2);
        Log.d("goPreviousImage()","Start animation ...");
        iv.startAnimation(as2);
        iv =(ImageView)findViewById(R.id.iV_animation);
        iv.		   startAnimation(as);
		
	}
	
	public String getNextImageName() {
		
		int cur_index;
		int i;
		cur_index	 =	getSelectedIndex();
		
		i		=cur_index;
		while(true) {
		
			i	=i+1;
			if(i>file_name.size()-1)
				i=0;
			String sel_name	=	getSelectItemName(i,false,true);
			FileType ft =	new FileType(sel_name);
			String ityp =	ft.getIntentType();
			if(ityp==null)
				continue;
			
			if(i==cur_index)
				return(null);
			
			if(ityp.indexOf("image")==0)
				return(sel_name);
			
		}
		
	}
	
	/**
	 * Blocks the UI thread until a running prefetchFile stops: cancelOpening asks it to quit after
	 * its current block, and prefetch_task returns to 0 when it ends. Both opening flags are
	 * cleared afterwards.
	 */
	public void waitPrefetch() {
		
		if(inOpening) {
		
			Log.d("waitPrefetch()","Cancel downloading.");
			if(prefetch_task!=0)
				cancelOpening	=true;
			while(prefetch_task!=0)
				try {
					
					Thread.sleep(100);
					
				} catch (InterruptedException e) {
					
					e.printStackTrace();
					
				}
			
			inOpening		=false;
			cancelOpening	=false;
			Log.d("waitPrefetch()","Downloading stopped!");
			
		}
		
	}
	
	/**
	 * Mirror of goPreviousImage, moving forward and wrapping from the last row to 0.
	 */
	public void goNextImage() {
		
		String sel_name;
		int    new_index,sel_size;
		int    ret,cur_index;
		
		Log.d("goNextImage()","Disable image switcher.");
		enableSwitchImage(false);
		if(inOpening)	// if first loading
			Log.d("goNextImage()","Waiting for last prefetching ...");
		else
			Log.d("goNextImage()","There is no last prefetching task.");
		waitPrefetch();
		cur_index=getSelectedIndex();
		while(true) {
			
			new_index	 =	getSelectedIndex()+1;
			if(new_index>file_name.size()-1)
				new_index=0;
			
			Log.d("clickNextFile()","call setSelectedIndex()");
			ret=setSelectedIndex(new_index);
			if(ret==-1) {
				
				Log.d("clickPrevFile()","Cannot seek to next image! ("+new_index+")");
				return;
				
			}
			
			sel_name	=	getSelectItemName(new_index,false,true);
			sel_size	=	Integer.parseInt(file_size.get(new_index));
			FileType ft 	=	new FileType(sel_name);
			String ityp 	=	ft.getIntentType();
			if(ityp==null)
				continue;
			
			if(new_index==cur_index)
				return;
			
			if(ityp.indexOf("image")==0)
				break;
			
		}
		
		
		Log.d("goNextImage()","Next image is "+sel_name);
		
		// Coming from the backward direction, the preview held in nextPreview belongs to the other
		// neighbour and is dropped.
		if(isNextReq==false) {
			
			isNextReq	=true;
			if(nextPreview!=null)
				nextPreview.	recycle();
			nextPreview		=null;
			
		}
		
		ImageView iv		=	(ImageView)findViewById(R.id.iV_animation);
		iv.				setImageBitmap(nextPreview);
		iv.				setVisibility(View.VISIBLE); 
        // The incoming preview slides in from the right while the current one slides out to the
        // left.
        AnimationSet as	=	new AnimationSet(true);
        TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
        Animation.RELATIVE_TO_SELF, 0.0f,
        Animation.RELATIVE_TO_SELF, 0.0f,
        Animation.RELATIVE_TO_SELF, 0.0f
        );
        ta.setDuration(500);
        as.addAnimation(ta);
        as.setAnimationListener(new previewAniListener(sel_name,sel_size));
        
        iv =(ImageView)findViewById(R.id.iV_preview);
        iv.		   setVisibility(View.VISIBLE); 
        AnimationSet as2 = new AnimationSet(true);
        TranslateAnimation ta2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
        Animation.RELATIVE_TO_SELF, -1.0f,
        Animation.RELATIVE_TO_SELF, 0.0f,
        Animation.RELATIVE_TO_SELF, 0.0f
        );
        ta2.setDuration(500);
        as2.addAnimation(ta2);
        Log.d("goNextImage()","Start animation ...");
        iv.startAnimation(as2);
        iv =(ImageView)findViewById(R.id.iV_animation);
        iv.		   startAnimation(as);
		
	}
	
	/**
	 * Index of the row last clicked or switched to.
	 */
	public int getSelectedIndex() {

		return(last_index);
		
	}
	
	/**
	 * Scrolls the visible list or grid to index and makes it the current row. Returns the index,
	 * or -1 if it lies outside the bound adapter's row count.
	 */
	public int setSelectedIndex(int index) {
		
		ListView lv;
		GridView gv;
		
		Log.d("setSelectedIndex()","Touch ListView: index="+index);
		if(view_style==0) {
			
			lv=(ListView)findViewById(R.id.lV_file);
			if((index<0)||(index>=lv.getCount()))
				return(-1);
			
			lv.	smoothScrollToPosition(index);
			last_index=index;
			
		} else {
			
			gv=(GridView)findViewById(R.id.gV_file);
			if((index<0)||(index>=gv.getCount()))
				return(-1);
			
			gv.	smoothScrollToPosition(index);
			last_index=index;
				
		}
		
		return(last_index);
		
	}
	
	/**
	 * Long-press action that opens a file in another app. Device files are handed over as their
	 * HTTP URL with no type; local files go through a chooser as a file URI with the type from
	 * FileType. Folders and unknown types return 0, and a started intent returns 1.
	 */
	public int openFileItemIn(String name) {
		
		if(name.charAt(0)=='@') {
			
			Log.d("openFileItemIn()","Cannot open a folder in another application!");
			return(0);
			
		}
		
		if(storage_index==0) {
			
			Uri uri=Uri.parse("http://"+ip_addr+"/fs"+Uri.encode(name));
			Intent it=new Intent(Intent.ACTION_VIEW,uri);
			startActivity(it);
			
		} else {
			
			String ityp=new FileType(name).getIntentType();
			if(ityp==null)
				return(0);
			Uri uri=Uri.fromFile(new File(name));
			Intent newIntent=new Intent(Intent.ACTION_VIEW);
			newIntent.setDataAndType(uri,ityp);
			startActivity(Intent.createChooser(newIntent,getString(R.string.str_select_application)));
			
		}
		
		return(1);
		
	}
	
	/**
	 * Opens a name produced by getSelectItemName. "@" names are folders: camera folders start the
	 * camera screen, and others replace the current path and load it. Files with no known type do
	 * nothing. Returns 1 for folders and 0 otherwise.
	 */
	public int openFileItem(String name,int size) {
		
		if(name.charAt(0)=='@') {
			
			// open a folder
			if(isCamera(name.substring(1))) {
				
				openCamera();
				
			} else {
				
				updateMenu();
				clearFileList(fm_cont);
				storage_path[storage_index]=name.substring(1);
				openStorageFolder(storage_index);
				
			}
			return(1);
			
		}
		
		String ityp=new FileType(name).getIntentType();
		if(ityp==null)
			return(0);
		
		if(storage_index==0) {
			
			// Device audio and video are streamed by URL and images go to the in-app viewer in
			// landscape. Other types are downloaded to the cache first, and the "openFile" message
			// then offers them to another app.
			if((ityp.indexOf("audio")==0)||(ityp.indexOf("video")==0)) {
				
				// stream from iUSBport
				Uri uri=Uri.parse("http://"+ip_addr+"/fs"+Uri.encode(name));
				Intent newIntent=new Intent(Intent.ACTION_VIEW);
				newIntent.setDataAndType(uri,ityp);
				startActivity(newIntent);
				
			} else if(ityp.indexOf("image")==0) {
				
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				displayiUSBFile(name,size);
				updateMenu();
				
			} else {
				
				inOpening=true;
				ProgressBar pb=(ProgressBar)findViewById(R.id.pB_fm_hourglass);
				pb.setVisibility(View.VISIBLE);
				new prefetchFile(name,null,size).start();
				
			}
			
		} else {
			
			// Local images use the viewer; other types go straight to an app chooser.
			if(ityp.indexOf("image")==0) {
				
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				displayiUSBFile(name,size);
				updateMenu();
				
			} else {
				
				Uri uri=Uri.fromFile(new File(name));
				Intent newIntent=new Intent(Intent.ACTION_VIEW);
				newIntent.setDataAndType(uri,ityp);
				startActivity(Intent.createChooser(newIntent,getString(R.string.str_select_application)));
				
			}
			
		}
		
		return(0);
		
	}
	
	/**
	 * Toggles a row's selection and its checkbox in edit mode, returning the new state. Dot-named
	 * folders and any folder listed at a store root are refused with -1, so the store roots
	 * themselves cannot be selected.
	 */
	public int selectFileItem(CheckBox cb,String sel_name,int index) {
		
		int isfolder;
		if(sel_name.charAt(0)=='@')
			isfolder=1;
		else
			isfolder=0;
		
		if(isfolder==1) {
			
			if(file_name.get(index).charAt(0)=='.')
				return(-1);
			if(storage_path[storage_index].length()==1)
				return(-1);
			
		}
		
		String sel_str=file_info.get(index);
		if(sel_str.charAt(1)=='0') {
			
			cb.setChecked(true);
			file_info.set(index,sel_str.substring(0,1)+"1");
			return(1);
			
		}
		
		cb.setChecked(false);
		file_info.set(index,sel_str.substring(0,1)+"0");
		return(0);
		
	}
	
	/**
	 * Shows the view for the current style and binds the empty adapter to it, so nothing reads the
	 * row lists while a fetch refills them.
	 */
	public void clearFileList(Context cont) {
		
		Log.d("clearFileList()","Touch ListView! Path="+storage_path[storage_index]);
		GridView glv=(GridView)findViewById(R.id.gV_file);
		ListView flv=(ListView)findViewById(R.id.lV_file);
		if(view_style==0) {
			
			glv.	setVisibility(View.INVISIBLE);
			flv.	setVisibility(View.VISIBLE);
			flv.	setAdapter(empty_adp);
			
		} else {
			
			flv.	setVisibility(View.INVISIBLE);
			glv.	setVisibility(View.VISIBLE);
			glv.	setAdapter(empty_adp);
			
		}
		
	}
	
	/**
	 * Binds the adapter for the current style, scrolls to last_folder_index, installs the click
	 * handlers and starts the thumbnail chain for the active store unless one is already running.
	 */
	public void updateFileList(Context cont) {
		
		Log.d("updateFileList()","Touch ListView! Path="+storage_path[storage_index]);
		GridView glv=(GridView)findViewById(R.id.gV_file);
		ListView flv=(ListView)findViewById(R.id.lV_file);
		if(view_style==0) {
			
			glv.	setVisibility(View.INVISIBLE);
			flv.	setVisibility(View.VISIBLE);
			flv.	setAdapter(list_adp);
			flv.	smoothScrollToPosition(last_folder_index);
			flv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				
				// In browse mode a long press opens the file in another app. Returning true only
				// when an intent was started consumes the press, so the item click does not also
				// fire.
				@Override
				public boolean onItemLongClick(AdapterView<?> ada,View view,int index,long longIndex) {
					
					Log.d("onItemLongClick()","call getSelectItemName("+index+")");
					String sel_name=getSelectItemName(index,false,true);
					if(sel_name.indexOf("..")!=-1)
						Log.d("onItemLongClick()","Ignored '..'");
					last_index=index;
					int ret;
					if(edit_mode==0)
						ret=openFileItemIn(sel_name);
					else
						ret=0;
					return(ret==1);
					
				}
				
			});
			flv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> ada,View view,int index,long longIndex) {
					
					// Clicks are ignored while a file is being opened.
					if(inOpening)
						return;
					
					Log.d("onItemClick()","call getSelectItemName("+index+")");
					String sel_name;
					// Only browse-mode clicks record the folder position, since edit-mode clicks
					// open nothing.
					if(edit_mode==0)
						sel_name=getSelectItemName(index,true,false);
					else
						sel_name=getSelectItemName(index,false,true);
					// Sizes are clamped to int for the viewer and the download, which take int
					// sizes.
					int size=(int)Math.min(Long.parseLong(file_size.get(index)),Integer.MAX_VALUE);
					last_index=index;
					if(edit_mode==0) {
						
						openFileItem(sel_name,size);
						
					} else {
						
						FileAdapter.FileViewHolder holder=(FileAdapter.FileViewHolder)view.getTag();
						CheckBox item_cb=holder.select;
						if(selectFileItem(item_cb,sel_name,index)!=-1)
							updateMenu();
						
					}
					
				}
				
			});
			
			// The thumbnail chain: each thread handles one queued row and posts updateUI 3 or 4,
			// and the handler then starts the next thread, so one runs at a time.
			if(storage_index==0) {
				
				if(thumb_thread_alive==0) {
					
					Log.d("updateFileList(0)","Start fetchiUSBThumb()...");
					thumb_thread_alive=1;
					new fetchiUSBThumb(master_hdl).start();
					
				} else
					Log.d("updateFileList(0)","fetchiUSBThumb() is already run.");
				
			} else if(storage_index==1) {
				
				if(thumb_thread_alive==0) {
					
					Log.d("updateFileList(0)","Start fetchSysThumb()...");
					thumb_thread_alive=1;
					new fetchSysThumb(master_hdl).start();
					
				} else
					Log.d("updateFileList(0)","fetchSysThumb() is already run.");
				
			}
			
		} else {
			
			flv.	setVisibility(View.INVISIBLE);
			glv.	setVisibility(View.VISIBLE);
			// The column count is the screen width in dp divided by 80: 1080 px at density 3 is
			// 360 dp, giving 4 columns.
			glv.	setNumColumns((int)(scrn_width/scrn_density)/80);
			glv.	setAdapter(icon_adp);
			glv.	smoothScrollToPosition(last_folder_index);
			glv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> ada,View view,int index,long longIndex) {
					
					if(inOpening)
						return;
					
					Log.d("onItemClick()","call getSelectItemName("+index+")");
					String sel_name;
					if(edit_mode==0)
						sel_name=getSelectItemName(index,true,false);
					else
						sel_name=getSelectItemName(index,false,true);
					last_index=index;
					int size=(int)Math.min(Long.parseLong(file_size.get(index)),Integer.MAX_VALUE);
					if(edit_mode==0) {
						
						openFileItem(sel_name,size);
						
					} else {
						
						iconFileAdapter.IconViewHolder holder=(iconFileAdapter.IconViewHolder)view.getTag();
						CheckBox item_cb=holder.select;
						if(selectFileItem(item_cb,sel_name,index)!=-1)
							updateMenu();
						
					}
					
				}
				
			});
			
			if(storage_index==0) {
				
				if(thumb_thread_alive==0) {
					
					Log.d("updateFileList(1)","Start fetchiUSBThumb()...");
					thumb_thread_alive=1;
					new fetchiUSBThumb(master_hdl).start();
					
				} else
					Log.d("updateFileList(1)","fetchiUSBThumb() is already run.");
				
			} else if(storage_index==1) {
				
				if(thumb_thread_alive==0) {
					
					Log.d("updateFileList(1)","Start fetchSysThumb()...");
					thumb_thread_alive=1;
					new fetchSysThumb(master_hdl).start();
					
				} else
					Log.d("updateFileList(1)","fetchSysThumb() is already run.");
				
			}
			
		}
		
	}
	
	/**
	 * Chooses a file-type icon from the upper-cased extension; isPhoto is true only for JPG, the
	 * only type queued for thumbnails.
	 */
	public class FileIcon {

		public String typ;
		private Context cont;
        public Bitmap fileIcon;
        
		public FileIcon(Context context,String fileName) {
			
			cont=context;
			int posi =fileName.lastIndexOf('.');
			if(posi==-1)
				typ		="";
			else
				typ		=fileName.substring(posi+1).toUpperCase();
			if(typ.equals("JPG")||typ.equals("PNG")||typ.equals("BMP")||
			   typ.equals("CR2")||typ.equals("NEF")||typ.equals("GIF")||typ.equals("TIF"))
				fileIcon=BitmapFactory.decodeResource(cont.getResources(),R.drawable.file_photo); 
			else if(typ.equals("PDF"))
				fileIcon=BitmapFactory.decodeResource(cont.getResources(),R.drawable.file_pdf); 
			else if(typ.equals("MP3")||typ.equals("WAV")||typ.equals("M4A")||typ.equals("WMA"))
				fileIcon=BitmapFactory.decodeResource(cont.getResources(),R.drawable.file_music); 
			else if(typ.equals("HTML")||typ.equals("HTM"))
				fileIcon=BitmapFactory.decodeResource(cont.getResources(),R.drawable.file_html); 
			else if(typ.equals("DOC")||typ.equals("DOCX"))
				fileIcon=BitmapFactory.decodeResource(cont.getResources(),R.drawable.file_word); 
			else if(typ.equals("PAGES"))
				fileIcon=BitmapFactory.decodeResource(cont.getResources(),R.drawable.file_pages); 
			else if(typ.equals("PPT")||typ.equals("PPTX"))
				fileIcon=BitmapFactory.decodeResource(cont.getResources(),R.drawable.file_ppt); 
			else if(typ.equals("KEY"))
				fileIcon=BitmapFactory.decodeResource(cont.getResources(),R.drawable.file_keynote); 
			else if(typ.equals("XLS")||typ.equals("XLSX"))
				fileIcon=BitmapFactory.decodeResource(cont.getResources(),R.drawable.file_xls); 
			else if(typ.equals("NUMBERS"))
				fileIcon=BitmapFactory.decodeResource(cont.getResources(),R.drawable.file_numbers); 
			else if(typ.equals("MP4")||typ.equals("WMV")||typ.equals("M4V")||typ.equals("MOV")||
					typ.equals("AVI")||typ.equals("RMV")||typ.equals("RMVB")) 
				fileIcon=BitmapFactory.decodeResource(cont.getResources(),R.drawable.file_video); 
			else if(typ.equals("ZIP")||typ.equals("TAR")||typ.equals("GZ")||typ.equals("RAR")||
					typ.equals("7Z")||typ.equals("ISO")||typ.equals("BZ2"))
				fileIcon=BitmapFactory.decodeResource(cont.getResources(),R.drawable.file_zip); 
			else
				fileIcon=BitmapFactory.decodeResource(context.getResources(),R.drawable.file_common);
			
		}

		Bitmap getIcon() {	
		
			return(fileIcon);
			
		}

		Boolean isPhoto()	{
			
			if(typ.equals("JPG"))
				return(true);
			return(false);
			
		}
		
	}
	
	/**
	 * Maps a name's extension to a MIME type for intents. Names starting with '@' (folders) or
	 * without a dot get an empty type.
	 */
	public class FileType {

		public String typ,intentType;

		public FileType(String fileName)	{
			
			int posi =fileName.lastIndexOf('.');
			if((posi==-1)||(fileName.substring(0,1).equals("@")))
				typ		="";
			else
				typ		=fileName.substring(posi+1).toUpperCase();
			intentType=null;
			
		}

		String getFileType() {	
		
			return(typ);
			
		}
		
		/**
		 * Text types are checked first. For other types each matching test overwrites intentType,
		 * so the last match wins. Matching is a substring search in the colon lists, so an empty
		 * type matches typeText and yields "text/plain". Unknown types return null.
		 */
		String getIntentType()	{
		
			if(typeText.indexOf(typ)!=-1)
				intentType = "text/plain";
			else {

				if(typeImage.indexOf(typ)!=-1)
					intentType = "image/*";

				if(typeVideo.indexOf(typ)!=-1)
					intentType = "video/*";

				if(typeAudio.indexOf(typ)!=-1)
					intentType = "audio/*";

				if(typ.equals("HTM")||typ.equals("HTML"))
					intentType = "text/html";
				
				if(typ.equals("PDF"))
					intentType = "application/pdf";

				if(typeWord.indexOf(typ)!=-1)
					intentType = "application/msword";

				if(typ.equals("XLS")||typ.equals("XLSX"))
					intentType = "application/vnd.ms-excel";

				if(typ.equals("PPT")||typ.equals("PPTX"))
					intentType = "application/vnd.ms-powerpoint";

				if(typ.equals("CHM"))
					intentType = "application/x-chm";

				if(typ.equals("APK"))
					intentType = "application/vnd.android.package-archive";

				if(typ.equals("ZIP"))
					intentType = "application/zip";

			}

		    return(intentType);
		    
		}

	}

	/**
	 * Computes a fitted rectangle for a picture on the current screen. It defaults to the full
	 * screen and keeps that for portrait pictures. A landscape picture is scaled to the screen
	 * width; if it is then at least as tall as the screen, it is centred vertically with a
	 * negative top. Otherwise it is scaled to the screen height and, if that makes it wider than
	 * the screen, centred horizontally with a negative left.
	 */
	class setDisplaySize {
		
		public int fit_width,fit_height,fit_top,fit_left;
		
		public setDisplaySize(int width,int height)
		{
			float scale;
			int	  fit_w,fit_h;
			
			fit_width =	scrn_width;
			fit_height=	scrn_height;
			fit_top   =	  0;
			fit_left  =	  0;
			if(width<height)	// Use default size for portrait
				return;
		
			// On a 1280x720 screen a 4000x3000 picture scales by 0.32 to 1280x960 at top -120. A
			// 3000x1000 picture comes out only 426 high, so it is rescaled by 0.72 to 2160x720 at
			// left -440.
			scale	=(float)scrn_width/(float)width;
			fit_h	=(int)((float)height*scale);
			if(fit_h>=scrn_height) {
			
				fit_top	 =(scrn_height-fit_h)/2;
				fit_left =0;
				fit_width =scrn_width;
				fit_height=fit_h;
			
			} else {
			
				scale =(float)scrn_height/(float)height;
				fit_w =(int)((float)width*scale);
				if(fit_w>scrn_width) {
				
					fit_top	 =0;
					fit_left =(scrn_width-fit_w)/2;
					fit_width =fit_w;
					fit_height=scrn_height;
				
				}	
			
			}
			
		}
		
	}

    /**
     * Fetches the device's thumbnail for name and leaves it in last_preview, then posts key=val
     * (updateUI 7 or 9) so the handler picks it up; a failure leaves null there.
     */
    class fetchiUSBPreview extends Thread
    {
    	Handler hdl;
    	Bundle	bdl;
        Message	msg;
        String   name,msg_key;
        int		  msg_val;
       
        public fetchiUSBPreview(Handler handler,String name,String key,int val)
        { 
        	
        	hdl=handler;
        	this.name=name;
        	msg_key=key;
        	msg_val=val;
        	
        }

        @Override
        public void run()
        {
        	
        	String str_url =	"http://"+ip_addr+"/thumb/fs"+Uri.encode(name);
        	try {
        		
                Log.d("fetchiUSBPreview()","Fetching thumb from "+str_url);
    			URL url =			new URL(str_url);
    			HttpURLConnection conn =	(HttpURLConnection)url.openConnection();
    			conn.setConnectTimeout(5000); 
    			conn.setDoInput(true); 
    			conn.setUseCaches(false);
    			InputStream is =	conn.getInputStream();
    			last_preview	=BitmapFactory.decodeStream(is);
    			is.		close();
    			Log.d("fetchiUSBPreview()","Got it!");
    			
        	} catch(Exception e) {
        		
        		e.printStackTrace();
        		last_preview=null;
                Log.d("fetchiUSBPreview()","Fail!");

        	}
            
            // sent on failure too, without a preview, as fetchLocalPreview does
            bdl = new Bundle();
            msg = hdl.obtainMessage();
            bdl.putInt(msg_key,msg_val);
            msg.setData(bdl);
            hdl.sendMessage(msg);
            
        }
        
    }
    
    /**
     * One step of the local thumbnail chain. It pops the newest queued row for the current view
     * style and posts 4 if the row is gone, the view now shows another name or the file is not a
     * JPG; otherwise it decodes the embedded preview and posts 3. With nothing queued it waits a
     * second and posts 4, so the chain keeps polling while the local store is active.
     */
    class fetchSysThumb extends Thread
    {
    	Handler hdl;
        
        public fetchSysThumb(Handler handler)
        {
        	
        	hdl=handler;
        	
        }
        
        public void sendMsg(int msg_id)
        {
        	
        	Bundle bdl;
        	Message msg;
        	
            bdl=new Bundle();
            msg=hdl.obtainMessage();
            bdl.putInt("updateUI",msg_id);
            msg.setData(bdl);
            hdl.sendMessage(msg);
            
        }
        
        @Override
        public void run()
        {
        	
        	int i,posi;
        	String path;
        	
        	thumb_bmp_update_list	=null;
        	thumb_bmp_update_icon	=null;
        	
        	// If the store changed, the chain ends here and clears thumb_thread_alive, so
        	// updateFileList can start the right one.
        	if(storage_index!=1) {
        		
        		Log.d("fetchSysThumb()","Stop! Cannot support iUSBport photo!");
        		thumb_thread_alive=0;
        		return;
        		
        	}
        	
        	if(((view_style==0)&&thumb_task_list.isEmpty())||((view_style==1)&&thumb_task_icon.isEmpty()))	{
        		
        		try {
        			
					sleep(1000);
					
				} catch (InterruptedException e) {
					
					e.printStackTrace();
					
				}
        		
            	sendMsg(4);
            	return;
            	
        	}
        	
        	String thumb_name;
        	if(view_style==0)	{
        		
            	// The three stacks are popped together, so i, the view and the name belong to one
            	// task.
            	i =Integer.parseInt(thumb_task_list.	pop());
            	thumb_view_update_list	=thumb_view_list.	pop();
            	thumb_name	  			=thumb_name_list.pop();
            	Log.d("fetchSysThumb(0)","Try to fetch :"+thumb_name);
            	thumb_name_update_list	=thumb_name;
        		
        	} else {
        		
            	i =Integer.parseInt(thumb_task_icon.	pop());
            	thumb_view_update_icon	=thumb_view_icon.	pop();
            	thumb_name	  			=thumb_name_icon.pop();
            	Log.d("fetchSysThumb(1)","Try to fetch :"+thumb_name);
            	thumb_name_update_icon	=thumb_name;
        		
        	}
        	// The queued position may be stale after a reload, so it is checked against the
        	// current rows.
        	if((i<0)||(i>=file_name.size())) {
            	
            	Log.d("fetchSysThumb()","Invalid Thumb Task:"+i);
            	sendMsg(4);
            	return;
            	
        	}
        	
        	if(!isMatchedThumb(thumb_name)) {
        		
        		Log.d("fetchSysThumb()","Un-matched :"+i+" :"+thumb_name);
        		sendMsg(4);
        		return;
        		
        	}
        	path =	storage_path[storage_index]+file_name.get(i);
			posi =	path.lastIndexOf('.');
			if(posi==-1) {
			
				Log.d("fetchSysThumb()","Invalid File :"+i+" :"+path);
				sendMsg(4);
				return;
		
			}
			
        	String typ =path.substring(posi+1).toUpperCase();
			if(typ.equals("JPG")) {
				
				searchThumb fst=new searchThumb(new File(path));
	        	if(view_style==0)	
	        		thumb_bmp_update_list	=fst.getJPGThumb();
	        	else
	        		thumb_bmp_update_icon	=fst.getJPGThumb();
				sendMsg(3);
				return;
				
			} else {
			
				Log.d("fetchSysThumb()","Invalid File Type:"+i+" ."+typ);
				sendMsg(4);
				return;
		
			}
			
        }
    	
    }
    
    /**
     * Device counterpart of fetchSysThumb. The thumbnail comes from the device's /thumb/fs URL,
     * and a failed request waits one second before the chain continues with 4.
     */
    class fetchiUSBThumb extends Thread
    {
    	Handler hdl;
        
        public fetchiUSBThumb(Handler handler)
        { 
        	
        	hdl=handler;
        	
        }

        @Override
        public void run()
        {
        	
        	int i,posi;
        	String path;
        	
        	thumb_bmp_update_list	=null;
        	thumb_bmp_update_icon	=null;
        	if(storage_index!=0) {
        		
        		Log.d("fetchiUSBThumb()","Stop! Cannot support Local photo!");
        		thumb_thread_alive=0;
        		return;
        		
        	}

        	if(((view_style==0)&&thumb_task_list.isEmpty())||((view_style==1)&&thumb_task_icon.isEmpty()))	{
        		
        		try {
        			
					sleep(1000);
					
				} catch (InterruptedException e) {
					
					e.printStackTrace();
					
				}
        		
    	    	Bundle bdl = new Bundle();
    			Message msg = hdl.obtainMessage();
    			bdl.putInt("updateUI",4);
    			msg.setData(bdl);
    			hdl.sendMessage(msg);
    			return;
            	
        	}
        	
        	String thumb_name;
        	if(view_style==0)	{
        		
            	i =Integer.parseInt(thumb_task_list.	pop());
            	thumb_view_update_list	=thumb_view_list.	pop();
            	thumb_name	  			=thumb_name_list.pop();
            	thumb_name_update_list	=thumb_name;
        		
        	} else {
        		
            	i =Integer.parseInt(thumb_task_icon.	pop());
            	thumb_view_update_icon	=thumb_view_icon.	pop();
            	thumb_name	  			=thumb_name_icon.pop();
            	thumb_name_update_icon	=thumb_name;
        		
        	}
			
        	if((i<0)||(i>=file_name.size())) {
            	
            	Log.d("fetchiUSBThumb()","Invalid Thumb Task:"+i);
            	Bundle bdl = new Bundle();
            	Message msg = hdl.obtainMessage();
            	bdl.putInt("updateUI",4);
            	msg.setData(bdl);
            	hdl.sendMessage(msg);
            	return;
            	
        	}
        	
        	if(!isMatchedThumb(thumb_name)) {
        		
    	    	Bundle bdl = new Bundle();
    			Message msg = hdl.obtainMessage();
    			bdl.putInt("updateUI",4);
    			msg.setData(bdl);
    			hdl.sendMessage(msg);
    			return;
    			
        	}
			
        	path	=storage_path[storage_index]+file_name.get(i);
			posi 	=path.lastIndexOf('.');
			if(posi==-1) {
			
				Log.d("fetchiUSBThumb()","Invalid File :"+i+" :"+path);
		    	Bundle bdl = new Bundle();
				Message msg = hdl.obtainMessage();
				bdl.putInt("updateUI",4);
				msg.setData(bdl);
				hdl.sendMessage(msg);
				return;
				
			}
			
        	String typ =path.substring(posi+1).toUpperCase();
			if(typ.equals("JPG")) {
			
				String str_url	="http://"+ip_addr+"/thumb/fs"+Uri.encode(path);
				try {
					
					URL url =new URL(str_url);
					HttpURLConnection conn	=(HttpURLConnection)url.openConnection();
					conn.setConnectTimeout(5000); 
					conn.setDoInput(true); 
					conn.setUseCaches(false);
					InputStream is	=conn.getInputStream();
		        	if(view_style==0)	
		        		thumb_bmp_update_list	=BitmapFactory.decodeStream(is);
		        	else
		        		thumb_bmp_update_icon	=BitmapFactory.decodeStream(is);
					is.		close();
	
					Bundle bdl = new Bundle();
					Message msg = hdl.obtainMessage();
					bdl.putInt("updateUI",3);
					msg.setData(bdl);
					hdl.sendMessage(msg);
					return;
				
				} catch(Exception e) {
					
					e.printStackTrace();
					Log.d("fetchiUSBThumb","Fail to get '"+str_url+"'");
					try {
						
						sleep(1000);
						
					} catch (InterruptedException e1) {
						
						e1.printStackTrace();
						
					}
					
					Bundle bdl = new Bundle();
					Message msg = hdl.obtainMessage();
					bdl.putInt("updateUI",4);
					msg.setData(bdl);
					hdl.sendMessage(msg);
					return;
					
				}
				
			} else {
			
				Log.d("fetchiUSBThumb()","Invalid File Type:"+i+" ."+typ);
				Bundle bdl = new Bundle();
				Message msg = hdl.obtainMessage();
				bdl.putInt("updateUI",4);
				msg.setData(bdl);
				hdl.sendMessage(msg);
				return;
				
			}
			
        }
    	
    }
    
    /**
     * Runs every worker result on the UI thread. Messages without "updateUI" carry progress text
     * for pdiag or an "openFile" cache name; the others carry a code. An "error" string id is
     * shown after handling any message.
     */
    class MasterHandler extends Handler {
  	  
    	private Context cont;
    	
        public MasterHandler(Context context){ 
        	
        	cont=context;
        	
        }
        
        @Override
        public void handleMessage(Message msg) {
        	
            int ui_index;
            String text;
            
        	ProgressBar hg_pb;
        	hg_pb=(ProgressBar)findViewById(R.id.pB_fm_hourglass);
        	
        	super.handleMessage(msg);
            ui_index=msg.getData().getInt("updateUI");
            if(ui_index==0) {
            	
                text = msg.getData().getString("pdiag.title");
                if((text!=null)&&(pdiag!=null))
                	pdiag.	setTitle(text);
                text = msg.getData().getString("pdiag.message");
                if((text!=null)&&(pdiag!=null))
                	pdiag.	setMessage(text);
                
                // A finished download: unless cancelled, the cache file is shown in the viewer
                // when that is open, or else offered to other apps through a chooser; then the
                // hourglass and the opening flags are reset.
                text = msg.getData().getString("openFile");
                if(text!=null) {
                   
                   	FileType ft =new FileType(text);
                   	String ityp =ft.getIntentType();
                	if((cancelOpening==false)&&(ityp!=null)) {
                		
						String rootpath =getFilesDir().getAbsolutePath();
						// The file lies in the app's private files directory; prefetchFile writes
						// it with MODE_WORLD_READABLE.
						Uri uri=Uri.fromFile(new File(rootpath+"/"+text));
						
						if(inBrowser) {
							
							setupMainSize(text);
							Log.d("handleMessage(updateUI)","Call displayiUSBFileMain():"+rootpath+"/"+text);
							displayiUSBFileMain(uri,rootpath+"/"+text);
							inOpening=false;cancelOpening=false;
							return;
							
						}
                   		Intent newIntent=new Intent(Intent.ACTION_VIEW);
                   		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					newIntent.setDataAndType(uri,ityp);
    					startActivity(Intent.createChooser(newIntent,getString(R.string.str_select_application)));
		               	
                	}
                	
                	ProgressBar pb=(ProgressBar)findViewById(R.id.pB_fm_hourglass);
                	pb.setVisibility(View.INVISIBLE);
                	inOpening=false;
                	cancelOpening=false;	// reset switch
                	
                }
                
            } else {
            	
            	switch(ui_index) {
            	
            	// 1: a fetch or a delete started, so the hourglass is shown.
            	case 1:
            		hg_pb.	setVisibility(View.VISIBLE);
            		break;
            		
            	// 2: a folder listing is ready; its path is shown and the list rebound.
            	case 2: {
            		
	            	Log.d("handleMessage()","updateUI:2 call updateFileList()");
	            	updateStorageInfo();
	            	updateFileList(cont);
	            	updateMenu();
	            	hg_pb.setVisibility(View.INVISIBLE);
	            	break;
            		
            	}
            	
            	// 3: a thumbnail is ready; it is applied and the next step of the chain started.
            	case 3: {
            		
            		if(storage_index==0) {
            			
                    	updateThumb();
                    	new fetchiUSBThumb(master_hdl).				start();
                    	
            		} else if(storage_index==1) {
            			
                    	updateThumb();
                    	new fetchSysThumb(master_hdl).				start();
                    	
            		} else {
            			
                    	thumb_thread_alive=0;
            			
            		}
            		break;
            		
            	}
            	
            	// 4: nothing to apply; the chain just continues.
            	case 4: {
            		
            		if(storage_index==0) {
            			
                    	new fetchiUSBThumb(master_hdl).				start();
                    	
            		} else if(storage_index==1) {
            			
                    	new fetchSysThumb(master_hdl).				start();
                    	
            		} else {
            			
                    	thumb_thread_alive=0;
            			
            		}
            		break;
            		
            	}
            	
            	// 5: the local listing had nothing to read.
            	case 5: {
            		
	            	hg_pb.	setVisibility(View.INVISIBLE);
	            	break;
            		
            	}
            	
            	// 6: a paste, delete or folder creation finished; selection and clipboard are
            	// reset and the folder reloaded.
            	case 6: {
            		
	            	clearSelected();
	            	file_copied.		clear();
	            	updateMenu();
	                clearFileList(cont);
	                openStorageFolder(storage_index);
	                break;
            		
            	}
            	
            	// 7: the preview of the image being opened is ready. It is shown, then the preview
            	// of the neighbour in the travel direction is fetched, ending in 9; if there is no
            	// neighbour, the full image is loaded right away.
            	case 7: {
            		
            		Log.d("handleMessage(7)","Display iV_preview, Hide iV_animation");
            		
            		displayThumb();
            		
            		if(isNextReq)
            			nextName	=getNextImageName();
            		else {
            			
            			nextName	=getPreviousImageName();
            			
            		}
            		if(nextName!=null) {

            			Log.d("handleMessage(7)","Try to fetch nextPreview.");
	                    if(storage_index==0)
	                    	new fetchiUSBPreview(master_hdl,nextName,"updateUI",9).	start();
	                    else
	                    	new fetchLocalPreview(master_hdl,nextName,"updateUI",9).	start();

	                } else {
                    	
                    	Log.d("handleMessage(7)","STOP to fetch nextPreview.");
                    	if(nextPreview!=null)
                    		nextPreview.recycle();
	                    nextPreview	 	=null;
	                    nextPreviewReady=false;
                    	Log.d("handleMessage(7)","Load main image ...");
                    	loadMain();
                    	
	                }
            		
            		break;
            		
            	}
            	
            	// 8: the WebView finished loading, so the preview overlays and the load bar are
            	// hidden.
            	case 8: {
            		
            		Log.d("handleMessage(8)","Hide iV_preview, Hide iV_animation.");
                    ImageView iv =(ImageView)findViewById(R.id.iV_preview);
                    iv.setVisibility(View.INVISIBLE); 
                    iv =(ImageView)findViewById(R.id.iV_animation);
                    iv.setVisibility(View.INVISIBLE); 
                    ProgressBar pb =(ProgressBar)findViewById(R.id.pB_file_load);
                    pb.setVisibility(View.INVISIBLE); 
            		break;
            		
            	}
            	
                // 9: the neighbour's preview is ready and kept for the next slide animation; then
                // the full image is loaded and the switch buttons come back.
                case 9: {
                	
	                nextPreview		=last_preview;
	                last_preview=null;
	                nextPreviewReady=true;
	                if(nextPreview!=null)
	                	setupAnimationSize(nextPreview.getWidth(),nextPreview.getHeight());
            		
                	Log.d("handleMessage(9)","Load main image...");
                	loadMain();
                	
               	  	Log.d("handleMessage(9)","nextPreview is ready, enable image switcher!");
                	enableSwitchImage(true);
                	break;
            		
                }
                
            	default:
            		Log.d("handleMessage()","Invalid 'updateUI' command:"+ui_index);
            		break;
            		
            	}

            }
            
            // Any message may also carry an error string id; 0, which is also what an absent key
            // reads as, shows nothing.
            int msg_id;
            msg_id=msg.getData().getInt("error");
            
            if(msg_id!=0)
            	showErrorMessage(msg_id);
            
        }
        
    }
  	
    private MasterHandler master_hdl;
  	
    /**
     * Lists a device folder into the given lists. With a handler these are the visible rows, and
     * it posts updateUI 1 and 2. pasteCopied passes null and scratch lists and waits on last_err,
     * which ends 0 on success or negative on failure.
     */
    class fetechiUSBFolder extends Thread {
    	
        public String path;
		public ArrayList<String> file_name;
		public ArrayList<String> file_size;
		public ArrayList<String> file_date;
		public ArrayList<String> file_info;
		private Handler hdl;
        
        private String g_mon[] = new String[12];
        public String ret;
        
        public fetechiUSBFolder(Handler handler,String path,ArrayList<String> name,ArrayList<String> size,ArrayList<String> date,ArrayList<String> info) {
        	
        	this.path =path;
        	hdl=	handler;
        	file_name=name;
        	file_size=size;
        	file_date=date;
        	file_info=info;
            g_mon[0]	="Jan.";
            g_mon[1]	="Feb.";
            g_mon[2]	="Mar.";
            g_mon[3]	="Apr.";
            g_mon[4]	="May.";
            g_mon[5]	="Jun.";
            g_mon[6]	="Jly.";
            g_mon[7]	="Aug.";
            g_mon[8]	="Sep.";
            g_mon[9]	="Oct.";
            g_mon[10]	="Nov.";
            g_mon[11]	="Dec.";
            
        }
        
        /**
         * Formats a listing date: a four-character year, one separator, then month, day, hour,
         * minute and second separated by spaces. The result is the month abbreviation, the day, a
         * comma and the year, then hour:minute:second with the numbers as received. A month
         * outside 1..12 shows "???.".
         */
        private String DateTime2Str(String datetime) {
        	
        	int i=datetime.length();
        	int mon;
        	String result,sec_str;
 
            int scan_posi	=0;
            i	=4;
            String year_str=datetime.substring(scan_posi,i);
        	
            scan_posi	=i+1;
            i		=datetime.indexOf(" ",scan_posi);
            String mon_str	=datetime.substring(scan_posi,i);
        	
            scan_posi	=i+1;
            i		=datetime.indexOf(" ",scan_posi);
            String day_str	=datetime.substring(scan_posi,i);

            scan_posi	=i+1;
            i		=datetime.indexOf(" ",scan_posi);
            String hour_str	=datetime.substring(scan_posi,i);

            scan_posi	=i+1;
            i		=datetime.indexOf(" ",scan_posi);
            String min_str	=datetime.substring(scan_posi,i);

            scan_posi	=i+1;
            i		=datetime.indexOf(" ",scan_posi);
            if(i==-1)
            	sec_str=datetime.substring(scan_posi);
            else
            	sec_str=datetime.substring(scan_posi,i);
        	
        	mon =Integer.parseInt(mon_str);
        	if((mon>=1)&&(mon<=12))
        		result="" +g_mon[mon-1]+day_str+',' +year_str;
        	else
        		result="???."+day_str+','+year_str;
        	result=result+ ' ' +hour_str;
        	result=result+ ':' +min_str;
        	result=result+ ':' +sec_str;
        	
        	return(result);
        	
        }
        
        @Override
        public void run() {
        	
            boolean		isroot;
            String   url,result;
            
            // The model is read when listing the root, because it decides whether the camera entry
            // appears.
            if(path.equals("/")) {
            	
            	isroot	=true;
            	iusb_model	=getiUSBModel();
            	
            } else {
            	
            	isroot	=false;
            	
            }
        	
            // The FSOpenDir braces are already escaped as %7B and %7D, so only the path is
            // encoded.
            url="http://"+ip_addr+"/svdo/FSOpenDir%7B/fs"+Uri.encode(path)+"%7D";
            Log.d("fetechiUSBFolder()","SVDO:"+url);

            Bundle bdl = new Bundle();
		  	Message msg;
		  	if(hdl!=null) {
			    		  	
		  		msg = hdl.obtainMessage();
		  		bdl.putInt("updateUI",1);
           		msg.setData(bdl);
           		hdl.sendMessage(msg);
            		
		  	}
		  	
			HttpGet	get =new HttpGet(url);
        	try {
        		
				HttpResponse resp=new DefaultHttpClient().execute(get);
				// On failure the lists keep the previous listing and no updateUI 2 is posted.
				if(resp.getStatusLine().getStatusCode()!=HttpStatus.SC_OK) {
					
					last_err=-3;
					ret="er:iUSBport say no!";
					return;
					
				}
				
				result=EntityUtils.toString(resp.getEntity());
				
			} catch (ClientProtocolException e) {
				
				last_err=-1;
				e.printStackTrace();
				ret="er:HTTP Error!";
				return;
				
			} catch (IOException e) {
				
				last_err=-1;
				e.printStackTrace();
				ret="er:I/O Error!";
				return;
				
			}
        	
        	file_name.	clear();
        	file_size.	clear();
        	file_date.	clear();
        	file_info.	clear();
        	
        	// Every folder except "/" gets a ".." row first.
        	if(path.length()>2) {
           	 
        		file_name.add("..");
        		file_size.add("0");
        		file_date.add(" ");
        		file_info.add("D0");
        		
        	}
        	
			// scan_posi walks the reply line by line; a missing ':' or newline ends the scan
			// early, keeping the rows parsed so far.
			int scan_posi=0;
			int scan_len=result.length();
			int scan_end;
			// each line is "<flag>:<size>:<date>:<name>", the list ends at '#'
            while((scan_posi<scan_len)&&(result.charAt(scan_posi)!='#'))  {
            	
            	String item_flag=result.substring(scan_posi,scan_posi+1);
            	scan_posi+=2;
            	scan_end =result.indexOf(":",scan_posi);
            	if(scan_end==-1)
            		break;
            	String item_size=result.substring(scan_posi,scan_end);
            	scan_posi=scan_end+1;
            	scan_end =result.indexOf(":",scan_posi);
            	if(scan_end==-1)
            		break;
            	String item_date=result.substring(scan_posi,scan_end);
            	scan_posi=scan_end+1;
            	scan_end =result.indexOf("\n",scan_posi);
            	if(scan_end==-1)
            		break;
            	String item_name=result.substring(scan_posi,scan_end);
            	scan_posi=scan_end+1;
            	// Names that would break path building (".", "..", anything containing '/') are
            	// dropped.
            	if(item_name.equals(".")||item_name.equals("..")||(item_name.indexOf('/')!=-1)) {
            		
            		Log.d("fetchiUSBFolder()","Skip item name:"+item_name);
            		continue;
            		
            	}

            	if(isroot) {	// whether to ignore system reserved folder
                	
                	// Reserved entries at the device root are hidden.
                	if(item_name.equals("CameraControl.html")||item_name.equals("CameraControl.thm")||
                	   item_name.equals("CameraCache")||item_name.equals("webdav")||item_name.equals("App")) 
                		continue;
                	
                	// The PTP folder is shown under the connected camera's model: the device runs
                	// ptpcam -i, and the text after "Model:" and the character that follows it, up
                	// to the newline, gets the PTP suffix. If the query fails or has no model
                	// line, the PTP row is left out.
                	if(item_name.equals("PTP")) {
                		
                		String url1	="http://"+ip_addr+"/svdo/Exec%7Btext/plain,/opt/bin/ptpcam%20-i%7D";
                        HttpGet get1 =new HttpGet(url1);
                        String ptpcam;
            			try {
							
            				HttpResponse resp=new DefaultHttpClient().execute(get1);
            				if(resp.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
            					ptpcam=EntityUtils.toString(resp.getEntity());
            				else
            					ptpcam=null;
							
						} catch (ClientProtocolException e) {
							
							e.printStackTrace();
							ptpcam=null;
							
						} catch (IOException e) {
							
							e.printStackTrace();
							ptpcam=null;
							
						}
            			if(ptpcam==null)
            				continue;
                		int i=ptpcam.indexOf("Model:");
                		if(i==-1)
                			continue;
                		String cam_name=ptpcam.substring(i+7);
                		int j=cam_name.indexOf('\n');
                		if(j==-1)
                			item_name=cam_name+getString(R.string.str_ptp_device);
                		else
                			item_name=cam_name.substring(0,j)+getString(R.string.str_ptp_device);
                		
                	}
                	
                }         
                file_name.add(item_name);
            	long lsize;
           	 	// Sizes come as a number with an optional M, K or G suffix, and only the integer
           	 	// part counts, so "1.5M" becomes 1,048,576 bytes. A plain size that is not a
           	 	// number aborts the listing as an error.
           	 	if(item_size.indexOf('M')!=-1) {
           		 
           	 		int len=item_size.indexOf('M');
           	 		String puresize =item_size.substring(0,len);
           	 		len=puresize.indexOf('.');
           	 		if(len==-1)
           	 			lsize=Long.parseLong(puresize)*1024*1024;
           	 		else {
           	 			
           	 			String digi=puresize.substring(0,len);
           	 			lsize=Long.parseLong(digi)*1024*1024;
           	 			
           	 		}
           	 		
           	 	} else if(item_size.indexOf('K')!=-1) {
               		 
           	 		int len=item_size.indexOf('K');
           	 		String puresize =item_size.substring(0,len);
           	 		len=puresize.indexOf('.');
           	 		if(len==-1)
           	 			lsize=Long.parseLong(puresize)*1024;
           	 		else {
           	 			
           	 			String digi=puresize.substring(0,len);
           	 			lsize=Long.parseLong(digi)*1024;
           	 			
           	 		}
           	 		
           	 	} else if(item_size.indexOf('G')!=-1) {
           		 
           	 		int len=item_size.indexOf('G');
           	 		String puresize =item_size.substring(0,len);
           	 		len=puresize.indexOf('.');
           	 		if(len==-1)
           	 			lsize=Long.parseLong(puresize)*1024*1024*1024;
           	 		else {
           	 			
           	 			String digi=puresize.substring(0,len);
           	 			lsize=Long.parseLong(digi)*1024*1024*1024;
           	 			
           	 		}
           	 		
           	 	} else
           	 	{
           	 		
           	 		try {
						
           	 			lsize=Long.parseLong(item_size);
           	 			
					} catch (NumberFormatException e) {
						
						e.printStackTrace();
		            	Log.d("fetchiUSBFolder()","Wrong item size:"+item_size);
						last_err=-1;
						ret="er:HTTP Error!";
						return;
						
					}
           	 		
           	 	}
           	 	file_size.add(String.valueOf(lsize));
           	 	String row_date=DateTime2Str(item_date);
                file_date.add(row_date);
                // At the root of the two camera models, the CameraControl folder becomes a camera
                // entry 'M'.
                if(item_flag.equals("D")) {
                	
                	if(isroot&&(iusb_model!=null)&&(iusb_model.equals("WD620")||iusb_model.equals("WD603"))&&item_name.equals("CameraControl")) 
                        file_info.add("M0");
                	else
                        file_info.add("D0");
                	
                } else 
                    file_info.add("F0");
            	
            }

		  	// Signals completion; last_err goes to 0 after the post, which releases the wait in
		  	// pasteCopied.
		  	if(hdl!=null) {
			  	Log.d("fetchiUSBFolder()","Call updateUI:2");
	           	msg = hdl.obtainMessage();
	          	bdl.putInt("updateUI",2);
	          	msg.setData(bdl);
	          	hdl.sendMessage(msg);
		  	} else
				Log.d("fetchiUSBFolder()","Done! But will not call updateUI:2");
			last_err=0;
		  	ret="ok";
        	
        }
     	
	}
    
    /**
     * Lists a local folder, or at "/" the shortcut roots under their titles, into the given lists,
     * with the same handler and last_err protocol as fetechiUSBFolder. A missing folder or a
     * non-folder sets -2 without touching the lists.
     */
    class fetechSysFolder extends Thread {
    	
        public String path;
		public ArrayList<String> file_name;
		public ArrayList<String> file_size;
		public ArrayList<String> file_date;
		public ArrayList<String> file_info;
		private Handler hdl;
        
        public fetechSysFolder(Handler handler,String path,ArrayList<String> name,ArrayList<String> size,ArrayList<String> date,ArrayList<String> info) {
        	
        	this.path	=path;
        	hdl			=handler;
        	file_name	=name;
        	file_size	=size;
        	file_date	=date;
        	file_info	=info;
            
        }

        @Override
        public void run() {
        	
        	boolean		isroot;
        	
        	File[] files = null;
        	if(path.equals("/")) {
        		
        		isroot	=true;
        		// At the virtual root files[i] pairs with storage1_root_title[i]; skipping a
        		// hidden or missing entry keeps that pairing because i indexes both.
        		int rc	=storage1_root_path.size();
        		if(rc>0) {
        			
                	files	=new File[rc];
        			for (int i=0;i<rc;i++)
        				files[i]=new File(storage1_root_path.get(i));
        			
        		}
        		
        	} else {
        		
        		isroot	=false;
        		File folder =new File(path);
        		if(!folder.exists()) {
                   	 
                   	Log.d("fetechSysFolder()","Folder:"+path+" Not Found!");
                	last_err=-2;
                   	return;
                   	
                }
                if(!folder.isDirectory()) {
               	 
               	 	Log.d("fetechSysFolder()","File:"+path+" is not a folder!");
                	last_err=-2;
               	 	return;
               	 	
                }
        		
                files	=folder.listFiles();
        		
        	}
        	
            file_name.	clear();
            file_size.	clear();
            file_date.	clear();
            file_info.	clear();
        	
            Bundle bdl = new Bundle();
            Message msg;
    	  	if(hdl!=null) {
    		    		  	
    	  		msg = hdl.obtainMessage();
    	  		bdl.putInt("updateUI",1);
                msg.setData(bdl);
                hdl.sendMessage(msg);
                 		
    	  	}
    	  	
        	if(path.length()>2) {
           	 
        		file_name.add("..");
        		file_size.add("0");
        		file_date.add(" ");
        		file_info.add("D0");
        		
        	}
            
        	if(files!=null) {
	            int fnbr=files.length;
	            for(int i=0;i<fnbr;i++) {
	           	 
	           	final File item=files[i];
	           	if(item.isHidden())
	           		continue;
	        	if(!item.exists())
	        		continue;
	           	if(isroot)
	           		file_name.add(storage1_root_title.get(i));
	           	else
	           		file_name.add(item.getName());
	           	// Sizes are File.length() values, and dates are formatted in the device locale.
	           	file_size.add(String.valueOf(item.length()));
	           	Date date =new Date(item.lastModified());
                file_date.add(date.toLocaleString());
                if(item.isDirectory())
                    file_info.add("D0");
                else
                    file_info.add("F0");
	           	
	            }
	            
			  	if(hdl!=null) {
				  	Log.d("fetchSysFolder()","Call updateUI:2");
	           	 	msg = hdl.obtainMessage();
	          	 	bdl.putInt("updateUI",2);
	          	 	msg.setData(bdl);
	          	 	hdl.sendMessage(msg);
			  	} else
					Log.d("fetchSysFolder()","Done. But will not call updateUI:2!");
			  	
                last_err=0;
	            
        	} else {
        		
        		// No entries could be read (no shortcuts, or listFiles returned null), so the
        		// hourglass is hidden with 5 and -2 reported.
        		if(hdl!=null) {
    		    		  	
    		  		msg = hdl.obtainMessage();
    		  		bdl.putInt("updateUI",5);
                    msg.setData(bdl);
                    hdl.sendMessage(msg);
                     		
    		  	}
                last_err=-2;
        		
        	}
        	
     	}
     	
	}

    /**
     * Local counterpart of fetchiUSBPreview, reading the JPEG preview embedded in the file.
     */
    class fetchLocalPreview extends Thread
    {
    	Handler hdl;
    	Bundle	bdl;
        Message	msg;
        String   name,msg_key;
        int		  msg_val;
       
        public fetchLocalPreview(Handler handler,String name,String key,int val)
        { 
        	
        	hdl=handler;
        	this.name=name;
        	msg_key=key;
        	msg_val=val;
        	
        }

        @Override
        public void run()
        {
        	
        	File image =new File(name);
			searchThumb thm =new searchThumb(image);
			last_preview	=thm.getJPGThumb();
            
            bdl = new Bundle();
            msg = hdl.obtainMessage();
            bdl.putInt(msg_key,msg_val);
            msg.setData(bdl);
            hdl.sendMessage(msg);
            
        }
        
    }
    
    class removeLocalItems extends Thread {

		public ArrayList<String> items;
        private Handler hdl;
        
        /**
         * Deletes a file, or a folder recursively after its contents. Returns 1 when the item was
         * deleted, 0 when nothing exists at the path, and -1 when a file or other item cannot be
         * deleted; a -1 from any child stops the folder's deletion.
         */
        public int deleteLocalFile(File file) {
        	
            if(file.exists())
			{
            	
            	if(file.isFile())
            	{
            		
            		if(!file.delete())
            		{
            			
            			Log.d("deleteLocalFile()","Cannot delete file:"+file.getPath());
            			return(-1);
            			
            		}
            		return(1);
            
            	}
                else if(file.isDirectory())
                {
                	
                	File files[] =file.listFiles();
                    for(int i=0;i<files.length;i++)
                        if(deleteLocalFile(files[i])==-1)
                        	return(-1);
                    if(!file.delete())
                    {
                    	
			            Log.d("deleteLocalFile()","Cannot delete folder:"+file.getPath());
                    	
                    }
                    return(1);
            		
                }
                else if(!file.delete())
                {
                	
                	Log.d("deleteLocalFile()","Cannot delete item:"+file.getPath());
                	return(-1);
                	
                }
                
            }
            
            return(0);
            
        }
        
        public removeLocalItems(Handler handler,ArrayList<String> items) {
        	
        	hdl=handler;
        	this.items=items;
        	
        }
        
        /**
         * Deletes the items in order, stopping at the first failure with the delete-failure error;
         * when all succeed it posts updateUI 6 to reload.
         */
        @Override
        public void run() {
        	
            Bundle bdl = new Bundle();
  		  	Message msg;
            if(hdl!=null) {
            	
            	msg	=hdl.obtainMessage();
            	bdl.	putInt("updateUI",1);
            	msg.	setData(bdl);
            	hdl.	sendMessage(msg);
            	
            }
            
            int index=0;
            
    		while(index<items.size()) {
    			
    			final File path =new File(items.get(index));
    			if(deleteLocalFile(path)!=-1)
    				index++;
                else {
                	
		            Log.d("removeLocalItems()","Cannot delete:"+items.get(index));
                   	
		            Bundle bdl2 = new Bundle();
		            if(hdl!=null) {
		            	
		            	msg	=hdl.obtainMessage();
		            	bdl2.	putInt("error",R.string.str_fail_delete);
		            	msg.	setData(bdl2);
		            	hdl.	sendMessage(msg);
		            	
		            }
		            return;
                	
                }
                	
            }
            
            Bundle bdl2 = new Bundle();
            if(hdl!=null) {
            	
            	msg	=hdl.obtainMessage();
            	bdl2.	putInt("updateUI",6);
            	msg.	setData(bdl2);
            	hdl.	sendMessage(msg);
            	
            }
            
        }
        
    }
    
    /**
     * Deletes each item on the device with DRemove; a reply that does not start with "ok" posts
     * the delete-failure error and stops. After every item succeeds it syncs and posts updateUI 6.
     */
    class removeiUSBItems extends Thread {

		public ArrayList<String> items;
        private Handler hdl;
        
        public removeiUSBItems(Handler handler,ArrayList<String> items) {
        	
        	hdl=handler;
        	this.items=items;
        	
        }

        @Override
        public void run() {
        	
            Bundle bdl = new Bundle();
  		  	Message msg;
            if(hdl!=null) {
            	
            	msg	=hdl.obtainMessage();
            	bdl.	putInt("updateUI",1);
            	msg.	setData(bdl);
            	hdl.	sendMessage(msg);
            	
            }
            
            for(int index=0;index<items.size();index++) {
            	
            	String url =	"http://"+ip_addr+"/svdo/DRemove%7B/fs"+Uri.encode(items.get(index))+"%7D";
            	Log.d("removeiUSBItems()","SVDO:"+url);
            	last_err=0;

    			String result=null;
    			HttpGet	get =new HttpGet(url);
            	try {
            		
    				HttpResponse resp=new DefaultHttpClient().execute(get);
    				if(resp.getStatusLine().getStatusCode()!=HttpStatus.SC_OK)
    					last_err=-3;
    				else
    					result=EntityUtils.toString(resp.getEntity());
    				
    			} catch (ClientProtocolException e) {
    				
    				last_err=-1;
    				e.printStackTrace();
    				
    			} catch (IOException e) {
    				
    				last_err=-1;
    				e.printStackTrace();
    				
    			}
            	
                if((result==null)||(result.indexOf("ok")!=0)) {
                	
                	Bundle bdl2 = new Bundle();
                	if(hdl!=null) {
                		
		            	msg	=hdl.obtainMessage();
		            	bdl2.	putInt("error",R.string.str_fail_delete);
		            	msg.	setData(bdl2);
		            	hdl.	sendMessage(msg);
		            	return;
		            	
                	}
                	
                }
                
            }
            
            executeSvdo("System{sync}");
            Bundle bdl2 = new Bundle();
            if(hdl!=null) {
            	
            	msg	=hdl.obtainMessage();
            	bdl2.	putInt("updateUI",6);
            	msg.	setData(bdl2);
            	hdl.	sendMessage(msg);
            	
            }
            
        }
        
    }
    
    /**
     * Creates a device folder with DCreate. An "ok" reply is followed by a sync and updateUI 6;
     * anything else posts the create-failure error.
     */
    class createiUSBFolder extends Thread {
        
        public String path;
        private Handler hdl;
        
        public createiUSBFolder(Handler handler,String path) {
        	
        	hdl			=handler;
            this.path	=path;
            
        }

        @Override
        public void run() {
        	
            String url	=	"http://"+ip_addr+"/svdo/DCreate%7B/fs"+Uri.encode(path)+"%7D";
            Log.d("createiUSBFolder()","SVDO:"+url);
            last_err=0;

			String result=null;
			HttpGet	get =new HttpGet(url);
        	try {
        		
				HttpResponse resp=new DefaultHttpClient().execute(get);
				if(resp.getStatusLine().getStatusCode()!=HttpStatus.SC_OK)
					last_err=-3;
				else
					result=EntityUtils.toString(resp.getEntity());
				
			} catch (ClientProtocolException e) {
				
				last_err=-1;
				e.printStackTrace();
				
			} catch (IOException e) {
				
				last_err=-1;
				e.printStackTrace();
				
			}
        	
            if((result==null)||(result.indexOf("ok")!=0)) {
            	
                Bundle bdl = new Bundle();
                if(hdl!=null) {
                	
        		  	Message msg	=	hdl.obtainMessage();
            		bdl.putInt("error",R.string.str_fail_create);
                	msg.setData(bdl);
                	hdl.sendMessage(msg);
                	
                }
                
            } else {
            	
            	executeSvdo("System{sync}");
                Bundle bdl = new Bundle();
                if(hdl!=null) {
                	
        		  	Message msg;
                	msg = hdl.obtainMessage();
                	bdl.putInt("updateUI",6);
                	msg.setData(bdl);
                	hdl.sendMessage(msg);
                	
                }
                
            }
            
       }
    	
    }
    
    /**
     * Posts key=val to master_hdl after delayMs milliseconds; the viewer uses it to hide the
     * preview overlays after a page load.
     */
    class DelayEvent extends Thread {
    	
    	int delayMs;
    	String message_key;
    	int    message_val;
    	
    	public DelayEvent(int delayMs,String key,int val) {
    		
    		this.delayMs=delayMs;
    		message_key =key;
    		message_val =val;
    		
    	}
    	
    	@Override
    	public void run() {
    		
    		try {
				
				sleep(delayMs);
				
			} catch (InterruptedException e) {
				
				e.printStackTrace();
				
			}
    		
            Bundle bdl = new Bundle();
  		  	Message msg	=master_hdl.obtainMessage();
          	bdl	.putInt(message_key,message_val);
          	msg	.setData(bdl);
          	master_hdl	.sendMessage(msg);
			
    	}
    	
    }

    /**
     * Downloads a device file into the private cache, then posts "openFile" with the cache name.
     */
    class prefetchFile extends Thread
    {
    	
    	String name;
    	int	   read_max;
		ProgressBar pb;
       
        /**
         * The constructor runs on the caller's thread and spins in 10 ms steps while an earlier
         * download is still marked as running, so one download writes at a time.
         */
        public prefetchFile(String name,ProgressBar pb,int file_size)
        { 
        	
        	if(prefetch_task>0)
        		Log.d("prefetch()","Waiting for the last task ...");
	        while(prefetch_task>0) {
	        	
	        	prefetch_cancel=1;
				try {
					
					sleep(10,0);
					
				} catch (InterruptedException e) {
					
					e.printStackTrace();
					
				}
				
	        }
			Log.d("prefetch()","Generate downloading task ...");
        	prefetch_cancel=0;
        	this.name=name;
        	this.pb=pb;
        	read_max=file_size;
        	
        }

        @Override
        public void run()
        {
        	
			BufferedInputStream in_bis;
			BufferedOutputStream out_bis=null;
        	
			FileOutputStream fos=null;
			URL url			=	null;
			HttpURLConnection conn=null;
			byte[] buf					=	new byte[65536];
			int    flen,ret,error,read_count;
			long   et;
			String cacheName;
			
			Log.d("prefetchFile()","Checking cache file ...");
			// A non-empty cache file from an earlier download is reused without a request; its
			// length is taken from available().
			cacheName	=getCacheFile(name);
			try {
				
				FileInputStream cache_in=openFileInput(cacheName);
				flen=cache_in.available();
				cache_in.close();
				
			} catch (FileNotFoundException e) {
				
				e.printStackTrace();
				flen=0;
				
			} catch (IOException e) {
				
				e.printStackTrace();
				flen=0;
				
			}
			if(flen<=0) {
				
				prefetch_task=1;
				Log.d("prefetchFile()","Connecting to server ...");
				String str_url=	"http://"+ip_addr+"/fs"+Uri.encode(name);
				try {
					
					url =		new URL(str_url);
					
				} catch (MalformedURLException e) {
					
					e.printStackTrace();
					prefetch_task=-1;
					Log.d("prefetchFile()","Invalid URL:"+str_url);
					return;
					
				}
				
			   	// A connection failure sets cancelOpening before posting, so the handler only
			   	// resets the hourglass and the flags and shows the device error.
			   	try {
			   		
					conn = (HttpURLConnection)url.openConnection();
					conn.setConnectTimeout(5000);
					conn.setDoInput(true);
					conn.setUseCaches(false);
					in_bis=new BufferedInputStream(conn.getInputStream());
					
				} catch (IOException e) {
					
					e.printStackTrace();
					prefetch_task=-1;
					Log.d("prefetchFile()","Http Error!");
					// nothing to open: the handler resets the screen and shows the error
					cancelOpening=true;
					Bundle bdl1 = new Bundle();
					Message msg1 = master_hdl.obtainMessage();
					bdl1.putString("openFile",cacheName);
					bdl1.putInt("error",R.string.str_iusb_err);
					msg1.setData(bdl1);
					master_hdl.sendMessage(msg1);
					prefetch_task=0;
					return;
					
				}
				
				Log.d("prefetchFile()","Creating cache file ...");
				try {
					
					// MODE_WORLD_READABLE lets the app picked from the chooser read the cached
					// file through its file URI.
					fos=openFileOutput(cacheName,MODE_WORLD_READABLE);
					
				} catch (FileNotFoundException e) {
					
					e.printStackTrace();
					prefetch_task=-2;
					conn.disconnect();
					Log.d("prefetchFile()","Cannot create "+name);
					
				}

				out_bis = new BufferedOutputStream(fos);
				Log.d("prefetchFile()","Begin transferring ...");
				read_count	=0;
				error		=0;
				et			=System.currentTimeMillis();
				// Copy loop: a read error stops it with -1 and a write error with -2.
				while(error==0) {
					
					try {
						
						ret=in_bis.read(buf);
						if(ret<=0)
							break;
						
					} catch (IOException e) {
						
						e.printStackTrace();
						error=-1;
						Log.d("prefetchFile()","Fail to read source file!");
						break;
						
					}
					
					try {
						
						out_bis.write(buf,0,ret);
						
					} catch (IOException e) {
						
						e.printStackTrace();
						error=-2;
						Log.d("preftechFile()","Fail to write destination file!");
						break;
						
					}
					
					read_count	+=ret;
					// pb is null for files opened in other apps; the viewer passes its load bar.
					if(pb!=null)
						if((System.currentTimeMillis()-et)>500) {
							
							// event only happen every 0.5 seconds
							et=System.currentTimeMillis();
							if(read_count<=read_max)
								pb.setProgress(read_count);
							else
								pb.setProgress(read_max);
							
						}
					
					// Checked after every 64 KiB block, which bounds how long waitPrefetch waits.
					if(cancelOpening) {
						
						Log.d("pefetchFile()","Canceled :"+name);
						break;
						
					}
					
				}
				
				Log.d("prefetchFile()","Closing cache file and network ...");
				try {
					
					in_bis.close();
					conn.disconnect();
					out_bis.flush();
					out_bis.close();
					
				} catch (IOException e) {
					
					e.printStackTrace();
					Log.d("prefetchFile()","Fail to close files!");
					
				}
			
				// A cancelled download is partial, so its cache file is deleted and the cache
				// check cannot reuse it.
				if(cancelOpening) {
					
					Log.d("prefetchFile()","Deleting the cache file ...");
					deleteFile(cacheName);
					
				}
	
				// When the viewer cancelled the download to switch images, nothing is posted.
				if(inBrowser&&cancelOpening) {
					
					prefetch_task=0;
					Log.d("prefetchFile()","Canceled!");
					return;
					
				}
				
				if(pb!=null)
					pb.setProgress(read_max);
				prefetch_task=error;
				if(cancelOpening==false)
					Log.d("prefetchFile()","Downloaded.");
				else
					Log.d("prefetchFile()","Canceled!");
				
			} else
				Log.d("prefetchFile()","File "+cacheName+" already exist!");
			
			// Posted for fresh and cached files alike; prefetch_task returns to 0 only after the
			// post.
			Bundle bdl2 = new Bundle();
			Message msg2 = master_hdl.obtainMessage();
			bdl2.putString("openFile",cacheName);
			msg2.setData(bdl2);
			master_hdl.sendMessage(msg2);
 			prefetch_task=0;
            
        }
        
    }
    
   /**
    * Opens the chosen image once its slide-in animation ends.
    */
   class previewAniListener implements Animation.AnimationListener{
		  
		String image_name;
		int image_size;
		
		public previewAniListener(String name,int size) {
			
			image_name=name;
			image_size=size;
			
		}
		
		  @Override
		  public void onAnimationEnd	(Animation animation){
			  
			  Log.d("previewAniListrner()","Animation finish, call displayiUSBFile().");
			  displayiUSBFile(image_name,image_size);
			  
		  }
		  
		  @Override
		  public void onAnimationRepeat	(Animation animation){
			  
		  }
		  
		  @Override
		  public void onAnimationStart	(Animation animation){
		  }
		  
	}
    
}
