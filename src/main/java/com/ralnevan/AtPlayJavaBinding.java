/*
 * Bridges an Android activity to a caller that drives microphone capture, file output, AAC
 * encoding and sharing by email. SetActivity stores one activity in two static fields; every other
 * method that touches the cache or files directory goes through them, so it must be called first.
 * startRecording opens a 16-bit mono 44100 Hz microphone stream and starts a worker thread that
 * streams the samples into a cache file until stopRecording stops the recorder and joins that
 * thread. WriteBytes saves a byte array as-is, while CompressDataToFile pushes one through a
 * MediaCodec AAC encoder and saves whatever output it collects. SendAttachmentEmail shares an
 * audio file and a screenshot through a system chooser.
 */
package com.ralnevan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class AtPlayJavaBinding {

	/**
	 * Static, so it is shared by every instance. SetActivity must run before getActivityCacheDir,
	 * SendAttachmentEmail or startRecording, since they dereference it, and before WriteBytes or
	 * CompressDataToFile, which write under mContext, the same activity.
	 */
	private static Activity mActivity = null;
	/**
	 * The same object is stored as both activity and context, so later calls see one consistent
	 * activity, shared across all instances.
	 */
	public void SetActivity(Activity activity)
	{
		mActivity = activity;
		mContext = activity;
		Log.i("Unity AtPlayJavaBinding", "Set activity to: " + mActivity);
	}
	
	public AtPlayJavaBinding()
	{
		// The static activity is logged here, so it shows null until some instance has called
		// SetActivity.
		Log.i("Unity AtPlayJavaBinding", "2 Constructor called with currentActivity = " + mActivity );
	}

	public String getActivityCacheDir()
	{
		String dir = mActivity.getCacheDir().getPath();
		Log.i("Unity AtPlayJavaBinding", "getActivityCacheDir returns = " + dir );
        return dir;
	}
   
	
	public int getJavaNumber()
	{
		return 5;
	}

    /**
     * The subject is built as "My Performance of " plus the song name, and the body carries the
     * given text.
     */
    public void SendAttachmentEmail(String song, String path, String text, String screenShotPath) {


  	  	Log.i("Unity AtPlayJavaBinding", "Attemping to send email with attachment." );
  	  	
    	Intent emailIntent  = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
    	emailIntent.setType("audio/mp4");
    	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
    	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "My Performance of " + song);
    	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

  	  	Log.i("Unity AtPlayJavaBinding", "Cache dir:" + mActivity.getCacheDir().getPath());
    	File audioFile = new File(path);
  	  	Log.i("Unity AtPlayJavaBinding", "looking for file at:" + audioFile);
    	
    	File ssf = new File(screenShotPath);
  	  	Log.i("Unity AtPlayJavaBinding", "looking for screenshotFile at:" + ssf);
    	        	

    	// Attachments are added only when both the screenshot and the audio file exist and are
    	// readable; otherwise the intent goes out with subject and text only.
    	if(ssf.exists() && ssf.canRead())
    	{
	        if(audioFile.exists() && audioFile.canRead())
	        {
	      	  	Log.i("Unity AtPlayJavaBinding", "file Found, creating attachment" );

	            ArrayList<Uri> uris = new ArrayList<Uri>();
	            
	          
	          // The audio file is added first and the screenshot second, both as file URIs in one
	          // EXTRA_STREAM list.
	          uris.add(Uri.fromFile(audioFile));
	          uris.add(Uri.fromFile(ssf));
	            
	            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);    
	            
	        } else {
	      	  	Log.i("Unity AtPlayJavaBinding", "file not found.." );
	        }
    	}
    	else
    	{
    	  	Log.i("Unity AtPlayJavaBinding", "screenshotFile not found, searched: " + screenShotPath);
    	}    

       // The chooser is launched in every branch, with or without attachments.
       mActivity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
 
    }
    
    private static Context mContext = null;
	
	/**
	 * A non-null recorder marks an active recording, which makes a second startRecording call do
	 * nothing until stopRecording clears it.
	 */
	private AudioRecord recorder;

	private Thread recordingThread = null;
	private boolean isRecording = false;

	/**
	 * The AudioRecord buffer size is 1024 elements times 2 bytes, so 2048 bytes, and each read
	 * fills at most 1024 shorts.
	 */
	int BufferElements2Rec = 1024; // want to play 2048 (2K) since 2 bytes we use only 1024
	int BytesPerElement = 2; // 2 bytes in 16bit format

	
	public void startRecording() 
	{
		if(recorder==null)
		{
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_SAMPLERATE,
					RECORDER_CHANNELS,RECORDER_AUDIO_ENCODING, BufferElements2Rec * BytesPerElement);
			Log.i("Unity AtPlayJavaBinding", "instantiated AudioRecord: " + recorder );
			// The recorder is started before the writer thread, because the thread's loop exits at
			// once unless the state is already RECORDSTATE_RECORDING.
			recorder.startRecording();
			Log.i("Unity AtPlayJavaBinding", "recorderer did start: " + recorder );
			isRecording = true;
			recordingThread = new Thread(new Runnable() 
			{ 
				public void run() 
				{
					writeAudioDataToFile();
				}
				
			}, 
			"AudioRecorder Thread");

			Log.i("Unity AtPlayJavaBinding", "writing thread has  started" );
			recordingThread.start();  // streams data into the file
		}
	}

	/**
	 * Converts samples to little-endian bytes, low byte first: 0x1234 becomes 0x34, 0x12, and -2
	 * (0xFFFE) becomes 0xFE, 0xFF. The output is twice the input length, and each source sample is
	 * zeroed after copying.
	 */
	private byte[] short2byte(short[] sData) 
	{
		int shortArrsize = sData.length;
		byte[] bytes = new byte[shortArrsize * 2];

		for (int i = 0; i < shortArrsize; i++) 
		{
			bytes[i * 2] = (byte) (sData[i] & 0x00FF);
			bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
			sData[i] = 0;
		}
		return bytes;

	}

	private void writeAudioDataToFile() 
	{
		String filePath = mActivity.getCacheDir().getPath() + "recording.pcm";
		short sData[] = new short[BufferElements2Rec];

		FileOutputStream os = null;
		try 
		{
			os = new FileOutputStream(filePath);
		} catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}

		// Runs on the worker thread until recorder.stop() in stopRecording moves the state out of
		// RECORDING.
		while (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) 
		{
			// read returns the number of shorts filled or a negative error code; the write below
			// relies on that count.
			int read = recorder.read(sData, 0, BufferElements2Rec);
			System.out.println("Short wirting to file" + sData.toString());
			try 
			{
				byte bData[] = short2byte(sData); // convert to byte[]

				// Only the samples read are written, 2 bytes each; an error code writes nothing.
				os.write(bData, 0, Math.max(read, 0) * BytesPerElement);

			} catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		try 
		{
			// The stream is closed only after the loop ends, which is what stopRecording waits for
			// through join.
			os.close();
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * The recorder is stopped, then the writer thread is waited for: it sees the stopped state,
	 * finishes its last write and closes the file. Only then is the recorder released and set to
	 * null, so startRecording can create a new one.
	 */
	public void stopRecording() 
	{
		if(recorder!=null)
		{
			isRecording = false;
			recorder.stop();
			try
			{
				recordingThread.join();
			}
			catch (InterruptedException e)
			{
				Log.i("Unity AtPlayJavaBinding", "waiting for writer thread: " + e.toString());
			}
			recorder.release();
			recorder = null;
			recordingThread = null;
		}		
	}
	
	/**
	 * The sample rate is shared by the microphone recorder and the AAC encoder format.
	 */
	private static final int RECORDER_SAMPLERATE = 44100;
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Writes the whole array to TempSavedMail.pcm in the files directory, replacing any earlier
     * file; try-with-resources closes the stream and errors are only logged.
     */
    public void WriteBytes(byte[] bytes)
    {
		if(mContext==null)
		{
		  Log.i("Unity AtPlayJavaBinding", "****************** missing context" );
		}
    	
    	try (FileOutputStream out = new FileOutputStream(mContext.getFilesDir() + "/TempSavedMail.pcm"))
    	{
    		out.write(bytes);
    	}
    	catch (Exception e) 
    	{
    		Log.i("Unity AtPlayJavaBinding", "writing raw bytes as pcm: " + e.toString());
    	}
    }
    
    /**
     * Each encoder stage has its own try, so a failure is logged and the next stage still runs;
     * the result is always 1, whatever happened.
     */
    public int CompressDataToFile(byte[] bytes) 
    {
    	Log.i("Unity AtPlayJavaBinding", "Called method with bytes: " + bytes.length);
    	
    	MediaCodec encoder = null;
    	
        try
        {
            encoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
        
	        MediaFormat aac = new MediaFormat();
	        aac.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
	        aac.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
	        aac.setInteger(MediaFormat.KEY_SAMPLE_RATE, RECORDER_SAMPLERATE);
	        // 64 * 1024 gives a bit rate of 65536 bits per second for HE-AAC mono.
	        aac.setInteger(MediaFormat.KEY_BIT_RATE, 64 * 1024);
	        aac.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectHE);
	
	        encoder.configure(aac, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        }
        catch(Exception e)
        {
      	  Log.i("Unity AtPlayJavaBinding", "encoder.configure: " + e.toString());
        }

        try
        {
        	encoder.start();
        }
        catch(Exception e)
        {
      	  Log.i("Unity AtPlayJavaBinding", "start: " + e.toString());
        }

        // Buffer indices returned by dequeueInputBuffer and dequeueOutputBuffer are looked up in
        // these arrays.
        ByteBuffer[] encoderInputBuffers = null; 
        try
        {
        	encoderInputBuffers = encoder.getInputBuffers();
      	    Log.i("Unity AtPlayJavaBinding", "Got some buffers: " + encoderInputBuffers.length);
        }
        catch(Exception e)
        {
      	  Log.i("Unity AtPlayJavaBinding", "getInputBuffers: " + e.toString());
        }

        MediaCodec.BufferInfo info;
        ByteBuffer[] encoderOutputBuffers = null; 
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();

        try
        {
        	encoderOutputBuffers = encoder.getOutputBuffers();
        	info = new MediaCodec.BufferInfo();
        	int offset=0;
        	int count = bytes.length;
        	boolean inputDone = false;
        	boolean outputDone = false;

        	while (!outputDone)
        	{
        		// Feed in some more data, no more than the input buffer holds, while any is left.
        		int inputBufIndex = inputDone ? -1 : encoder.dequeueInputBuffer(10000);
        		if (inputBufIndex >= 0)
        		{
        			Log.i("Unity AtPlayJavaBinding", "inputBufIndex ready for sending data into: " + inputBufIndex);
        			ByteBuffer input = encoderInputBuffers[inputBufIndex];
        			input.clear();
        			// After clear, remaining is the buffer's capacity: with 10000 bytes and
        			// 4096-byte buffers the chunks are 4096, 4096 and 1808, and the third sets
        			// inputDone.
        			int numBytesSubmitted = Math.min(count - offset, input.remaining());
        			input.put(bytes, offset, numBytesSubmitted);
        			offset += numBytesSubmitted;
        			inputDone = offset >= count;

        			// END_OF_STREAM goes with the last chunk; an empty input sends one empty buffer.
        			encoder.queueInputBuffer(inputBufIndex, 0, numBytesSubmitted, -1, inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
        		}

        		// Output is drained between inputs, waiting 10 ms at most, until the buffer flagged END_OF_STREAM.
        		int outputBufIndex = encoder.dequeueOutputBuffer(info, 10000);
        		if (outputBufIndex >= 0)
        		{
        			// Only info.size bytes starting at info.offset are copied, so the chunk
        			// matches the encoder's valid output.
        			byte[] chunk = new byte[info.size];
        			encoderOutputBuffers[outputBufIndex].position(info.offset);
        			encoderOutputBuffers[outputBufIndex].get(chunk);
        			encoded.write(chunk);
        			outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        			// Each output buffer is handed back to the codec after copying so it can be
        			// filled again.
        			encoder.releaseOutputBuffer(outputBufIndex, false);
        		}
        		else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
        		{
        			// The cached array is reloaded here, since the indices now refer to the new
        			// set of output buffers.
        			encoderOutputBuffers = encoder.getOutputBuffers();
        		}
        		else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
        		{
        			// A format change is only logged; the loop keeps draining output.
        			Log.i("Unity AtPlayJavaBinding", "format changed and we dont support that");
        		}
        	}
        }
        catch(Exception e)
        {
      	  Log.i("Unity AtPlayJavaBinding", "Enqueue and dequeue: " + e.toString());
        }
        
        try
        {
        	// The encoder is stopped and then released in one try, so a failing stop also skips
        	// the release.
        	encoder.stop();
        	encoder.release();
        }
        catch(Exception e)
        {
      	  Log.i("Unity AtPlayJavaBinding", "stop and release: " + e.toString());
        }

		// Writes all collected output chunks back to back to TempSavedMail.aac, even when an
		// earlier stage failed and the stream is partial or empty.
		try (FileOutputStream out = new FileOutputStream(mContext.getFilesDir() + "/TempSavedMail.aac"))
		{
    		out.write(encoded.toByteArray());
		} 
		catch (Exception e)
    	{
    		Log.i("Unity AtPlayJavaBinding", "writing file: " + e.toString());
    	}

    	return 1;
    }
}
