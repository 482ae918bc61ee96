/*
 * Tests LiveDownloadService under Robolectric against a loopback HTTP server that plays the
 * recording host. setUp starts the server, points gensee.vod.url at it, creates the service and
 * records every list broadcast it sends. Each test sends broadcasts, then watches the statuses
 * kept in the tiku.db table and the newest broadcast list. A single latch holds any id starting
 * with "slow" halfway through its body, so the WAIT, START and STOP states can be seen. Downloads
 * run on other threads and their callbacks arrive through Robolectric's paused main looper, so the
 * helpers idle that looper after each send and while polling.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
	private static final String ACTION = "com.solvito.WNKmideconomist.tiku.live.vod.";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Every list broadcast in arrival order; listed() reads only the newest.
	 */
	private final List<Intent> lists = new ArrayList<Intent>();
	/**
	 * One-shot: once counted down, every later slow request passes straight through, so a test
	 * opens it once for all of them.
	 */
	private final CountDownLatch gate = new CountDownLatch(1);
	private HttpServer server;
	private ServiceController<LiveDownloadService> controller;
	private DatabaseUtil db;

	/** 10000 bytes; the server stalls halfway through an id starting with "slow" until the gate opens. */
	private static byte[] body(String id) {
		// The handler always declares and writes 10000 bytes, so an id's length must divide 10000:
		// "a" repeats 10000 times, "slow1" 2000 times.
		return id.repeat(10000 / id.length()).getBytes();
	}

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which is read back when the base URL is
		// built.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A cached pool lets a request stalled on the gate run beside other requests instead of
		// holding them up.
		server.setExecutor(Executors.newCachedThreadPool());
		HttpHandler handler = exchange -> {
			// Strips the leading "/vod/" (5 characters), so "/vod/slow1" gives "slow1".
			String id = exchange.getRequestURI().getPath().substring(5);
			// The declared length becomes the client's content length, so the percent can reach
			// 100 and nLength reads 10000.
			exchange.sendResponseHeaders(200, 10000);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body(id), 0, 5000);
				// Flushing sends the first half before any stall, so the client has the headers
				// and data while the rest waits.
				out.flush();
				if (id.startsWith("slow"))
					gate.await(10, TimeUnit.SECONDS);
				out.write(body(id), 5000, 5000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		};
		server.createContext("/vod/a", handler); // no context serves other ids: the server answers 404
		// HttpServer contexts match by path prefix, so this one serves "/vod/slow1" and any other
		// id starting with "slow".
		server.createContext("/vod/slow", handler);
		server.start();
		// The trailing slash is needed because the loader appends the id straight onto this base.
		System.setProperty("gensee.vod.url",
				"http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/vod/");
		controller = Robolectric.buildService(LiveDownloadService.class).create();
		// A helper on the same application context reads the tiku.db that the service's statuses
		// are awaited in.
		db = new DatabaseUtil(context);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				lists.add(intent);
			}
		}, new IntentFilter(ACTION + "notifyWTKlist"));
	}

	@After
	public void tearDown() {
		// Opening the gate first lets a stalled handler thread finish at once instead of waiting
		// out its 10 s.
		gate.countDown();
		controller.destroy();
		server.stop(0);
		System.clearProperty("gensee.vod.url");
	}

	private void send(String action, String vodId) {
		send(new Intent(ACTION + action).putExtra("vodId", vodId));
	}

	private void send(Intent intent) {
		context.sendBroadcast(intent);
		// Broadcasts are delivered on the paused main looper only when it is idled, so this runs
		// the delivery and the service's main-thread work before send returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void awaitStatus(String vodId, VodDownLoadStatus status) throws InterruptedException {
		// Statuses are kept as text, so the code is compared as a string; START is "1" in the enum
		// used here.
		String want = "" + status.getStatus();
		// Polls up to 1000 times at 10 ms, about 10 s, idling the main looper each time so
		// callbacks posted by the download thread run.
		for (int i = 0; i < 1000 && !want.equals(db.queryByVodId(vodId).status); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(want, db.queryByVodId(vodId).status);
	}

	@SuppressWarnings("unchecked")
	private VodDownEntity listed(String vodId) {
		// Only the newest list is searched; with no list yet, get(-1) throws, and an id missing
		// from it gives null.
		for (VodDownEntity entity : (List<VodDownEntity>) lists.get(lists.size() - 1).getSerializableExtra("vodentity"))
			if (entity.getDownloadId.equals(vodId))
				return entity;
		return null;
	}

	private void assertDownloaded(String vodId) throws Exception {
		awaitStatus(vodId, VodDownLoadStatus.FINISH);
		// The saved file must match the served bytes exactly.
		assertArrayEquals(body(vodId), Files.readAllBytes(new File(db.queryByVodId(vodId).localPath).toPath()));
	}

	/**
	 * slow1 is held halfway while "a" must show WAIT in the list, so only one download runs at a
	 * time; once the gate opens both finish, in order.
	 */
	@Test
	public void addDownloadsOneAfterTheOther() throws Exception {
		send("add", "slow1");
		send("add", "a");
		awaitStatus("slow1", VodDownLoadStatus.START);
		// Asks the service for a fresh list broadcast.
		send("notifylist.service", "");
		assertEquals(VodDownLoadStatus.WAIT.getStatus(), listed("a").getnStatus);
		gate.countDown();
		assertDownloaded("slow1");
		assertDownloaded("a");
		VodDownEntity a = listed("a");
		assertEquals(VodDownLoadStatus.FINISH.getStatus(), a.getnStatus);
		assertEquals("a", a.getVodSubject);
		assertEquals(100, a.getnPercent);
		// nLength comes from the Content-Length the handler declares.
		assertEquals(10000, a.getnLength);
	}

	@Test
	public void stopsADownload() throws Exception {
		send("add", "slow1");
		awaitStatus("slow1", VodDownLoadStatus.START);
		send("stop", "slow1");
		awaitStatus("slow1", VodDownLoadStatus.STOP);
		assertEquals(VodDownLoadStatus.STOP.getStatus(), listed("slow1").getnStatus);
	}

	@Test
	public void beginsAStoppedDownloadAgain() throws Exception {
		send("add", "slow1");
		// The stop is sent at once, and the gate is opened before begin, so the restarted download
		// is never held.
		send("stop", "slow1");
		gate.countDown();
		send("begin", "slow1");
		assertDownloaded("slow1");
	}

	@Test
	public void deletesRecordingsFromTheList() throws Exception {
		send("add", "a");
		assertDownloaded("a");
		// Delete takes a list of ids under "vodlist", not a single "vodId".
		send(new Intent(ACTION + "delete").putStringArrayListExtra("vodlist", new ArrayList<>(Arrays.asList("a"))));
		assertNull(listed("a"));
		assertFalse(new File(db.queryByVodId("a").localPath).exists());
	}

	@Test
	public void broadcastsTheListWhenAsked() {
		send("add", "slow1");
		// Cleared so listed() throws unless a new list arrives in answer to the request.
		lists.clear();
		send("notifylist.service", "");
		assertNotNull(listed("slow1"));
	}

	@Test
	public void marksARecordingTheServerLacksAsFailed() throws Exception {
		// No context matches "missing", so the server answers 404 and the download must end
		// FAILED.
		send("add", "missing");
		awaitStatus("missing", VodDownLoadStatus.FAILED);
	}

	@Test
	public void goesOnWithAnUnfinishedDownloadWhenCreatedAgain() throws Exception {
		send("add", "slow1");
		awaitStatus("slow1", VodDownLoadStatus.START);
		// A new service instance must take up the unfinished slow1; the gate opens only afterwards
		// so the resumed request can complete.
		controller.destroy();
		controller = Robolectric.buildService(LiveDownloadService.class).create();
		gate.countDown();
		assertDownloaded("slow1");
	}

	/**
	 * Each checked mistake must raise its own toast: an empty id, an id already queued or
	 * downloading, and no server address once the property is cleared.
	 */
	@Test
	public void toastsEachCheckedMistake() {
		send("add", "");
		assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
		send("add", "slow1");
		send("add", "slow1");
		assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
		System.clearProperty("gensee.vod.url");
		send("add", "a");
		assertEquals("下载地址为空", ShadowToast.getTextOfLatestToast());
	}
}
