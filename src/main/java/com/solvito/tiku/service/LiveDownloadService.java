/*
 * Runs as an unbound background service that drives VodDownLoader and keeps the app's records and
 * screens in step with it. At creation it resumes every queued entry in the START, BEGIN, WAIT or
 * DENY state, then listens for in-app broadcasts that add, delete, begin or stop downloads or ask
 * for a refresh. The downloader's callbacks write each new status into the LiveVod row for that id
 * through DatabaseUtil. Every change ends in notifyData, which copies the whole download list into
 * VodDownEntity objects and broadcasts it. The service is its own download listener, so callbacks
 * and receiver actions share mVodDownLoader and baseUtil.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener{
	
	private static final String TAG = "DownloadService";
	private static final int DURTIME = 2000;
	
	private VodDownLoader mVodDownLoader;
	private LiveReceiver receiver;
	private IntentFilter filter;
	private DatabaseUtil baseUtil;
	private String currentVodId;
	/**
	 * Shared by all instances: each notifyData broadcast carries the current value and then
	 * increments it, so listeners see 0, 1, 2 in the order of sending.
	 */
	private static  int index = 0; 
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		baseUtil = new DatabaseUtil(this);
		
		ChatResource.initChatResource(this);
		// Passing the service as listener routes this downloader's events to the onDL methods
		// below.
		mVodDownLoader = VodDownLoader.instance(this, this, null);
		// Auto-next lets the downloader move on to the next queued item after one ends, without
		// another call from here.
		mVodDownLoader.setAutoDownloadNext(true);
		
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		// Entries in any state other than the four listed, such as FINISH, STOP or FAILED, are
		// left as they are.
		for(int i =0;i < downloadList.size();i++){
			if(downloadList.get(i).getnStatus()==VodDownLoadStatus.START.getStatus()  ||
			   downloadList.get(i).getnStatus()==VodDownLoadStatus.BEGIN.getStatus() ||
			   downloadList.get(i).getnStatus()==VodDownLoadStatus.WAIT.getStatus() ||
			   downloadList.get(i).getnStatus()==VodDownLoadStatus.DENY.getStatus()){
				
				mVodDownLoader.download(downloadList.get(i).getDownLoadId());
			}
		}
		
		receiver = new LiveReceiver();
		filter = new IntentFilter();
		filter.addAction("com.solvito.WNKmideconomist.tiku.live.vod.add");
		filter.addAction("com.solvito.WNKmideconomist.tiku.live.vod.delete");
		filter.addAction("com.solvito.WNKmideconomist.tiku.live.vod.begin");
		filter.addAction("com.solvito.WNKmideconomist.tiku.live.vod.stop");
		filter.addAction("com.solvito.WNKmideconomist.tiku.live.vod.notifylist.service");
		
		// RECEIVER_NOT_EXPORTED means only broadcasts sent from within this app reach the
		// receiver.
		registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}
	
	/**
	 * Maps each action to one downloader call, reading a single "vodId" extra except for delete,
	 * which takes the "vodlist" string list. Every branch but add ends with a notifyData tag; add
	 * relies on the downloader's callbacks to announce the change.
	 */
	protected class LiveReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v("LiveLoad", "action: " + action);
			if ("com.solvito.WNKmideconomist.tiku.live.vod.add".equals(action)) {
				String vodId = intent.getStringExtra("vodId");
				download(vodId);
			}else if ("com.solvito.WNKmideconomist.tiku.live.vod.delete".equals(action)) {
				mVodDownLoader.delete(intent.getStringArrayListExtra("vodlist"));
				notifyData(1);
			}else if ("com.solvito.WNKmideconomist.tiku.live.vod.begin".equals(action)) {
				mVodDownLoader.download(intent.getStringExtra("vodId"));
				notifyData(2);
			}else if ("com.solvito.WNKmideconomist.tiku.live.vod.stop".equals(action)) {
				mVodDownLoader.stop(intent.getStringExtra("vodId"));
				notifyData(3);
			}else if ("com.solvito.WNKmideconomist.tiku.live.vod.notifylist.service".equals(action)) {
				notifyData(4);
			}
		}
	}
	@Override
	public void onDLFinish(String downLoadId, String localPath) {
		// The row is expected to exist for every id the downloader reports, since its fields are
		// written straight away.
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = "" +VodDownLoadStatus.FINISH.getStatus();
		vodBean.localPath = localPath;
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(5);
		Log.v("LiveLoad", "vodBean.status -- " + vodBean.status + ", localPath= " + localPath);
	}
	@Override
	public void onDLPosition(String downLoadId, int percent) {
		notifyData(6);
	}
	@Override
	public void onDLPrepare(String downLoadId) {
		GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
		currentVodId = downLoadId;
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// The prepare step stores the fixed status string "100" rather than a VodDownLoadStatus
		// value.
		vodBean.status = "" +100;
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(7);
	}
	@Override
	public void onDLStart(String downLoadId) {
		GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = "" +VodDownLoadStatus.START.getStatus();
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(8);
	}
	@Override
	public void onDLStop(String downLoadId) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// A stop is recorded and announced only when the row already has a nonempty status.
		if(!"".equals(vodBean.status)){
			vodBean.status = "" + VodDownLoadStatus.STOP.getStatus();
			baseUtil.UpdateVodId(vodBean, downLoadId);
			notifyData(9);
		}
	}
	@Override
	public void onDLError(String downLoadId, int error) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = "" + VodDownLoadStatus.FAILED.getStatus();
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(10);
	}
	
	
	@Override
	public void onDestroy() {
		// The receiver is unregistered first, so that no later broadcast reaches the downloader
		// after it is released.
		unregisterReceiver(receiver);
		mVodDownLoader.release();
		mVodDownLoader = null;
		super.onDestroy();
	}
	
	//添加下载
	private void download(String vodId){
		mVodDownLoader.setAutoDownloadNext(true);
		
		synchronized (this) {
			int ret = mVodDownLoader.download(vodId);
			switch (ret) {
				case 1:
					Toast.makeText(this, "录制件已在下载队列中", DURTIME).show();
					break;
				case 3:
					Toast.makeText(this, "SD卡异常", DURTIME).show();
					break;
				case 4:
					Toast.makeText(this, "目标不存在", DURTIME).show();
					break;
				case 5:
					Toast.makeText(this, "传入参数为空", DURTIME).show();
					break;
				case 6:
					Toast.makeText(this, "下载地址为空", DURTIME).show();
					break;
			}
		}
	}
	
	
	/**
	 * The tag only decides whether the list is logged, so every tag sends the same content.
	 * Example: two queued entries produce a list of two entities carrying status, subject,
	 * percent, id and length, sent with "index" set to the counter's value before it is
	 * incremented.
	 */
	private void notifyData(int tag) {
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();

		if (tag == 5) {
			Log.v("LiveLoad", "downloadList : " + downloadList.size());
			for (int i = 0; i < downloadList.size(); i++) {
				Log.v("LiveLoadDownload", "downloadList : " + downloadList.get(i).getNickName());
			}
		}

		for(int i =0;i <downloadList.size();i++){
			VodDownEntity entity = new VodDownEntity();
			entity.getnStatus = downloadList.get(i).getnStatus();
			entity.getVodSubject = downloadList.get(i).getVodSubject();
			entity.getnPercent = downloadList.get(i).getnPercent();
			entity.getDownloadId = downloadList.get(i).getDownLoadId();
			entity.getnLength = downloadList.get(i).getnLength();
			downlist.add(entity);
		}

		Intent intent = new Intent("com.solvito.WNKmideconomist.tiku.live.vod.notifyWTKlist");
		intent.putExtra("vodentity", (Serializable)downlist);
		intent.putExtra("index", index++);
		sendBroadcast(intent);

	}
}
