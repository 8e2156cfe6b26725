/*
 * Drives the plug-in end to end with a fake microphone. The fed tone is recorded into the cache
 * directory. Those bytes are then saved and compressed through the binding, and the compressed
 * file is offered in a share chooser whose intent is read back from the shadow activity. Each step
 * uses the file the step before left, so the calls must run in this order. Results are printed,
 * not asserted.
 */
package com.CyteTia.NoteRacerTrumpet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ralnevan.AtPlayJavaBinding;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Plays the game's part, since Unity isn't here: binds an activity, then calls each of the plug-in's
 * methods as the game's scripts do, and prints what each gave back or left behind.
 * Run: mvn -q test -Dtest=AtPlayExample [-Dsong=...] [-Dscreenshot=path]
 */
@RunWith(RobolectricTestRunner.class)
public class AtPlayExample {

	@Test
	public void play() throws Exception
	{
		// The microphone: a 440 Hz tone, paced at 44100 samples a second as a real one is.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Running sample index kept across reads, so each buffer continues the sine's phase
			// instead of restarting it at zero.
			private long sample = 0;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking)
			{
				// Blocks as long as the samples take at 44100 Hz. For example, a 4410-sample read
				// sleeps 100 ms, so the half-second recording below gathers roughly 22050 samples
				// rather than as many as the loop can spin out.
				try { Thread.sleep(size * 1000L / 44100); } catch (InterruptedException e) { }
				for (int i = 0; i < size; i++, sample++) {
					// Amplitude 8000 stays well inside the short range of ±32767. 440 cycles per
					// 44100 samples gives about 100 samples per cycle.
					data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 44100));
				}
				return size;
			}
		});

		// setup() takes the activity through create, start and resume before it is bound.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AtPlayJavaBinding binding = new AtPlayJavaBinding();
		binding.SetActivity(activity);
		System.out.println("getJavaNumber: " + binding.getJavaNumber());
		String cacheDir = binding.getActivityCacheDir();
		System.out.println("getActivityCacheDir: " + cacheDir);

		binding.startRecording();
		// Only this sleep lets samples pile up between start and stop.
		Thread.sleep(500);
		binding.stopRecording();
		File recording = new File(cacheDir + "recording.pcm");
		System.out.println("recording: " + recording + ", " + recording.length() + " bytes");

		byte[] pcm = Files.readAllBytes(recording.toPath());
		binding.WriteBytes(pcm);
		File saved = new File(activity.getFilesDir(), "TempSavedMail.pcm");
		System.out.println("WriteBytes: " + saved + ", " + saved.length() + " bytes");
		int result = binding.CompressDataToFile(pcm);
		File aac = new File(activity.getFilesDir(), "TempSavedMail.aac");
		System.out.println("CompressDataToFile: " + result + ", " + aac + ", " + aac.length() + " bytes");

		// The song name comes from -Dsong, defaulting to Reveille. Without -Dscreenshot an empty
		// path is passed.
		binding.SendAttachmentEmail(System.getProperty("song", "Reveille"), aac.getPath(),
				"Listen to my trumpet!", System.getProperty("screenshot", ""));
		// No share sheet opens here; the shadow only records the started intent, which is a
		// chooser wrapping the real send intent.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		System.out.println("SendAttachmentEmail: chooser \"" + chooser.getStringExtra(Intent.EXTRA_TITLE) + "\" over "
				+ send.getAction() + " " + send.getType());
		System.out.println("  subject: " + send.getStringExtra(Intent.EXTRA_SUBJECT));
		System.out.println("  text: " + send.getStringExtra(Intent.EXTRA_TEXT));
		System.out.println("  attachments: " + send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}
}
