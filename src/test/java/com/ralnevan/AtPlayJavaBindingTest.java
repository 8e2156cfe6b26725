/*
 * Checks the binding against an activity built fresh before each test. The tests cover its fixed
 * answer and cache path, which files go into the send intent, that saved and recorded bytes reach
 * disk unchanged, and that compression writes exactly the encoder's output. Recording and encoding
 * are faked through ShadowAudioRecord and ShadowMediaCodec, so each expected file can be computed
 * from what the fakes produced. One helper reads files back, and another unwraps the chooser to
 * reach the send intent.
 */
package com.ralnevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioRecord;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class AtPlayJavaBindingTest {

	private Activity activity;
	private AtPlayJavaBinding binding;

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		binding = new AtPlayJavaBinding();
		binding.SetActivity(activity);
	}

	@Test
	public void answersAndGivesTheBoundActivitysCacheDir()
	{
		assertEquals(5, binding.getJavaNumber());
		assertEquals(activity.getCacheDir().getPath(), binding.getActivityCacheDir());
	}

	@Test
	public void sendsBothFilesOnlyWhenBothExist() throws Exception
	{
		File audio = new File(activity.getFilesDir(), "TempSavedMail.aac");
		File shot = new File(activity.getFilesDir(), "shot.png");
		new FileOutputStream(audio).close();
		new FileOutputStream(shot).close();

		// Both files exist, though empty, so both URIs are expected, audio first and then the
		// screenshot.
		binding.SendAttachmentEmail("Taps", audio.getPath(), "Listen", shot.getPath());
		Intent send = sentIntent();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals("audio/mp4", send.getType());
		// The subject is "My Performance of " followed by the song name.
		assertEquals("My Performance of Taps", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Listen", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Arrays.asList(Uri.fromFile(audio), Uri.fromFile(shot)),
				send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

		// With the screenshot gone, no stream list is attached at all, not even the audio that
		// still exists.
		shot.delete();
		binding.SendAttachmentEmail("Taps", audio.getPath(), "Listen", shot.getPath());
		assertNull(sentIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}

	private Intent sentIntent()
	{
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// getNextStartedActivity removes the intent it returns, so each call consumes one send,
		// and the second send is the one seen on the next call.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void writeBytesSavesThemWhole() throws Exception
	{
		binding.WriteBytes(new byte[] {1, 2, 3});
		assertArrayEquals(new byte[] {1, 2, 3}, read(new File(activity.getFilesDir(), "TempSavedMail.pcm")));
	}

	@Test
	public void recordsFedSamplesUntilStoppedAndAgainAfter() throws Exception
	{
		// Every sample the fake hands out, in order, across all reads.
		final List<Short> fed = new ArrayList<Short>();
		// Distinct AudioRecord instances the provider was asked for, which counts how many
		// recorders the binding created.
		final Set<AudioRecord> recorders = new HashSet<AudioRecord>();
		ShadowAudioRecord.setSourceProvider(record -> {
			recorders.add(record);
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInShortArray(short[] data, int offset, int size, boolean blocking)
				{
					// A short pause per read, so 100 ms yields a bounded amount of data.
					try { Thread.sleep(5); } catch (InterruptedException e) { }
					for (int i = 0; i < size; i++) {
						// The nth sample is n*7-30000, so 0 gives -30000 and 1 gives -29993. Past
						// about n=9051 the short cast wraps, which still matches because fed
						// stores the cast value.
						data[offset + i] = (short) (fed.size() * 7 - 30000);
						fed.add(data[offset + i]);
					}
					return size;
				}
			};
		});
		final List<Throwable> uncaught = new ArrayList<Throwable>();
		// Failures on threads other than the test's would not fail the test, so they are collected
		// and checked empty below.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		try {
			binding.startRecording();
			// A second start while recording must not open another recorder; one is expected
			// below.
			binding.startRecording();
			Thread.sleep(100);
			binding.stopRecording();
			assertRecorded(fed);
			assertEquals(1, recorders.size());

			// Clearing means the second file must hold only the new samples, so the file is
			// rewritten rather than appended to.
			fed.clear();
			binding.startRecording();
			Thread.sleep(50);
			binding.stopRecording();
			assertRecorded(fed);
			// Starting again after a stop creates a new recorder, two in total.
			assertEquals(2, recorders.size());
			assertEquals(Arrays.asList(), uncaught);
		} finally {
			// Restores the default handler so later tests are not affected.
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
	}

	private void assertRecorded(List<Short> fed) throws Exception
	{
		assertFalse(fed.isEmpty());
		// Each short becomes two bytes, low byte first. For example, -30000 is 0x8AD0, giving 0xD0
		// then 0x8A.
		byte[] expected = new byte[fed.size() * 2];
		for (int i = 0; i < fed.size(); i++) {
			expected[2 * i] = (byte) fed.get(i).shortValue();
			expected[2 * i + 1] = (byte) (fed.get(i) >> 8);
		}
		assertArrayEquals(expected, read(new File(binding.getActivityCacheDir() + "recording.pcm")));
	}

	@Test
	public void compressWritesTheEncodersOutputForAllInput() throws Exception
	{
		// The fake encoder uses 512-byte buffers and inverts each byte. 5000 bytes need ten input
		// buffers (nine of 512, then 392), so matching the whole output shows every chunk was fed
		// and drained.
		ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(512, 512,
				(in, out) -> { while (in.hasRemaining()) out.put((byte) ~in.get()); }));
		byte[] input = new byte[5000];
		byte[] expected = new byte[input.length];
		for (int i = 0; i < input.length; i++) {
			// Input byte i is i mod 256 as a signed byte; the expected byte is its bitwise
			// complement.
			input[i] = (byte) i;
			expected[i] = (byte) ~i;
		}
		File aac = new File(activity.getFilesDir(), "TempSavedMail.aac");

		// 1 is returned on success.
		assertEquals(1, binding.CompressDataToFile(input));
		assertArrayEquals(expected, read(aac));

		// Empty input still writes a file, now empty, replacing the earlier 5000 bytes.
		assertEquals(1, binding.CompressDataToFile(new byte[0]));
		assertArrayEquals(new byte[0], read(aac));

		// An encoder that can't be made is logged, not thrown at the game.
		ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(-1, -1, (in, out) -> { }));
		// Passes as long as no exception escapes; the return value is not checked.
		binding.CompressDataToFile(input);
	}

	private static byte[] read(File file) throws Exception
	{
		return Files.readAllBytes(file.toPath());
	}
}
