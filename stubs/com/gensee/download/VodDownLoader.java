// Stands in for the Gensee SDK (no registry serves it) and its VOD server: downloads recorded lessons over
// HTTP from the server that the system property gensee.vod.url names (a base URL; the vodId is appended).
package com.gensee.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class VodDownLoader {

	public interface OnDownloadListener {
		void onDLPrepare(String downLoadId);
		void onDLStart(String downLoadId);
		void onDLPosition(String downLoadId, int percent);
		void onDLFinish(String downLoadId, String localPath);
		void onDLStop(String downLoadId);
		void onDLError(String downLoadId, int errorCode);
	}

	public static final String URL_PROPERTY = "gensee.vod.url";
	private static final String LIST_FILE = ".vodlist";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, VodDownLoadEntity> entities = new LinkedHashMap<>();
	private final LinkedList<String> queue = new LinkedList<>();
	private final File dir;
	private OnDownloadListener listener;
	private boolean autoDownloadNext;
	private VodDownLoadEntity current;
	private volatile Thread worker;

	private VodDownLoader(OnDownloadListener listener, File dir) {
		this.listener = listener;
		this.dir = dir;
		try (BufferedReader in = new BufferedReader(new FileReader(new File(dir, LIST_FILE)))) {
			for (String line; (line = in.readLine()) != null;) {
				String[] fields = line.split("\t");
				VodDownLoadEntity entity = new VodDownLoadEntity(fields[0]);
				entity.nStatus = Integer.parseInt(fields[1]);
				entity.nPercent = Integer.parseInt(fields[2]);
				entity.nLength = Long.parseLong(fields[3]);
				entities.put(entity.downLoadId, entity);
			}
		} catch (IOException e) {
			// nothing kept yet
		}
	}

	public static VodDownLoader instance(Context context, OnDownloadListener listener, String dir) {
		return new VodDownLoader(listener, dir == null ? context.getExternalFilesDir(null) : new File(dir));
	}

	public synchronized void setAutoDownloadNext(boolean autoDownloadNext) {
		this.autoDownloadNext = autoDownloadNext;
	}

	/** 0 queued; 1 already waiting or downloading; 3 no folder; 5 no vodId; 6 no server address. */
	public synchronized int download(String vodId) {
		if (vodId == null || vodId.isEmpty())
			return 5;
		String url = System.getProperty(URL_PROPERTY);
		if (url == null || url.isEmpty())
			return 6;
		if (dir == null || !dir.isDirectory() && !dir.mkdirs())
			return 3;
		if (queue.contains(vodId) || current != null && current.downLoadId.equals(vodId))
			return 1;
		entities.computeIfAbsent(vodId, VodDownLoadEntity::new).nStatus = VodDownLoadStatus.WAIT.getStatus();
		queue.add(vodId);
		save();
		if (current == null)
			next();
		return 0;
	}

	public synchronized void stop(String vodId) {
		VodDownLoadEntity entity = entities.get(vodId);
		if (entity == null || !queue.remove(vodId) && entity != current)
			return;
		entity.nStatus = VodDownLoadStatus.STOP.getStatus();
		save();
		post(l -> l.onDLStop(vodId));
		if (entity == current)
			end();
	}

	public synchronized void delete(List<String> vodIds) {
		for (String vodId : vodIds) {
			queue.remove(vodId);
			if (entities.remove(vodId) == current && current != null)
				end();
			new File(dir, vodId).delete();
		}
		save();
	}

	public synchronized List<VodDownLoadEntity> getDownloadList() {
		return new ArrayList<>(entities.values());
	}

	/** Ends the worker and drops the listener; the kept list stays as it is. */
	public synchronized void release() {
		worker = null;
		current = null;
		queue.clear();
		listener = null;
	}

	private void next() {
		if (queue.isEmpty())
			return;
		VodDownLoadEntity entity = entities.get(queue.poll());
		current = entity;
		worker = new Thread(() -> fetch(entity));
		worker.start();
	}

	private void end() {
		current = null;
		worker = null;
		if (autoDownloadNext)
			next();
	}

	private void fetch(VodDownLoadEntity entity) {
		Thread self = Thread.currentThread();
		String id = entity.downLoadId;
		File file = new File(dir, id);
		entity.nPercent = 0;
		if (!report(self, entity, VodDownLoadStatus.BEGIN, l -> l.onDLPrepare(id)))
			return;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty(URL_PROPERTY) + id).openConnection();
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				report(self, entity, VodDownLoadStatus.FAILED, l -> l.onDLError(id, code));
				return;
			}
			entity.nLength = conn.getContentLengthLong();
			if (!report(self, entity, VodDownLoadStatus.START, l -> l.onDLStart(id)))
				return;
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[4096];
				long done = 0;
				for (int n; worker == self && (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
					done += n;
					int percent = entity.nLength > 0 ? (int) (done * 100 / entity.nLength) : 0;
					if (percent != entity.nPercent) {
						entity.nPercent = percent;
						report(self, entity, null, l -> l.onDLPosition(id, percent));
					}
				}
			}
			report(self, entity, VodDownLoadStatus.FINISH, l -> l.onDLFinish(id, file.getPath()));
		} catch (IOException e) {
			report(self, entity, VodDownLoadStatus.FAILED, l -> l.onDLError(id, -1));
		}
	}

	/** Records and hands on what the worker saw, unless it was stopped; a null status is a new percent. */
	private synchronized boolean report(Thread self, VodDownLoadEntity entity, VodDownLoadStatus status,
			Consumer<OnDownloadListener> call) {
		if (worker != self)
			return false;
		if (status != null) {
			entity.nStatus = status.getStatus();
			save();
		}
		post(call);
		if (status == VodDownLoadStatus.FINISH || status == VodDownLoadStatus.FAILED)
			end();
		return true;
	}

	/** The listener hears on the main thread, and no more after release(). */
	private void post(Consumer<OnDownloadListener> call) {
		handler.post(() -> {
			if (listener != null)
				call.accept(listener);
		});
	}

	private void save() {
		try (Writer out = new FileWriter(new File(dir, LIST_FILE))) {
			for (VodDownLoadEntity e : entities.values())
				out.write(e.downLoadId + "\t" + e.nStatus + "\t" + e.nPercent + "\t" + e.nLength + "\n");
		} catch (IOException e) {
			Log.w("VodDownLoader", "list not kept", e);
		}
	}
}
