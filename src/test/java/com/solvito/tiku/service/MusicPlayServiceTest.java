/*
 * Tests MusicPlayService by broadcasting control actions and reading its state, progress and
 * buffering broadcasts, with Robolectric's ShadowMediaPlayer standing in for playback. setUp
 * registers two media sources, a 10 s local file and a 60 s stream that takes 500 ms to prepare.
 * It also captures each new player and its shadow, creates the service and keeps the latest Intent
 * per action. Playback time moves only as idle() advances the paused main looper's clock, so
 * positions follow the idle calls exactly.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {
	private static final String ACTION = "com.solvito.WNKmideconomist.tiku.action.";
	private static final String FILE = "/sdcard/lesson.mp3";
	private static final String STREAM = "http://localhost/lesson.mp3"; // the shadow plays it: nothing is fetched

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Latest Intent per action suffix; each new one overwrites the previous.
	 */
	private final Map<String, Intent> last = new HashMap<String, Intent>();
	private ServiceController<MusicPlayService> controller;
	private MediaPlayer player;
	private ShadowMediaPlayer shadow;

	@Before
	public void setUp() {
		// MediaInfo takes the duration and then the preparation delay, in ms: this file prepares
		// at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE), new MediaInfo(10000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(60000, 500));
		// Runs for every player created, so player and shadow always name the most recent one.
		ShadowMediaPlayer.setCreateListener((p, s) -> {
			player = p;
			shadow = s;
		});
		controller = Robolectric.buildService(MusicPlayService.class).create();
		IntentFilter filter = new IntentFilter(ACTION + "PLAY_STATE");
		filter.addAction(ACTION + "PLAY_UPDATE_PROGRESS");
		filter.addAction(ACTION + "CURRENT_MUSIC_CHANGED");
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// The key drops the prefix, e.g. "PLAY_STATE".
				last.put(intent.getAction().substring(ACTION.length()), intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Null when a test has already destroyed the service itself.
		if (controller != null)
			controller.destroy();
	}

	private void send(String action, Intent extras) {
		context.sendBroadcast(extras.setAction(ACTION + action));
		// idle(0) runs everything already due without moving the clock.
		idle(0);
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void play(String path) {
		send("PLAY", new Intent().putExtra("newmedia", true).putExtra("newmediapath", path));
	}

	private void seek(int millis) {
		send("SEEKTO", new Intent().putExtra("currentProgress", millis));
	}

	private int state() {
		// Throws if no PLAY_STATE has arrived yet; playsNothingForAnEmptyPath checks for null
		// directly instead.
		return last.get("PLAY_STATE").getIntExtra("playState", 0);
	}

	private int progress() {
		// Reads 0 until the first progress broadcast.
		return last.getOrDefault("PLAY_UPDATE_PROGRESS", new Intent()).getIntExtra("currentProgress", 0);
	}

	@Test
	public void playsALocalFileReportingProgressToItsEnd() throws Exception {
		play(FILE);
		assertTrue(player.isPlaying());
		assertEquals(1, state());
		assertEquals(10000, last.get("PLAY_STATE").getIntExtra("playduration", 0));
		// Advancing 3 s moves the position to 3000, but the progress thread is a real thread, so
		// the loop below sleeps and idles until its broadcast lands.
		idle(3000);
		for (int i = 0; i < 300 && progress() < 3000; i++) { // the progress thread broadcasts each second
			Thread.sleep(10);
			idle(0);
		}
		assertEquals(3000, progress());
		// 3000 + 7000 reaches the 10000 ms duration, so completion fires and the state becomes 4.
		idle(7000);
		assertEquals(4, state());
	}

	@Test
	public void playsAStreamWhenPreparedAndSeeksInsideItsBufferedPart() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://localhost/a.mp3"), new MediaInfo(60000, 500));
		play("https://localhost/a.mp3");
		assertEquals(State.PREPARING, shadow.getState()); // a secure stream is prepared asynchronously too
		// A second play replaces the first player, so the checks now follow the new one.
		play(STREAM);
		assertEquals(State.PREPARING, shadow.getState());
		// After the 500 ms preparation delay, onPrepared fires and playback starts.
		idle(500);
		assertTrue(player.isPlaying());
		assertEquals(60000, last.get("PLAY_STATE").getIntExtra("playduration", 0));
		// The listener is read from the player's field and posted as a shadow event, so it runs as
		// the player would call it.
		MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(player,
				"mOnBufferingUpdateListener");
		// 40 % of 60000 ms means 24000 ms is buffered.
		shadow.postEvent((mp, s) -> buffering.onBufferingUpdate(mp, 40));
		idle(0);
		assertEquals(40, last.get("CURRENT_MUSIC_CHANGED").getIntExtra("secondaryProgress", 0));
		// 30000 lies past the buffered 24000 and is ignored, leaving position 0; 20000 lies inside
		// it and is taken.
		seek(30000);
		assertEquals(0, player.getCurrentPosition());
		seek(20000);
		assertEquals(20000, player.getCurrentPosition());
	}

	@Test
	public void playsAnAnalysisClipFromItsStartAndSeeksUpToItsEnd() {
		// The clip starts at 3000 and lasts 4000, so it ends at 7000.
		send("PLAY", new Intent().putExtra("newmediapath", FILE).putExtra("fromanaly", true)
				.putExtra("playduration", 4000).putExtra("playstartmills", 3000));
		assertTrue(player.isPlaying());
		assertEquals(3000, player.getCurrentPosition());
		assertEquals(1, state());
		// 7000, the clip's end, is refused and the position stays 3000; 6500 lies inside and is
		// taken.
		seek(7000);
		assertEquals(3000, player.getCurrentPosition());
		seek(6500);
		assertEquals(6500, player.getCurrentPosition());
	}

	@Test
	public void pausesAndResumesWhereItStood() {
		play(FILE);
		// 2 s of play, then 5 paused seconds that do not move the position, so playback resumes at
		// 2000.
		idle(2000);
		send("PAUSE", new Intent());
		idle(5000);
		assertFalse(player.isPlaying());
		// newmedia false resumes the current player rather than loading a path.
		send("PLAY", new Intent().putExtra("newmedia", false));
		assertTrue(player.isPlaying());
		assertEquals(2000, player.getCurrentPosition());
	}

	@Test
	public void seeksInsideTheFileOnlyAndPlaysOnWhenPaused() {
		play(FILE);
		send("PAUSE", new Intent());
		// 10000 equals the duration and is refused; 6000 is taken and also ends the pause.
		seek(10000);
		assertEquals(0, player.getCurrentPosition());
		assertFalse(player.isPlaying());
		seek(6000);
		assertEquals(6000, player.getCurrentPosition());
		assertTrue(player.isPlaying());
	}

	@Test
	public void stops() {
		play(FILE);
		send("STOP", new Intent());
		assertEquals(State.STOPPED, shadow.getState());
	}

	@Test
	public void stopsTheServiceReleasingPlayerReceiverAndThread() throws Exception {
		play(FILE);
		// Held before stopping so the thread can still be checked once the service is gone.
		Thread progress = ReflectionHelpers.getField(controller.get(), "workThread");
		send("PLAY_STOP_SERVICE", new Intent());
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		controller.destroy(); // what Android does on stopSelf()
		// Nulled so tearDown does not destroy the service twice.
		controller = null;
		// END shows that the player was released.
		assertEquals(State.END, shadow.getState());
		// No receiver left for PLAY shows that the service unregistered.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(ACTION + "PLAY")).isEmpty());
		assertFalse(progress.isAlive()); // it ended before the player was released
	}

	@Test
	public void playsNothingForAnEmptyPath() {
		play("");
		// With an empty path, no source is set, the player stays IDLE and no state is broadcast.
		assertEquals(State.IDLE, shadow.getState());
		assertNull(last.get("PLAY_STATE"));
	}
}
