/*
 * Robolectric tests drive the microphone extension the way the game runtime would: by action,
 * condition and expression numbers, with pushed event codes read back from the stub header's
 * events list. setUp builds a fresh activity and object for each test. The static helpers play the
 * user's and the device's part (answering a permission request, closing a recording with a 2500 ms
 * duration, making a path playable) and are reused by MicrophoneExample. Order matters: a
 * recording must be started before closeRecording, since it reads the recorder's path, and
 * knowMedia must register a path before a player prepares it, which happens only when the main
 * looper is idled. Two shadows, chosen per test with @Config, replace MediaRecorder to give a
 * recorder that refuses prepare and one that closes its file inside stop().
 */
package Extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Actions.CActExtension;
import RunLoop.CHostObject;
import RunLoop.CRun;
import Runtime.MMFRuntime;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CRunAndroidMicrophoneTest
{
	MMFRuntime activity;
	CRunAndroidMicrophone mic;
	/**
	 * The app's external files folder; every recorded or played path in these tests lies under it.
	 */
	String dir;

	@Before
	public void setUp()
	{
		activity = startRuntime();
		mic = startObject();
		dir = activity.getExternalFilesDir(null).getPath();
	}

	/** The device's part (storage mounted, players that throw in a wrong state) and the runtime's activity. */
	static MMFRuntime startRuntime()
	{
		// EMULATE makes a player called in a wrong state fail as it would on a device rather than
		// silently accept the call.
		ShadowMediaPlayer.setCreateListener((player, shadow) ->
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		// Storage starts mounted; one test switches it to removed to get error 1001.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// setup() takes the activity through create, start and resume, so onCreate has set
		// MMFRuntime.inst before the object is made.
		return Robolectric.buildActivity(MMFRuntime.class).setup().get();
	}

	/** The runtime's part: creates the object and hands it its header and run loop. */
	static CRunAndroidMicrophone startObject()
	{
		CRunAndroidMicrophone mic = new CRunAndroidMicrophone();
		mic.ho = new CHostObject();
		mic.rh = new CRun();
		// ho and rh are set first so they are in place when createRunObject runs; the file and
		// creation info are passed as null.
		mic.createRunObject(null, null, 0);
		return mic;
	}

	/** The user's answer to the last permission request. */
	static void answerPermissions(MMFRuntime activity, int result)
	{
		// Needs a request to have been made by an earlier action; with none, request is null and
		// the next line throws.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		int[] results = new int[request.requestedPermissions.length];
		// Every permission gets the same answer, so with DENIED MMFRuntime reports the first one
		// as refused.
		Arrays.fill(results, result);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	/** The device's part when the recorder closes its file: the file, its duration, the close event. */
	static void closeRecording(CRunAndroidMicrophone mic) throws IOException
	{
		// mic.recorder must exist, so a recording has to have been started; its path already
		// carries the added extension.
		String path = mic.recorder.getPath();
		new File(path).createNewFile();
		// Registers 2500 ms for this path, which the tests expect as expression 3; without it,
		// expression 3 stays -1, as in stopRecording_closeWithoutDuration_stillFinishes.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");
		// The close is delivered by calling onEvent with CLOSE_WRITE on a new observer for the
		// same path.
		mic.recorder.new RecordingFileObserver(path, FileObserver.CLOSE_WRITE).onEvent(FileObserver.CLOSE_WRITE, null);
	}

	static void knowMedia(String path)
	{
		// Duration 2500 ms and no preparation delay; a path not registered here cannot be played
		// by the shadow player, which is how playFile_missing gets 1004.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2500, 0));
	}

	/**
	 * The stub CActExtension hands back params[n], so params[0] is the path an action reads.
	 */
	void act(int num, String... params)
	{
		mic.action(num, new CActExtension(params));
	}

	boolean cnd(int num)
	{
		// The conditions tested here take no parameters, so none are passed.
		return mic.condition(num, null);
	}

	List<Integer> events()
	{
		// Events pile up for the whole test; tests clear the list when earlier pushes don't
		// matter.
		return mic.ho.events;
	}

	void grantAll()
	{
		// Granted ahead, so askForPermission answers at once and no answerPermissions step is
		// needed.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Records dir/voice.3gp and lets the device close it. */
	String recordOnce() throws IOException
	{
		grantAll();
		act(0, dir + "/voice");
		act(1);
		closeRecording(mic);
		String path = mic.expression(2).getString();
		knowMedia(path);
		return path;
	}

	void idle()
	{
		// Runs what is queued on the main looper; a player's preparation only completes then, so
		// condition 4 is checked after it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startRecording_allowed_records_andSecondStartIsBusy()
	{
		act(0, dir + "/voice");
		// The request is still pending, so condition 2 (recording) is false until the user
		// answers.
		assertFalse(cnd(2));
		answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
		assertTrue(cnd(2));
		assertEquals(0, mic.expression(0).getInt());

		act(0, dir + "/other");
		// A start while recording gives 1002 and its text, while the first recording goes on.
		assertEquals(1002, mic.expression(0).getInt());
		assertEquals("Recorder is busy.", mic.expression(1).getString());
		// Only the refused second start pushes an event (code 0); the successful first start
		// pushes none.
		assertEquals(List.of(0), events());
		assertTrue(cnd(2));
	}

	@Test
	public void startRecording_refused_gives1001_andNextStartRecords()
	{
		act(0, dir + "/voice");
		answerPermissions(activity, PackageManager.PERMISSION_DENIED);
		assertEquals(1001, mic.expression(0).getInt());
		assertEquals("Permission denied when start recording.", mic.expression(1).getString());
		assertEquals(List.of(0), events());
		assertFalse(cnd(2));

		grantAll();
		act(0, dir + "/voice");
		assertTrue(cnd(2));
	}

	@Test
	public void startRecording_storageRemoved_gives1001_andNextStartRecords()
	{
		grantAll();
		// Permissions are granted but storage is gone, so 1001 comes with a different message than
		// a refusal.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		act(0, dir + "/voice");
		assertEquals(1001, mic.expression(0).getInt());
		assertEquals("An error occurred while trying to start the recording.", mic.expression(1).getString());
		assertEquals(List.of(0), events());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		act(0, dir + "/voice");
		assertTrue(cnd(2));
		assertEquals(0, mic.expression(0).getInt());
	}

	/** A device whose recorder refuses the settings it is given. */
	@Implements(MediaRecorder.class)
	public static class ShadowRefusingRecorder extends ShadowMediaRecorder
	{
		/**
		 * Set in prepare so the test can check afterwards that this recorder was released.
		 */
		static ShadowRefusingRecorder last;

		@Implementation
		@Override
		protected void prepare()
		{
			last = this;
			throw new IllegalStateException("settings not supported");
		}
	}

	@Test
	@Config(shadows = ShadowRefusingRecorder.class)
	public void startRecording_recorderRefuses_gives1001_andReleasesIt()
	{
		grantAll();
		act(0, dir + "/voice");
		assertEquals(1001, mic.expression(0).getInt());
		assertEquals(List.of(0), events());
		// After the refusal the recorder is expected to be released and the object's recorder
		// field cleared.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, ShadowRefusingRecorder.last.getState());
		assertNull(mic.recorder);
	}

	@Test
	public void startRecording_addsThe3gpExtensionToANameWithout_evenInADottedFolder()
	{
		grantAll();
		// The dots in the folder names don't count as an extension: the last name, voice, has
		// none, so it gets .3gp.
		act(0, dir + "/Android/data/org.example.app/files/voice");
		act(1);
		assertEquals(dir + "/Android/data/org.example.app/files/voice.3gp", mic.expression(2).getString());
	}

	@Test
	public void stopRecording_givesPathAndScansIt_andTheCloseGivesDuration() throws IOException
	{
		grantAll();
		act(0, dir + "/voice");
		act(1);
		String path = mic.expression(2).getString();
		assertEquals(dir + "/voice.3gp", path);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
		// The duration stays -1 until the device reports the file closed.
		assertEquals(-1, mic.expression(3).getInt());

		closeRecording(mic);
		assertEquals(List.of(1), events());
		assertEquals(2500, mic.expression(3).getInt());
		assertFalse(cnd(2));
	}

	@Test
	public void stopRecording_closeWithoutDuration_stillFinishes()
	{
		grantAll();
		act(0, dir + "/voice");
		act(1);
		// No file and no duration metadata are added here, yet the close still pushes event 1 and
		// the duration stays -1.
		mic.recorder.new RecordingFileObserver(mic.recorder.getPath(), FileObserver.CLOSE_WRITE).onEvent(FileObserver.CLOSE_WRITE, null);
		assertEquals(List.of(1), events());
		assertEquals(-1, mic.expression(3).getInt());
	}

	/** A device whose recorder closes its file, and the close is seen, before stop() returns. */
	@Implements(MediaRecorder.class)
	public static class ShadowQuickCloseRecorder extends ShadowMediaRecorder
	{
		/**
		 * Static because Robolectric creates the shadow itself; the test sets it before recording.
		 */
		static CRunAndroidMicrophone mic;

		@Implementation
		@Override
		protected void stop()
		{
			// The recorder is stopped first, then the close arrives while stop() has not yet
			// returned.
			super.stop();
			try {
				closeRecording(mic);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	@Config(shadows = ShadowQuickCloseRecorder.class)
	public void stopRecording_closeSeenBeforeStopReturns_givesPathAndDuration()
	{
		ShadowQuickCloseRecorder.mic = mic;
		grantAll();
		act(0, dir + "/voice");
		act(1);
		assertEquals(dir + "/voice.3gp", mic.expression(2).getString());
		assertEquals(List.of(1), events());
		assertEquals(2500, mic.expression(3).getInt());
	}

	@Test
	public void pauseRunObject_whileRecording_stopsTheRecorder() throws Exception
	{
		grantAll();
		act(0, dir + "/voice");
		// Reads the helper's private MediaRecorder to check its shadow state directly.
		Field field = CRunAndroidMicrophoneHelper.class.getDeclaredField("mRecorder");
		field.setAccessible(true);
		MediaRecorder recorder = (MediaRecorder) field.get(mic.recorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());

		mic.pauseRunObject();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
	}

	@Test
	public void playLast_playsOncePrepared_pausesResumes_andEnds() throws IOException
	{
		recordOnce();
		// Drops the recording's event 1 so only playback's events are checked.
		events().clear();
		act(2);
		idle();
		assertTrue(cnd(4));
		act(3);
		assertFalse(cnd(4));
		act(4);
		assertTrue(cnd(4));

		// 2500 ms matches the duration given by knowMedia, so playback reaches its end and pushes
		// event 3.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals(List.of(3), events());
		assertFalse(cnd(4));
	}

	@Test
	public void playLast_whileARecorderExists_doesNothing()
	{
		grantAll();
		act(0, dir + "/voice");
		// The recording was never stopped, so the recorder still exists, and play last is expected
		// to do nothing.
		act(2);
		idle();
		assertFalse(cnd(4));
		assertEquals(List.of(), events());
	}

	@Test
	public void stopPlayback_stopsIt() throws IOException
	{
		recordOnce();
		act(2);
		idle();
		act(5);
		assertFalse(cnd(4));
		// Resume after a stop is expected not to start playback again.
		act(4);
		assertFalse(cnd(4));
	}

	@Test
	public void playFile_setsLastFileAndPlays() throws IOException
	{
		String path = recordOnce();
		act(6, path);
		idle();
		assertEquals(path, mic.expression(4).getString());
		assertTrue(cnd(4));
	}

	@Test
	public void playFile_missing_givesOneError1004()
	{
		// No file and no registered media info, so preparing fails; one error event with 1004 is
		// expected.
		act(6, dir + "/missing.m4a");
		idle();
		assertEquals(List.of(0), events());
		assertEquals(1004, mic.expression(0).getInt());
		assertFalse(cnd(4));
	}

	@Test
	public void startRecording_stopsAPlayerThatIsPlaying() throws IOException
	{
		String path = recordOnce();
		act(6, path);
		idle();
		// Starting a recording is expected to stop the player that is playing.
		act(0, dir + "/next");
		assertFalse(cnd(4));
		assertTrue(cnd(2));
	}
}
