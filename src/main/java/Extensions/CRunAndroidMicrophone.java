/*
 * Records microphone audio through CRunAndroidMicrophoneHelper and plays back recordings or chosen
 * files through one MediaPlayer. The runtime reaches it through actions, conditions and
 * expressions picked by the index constants. The fields recorder and mp1 work as a lock between
 * the two sides: starting a recording releases the player, and playback runs only while no
 * recorder exists. The recorder is cleared when its file closes or a start fails. Each failure
 * stores a code and message in nError and szError before raising CNDONERROR. A stopped recording's
 * path goes into lastRecord, and play-last reads it from there.
 */
package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.MMFRuntime;
import Runtime.PermissionsResultAction;
import Runtime.SurfaceView;

import Services.CBinaryFile;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class CRunAndroidMicrophone extends CRunExtension
{
	public static final int ACTSTARTRECORDING = 0;
	public static final int ACTSTOPRECORDING = 1;
	public static final int ACTPLAYLAST = 2;
	public static final int ACTPAUSELAST = 3;
	public static final int ACTRESUMELAST = 4;
	public static final int ACTSTOPLAST = 5;
	public static final int ACTPLAYFILE = 6;

	public static final int CNDONERROR = 0;
	public static final int CNDONSTOPRECORDING = 1;
	public static final int CNDISRECORDING = 2;
	public static final int CNDONSTOPPLAYING = 3;
	public static final int CNDISPLAYING = 4;
	public static final int CND_LAST = 5;

	public static final int EXPERROR = 0;
	public static final int EXPERRORSTRING = 1;
	public static final int EXPLASTREC = 2;
	public static final int EXPLASTDURATION = 3;
	public static final int EXPLASTFILE = 4;

	private static int PERMISSIONS_RECORDER_REQUEST = 12355899;
	
	/**
	 * Non-null from the start action until onFinished or a failed start clears it; the helper it
	 * holds prefixes "/" and may append ".3gp", so its path can differ from the action's
	 * parameter.
	 */
	public CRunAndroidMicrophoneHelper recorder;
	/**
	 * Empty until actStopRecording completes, so play-last gets an empty path before any stopped
	 * recording.
	 */
	private String lastRecord = "";
	private String lastFile = "";
	private boolean enabled_perms_microphone;
	private boolean enabled_perms_storage;
	/**
	 * Milliseconds reported by the helper on file close; -1 while a recording is pending or when
	 * no duration could be read.
	 */
	private int lastDuration;
	/**
	 * Codes used: 1001 start failed or denied, 1002 busy, 1003 stop failed, 1004 playback failed;
	 * 0 after a successful start or prepare.
	 */
	private int nError;
	private String szError;
	/**
	 * Set to null by stop, completion and the start of a recording; playLastFile creates a new
	 * player when it finds null.
	 */
	private MediaPlayer mp1 = new MediaPlayer();
	
	private HashMap<String, String> permissionsApi23;
	
	@Override
	public int getNumberOfConditions()
	{
		// Conditions use indices 0 to 4, so the count is 5.
		return CND_LAST;
	}
	
	@Override
	public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version)
	{
		enabled_perms_microphone = false;
		enabled_perms_storage = false;
	    // From API 23, permissions are granted at run time and must be queried; earlier versions
	    // grant them at install, so both flags are true.
	    if (Build.VERSION.SDK_INT > 22) {
	        enabled_perms_microphone = MMFRuntime.inst.hasPermissionGranted(Manifest.permission.RECORD_AUDIO);
	        enabled_perms_storage = (MMFRuntime.inst.hasPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE) || MMFRuntime.inst.hasPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE));
	      } else {
	        enabled_perms_microphone = true;
	        enabled_perms_storage = true;
	      }
		
		nError = 0;
		szError = "";

		return false;
	}
	
    @Override
    public void pauseRunObject() {
        // Unlike actStopRecording, this neither updates lastRecord nor scans the file; recorder is
        // cleared later by onFinished when the file closes.
        if (recorder != null) {
          try {
            recorder.stopRecording();
          } catch (IOException e) {
            Log.e("Voice Recorder", "prepare() failed " + e.getMessage());
          }
        }
    }
	
	@Override
	public void continueRunObject()
	{
		
	}
	
	@Override
	public int handleRunObject()
	{
		return REFLAG_ONESHOT;
	}
	
	@Override
	public boolean condition(int num, CCndExtension cnd)
	{
		// Unknown indices fall through to false; expression gives null in the same case.
		switch(num)
		{
		case CNDONERROR: return cndOnError(cnd);
		case CNDONSTOPRECORDING: return cndOnStopRecording(cnd);
		case CNDISRECORDING: return cndIsRecording(cnd);
		case CNDONSTOPPLAYING: return cndOnStopPlaying(cnd);
		case CNDISPLAYING: return cndIsPlaying(cnd);
		}
		return false;
	}
	
	@Override
	public void action(int num, CActExtension act)
	{
		switch(num)
		{
		case ACTSTARTRECORDING: actStartRecording(act);break;
		case ACTSTOPRECORDING: actStopRecording(act);break;
		case ACTPLAYLAST: actPlayLast(act);break;
		case ACTPAUSELAST: actPauseLast(act);break;
		case ACTRESUMELAST: actResumeLast(act);break;
		case ACTSTOPLAST: actStopLast(act);break;
		case ACTPLAYFILE: actPlayFile(act);break;
		}
	}
	
	@Override
	public CValue expression(int num)
	{
		switch(num)
		{
		case EXPERROR: return expError();
		case EXPERRORSTRING: return expErrorString();
		case EXPLASTREC: return expLastRecord();
		case EXPLASTDURATION: return expLastDuration();
		case EXPLASTFILE: return expLastFile();
		}
		return null;
	}

	// Conditions
	// -----------------------------------------------
	private boolean cndOnError(CCndExtension cnd)
	{
		// Returns true whenever it is evaluated; the code raises it with ho.pushEvent after
		// setting nError and szError.
		return true;
	}
	private boolean cndOnStopRecording(CCndExtension cnd)
	{
		return true;
	}
	
	private boolean cndIsRecording(CCndExtension cnd)
	{
		// The helper's flag is cleared by its file observer on close-write, not by stopRecording
		// itself.
		return (recorder != null && recorder.isRecording());
	}
	
	private boolean cndOnStopPlaying(CCndExtension cnd)
	{
		return true;
	}
	
	private boolean cndIsPlaying(CCndExtension cnd)
	{
	    // mp1 can be null after stop, completion or a recording start.
	    return (mp1 != null && mp1.isPlaying());
	}
	
	private void galleryAddRecorded(String path)
	{
	  // Announces the file twice: by a scan broadcast and by a direct MediaScannerConnection
	  // request.
	  Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	  File file = new File(path);
	  Uri contentUri = Uri.fromFile(file);
	  mediaScanIntent.setData(contentUri);
	  MMFRuntime.inst.sendBroadcast(mediaScanIntent);
	  MediaScannerConnection.scanFile(MMFRuntime.inst, new String[] {file.toString()}, null, null);	  
	}
	
	private void mediaScanRecorded(String path)
	{

		String[] paths = new String[] {path};
		 
		// The scan runs asynchronously; the callback only logs the path and the resulting content
		// URI.
		MediaScannerConnection.scanFile(MMFRuntime.inst, paths, null,
		    new MediaScannerConnection.OnScanCompletedListener() {
		        @Override
		        public void onScanCompleted(String path, Uri uri) {
		            Log.i("ExternalStorage", "Scanned " + path + ":");
		            Log.i("ExternalStorage", "-> uri=" + uri);
		        }
		});
	}
	
	// Actions
	// -----------------------------------------------
	private void actStartRecording(CActExtension act)
	{
		String localPath = act.getParamExpString(rh,0);
		
		// Only one recorder exists at a time; onFinished and a failed start clear it. A call while a
		// recorder exists but is not recording does nothing.
		if (recorder == null)
		{

	        // If stop throws, release and the null assignment are skipped and mp1 keeps its old
	        // player.
	        if (mp1!=null) {
	        	try {
		            mp1.stop();
		    	    mp1.release();
		    	    mp1 = null;
	        	}
	        	catch (Exception e) {
	        		Log.d("Microphone", "Stopping error");
	        	}
	    	}
			recorder = new CRunAndroidMicrophoneHelper(localPath, SurfaceView.inst);
			// Called from the helper's file observer when the output file is closed after writing;
			// clearing recorder allows a new recording or playback.
			recorder.setOnRecorderListener(new CRunAndroidMicrophoneHelper.OnRecorderListener() {
				@Override public void onFinished(int duration) {
					lastDuration = duration;
					ho.pushEvent(CNDONSTOPRECORDING,0);
					recorder.setOnRecorderListener(null);
					recorder = null;
				}
			});
			// Below Android 10, and when the last played file path lacks the package name, this
			// branch runs; the other branch asks for the same three permissions with the same
			// handlers.
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) && !lastFile.contains(MMFRuntime.packageName)){
				MMFRuntime.inst.askForPermission(new String[]{
					      Manifest.permission.RECORD_AUDIO,
					      Manifest.permission.READ_EXTERNAL_STORAGE,
					      Manifest.permission.WRITE_EXTERNAL_STORAGE
					    }, new PermissionsResultAction() {
				    	@Override
			            public void onGranted() {
			            	try {
					    		nError = 0;
					    		szError = "";
					            // The recording starts only after the grant, so it may begin after
					            // this action has returned.
					            recorder.startRecording();
			            	} catch (IOException e) {
			            		nError = 1001;
			            		szError = "An error occurred while trying to start the recording.";
			            		// The helper has already released its MediaRecorder when it
			            		// throws, so dropping it lets the next start build a new one.
			            		recorder = null;
			            		ho.pushEvent(CNDONERROR,0);
			            	}
		                }
						
		                @Override
		                public void onDenied(String permission) {
			            	nError = 1001;
			            	szError = "Permission denied when start recording.";
			            	recorder = null;
			            	ho.pushEvent(CNDONERROR,0);
			            	// The stored permission flags are cleared on any denial.
			            	enabled_perms_microphone = enabled_perms_storage = false;
		                }
		             });
			}
			else {
				MMFRuntime.inst.askForPermission(new String[]{
					      Manifest.permission.RECORD_AUDIO,
					      Manifest.permission.READ_EXTERNAL_STORAGE,
					      Manifest.permission.WRITE_EXTERNAL_STORAGE
					    }, new PermissionsResultAction() {
				    	@Override
			            public void onGranted() {
			            	try {
					    		nError = 0;
					    		szError = "";
					            recorder.startRecording();
			            	} catch (IOException e) {
			            		nError = 1001;
			            		szError = "An error occurred while trying to start the recording.";
			            		recorder = null;
			            		ho.pushEvent(CNDONERROR,0);
			            	}
		                }
						
		                @Override
		                public void onDenied(String permission) {
			            	nError = 1001;
			            	szError = "Permission denied when start recording.";
			            	recorder = null;
			            	ho.pushEvent(CNDONERROR,0);
			            	enabled_perms_microphone = enabled_perms_storage = false;
		                }
		             });
			}

			// Makes the duration expression read -1 until onFinished stores the measured length.
			lastDuration = -1;
		}
		else {
			if (recorder.isRecording()){
				// Raised only while the existing recorder is recording.
				nError = 1002;
				szError = "Recorder is busy.";
				ho.pushEvent(CNDONERROR,0);
			}
		}
	}
	
	private void actStopRecording(CActExtension act)
	{
		if (recorder != null && recorder.isRecording())
		{
			try {
				// The file's close can clear recorder before stopRecording returns.
				String path = recorder.getPath();
				recorder.stopRecording();
				lastRecord = path;
				// Requests a media scan of the new file so other apps can see it.
				mediaScanRecorded(lastRecord);
			} catch (IOException e) {
				nError = 1003;
				szError = "An error occurred while trying to stop/release the recording.";
				ho.pushEvent(CNDONERROR,0);
			}
		}
	}

	private void playLastFile(String path)
	{
		// While a recorder exists, the call does nothing and raises no error.
		if (recorder == null){
	        try {
		        if (mp1==null) {
		        	mp1 = new MediaPlayer();
		        }
	            // Stopping and resetting returns the player to its idle state, where setDataSource
	            // is allowed.
	            if (mp1.isPlaying()) {
	                mp1.stop();
	            }
	            mp1.reset();
	            mp1.setDataSource(path);
	        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
        		nError = 1004;
        		szError = "An illegal exception occurred while trying to playback the last recording.";
        		ho.pushEvent(CNDONERROR,0);
        		return;
	        };
	        try {
	        	// Synchronous prepare; for a local file this blocks until the player can start.
	        	mp1.prepare();
	        } catch (IllegalStateException | IOException e) {
        		nError = 1004;
        		szError = "An illegal exception occurred while trying to playback the last recording.";
        		ho.pushEvent(CNDONERROR,0);
	        };
	        
	    	// Completion releases this player and clears mp1, so the next play creates a fresh
	    	// one.
	    	mp1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
	    		public void onCompletion(MediaPlayer mp) {
	    			mp.stop();
	    			mp.release();
	    			mp1 = null;
	    			ho.pushEvent(CNDONSTOPPLAYING,0);
	    		}
	    	});

	        mp1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	            @Override
	            public void onPrepared(MediaPlayer mp) {
	                mp.start();
		    		// The error is cleared only once playback actually starts.
		    		nError = 0;
		    		szError = "";
	            }
	        });
	    }
	}	
	
	private void actPlayLast(CActExtension act){
		playLastFile(lastRecord);
	}
	private void actPauseLast(CActExtension act){
	    // Pausing only applies while audio is playing; otherwise the call does nothing.
	    if (mp1!=null && mp1.isPlaying()) {
	        mp1.pause();
	    }
	}
	private void actResumeLast(CActExtension act){
	    // This also starts a prepared player that has not yet begun; it does nothing when mp1 is
	    // null.
	    if (mp1!=null && !mp1.isPlaying()) {
	        mp1.start();
	    }
	}
	private void actStopLast(CActExtension act){
	    if (mp1!=null) {
	        // After release, pause and resume do nothing until a play action creates a new player.
	        mp1.stop();
	        mp1.release();
	        mp1 = null;
	    }	
	}		
	private void actPlayFile(CActExtension act){
		// Stored before playing, so the recording start's permission check sees this path even if
		// playback fails.
		lastFile = act.getParamExpString(rh,0);		
		playLastFile(lastFile);
	}
	
	// Expressions
	// -----------------------------------------------
	private CValue expRet = new CValue(0);
	/**
	 * All expressions write into the one shared expRet, so each call overwrites the value a
	 * previous call returned.
	 */
	private CValue expError()
	{
		expRet.forceInt(nError);
		return expRet;
	}
	private CValue expErrorString()
	{
		expRet.forceString(szError);
		return expRet;		
	}
	private CValue expLastRecord()
	{
		expRet.forceString(lastRecord);
		return expRet;
	}
	private CValue expLastDuration()
	{
		expRet.forceInt(lastDuration);
		return expRet;
	}
	private CValue expLastFile()
	{
		expRet.forceString(lastFile);
		return expRet;
	}
}
