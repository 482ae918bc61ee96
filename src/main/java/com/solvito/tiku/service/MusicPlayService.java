/*
 * Plays one audio source at a time in an unbound service driven entirely by in-app broadcasts. The
 * receiver sets currentPath and, for "fromanaly" requests, a preset total duration and start
 * offset, then calls play, pause, stop or seekTo on a single MediaPlayer. Player listeners
 * broadcast the prepared state, buffering percent and completion. Meanwhile workThread broadcasts
 * the position once a second while the player is playing and otherwise waits on its own monitor.
 * Each step that starts playback must notify workThread, or the position updates stay asleep.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class MusicPlayService extends Service {
	private MediaPlayer player;
	private boolean needUpdate;
	private boolean isLooper;
	/**
	 * The thread object is also the lock it waits on, so callers wake it by synchronizing on
	 * workThread and calling notify.
	 */
	private Thread workThread;
	private InnerReceiver receiver;
	private boolean isPause;
	/**
	 * Latest buffering percent, from 0 to 100; seekTo uses it to cap how far a network stream may
	 * be sought.
	 */
	private int currentPercent = 0;
	private String currentPath = "";
	private int totalDuration = 0;
	private boolean isFromAnaly = false;
	private int startMills = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * With isPause set and newmedia false, it resumes the paused player. Otherwise it resets and
	 * loads currentPath, returning before the notify when the path is empty. Paths with "http:" or
	 * "https:" prepare asynchronously and start in onPrepared, while local files prepare and start
	 * at once. Exceptions are printed and swallowed.
	 */
	public void play(boolean newmedia) {
		if (isPause && !newmedia) {
			player.start();
		} else {
			try {
				player.reset();
				if (currentPath.equals("")) // 路径为空,不播放
					return;
				// Clearing the percent limits seeks on a new stream until its first buffering
				// update arrives.
				currentPercent = 0;
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				if (currentPath.contains("http:") || currentPath.contains("https:")) {
					player.prepareAsync();
				} else {
					player.prepare();
					player.start();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		isPause = false;

		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void pause() {
		// Acting only while playing means isPause marks a real pause that play(false) can resume.
		if (player.isPlaying()) {
			player.pause();
			isPause = true;
		}
	}

	public void stop() {
		player.stop();
		isPause = false;
	}

	public void seekTo(int msec) {
		// Example: totalDuration 60000 and currentPercent 50 give playableEnd 30000, so a seek to
		// 29999 goes through but 30000 is ignored. With isFromAnaly and startMills 10000, the
		// bounds become 35000 and 70000.
		int playableEnd = (totalDuration * currentPercent / 100);
		int mediaEnd = totalDuration;
		if (isFromAnaly) {
			playableEnd = ((totalDuration + startMills) * currentPercent / 100);
			mediaEnd = totalDuration + startMills;

		}
		// Paths without "http" are local files, so the whole media is seekable whatever has
		// buffered.
		if (!currentPath.contains("http")) {
			playableEnd = mediaEnd;
		}
		if (msec >= 0 && msec < mediaEnd && msec < playableEnd) {
			player.seekTo(msec);
			// Seeking while paused also resumes playback and wakes the worker.
			if (isPause) {
				player.start();
				isPause = false;
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isPause = false;
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {

				Intent broadCastIntent = new Intent(
						"com.solvito.WNKmideconomist.tiku.action.PLAY_STATE");
				broadCastIntent.putExtra("playState",
						4);
				sendBroadcast(broadCastIntent);
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				switch (what) {
				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
					break;
				default:
					break;
				}
				return false;
			}
		});
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// For "fromanaly" sources the duration came from the intent and playback jumps to
				// startMills; otherwise the duration is read from the player. Only in that second
				// case is "playduration" added to the playState 1 broadcast.
				if (isFromAnaly) {
					player.seekTo(startMills);
				} else {
					totalDuration = player.getDuration();
				}
				player.start();

				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				Intent broadCastIntent = new Intent(
						"com.solvito.WNKmideconomist.tiku.action.PLAY_STATE");
				broadCastIntent.putExtra("playState",
						1);
				if (!isFromAnaly) {
					broadCastIntent.putExtra("playduration", totalDuration);
				}

				sendBroadcast(broadCastIntent);
			}
		});
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				currentPercent = percent;
				Intent broadCastIntent = new Intent(
						"com.solvito.WNKmideconomist.tiku.action.CURRENT_MUSIC_CHANGED");
				broadCastIntent.putExtra("secondaryProgress", percent);
				sendBroadcast(broadCastIntent);
			}
		});
		needUpdate = true;
		isLooper = true;
		workThread = new Thread() {
			public void run() {
				while (isLooper) {
					// Stops sending as soon as needUpdate is cleared or playback stops, then falls
					// through to the wait below.
					while (needUpdate && player.isPlaying()) {
						Intent broadCastIntent = new Intent(
								"com.solvito.WNKmideconomist.tiku.action.PLAY_UPDATE_PROGRESS");
						broadCastIntent.putExtra("currentProgress", player.getCurrentPosition());

						sendBroadcast(broadCastIntent);
						try {
							Thread.sleep(1000);// 每秒广播一次播放进度
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Here this is the thread object, the same monitor that play, seekTo and
					// onPrepared notify. Rechecking the condition under the lock avoids waiting
					// when playback started just after the inner loop ended.
					synchronized (this) {
						try {
							if (isLooper && !(needUpdate && player.isPlaying()))
								wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		workThread.start();

		receiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solvito.WNKmideconomist.tiku.action.PAUSE");
		filter.addAction("com.solvito.WNKmideconomist.tiku.action.STOP");
		filter.addAction("com.solvito.WNKmideconomist.tiku.action.PLAY");
		filter.addAction("com.solvito.WNKmideconomist.tiku.action.SEEKTO");
		filter.addAction("com.solvito.WNKmideconomist.tiku.action.PLAY_STOP_SERVICE");
		filter.addAction("com.solvito.WNKmideconomist.tiku.action.ACTIVITY_STARTED");
		filter.addAction("com.solvito.WNKmideconomist.tiku.action.ACTIVITY_STOP");
		registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}


	private class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solvito.WNKmideconomist.tiku.action.PLAY".equals(action)) {
				// The extra defaults to true, so a PLAY without it loads a new source; only an
				// explicit false resumes.
				boolean newmedia = intent.getBooleanExtra("newmedia", true);
				if (newmedia) {
					player.reset();
				}
				if (newmedia) {
					currentPath = intent.getStringExtra("newmediapath");
					isFromAnaly = intent.getBooleanExtra("fromanaly", false);
					if (isFromAnaly) {
						currentPath = intent.getStringExtra("newmediapath");
						totalDuration = intent
								.getIntExtra("playduration", 0);
						startMills =  intent
								.getIntExtra("playstartmills", 0);
						
					}
				}
				
				play(newmedia);
			} else if ("com.solvito.WNKmideconomist.tiku.action.PAUSE".equals(action)) {
				pause();
				
			} else if ("com.solvito.WNKmideconomist.tiku.action.STOP".equals(action)) {
				stop();
				
			} else if ("com.solvito.WNKmideconomist.tiku.action.SEEKTO".equals(action)) {
				int progress = intent.getIntExtra("currentProgress", 0);
				seekTo(progress);
				
			} else if ("com.solvito.WNKmideconomist.tiku.action.PLAY_STOP_SERVICE".equals(action)) {
				// Clearing needUpdate ends the progress loop before the service stops itself.
				needUpdate = false;
				stopSelf();
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isLooper = false;
		needUpdate = false;
		isPause = false;
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		workThread.interrupt(); // wakes it from its sleep so that it ends before the player is released
		try {
			workThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		player.release();
		unregisterReceiver(receiver);
	}
}
