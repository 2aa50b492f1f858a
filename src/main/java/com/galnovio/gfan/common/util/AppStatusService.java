/*
 * Takes a removed package's name from its start intent, finds the folders the market file database
 * lists for it, sums their sizes under Constants.EXTERNAL_ROOT and, if anything remains, offers a
 * dialog to delete them. Work alternates between background threads and the handler: the query
 * thread posts message 2, the handler starts a sizing thread that posts message 1, the handler
 * shows the dialog, and the confirm button's deletion thread posts message 0 for a toast. The
 * folder list travels through every step as one "-"-joined string.
 */
package com.galnovio.gfan.common.util;

import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.galnovio.gfan.Constants;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.ui.dialog.AlertDialogS;

import java.io.File;
import java.text.DecimalFormat;

public class AppStatusService extends Service {
	
	/**
	 * Overwritten by each onStartCommand; findLeftoverFolders copies it into a local before
	 * starting its thread, so a later start cannot change a query already under way.
	 */
	private String packageName;
	
	/**
	 * Created during service construction on the main thread, so the dialog and toast run there.
	 * Message 0 carries the size text, 1 carries {name, size text, joined folders} and 2 carries
	 * {joined folders, name}.
	 */
	private Handler mHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(getApplicationContext(), "成功清除"+msg.obj+"残留文件", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				String[] shown=(String[])msg.obj;
				showAlertDialogS(getApplicationContext(), shown[0],shown[1],shown[2]);
				break;
			case 2:
				String[] found=(String[])msg.obj;
				measureLeftovers(found[0], found[1]);
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Returns total bytes under EXTERNAL_ROOT/filename, or 0 when it is missing or sizing throws.
	 */
	private long getLeftoverSize(String filename,String name){
		// Each entry is resolved relative to Constants.EXTERNAL_ROOT; a folder that does not exist
		// adds 0 to the total.
		File filepath=new File(Constants.EXTERNAL_ROOT+"/"+filename);
		long mFileSize=0;
		try {
			if(filepath.exists()){
				mFileSize = getFileSize(filepath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mFileSize;
	}
	
	private void measureLeftovers(final String filenames, final String name){
		System.out.println("filenames"+filenames.toString());
		 // Both values come from the query thread and stay null if no row was read.
		 if(TextUtils.isEmpty(filenames)||TextUtils.isEmpty(name)){
			 return;
		 }
		 new Thread(new Runnable(){
				@Override
				public void run(){
					Looper.prepare();
					// filenames is the "-"-joined list built in findLeftoverFolders, e.g. "a-b" gives
					// {"a", "b"}.
					String dstr[]=filenames.split("-");
					long mFileSize=0;
					for(String filename:dstr){
						mFileSize += getLeftoverSize(filename,name);
					}
					// The dialog appears only for a positive total, e.g. folders of 0 and 3145728
					// bytes give "3.00M" and message 1.
					if(mFileSize>0){
						System.out.println(getToFileSize(mFileSize)+"M");
						// 交给Handler处理
						mHandler.obtainMessage(1, new String[]{name, getToFileSize(mFileSize), filenames}).sendToTarget();
					}
					Looper.myLooper().quit();
					Looper.loop();
				}
			}).start();
	}
	
	private void findLeftoverFolders(){
		final String packageName=this.packageName;
		// 如果数据库不存在，不做处理
		if( new File(Constants.MARKET_FILE_DB).exists()){
			try{
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						SQLiteDatabase database = null;
						Cursor cursor = null;
						String filenames = null;
						String name = null;
						try {
							// Declared before the try so the catch block can close it.
							database = SQLiteDatabase.openDatabase( Constants.MARKET_FILE_DB, null, SQLiteDatabase.OPEN_READONLY);
							if( database.isOpen()){
								cursor= database.rawQuery("SELECT filename,name FROM MarketFile where packageName=?",new String[]{packageName});
								System.out.println("数据库查询出来的数量： "+cursor.getCount());
								// With no rows both handles are closed and the thread returns
								// without posting, so no dialog follows.
								if(cursor.getCount()==0){
									cursor.close();
									database.close();
									return;
								}
								while (cursor.moveToNext()) {  
									String filename=cursor.getString(0);
									// name is overwritten on each row, so the dialog shows the
									// last row's name.
									name=cursor.getString(1);
									// The first row starts the string and later rows are appended
									// after "-", so a filename that itself contains "-" is split
									// into separate entries later.
									if(TextUtils.isEmpty(filenames)){
										filenames = filename;
									}else{
										filenames=filenames+"-"+filename;
									}
									System.out.println("filename: "+filename);
								}
								cursor.close();
							}
							database.close();
							mHandler.obtainMessage(2, new String[]{filenames, name}).sendToTarget();
						}catch (Exception e) {
							e.printStackTrace();
							if(cursor!=null){
								cursor.close();
							}
							if(database!=null){
								database.close();
							}
						}
					}
				}).start();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Message 1 calls this with the application context; TYPE_SYSTEM_ALERT lets the dialog open
	 * from a service that has no activity window.
	 */
	private  void showAlertDialogS(final Context mContext,String name,final String mFileSizeMB,final String mFilename) {
		AlertDialogS.Builder builder = new AlertDialogS.Builder(mContext);
		builder.setTitle("温馨提示");
		builder.setMessage(name+" 应用还有残留的文件，清除残留文件可提升"+mFileSizeMB+"的空间，建议清除");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deletion runs off the main thread over every joined folder, then posts message 0
				// with the size measured earlier; the folders are not measured again.
				new Thread(){
					@Override
					public void run() {
						MarketAPI.ClientEventReport(AppStatusService.this, 11001, 5001, null);
						String dstr[]=mFilename.split("-");
						for(String filename:dstr){
							File file=new File(Constants.EXTERNAL_ROOT+"/"+filename);
							RecursionDeleteFile(file);
						}
						mHandler.obtainMessage(0, mFileSizeMB).sendToTarget();
					}
				}.start();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling only reports the event; no files are deleted.
				MarketAPI.ClientEventReport(AppStatusService.this, 11001, 5002, null);
			}
		});
		AlertDialogS dialog = builder.create();
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}
	/**
	 * Children are deleted before their directory because File.delete fails on a non-empty
	 * directory; a path that is neither a file nor a directory is left alone.
	 */
	public void RecursionDeleteFile(File file){
	    if(file.isFile()){
	        file.delete();
	        return;
	    }
	    if(file.isDirectory()){
	        File[] childFile = file.listFiles();
	        if(childFile == null || childFile.length == 0){
	            file.delete();
	            return;
	        }
	        for(File f : childFile){
	            RecursionDeleteFile(f);
	        }
	        file.delete();
	    }
	}
	
	 /*** 
	  * 取指定文件夹的大小
	  */ 
	 public  long getFileSize(File f) throws Exception 

	 { 
	 // Sums file lengths depth-first; directory entries add nothing themselves.
	 long size = 0; 
	 // f must be a directory; for anything else listFiles returns null and the loop throws, which
	 // getLeftoverSize catches.
	 File flist[] = f.listFiles(); 
	 for (int i = 0; i < flist.length; i++) 

	 { 
	 if (flist[i].isDirectory()) 

	 { 
	 size = size + getFileSize(flist[i]); 

	 } else 

	 { 
	 size = size + flist[i].length(); 

	 } 

	 } 
	 return size; 


	 } 

	 /** 
	  * 转换文件大小 
	  * @param fileSize 
	  * @return B/K/M/G
	  */ 
	 public  String getToFileSize(long fileSize) 

	 {
	 // "#.00" always prints two decimals and drops a leading zero, e.g. 1536 gives 1.5 and
	 // "1.50K", while 0 gives ".00B".
	 DecimalFormat df = new DecimalFormat("#.00"); 
	 String fileSizeString = ""; 
	 if (fileSize < 1024) { 
	 fileSizeString = df.format((double) fileSize) + "B"; 

	 } else if (fileSize < 1048576L) { 
	 fileSizeString = df.format((double) fileSize / 1024) + "K"; 

	 } else if (fileSize < 1073741824L) { 
	 fileSizeString = df.format((double) fileSize / 1048576L) + "M"; 

	 } else { 
	 fileSizeString = df.format((double) fileSize / 1073741824L) + "G"; 

	 } 
	 return fileSizeString; 

	 }
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int onStartCommand;
		 // Without extras nothing is looked up; in both branches the superclass's default start
		 // mode is returned.
		 if(intent!=null&&intent.getExtras()!=null){
			 packageName=intent.getExtras().getString("packageName");
			 System.out.println("onStartCommand"+packageName);
			 if(packageName!=null){
				 findLeftoverFolders();
			 }
			 onStartCommand =super.onStartCommand(intent, flags, startId);
		 }else{
			 onStartCommand =super.onStartCommand(intent, flags, startId);
		 }
		 return onStartCommand;
	}

}
