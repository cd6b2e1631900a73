/*
 * Runs one fixed scenario through the microphone extension, reusing the setup and device helpers
 * of CRunAndroidMicrophoneTest, and prints after each step the event codes it pushed and the
 * values read back. The record and play system properties pick the paths, which default to voice
 * and song.m4a under the app's external files folder. Each step calls an action, may let the user
 * or device answer or idle the main looper, then calls step, which prints and clears the events so
 * each line shows only that step's pushes.
 */
package Extensions;

import static org.robolectric.Shadows.shadowOf;

import Actions.CActExtension;
import Runtime.MMFRuntime;

import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the game runtime's part (and the device's answers) and prints one line a step. Run it with
 * mvn -B -q test -Dtest=MicrophoneExample [-Drecord=PATH] [-Dplay=PATH].
 */
@RunWith(RobolectricTestRunner.class)
public class MicrophoneExample
{
	private CRunAndroidMicrophone mic;

	@Test
	public void run() throws Exception
	{
		MMFRuntime activity = CRunAndroidMicrophoneTest.startRuntime();
		mic = CRunAndroidMicrophoneTest.startObject();
		String dir = activity.getExternalFilesDir(null).getPath();
		String record = System.getProperty("record", dir + "/voice");
		String play = System.getProperty("play", dir + "/song.m4a");

		act(0, record);
		CRunAndroidMicrophoneTest.answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
		step("action 0 Start recording " + record + ", the user allows", "is recording=" + condition(2) + " error=" + error());
		// A second start while recording, to show the busy error and its text.
		act(0, record);
		step("action 0 Start recording again", "error=" + error() + " " + errorText());

		act(1);
		step("action 1 Stop recording", "last recording=" + mic.expression(2).getString());
		CRunAndroidMicrophoneTest.closeRecording(mic);
		step("the device closes the file", "last duration=" + mic.expression(3).getInt());

		// Only existing files are made playable, so a missing play path stays unknown and its line
		// shows the error instead.
		for (String path : new String[] {mic.expression(2).getString(), play})
			if (new File(path).exists())
				CRunAndroidMicrophoneTest.knowMedia(path);
		act(2);
		shadowOf(Looper.getMainLooper()).idle();
		step("action 2 Play last, the player is prepared", "is playing=" + condition(4));
		act(3);
		step("action 3 Pause", "is playing=" + condition(4));
		act(4);
		step("action 4 Resume", "is playing=" + condition(4));
		// 2500 ms is the duration knowMedia registers, so playback reaches its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		step("it plays to the end", "is playing=" + condition(4));

		act(6, play);
		shadowOf(Looper.getMainLooper()).idle();
		step("action 6 Play file " + play, "last file=" + mic.expression(4).getString() + " is playing=" + condition(4)
			+ " error=" + error() + " " + errorText());
		act(5);
		step("action 5 Stop playback", "is playing=" + condition(4));
	}

	private void act(int num, String... params)
	{
		mic.action(num, new CActExtension(params));
	}

	/** One line a step: the call, the events it pushed, the values after it. */
	private void step(String call, String values)
	{
		System.out.println(call + " -> events " + mic.ho.events + "; " + values);
		// Cleared after printing so the next line lists only its own events.
		mic.ho.events.clear();
	}

	private boolean condition(int num)
	{
		return mic.condition(num, null);
	}

	private String errorText()
	{
		return "\"" + mic.expression(1).getString() + "\"";
	}

	private int error()
	{
		return mic.expression(0).getInt();
	}
}
