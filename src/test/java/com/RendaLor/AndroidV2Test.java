/*
 * Runs AndroidV2 under Robolectric against a DvrStandIn server on loopback. Each test starts from
 * deleted device files, empty device lists and a fresh server. It writes favourites, launches the
 * activity, clicks or touches views, then waits for player state, pictures, toasts, dialogs or
 * lines in the server's log. waitFor and pause step the main looper 20 ms at a time while sleeping
 * in real time, so network and decode threads can run and their posted UI updates get applied.
 * tearDown shuts the activity down before closing the server.
 */
package com.RendaLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.RendaLor.History.ReadXML;
import com.RendaLor.History.Record;
import com.RendaLor.History.WriteXML;
import com.RendaLor.MESourceLayer.StreamData;

import dvr.DvrStandIn;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.Writer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * The app as a user runs it: AndroidV2 in Robolectric against the DVR stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidV2Test {
	private DvrStandIn dvr;
	private int port;
	private ActivityController<AndroidV2> controller;
	private AndroidV2 a;

	@Before
	public void setUp() throws Exception {
		// The file paths in StreamData are fixed and the lists are static, so one test's devices
		// would leak into the next unless both are reset here.
		new File(StreamData.RecordXmlname).delete();
		new File(StreamData.FavoriteXmlname).delete();
		StreamData.myHistoryRecList = new ArrayList<Record>();
		StreamData.myFavoriteRecList = new ArrayList<Record>();
		// These AndroidV2 statics outlive an activity and are reset so snapshot and player-view
		// state start the same in every test.
		AndroidV2.IsinPlayerView = true;
		AndroidV2.mSnapPicture[0] = false;
		StreamData.ADDRESS = StreamData.PORT = StreamData.USERID = StreamData.PASSWORD = StreamData.SHOWNAME = StreamData.MaxChannel = "";
		// Built with first argument 0; start() returns the port that device() records point at.
		dvr = new DvrStandIn(0, "admin", "secret", 10);
		port = dvr.start();
	}

	@After
	public void tearDown() {
		// controller is null when a test has already destroyed the activity itself.
		if (controller != null) controller.pause().stop().destroy();
		dvr.close();
	}

	private Record device(String name, String user, String password, int p, int channel) {
		Record r = new Record();
		r.ShowName = name;
		r.Address = "127.0.0.1";
		r.Port = String.valueOf(p);
		r.UserName = user;
		r.Password = password;
		r.CurrentC = String.valueOf(channel);
		r.MaxChannel = "10";
		return r;
	}

	private static void write(String file, Record... records) throws Exception {
		// Writeback only flushes, so try-with-resources closes the file.
		try (Writer w = new FileWriter(file)) {
			WriteXML.Writeback(Arrays.asList(records), w);
		}
	}

	/**
	 * With no favourites the favourite file stays missing, which launchCreatesMissingFilesEmpty
	 * depends on; setup() runs the activity through create, start, resume and visible.
	 */
	private void launch(Record... favourites) throws Exception {
		if (favourites.length > 0) write(StreamData.FavoriteXmlname, favourites);
		controller = Robolectric.buildActivity(AndroidV2.class).setup();
		a = controller.get();
	}

	/**
	 * Checks the condition after each looper step and gives up after 15 s, returning false so that
	 * assertTrue fails instead of hanging.
	 */
	private static boolean waitFor(BooleanSupplier c) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (c.getAsBoolean()) return true;
			Thread.sleep(10);
		}
		return false;
	}

	private static void pause(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
	}

	private View view(int id) {
		return a.findViewById(id);
	}

	/**
	 * Down time, event time and meta state are all 0; only the action and position matter to the
	 * views.
	 */
	private static void touch(View v, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/**
	 * The tap selects the pane, so play starts that pane and not the one selected before.
	 */
	private void startPane(int pane) {
		touch(a.mImageView[pane], MotionEvent.ACTION_DOWN, 1, 1);
		view(R.id.play).performClick();
	}

	private void playPane(int pane) throws Exception {
		startPane(pane);
		// Waits until the pane reports state 1 and shows a decoded bitmap.
		assertTrue(waitFor(() -> a.GetPlayerState(pane) == 1 && a.mImageView[pane].getDrawable() instanceof BitmapDrawable));
	}

	private boolean logged(String line) {
		return count(line) > 0;
	}

	private long count(String line) {
		// The scan runs under dvr.lines' lock.
		synchronized (dvr.lines) {
			return dvr.lines.stream().filter(l -> l.contains(line)).count();
		}
	}

	private String dialogMessage() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns null when no dialog has been shown; otherwise the latest dialog must be an
		// AlertDialog.
		return d == null ? null : shadowOf((AlertDialog) d).getMessage().toString();
	}

	@Test
	public void launchCreatesMissingFilesEmpty() throws Exception {
		launch();
		assertTrue(new File(StreamData.RecordXmlname).exists());
		// The favourite file exists but is empty, while the in-memory list still holds four
		// records.
		assertEquals(0, new File(StreamData.FavoriteXmlname).length());
		assertEquals(4, StreamData.myFavoriteRecList.size());
	}

	@Test
	public void launchReadsHistoryAndFavourites() throws Exception {
		// The first history record becomes the current connection values; the favourites give
		// per-pane titles and channels, e.g. Door's channel 3 on pane 1.
		write(StreamData.RecordXmlname, device("Lobby", "admin", "secret", port, 0), device("Yard", "u", "p", 1, 0));
		launch(device("Gate", "admin", "secret", port, 6), device("Door", "admin", "secret", port, 3));
		assertEquals("Lobby", StreamData.SHOWNAME);
		assertEquals(String.valueOf(port), StreamData.PORT);
		assertEquals("Gate", ((TextView) view(R.id.maintitlebar)).getText().toString());
		assertEquals(3, a.Player_Chanel[1]);
		// channel 6 is in group 1: buttons 5..8 show, 7 is highlighted
		assertEquals(View.VISIBLE, view(R.id.ch15).getVisibility());
		assertEquals(View.GONE, view(R.id.ch11).getVisibility());
	}

	@Test
	public void playShowsPictureAndPauseStops() throws Exception {
		launch(device("Gate", "admin", "secret", port, 0));
		// No pane was tapped, so play acts on pane 0.
		view(R.id.play).performClick();
		assertTrue(waitFor(() -> a.GetPlayerState(0) == 4));
		assertTrue(waitFor(() -> a.mImageView[0].getDrawable() instanceof BitmapDrawable));
		assertTrue(waitFor(() -> a.mStatusBar.getText().toString().equals("Playing")));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertTrue(logged("request session"));
		view(R.id.pause).performClick();
		assertTrue(waitFor(() -> a.mStatusBar.getText().toString().equals("Stopped")));
		assertEquals(2, a.GetPlayerState(0));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// After pause the server logs the end of the pane's stream.
		assertTrue(waitFor(() -> logged("stream end channel=0")));
	}

	@Test
	public void mpeg4StreamShowsPicture() throws Exception {
		DvrStandIn mpeg4 = new DvrStandIn(0, "admin", "secret", 4);
		// This server sends MPEG-4 from the sample file, so the pane should take video type 1 and
		// a 176-pixel-wide bitmap.
		mpeg4.mpeg4 = "src/test/resources/sample.m4v";
		try {
			launch(device("Gate", "admin", "secret", mpeg4.start(), 0));
			playPane(0);
			assertEquals(1, a.mPlayerCore[0].videotype);
			assertEquals(176, ((BitmapDrawable) a.mImageView[0].getDrawable()).getBitmap().getWidth());
		} finally {
			mpeg4.close();
		}
	}

	@Test
	public void channelButtonRestartsPaneOnChannel() throws Exception {
		launch(device("Gate", "admin", "secret", port, 0));
		playPane(0);
		// ch11 to ch14 are channels 0 to 3, so a press and release on ch13 selects channel 2 and
		// restarts pane 0 on it.
		touch(view(R.id.ch13), MotionEvent.ACTION_DOWN, 1, 1);
		touch(view(R.id.ch13), MotionEvent.ACTION_UP, 1, 1);
		assertEquals(2, a.Player_Chanel[0]);
		assertEquals("2", a.CurrentRecord[0].CurrentC);
		assertTrue(waitFor(() -> logged("channel=2 flag form") && a.GetPlayerState(0) == 1));
	}

	@Test
	public void groupButtonsPageChannels() throws Exception {
		launch(device("Gate", "admin", "secret", port, 0));
		// ten channels make three groups of four
		view(R.id.group).performClick();
		assertEquals(View.VISIBLE, view(R.id.ch15).getVisibility());
		assertEquals(View.GONE, view(R.id.ch11).getVisibility());
		view(R.id.group).performClick();
		assertEquals(View.VISIBLE, view(R.id.ch20).getVisibility());
		assertEquals(View.GONE, view(R.id.ch15).getVisibility());
		view(R.id.group).performClick();
		assertEquals(View.VISIBLE, view(R.id.ch11).getVisibility());
		assertEquals(View.GONE, view(R.id.ch20).getVisibility());
		view(R.id.group1).performClick();
		assertEquals(View.VISIBLE, view(R.id.ch19).getVisibility());
		assertEquals(View.GONE, view(R.id.ch14).getVisibility());
	}

	@Test
	public void tapSelectsPaneAndItsAudio() throws Exception {
		launch(device("Gate", "admin", "secret", port, 0), device("Door", "admin", "secret", port, 0),
				device("Yard", "admin", "secret", port, 5));
		// Selecting pane 2 shows its title and Yard's channel 5 in the group with ch16. Only the
		// selected pane keeps its voice, and its frame gets the fourview_1 background.
		touch(a.mImageView[2], MotionEvent.ACTION_DOWN, 1, 1);
		assertEquals(2, a.CurrentSelectPlayer);
		assertEquals("Yard", ((TextView) view(R.id.maintitlebar)).getText().toString());
		assertEquals(View.VISIBLE, view(R.id.ch16).getVisibility());
		assertEquals(View.GONE, view(R.id.ch11).getVisibility());
		assertTrue(a.mPlayerCore[0].voicePause);
		assertFalse(a.mPlayerCore[2].voicePause);
		assertEquals(R.drawable.fourview_1, shadowOf(view(R.id.LinearLayout_Image2).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.fourview_0, shadowOf(view(R.id.LinearLayout_Image0).getBackground()).getCreatedFromResId());
	}

	@Test
	public void doubleTapTogglesSingleViewOrOpensDeviceList() throws Exception {
		launch(device("Gate", "admin", "secret", port, 0));
		// A double tap on a pane that is not playing opens the device list.
		touch(a.mImageView[1], MotionEvent.ACTION_DOWN, 1, 1);
		touch(a.mImageView[1], MotionEvent.ACTION_DOWN, 1, 1);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(AndroidV2history.class.getName(), next.getComponent().getClassName());

		playPane(0);
		// The wait keeps these taps apart from playPane's own tap; a double tap on a playing pane
		// then toggles single view and back.
		pause(900);
		touch(a.mImageView[0], MotionEvent.ACTION_DOWN, 1, 1);
		touch(a.mImageView[0], MotionEvent.ACTION_DOWN, 1, 1);
		assertEquals(View.GONE, a.mImageView[1].getVisibility());
		assertEquals(View.GONE, a.mImageView[3].getVisibility());
		assertEquals(View.GONE, view(R.id.LinearLayout_Group1).getVisibility());
		touch(a.mImageView[0], MotionEvent.ACTION_DOWN, 1, 1);
		touch(a.mImageView[0], MotionEvent.ACTION_DOWN, 1, 1);
		assertEquals(View.VISIBLE, a.mImageView[3].getVisibility());
		assertEquals(View.VISIBLE, view(R.id.LinearLayout_Group1).getVisibility());
	}

	@Test
	public void ptzButtonRepeatsAndDragSteps() throws Exception {
		launch(device("Gate", "admin", "secret", port, 0));
		playPane(0);
		// Holding ch1 makes the app repeat PTZ command 0 until release, which sends stop; the 400
		// ms pause checks that no start follows the stop.
		touch(view(R.id.ch1), MotionEvent.ACTION_DOWN, 1, 1);
		assertTrue(waitFor(() -> count("ptz channel=0 command=0 start") >= 3));
		touch(view(R.id.ch1), MotionEvent.ACTION_UP, 1, 1);
		assertTrue(waitFor(() -> logged("ptz channel=0 command=0 stop")));
		long repeats = count("command=0 start");
		pause(400);
		assertEquals(repeats, count("command=0 start"));

		// This drag is expected to start and stop commands 1, 2 and 3 on pane 0.
		touch(a.mImageView[0], MotionEvent.ACTION_DOWN, 100, 100);
		touch(a.mImageView[0], MotionEvent.ACTION_MOVE, 135, 100);
		touch(a.mImageView[0], MotionEvent.ACTION_MOVE, 125, 80);
		touch(a.mImageView[0], MotionEvent.ACTION_UP, 125, 80);
		assertTrue(waitFor(() -> logged("command=2 start") && logged("command=3 start") && logged("command=1 start")));
		assertTrue(waitFor(() -> logged("command=2 stop") && logged("command=3 stop") && logged("command=0 stop") && logged("command=1 stop")));
	}

	@Test
	public void snapWritesJpegOrSaysWhyNot() throws Exception {
		launch(device("Gate", "admin", "secret", port, 0));
		// Three cases in turn: nothing playing, storage removed, and storage mounted, where a JPEG
		// is saved and a media-scan broadcast points at it.
		view(R.id.snap).performClick();
		assertEquals("Nothing is playing", ShadowToast.getTextOfLatestToast());
		playPane(0);
		File dir = new File("/sdcard/snapshot");
		File[] before = dir.listFiles();
		int had = before == null ? 0 : before.length;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		view(R.id.snap).performClick();
		assertEquals("No SD card", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		view(R.id.snap).performClick();
		// mSnapPicture[0] goes back to false once the snapshot is written.
		assertTrue(waitFor(() -> !AndroidV2.mSnapPicture[0]));
		File[] after = dir.listFiles((d, n) -> n.matches("Picture_\\d{14}\\.jpeg"));
		assertTrue(after.length > 0 && after.length >= had);
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertTrue(new File(scan.getData().getPath()).length() > 0);
	}

	@Test
	public void deviceListConnectsSelectedPaneAndKeepsHistory() throws Exception {
		launch();
		view(R.id.settings).performClick();
		// The device list opened for a result is built from that same intent; OK saves Gate at the
		// top of the history file and finishes.
		Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
		AndroidV2history list = Robolectric.buildActivity(AndroidV2history.class, open).setup().get();
		String[] values = {"Gate", "127.0.0.1", String.valueOf(port), "admin", "secret", "10", "3"};
		int[] ids = {R.id.showname, R.id.address, R.id.port, R.id.username, R.id.password, R.id.maxchannel, R.id.channel};
		for (int i = 0; i < ids.length; i++) ((EditText) list.findViewById(ids[i])).setText(values[i]);
		list.findViewById(R.id.ok).performClick();
		assertTrue(list.isFinishing());
		assertEquals("Gate", ReadXML.ReadoutXML(new FileInputStream(StreamData.RecordXmlname)).get(0).ShowName);

		// Handing RESULT_OK back makes selected pane 0 connect with the entered values on channel
		// 3.
		shadowOf(a).receiveResult(open, android.app.Activity.RESULT_OK, null);
		assertEquals("3", a.CurrentRecord[0].CurrentC);
		assertTrue(waitFor(() -> a.GetPlayerState(0) == 1 && logged("channel=3 flag form")));
	}

	@Test
	public void aboutOpensAboutScreen() throws Exception {
		launch();
		view(R.id.about).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		AndroidV2About about = Robolectric.buildActivity(AndroidV2About.class, next).setup().get();
		assertEquals("AndroidV2 1.0", ((TextView) about.findViewById(R.id.aboutversion)).getText().toString());
	}

	@Test
	public void exitWritesFavouritesForNextLaunch() throws Exception {
		launch(device("Gate", "admin", "secret", port, 0));
		// A press on ch14 alone is enough to set pane 0 to channel 3.
		touch(view(R.id.ch14), MotionEvent.ACTION_DOWN, 1, 1);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Exit the viewer?", shadowOf(exit).getMessage().toString());
		// Confirming kills the process and writes the favourites, which the second launch reads
		// back as channel 3 and title Gate.
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		// controller is cleared so tearDown does not shut the activity down a second time.
		controller.destroy();
		controller = null;

		launch();
		assertEquals(3, a.Player_Chanel[0]);
		assertEquals("Gate", a.Player_Title[0]);
	}

	@Test
	public void dvrErrorsShowDialogs() throws Exception {
		// One failure per pane: wrong password, unknown user, port 1 with nothing listening, and
		// channel 12 beyond the ten the device record gives.
		launch(device("Gate", "admin", "wrong", port, 0), device("Door", "nobody", "secret", port, 0),
				device("Yard", "admin", "secret", 1, 0), device("Roof", "admin", "secret", port, 12));
		startPane(0);
		assertTrue(waitFor(() -> "Wrong password".equals(dialogMessage())));

		startPane(1);
		assertTrue(waitFor(() -> "Unknown user".equals(dialogMessage())));
		// The server log is expected to show exactly two unknown-user lines.
		assertEquals(2, count("unknown user"));

		startPane(2);
		assertTrue(waitFor(() -> "Cannot connect to the DVR".equals(dialogMessage())));

		startPane(3);
		assertTrue(waitFor(() -> "The DVR has no such channel".equals(dialogMessage())));
		// A missing channel leaves the pane in state 2, the same state pause gives.
		assertEquals(2, a.GetPlayerState(3));
	}

	@Test
	public void lostConnectionReconnectsPane() throws Exception {
		launch(device("Gate", "admin", "secret", port, 0));
		playPane(0);
		dvr.close();
		// The same port is reused; binding is retried every 100 ms while the old socket holds it,
		// about 5 s at most.
		dvr = new DvrStandIn(port, "admin", "secret", 10);
		for (int i = 0; ; i++) {
			try {
				dvr.start();
				break;
			} catch (java.net.BindException e) {
				if (i > 50) throw e;
				Thread.sleep(100);
			}
		}
		// commands to the closed connection fail, which is the network error (-9)
		for (int i = 0; i < 5 && a.GetPlayerState(0) != -9; i++) {
			// Sending PTZ commands over the dead connection triggers the error that makes the pane
			// reconnect.
			a.mPlayerCore[0].SetPtz(9, 9);
			pause(100);
		}
		assertTrue(waitFor(() -> logged("login ok") && a.GetPlayerState(0) == 1));
	}

	@Test
	public void audioOfSelectedPaneReachesAudioTrack() throws Exception {
		List<byte[]> written = new ArrayList<>();
		List<AudioTrack> tracks = new ArrayList<>();
		// Collects every PCM buffer the app writes to any AudioTrack, under written's lock.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
			synchronized (written) {
				written.add(data);
				if (!tracks.contains(track)) tracks.add(track);
			}
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			launch(device("Gate", "admin", "secret", port, 0));
			playPane(0);
			assertTrue(waitFor(() -> written.size() > 2));
			// With default audio the pane uses audio type 0; pause must release the first track.
			assertEquals(0, a.mPlayerCore[0].audiotype);
			view(R.id.pause).performClick();
			assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(0).getState());

			// With amr set, the next stream carries AMR, so the pane switches to audio type 1.
			dvr.amr = true;
			written.clear();
			playPane(0);
			assertTrue(waitFor(() -> written.size() > 2 && a.mPlayerCore[0].audiotype == 1));
			touch(a.mImageView[1], MotionEvent.ACTION_DOWN, 1, 1);
			// Selecting pane 1 mutes pane 0; the short wait lets writes already under way finish
			// before written is cleared.
			pause(300);
			written.clear();
			pause(1500);
			assertEquals(0, written.size());
			controller.pause().stop().destroy();
			controller = null;
			// Destroying the activity must release the second track too.
			assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(1).getState());
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	@Test
	public void rotationHidesAndShowsBars() throws Exception {
		launch();
		// Landscape hides the status, title, control and player bars; back in portrait the control
		// and player bars return.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(new Configuration(a.getResources().getConfiguration()));
		assertEquals(View.GONE, view(R.id.Statulinear).getVisibility());
		assertEquals(View.GONE, view(R.id.Titilelinear).getVisibility());
		assertEquals(View.GONE, view(R.id.controllinear).getVisibility());
		assertEquals(View.GONE, view(R.id.playerlinear).getVisibility());
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange(new Configuration(a.getResources().getConfiguration()));
		assertEquals(View.VISIBLE, view(R.id.controllinear).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.playerlinear).getVisibility());
	}
}
