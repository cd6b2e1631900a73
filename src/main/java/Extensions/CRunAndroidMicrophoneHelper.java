package Extensions;

import Runtime.SurfaceView;

import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Records through MediaRecorder. The end of a recording is detected by a FileObserver seeing the
 * output file closed, not by stopRecording itself.
 */
public class CRunAndroidMicrophoneHelper
{

  private OnRecorderListener mListener;
  private MediaRecorder mRecorder = null;
  final String path;
  final SurfaceView sv;
  private boolean isRecording;
  private RecordingFileObserver fileObserver;

  public void setOnRecorderListener(OnRecorderListener listener) {
    this.mListener = listener;
  }

  public CRunAndroidMicrophoneHelper(String path, SurfaceView sv)
  {
    // For example, "rec" becomes "/rec.3gp" and "a/b.m4a" becomes "/a/b.m4a". Only a dot in the
    // file's own name counts as an extension.
    this.path = sanitizePath(path);
    this.sv = sv;
    mRecorder = null;
  }

  private String sanitizePath(String path) {
    if (!path.startsWith("/")) {
      path = "/" + path;
    }
    if (!new File(path).getName().contains(".")) {
      path += ".3gp";
    }
    return path; 
  }

  public void startRecording() throws IOException {
    String state = Environment.getExternalStorageState();
    if(!state.equals(Environment.MEDIA_MOUNTED))  {
        throw new IOException("SD Card is not mounted.  It is " + state + ".");
    }

    // make sure the directory we plan to store the recording in exists
    File directory = new File(path).getParentFile();
    if (!directory.isDirectory() && !directory.mkdirs()) {
      throw new IOException("Path to file could not be created.");
    }
    
    try
    {
      // A leftover recorder is stopped, followed by a fixed 170 ms pause before reuse.
      if (mRecorder!=null) {
        stopRecording();

        SystemClock.sleep(170);        
      }
      
      if (mRecorder == null) {
        mRecorder = new MediaRecorder();
      }
      mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      // The output format must be set after the source and before the encoder. Other extensions,
      // and .webm below API 21, get the default format.
      if (path.endsWith(".3gp")) {
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);  
      }
      else if(path.endsWith(".m4a")) {
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);  
      }
      else if(path.endsWith(".wav")) {
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
      }
      else if(path.endsWith(".webm") && (Build.VERSION.SDK_INT >= 21)) {
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.WEBM);  
      }
      else {
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
      }
      // API 16+ uses HE-AAC at 48 kbps and 96 kHz; older devices use AAC at 64 kbps and 16 kHz.
      if (Build.VERSION.SDK_INT >= 16) {
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
      
        mRecorder.setAudioEncodingBitRate(48000);
        mRecorder.setAudioSamplingRate(96000);        
      }
      else {
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setAudioEncodingBitRate(64000);
        mRecorder.setAudioSamplingRate(16000);        
      }
      mRecorder.setOutputFile(path);

      mRecorder.prepare();
      mRecorder.start();
      
      fileObserver = new RecordingFileObserver(path, FileObserver.CLOSE_WRITE);
      fileObserver.startWatching();
      isRecording = true;
      Log.d("Voice Recorder", "started recording to " + path);
    }
    catch (Exception e)
    {
      // A failure here releases the recorder and reaches the caller as an IOException.
      Log.e("Voice Recorder", "prepare() failed " + e.getMessage());
      if (fileObserver != null) {
        fileObserver.stopWatching();
      }
      if (mRecorder != null) {
        mRecorder.release();
        mRecorder = null;
      }
      throw new IOException(e);
    }
  }
  
  public void stopRecording() throws IOException {
    if(mRecorder != null)  {
      try {
        // If stop() throws, as right after start(), the recorder is released and the caller told.
        mRecorder.stop();
        mRecorder.reset();
        mRecorder.release();
        mRecorder = null;
      }
      catch (Exception e) {
        Log.d("Voice Recorder", "Error when stopped "+e.getLocalizedMessage());
        mRecorder.release();
        mRecorder = null;
        throw new IOException(e);
      }
    }
  }
  
  public void release() throws IOException {
    if(mRecorder != null) {
      try {
        mRecorder.stop();
        mRecorder.reset();
        mRecorder.release();
        mRecorder = null;
      }
      catch (Exception e) {
        Log.d("Voice Recorder", "Error when stopped "+e.getLocalizedMessage());
      }
    }
  }

  public boolean isRecording() {
    // The observer clears isRecording and stops watching on close.
    if (!isRecording && fileObserver!=null) {
      fileObserver.stopWatching();
    }
    return isRecording;
  }

  public String getPath(){
    return path;
  }

  public interface OnRecorderListener {
    void onFinished(int duration);
  }

  public void sendFinished(String duration)
  {
    // The duration is in milliseconds; a missing value gives -1.
    mListener.onFinished(duration == null ? -1 : Integer.parseInt(duration));
  } 

  class RecordingFileObserver extends FileObserver {

    public RecordingFileObserver(String path, int mask) {
      super(path, mask);
    }


    @Override
    public void onEvent(int event, String file) {
      if(event == FileObserver.OPEN) {
        isRecording = true;
      }
      if(event == FileObserver.CLOSE_WRITE) {
        isRecording = false;
        stopWatching();

        // Falls back to the recorder path when the event carries no file name.
        if(file == null) {
          file = getPath();
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        retriever.setDataSource(file);
        String duration
          = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
          retriever.release();
        } catch (IOException e) {
          // The duration is read; nothing more is needed from the retriever.
        }
        sendFinished(duration);
      }
    }

  }
}
