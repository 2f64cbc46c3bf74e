/*
 * Runs as a NativeActivity with the grainstorm native library loaded, and offers static entry
 * points that find the live activity through a weak reference and then do UI, file or storage work
 * for the caller. Work that needs the UI thread is posted with runOnUiThread. enterValue, the
 * naming prompt in recFile and outOfMemory then block the calling thread on a lock or a flag until
 * the user answers, so they have to run off the UI thread. Pickers and sub-activities report back
 * through onActivityResult by request code: 42 is an audio file, 44 the recording directory, 45
 * the home directory and 46 a preset. Their results go to MyApplication callbacks or into
 * StorageSettings. onCreate registers the instance, counts launches for the rating prompt and
 * creates the Grainstorm folder on external storage.
 */
package me.rocks.grainstorm;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NativeActivity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Most members are static so they can be called without a reference to the activity; each one
 * resolves the current activity itself through getActiveInstance.
 */
public class Grainstorm extends NativeActivity
{
	/**
	 * Loads the grainstorm native library when the class is initialized, before any instance
	 * exists; if the library is missing, class initialization fails with UnsatisfiedLinkError.
	 */
	static	
	{
		System.loadLibrary("grainstorm");                                
	} 

	/**
	 * Set by startAudioEngine; nothing in this class resets it to false.
	 */
	static boolean				started								=	false;
	/**
	 * When true, the next onPause finishes the activity and ends the process.
	 */
	static boolean				quitOnPause							=	false;
   	
	/**
	 * Weak reference to the open effects dialog, so this static field does not keep the dialog
	 * alive. A null reference, or one that has been cleared, means no effects dialog is up; showFx
	 * sets it and the dismiss listener and effect clicks clear it.
	 */
	static WeakReference<AlertDialog>			fxDialog						=   null;		
    
	/**
	 * The three cached directory strings start empty; their getters treat null or empty as not yet
	 * known.
	 */
	static String				storageDirRecording					=	"";
	static String				storageDirPreset					=	"";
	static String				storageDirMidiMapping				=	"";

	/**
	 * Used with waitForLock and notifyLock; notify wakes at most one waiting thread.
	 */
	static final Object lock = new Object();                                 //lock for waiting on a message from some asynchronous task   	  
	/**
	 * Set in onCreate, so the most recently created activity is the one every static helper uses.
	 * The weak reference lets the activity be collected after it is destroyed.
	 */
	static private WeakReference <Grainstorm> instanceRef;

	/**
	 * Volatile because the thread polling in outOfMemory reads it while the Try Again button
	 * clears it on the UI thread.
	 */
	static volatile boolean retryPending = true;

	/**
	 * If no thread is waiting at this moment, the notify is lost, and a later waitForLock runs
	 * until its timeout.
	 */
	static void notifyLock()
    {        
        synchronized (lock) { lock.notify(); }
    }
    
    /**
     * Posts a NoDirectoryPrompt to the UI thread; request code 44 asks for the recording directory
     * and any other code for the home directory. Nothing happens when there is no live activity.
     */
    static void showDirectoryPrompt(final int requestCode) 
    {
        final Grainstorm instance = getActiveInstance();       
        
        if (instance != null) 
        {                     
            instance.runOnUiThread(new NoDirectoryPrompt(instance, requestCode));           
        }
    }


	/**
	 * Returns null when storage is unavailable. If no path is cached, it also returns null when
	 * there is no live activity or when homeDirectoryMissing reports true. Otherwise it returns
	 * the cached field as it stands: with an empty cache and a home directory present, the result
	 * is the empty string.
	 */
	static String getStorageDirRecording()
	{		
		if(!StorageSettings.isStorageAvailable()) return null;
		if(storageDirRecording == null || storageDirRecording.isEmpty())
		{
			Grainstorm ginst = getActiveInstance();
			if(ginst != null)
			{			
				if (StorageSettings.homeDirectoryMissing(ginst)) return null;
			}
			else return null;
		}
		return storageDirRecording;
	}
    
    /**
     * Blocks for at most millis milliseconds, or until notifyLock runs; a value of 0 waits with no
     * limit, as Object.wait(0) does. An interrupt ends the wait silently.
     */
    static void waitForLock(final int millis)
    {
        try
        {
            synchronized (lock) 
            {
                lock.wait(millis);
            }

        } catch (InterruptedException ie) { }
    }
        
    /**
     * Returns null when no activity has registered, when the registered one has been collected, or
     * when it is finishing.
     */
    static Grainstorm getActiveInstance()
    {
        if (instanceRef != null)
        {
            Grainstorm instance = instanceRef.get();
            
            if (instance != null) 
            {
                if (!instance.isFinishing())
                {
                    return instance;       
                }
            }
        }
        return null;        
    }

	/**
	 * Adds or clears FLAG_KEEP_SCREEN_ON on this activity's window; onResume reapplies it from
	 * MyApplication.keepScreenOn.
	 */
	void setKeepScreenOn(boolean keepOn)
	{
		if (keepOn)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Shows a numeric entry dialog and blocks the caller until it closes, then returns the
	 * accepted value. If the dialog closes without a valid Enter, or there is no live activity,
	 * the result is the value passed in. For example, min 0, max 100, zeroes 0 and labels "Gain"
	 * and "dB" give the range text "Gain 0 - 100 dB". Calling this on the UI thread would block
	 * the very thread that has to show and dismiss the dialog.
	 */
	@SuppressLint("ClickableViewAccessibility")
	static double enterValue(double value, double min, double max, int zeroes, String leftlabel, String rightlabel)
    {
        // A one-element array, so the UI-thread key listener can write the result that the waiting
        // thread reads after the dismiss.
        final double[] retval = {value};
        
        final Grainstorm activity = getActiveInstance();
        
        if (activity != null && !activity.isFinishing())
        {            
            final DecimalFormatSymbols dsym = new DecimalFormatSymbols(Locale.getDefault());
            dsym.setDecimalSeparator('.');	//Always '.', whatever the locale

            // The pattern "0.00" allows at most two fraction digits. setMinimumFractionDigits with
            // a larger zeroes also raises the maximum, so zeroes 3 formats 0.5 as "0.500", while
            // zeroes 0 formats 2.0 as "2" and 2.5 as "2.5".
            final DecimalFormat     mFormat         =   new DecimalFormat("0.00", dsym);     
            mFormat.setMinimumFractionDigits(zeroes);
            
            // A null label becomes empty, and a present one gets a separating space, so the range
            // text never starts or ends with a stray space.
            leftlabel = (leftlabel != null) ? leftlabel + " " : "";	        
	        rightlabel = (rightlabel != null) ? " " + rightlabel : "";
 
			final String label = leftlabel + mFormat.format(min) + " - " + mFormat.format(max) + rightlabel;

			// A new lock object per call: only this call's dismiss listener notifies it.
			final Object enterValueLock = new Object();
            
            Runnable dialogRunnable = new Runnable() 
            {
        	    @Override
        	    public void run() 
        	    {                       	    
        	    	LayoutInflater inflater = LayoutInflater.from(activity);
        	    	AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertdialogtheme);           	    	
        	    	
                    View view = inflater.inflate(R.layout.entervalue, null);
        	    	// Every way the dialog closes runs this listener, so the waiting caller always
        	    	// wakes. When the dialog is closed without a valid Enter, retval still holds
        	    	// the starting value.
        	    	final DialogInterface.OnDismissListener dismisslistener = new DialogInterface.OnDismissListener()
        	    	{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							synchronized (enterValueLock) {enterValueLock.notifyAll();}		
						}        		        		
        	        };                 

                    builder.setView(view);                                      

                                        
        	        final EditText enterValue       = view.findViewById(R.id.enterValue);
        	        TextView       paramText        = view.findViewById(R.id.paramText);

        	        paramText.setText(label);
        	        // The current value is shown in the same format as the range, and it is fully
        	        // selected on focus so typing replaces it.
        	        enterValue.setText(mFormat.format(value));
        	        enterValue.setSelectAllOnFocus(true);                       
                    
        	        enterValue.requestFocus();
    	        	builder.setOnDismissListener(dismisslistener);             	        
                    AlertDialog dialog = builder.show();
    	        	Window dw = dialog.getWindow();

    	        	if (dw != null)
                    {
						// Clearing these two flags lets the dialog window take focus and input;
						// the soft input mode then opens the keyboard at once.
						dw.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
						dw.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						{
							WindowManager.LayoutParams params = dw.getAttributes();
							if (params != null) {
								params.x = 0;
								params.y = 0;
							}
						}                   
						
        	        }
            	        	
					enterValue.setOnKeyListener(new View.OnKeyListener() 
					{ 
						public boolean onKey(View v, int keyCode, KeyEvent e)
						{
							// Only Enter key-down events are handled, and returning false lets the
							// event continue to the default handling.
							if(e.getAction() == KeyEvent.ACTION_DOWN && e.getKeyCode() == KeyEvent.KEYCODE_ENTER)
							{
								double   newval = Double.NaN;
								boolean  dismiss = true;
								
								try
								{
									newval    = Double.parseDouble(enterValue.getText().toString());			
									// The lower bound is compared with the formatted min, not the
									// raw min. With two fraction digits, a min of 0.004 formats to
									// "0.00", so entering 0 is accepted. The upper bound uses the
									// raw max.
									double minparse = Double.parseDouble(mFormat.format(min));
										
									// An out-of-range value leaves the dialog open with a toast,
									// so the user can correct it.
									if(newval > max)
									{
	    								dismiss = false;    
										Grainstorm.showToast("Value too big.");                   
									}
									else if(newval < minparse)
									{
	    								dismiss = false;    
										Grainstorm.showToast("Value too small.");                   
									}
									else
									{
										retval[0] = newval;							
									}
								}
								catch (NumberFormatException nf) 
								{
									 dismiss = false;
									 Grainstorm.showToast("Invalid input.");
								}
								if(dismiss)
								{
									dialog.dismiss();
								}
							}     	            
							return false;
						} 
					});			
        	    }
            };
            
			// Posts the dialog, then waits here until the dismiss listener notifies. An interrupt
			// ends the wait early and returns whatever retval holds at that point.
			activity.runOnUiThread(dialogRunnable);			
			synchronized (enterValueLock){try{enterValueLock.wait();} catch (InterruptedException ie) { }}

	        return retval[0];
        }
        else return retval[0];        
    }

    /**
     * Opens the system document picker for one audio file with request code 42, which
     * onActivityResult forwards to MyApplication.filebrowsercallback. If the picker cannot be
     * started, a toast shows the exception.
     */
    static void filebrowser(int x)
    {
        Grainstorm instance = getActiveInstance();
    	
        if (null != instance)
        {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.setType("audio/*");
            intent.putExtra("Trackindex", x);
            try
            {
                instance.startActivityForResult(intent,42);
            }
            catch (Exception e) { showToast("Error: " + e.toString()); }
        }
    }
    
    /**
     * Returns the live activity typed as Object, or null.
     */
    static Object getInstance2() { return getActiveInstance(); }
    
    /**
     * Opens the document read-only and returns a string the receiver decodes from. In one mode the
     * content is copied to a cache file and the result is "file:" plus its path. In the other the
     * descriptor is handed over as "pipe:" plus its number. Any failure shows a toast and returns
     * null.
     */
    static String getPathfromUri(final String uri)
    {
        Grainstorm instance = getActiveInstance();
        if (instance != null)
        {
        	try
        	{       		
        		ParcelFileDescriptor pfd = instance.getContentResolver().openFileDescriptor(Uri.parse(uri), "r");        		
        		if (pfd == null) { showToast("File error."); return null; }

        		if (MyApplication.decodeViaTempFile)
    			{
					// The try-with-resources closes the descriptor once the copy ends; the
					// temporary file is left in the cache directory for the receiver to read.
					try (pfd)
					{
						File tfile = File.createTempFile("grainstormtmpdecoding", "tmp", instance.getCacheDir());
						try (InputStream in = new FileInputStream(pfd.getFileDescriptor()); OutputStream out = new FileOutputStream(tfile))
						{
							int read;
							byte[] buffer = new byte[1024];
							// Copies in 1 KB blocks until read returns -1 at end of stream.
							while ((read = in.read(buffer)) > 0)
							{
								out.write(buffer, 0, read);
							}
							out.flush();
						}
						return "file:" + tfile.getAbsolutePath();
					}
				}
				else
				{
					// detachFd transfers the descriptor to the receiver, which must close it; pfd
					// no longer owns it. A descriptor number of 57 gives "pipe:57", and Locale.US
					// keeps the digits ASCII.
					return String.format(Locale.US, "pipe:%d", pfd.detachFd());
				}
        	}
            catch (Exception e) { showToast("Error: " + e.toString()); }        	
        }
        return null;
    }

	/**
	 * Uses the same rules as getStorageDirRecording, applied to the MIDI mapping cache.
	 */
	static String getStorageDirMidiMapping()
	{		
		if(!StorageSettings.isStorageAvailable()) return null;
		if(storageDirMidiMapping == null || storageDirMidiMapping.isEmpty())
		{
			Grainstorm ginst = getActiveInstance();
			if(ginst != null)
			{			
				if (StorageSettings.homeDirectoryMissing(ginst)) return null;
			}
			else return null;
		}
		return storageDirMidiMapping;
	}
    
    /**
     * Uses the same rules as getStorageDirRecording, applied to the preset cache.
     */
    static String getStorageDirPreset()
	{		
		if(!StorageSettings.isStorageAvailable()) return null;
		if(storageDirPreset == null || storageDirPreset.isEmpty())
		{
			Grainstorm ginst = getActiveInstance();
			if(ginst != null)
			{			
				if (StorageSettings.homeDirectoryMissing(ginst)) return null;			
			}
			else return null;
		}
		return storageDirPreset;
	}
    
   
    /**
     * Returns the Grainstorm folder at the root of external storage, or null when the storage is
     * not mounted or the folder does not exist. In the second case a toast is shown as well;
     * onCreate is what creates the folder.
     */
    static String getStorageDirRec()
	{		
		String retval = "";
		
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			retval = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Grainstorm";			
		}
		
		if (retval.isEmpty())
		{
			return null;
		}

		File dir = new File ( retval );
		if (dir.exists() )
		{
			return retval;    			
		}

		showToast("No home directory present which should have been created on first launch.");
    		    	
		return null;
	}

	
    /**
     * The static fields on SettingsTrackActivity are set before it starts so it can read them.
     * They are assigned even when there is no live activity and nothing is started.
     */
    static void invokeMenu(final int trackType, final int first, final int number)
    {              
        SettingsTrackActivity.first = first;
        SettingsTrackActivity.trackType = trackType;
        SettingsTrackActivity.trackNumber = number;
        Grainstorm instance = getActiveInstance ();
        
        if(instance != null) instance.startActivity(new Intent(instance, SettingsTrackActivity.class));
    }
	
    static void invokeSettings()
    {    	    	
    	Grainstorm instance = getActiveInstance ();

        if(instance != null) instance.startActivity(new Intent(instance, MainSettings2.class));
    }

	// Logs the message in chunks of 1000 characters
	static void logString(String message)
	{
		// Makes length/1000 + 1 passes. A 2500-character message logs [0,1000), [1000,2000) and
		// [2000,2500); a length of exactly 2000 gives a third, empty piece.
		int chunk = 0;
		while (chunk <= message.length() / 1000)
		{
			int start = chunk * 1000;
			chunk++;
			int end = chunk * 1000;
			if (end > message.length()) end = message.length();
			Log.e("Grainstorm", message.substring(start, end));
		}
	}

	/**
	 * Opens a MidiLearnDialog on the UI thread unless one is already showing; the check runs on
	 * the caller's thread, before the post.
	 */
	void midiAssign(final String currentLabel, final String externalLabel, final float min,
						  final float max, final float value, final int midicc_, final int midicf_,
						  final boolean space, final boolean log, final boolean numeric)
	{
		Log.e("Grainstorm", "midiassign");
		Dialog curlearnDialog = MidiLearnDialog.getCurrent();

		if(curlearnDialog != null && curlearnDialog.isShowing()) return;

		final Grainstorm instance  =  getActiveInstance();
		
		if(instance != null && !instance.isFinishing())
		{			
			instance.runOnUiThread(new Runnable() 
			{
				@Override
				public void run()
				{										      
					new MidiLearnDialog(instance, currentLabel, externalLabel, min, max, value, midicc_, midicf_, space, log, numeric).show();																								
				}								
			}); 						
		}
	}

    /**
     * Only updates the learn dialog if one is showing; the dialog is captured before posting so
     * the runnable updates that same instance.
     */
    void midilearningEventReceived(final int channel, final int number)
    {
    	Grainstorm activity = getActiveInstance (); 
    	final MidiLearnDialog curlearnDialog = MidiLearnDialog.getCurrent();
    	
    	if(activity != null && !activity.isFinishing() && curlearnDialog != null && curlearnDialog.isShowing())
		{
	    	activity.runOnUiThread(new Runnable() 
	    	{
				@Override
				public void run()
				{
					// Example: channel 1 and number 74 show "Event received. Chan 1 Num 74".
					// Locale.US keeps the digits ASCII.
					curlearnDialog.statusText.setText(String.format(Locale.US, "%s%d%s%d", "Event received. Chan ", channel, " Num ", number)); 
					curlearnDialog.eventReceivedView.setVisibility(View.VISIBLE);	    			
				}	    			
			});	    		
    	}
    }

    /**
     * Shows a dialog that cannot be cancelled, then polls retryPending every 100 ms, blocking the
     * caller until Try Again is pressed. Quit, an interrupt while sleeping, or having no live
     * activity ends the process. This has to run off the UI thread, since the loop would otherwise
     * block the button that ends it.
     */
    static void outOfMemory()
	{
		final Grainstorm activity = getActiveInstance();

		if(activity != null && !activity.isFinishing())
		{
			// Reset to true before posting, so a false value left by an earlier Try Again does not
			// end this wait at once.
			retryPending = true;

			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					AlertDialog.Builder oomBuilder = new AlertDialog.Builder(activity, R.style.MyAlertdialogtheme);

					oomBuilder.setTitle("Out Of Memory");
					oomBuilder.setMessage("Please close other applications to free resources then try again or quit.");

					oomBuilder.setNegativeButton("Quit", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
							activity.finish();
							System.exit(0);
						}
					});

					oomBuilder.setPositiveButton("Try Again", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							retryPending = false;
							dialog.dismiss();
						}
					});

					// Without a choice the dialog cannot be closed, so the polling loop ends only
					// through one of its two buttons.
					oomBuilder.setCancelable(false);
					oomBuilder.show();
				}

			});

			while (retryPending)
			{
				try
				{
					Thread.sleep(100,0);
				} catch (InterruptedException e)
				{
					System.exit(0);
				}
			}
		}
		else
		{
			System.exit(0);
		}
	}

    /**
     * Acts only when the stored launch count is exactly 20, and otherwise returns without doing
     * anything. Rate now and Never ask again store 100, which the count, incremented once per
     * onCreate, never brings back down to 20. Remind me later stores 0, so the prompt comes back
     * once 20 more onCreate calls have counted up again. Only the last two buttons finish the
     * activity.
     */
    static void reallyQuit()
    {
        final Grainstorm activity = getActiveInstance();
        
        if (activity != null && !activity.isFinishing())
        {			

        	final SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);        	
			int usageCount = prefs.getInt(activity.getString(R.string.usageamount), 0);

			if (usageCount == 20)
			{  //once in a while to ask the user

				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						AlertDialog.Builder rateBuilder = new AlertDialog.Builder(activity, R.style.MyAlertdialogtheme);

						rateBuilder.setTitle("Feedback needed.");
						rateBuilder.setMessage("If not already done so, please rate Grainstorm. It takes only a minute and positive feedback encourages further development.");

						rateBuilder.setPositiveButton("Rate now.", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.dismiss();
								SharedPreferences.Editor editor = prefs.edit();
								editor.putInt(activity.getString(R.string.usageamount), 100);
								editor.apply();
								// Opens the store app's page for this package. When no activity
								// handles the market scheme, the web page URL is used instead.
								Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
								Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
								goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
										Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
										Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
								try {
									activity.startActivity(goToMarket);
								} catch (ActivityNotFoundException e) {
									activity.startActivity(new Intent(Intent.ACTION_VIEW,
											Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
								}
							}
						});
						rateBuilder.setNegativeButton("Never ask again.", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.dismiss();
								SharedPreferences.Editor editor = prefs.edit();
								editor.putInt(activity.getString(R.string.usageamount), 100);
								editor.apply();
								activity.finish();
							}
						});

						rateBuilder.setNeutralButton("Remind me later.", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.dismiss();
								SharedPreferences.Editor editor = prefs.edit();
								editor.putInt(activity.getString(R.string.usageamount), 0);
								editor.apply();
								activity.finish();
							}
						});

						rateBuilder.show();
					}

				});
			}
        }
    }
    
    /**
     * Records into a new document in the chosen recording tree: the native recorder writes to the
     * document's descriptor, and after a success the user may rename or delete the file. Without a
     * stored directory, it only asks for one (request 44) and returns without recording. The
     * optional naming prompt blocks this thread until it is dismissed, so this must not run on the
     * UI thread.
     */
    static void recFile(final int type, long loopSize)							//type 0 = live recording, otherwise loop
    {    
    	// One-element arrays let the UI-thread listeners hand back the chosen name and the delete
    	// choice; defaultname keeps the generated name so a rename can be detected.
    	final String[] filename = new String[1];
    	final boolean[] deleteencode = new boolean[1];
    	final String[] defaultname = new String[1];		 
    			
    	try 
    	{

			final Grainstorm activity = getActiveInstance();
    		if (activity == null) return;

    		final String outEx;

    		// The saved format index selects the extension only when the engine is ready;
    		// otherwise the extension is "mp3".
    		if (AudioEngine.isReady())
			{
				int format = StorageSettings.getInt(activity.getString(R.string.recordingformat), 0, activity);
				outEx = StorageSettings.recordingFormats[format];
			}
    		else
			{
				outEx = "mp3";
			}
    		String outSuffix = "." + outEx;
    		
    		// Names follow "grainstorm-" or "grainstorm-loop-", then a
    		// year_month_day_hour_minute_second stamp, then the extension.
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
    	    Date date = new Date();
    	    if(type == 0) filename[0] = defaultname[0] = "grainstorm-" + sdf.format(date) + outSuffix;
    	    else filename[0] = defaultname[0] = "grainstorm-loop-" + sdf.format(date) + outSuffix;

    	    String outDirUriS = StorageSettings.getString(activity.getString(R.string.recordingdirectory), null, activity);
    	    
    	    // With no recording directory stored, this offers a picker and returns;
    	    // onActivityResult code 44 stores the picked tree under the same key.
    	    if(outDirUriS == null)
    	    {    	    	
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						AlertDialog.Builder asknofile = new AlertDialog.Builder(activity, R.style.MyAlertdialogtheme);
						asknofile.setTitle("No recording directory set.");

						asknofile.setPositiveButton("Set now", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								try
								{

									Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
									intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
									intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
									activity.startActivityForResult(intent, 44);
								} catch (Exception e)
								{
									showToast(e.toString());
								}
							}
						});
						asknofile.show();
					}

				});
    	    	return;
    	    }
    	    
    	    DocumentFile documentfile = null;        				
    		String outFolderPathdisp;
    		ParcelFileDescriptor pfd = null; 
    	    
    	    try
        	{
    	    	Uri outDirUri = Uri.parse(outDirUriS);			
        		documentfile = DocumentFile.fromTreeUri(activity, outDirUri);
        		        		
        		// Any failure in this block shows a toast and aborts before recording. That
        		// includes createFile returning null, since documentfile.getUri then throws.
        		documentfile = documentfile.createFile("audio/" + outEx, filename[0]);        		
        		outFolderPathdisp = UriPathResolver.getDisplayPath(outDirUri, activity);     
        		pfd = activity.getContentResolver().openFileDescriptor(documentfile.getUri(), "w");
        	}
            catch (Exception e) { showToast(e.toString()); return; }		                        
    	    
    	    int retval;
    	    
    	    if (type == 0)
    	    {
    	    	// detachFd hands the descriptor to the native recorder, so closing pfd afterwards
    	    	// leaves the recorder's descriptor open.
    	    	retval = MyApplication.java_record_live(pfd.detachFd());    	        
    	    }
    	    else
    	    {
    	    	retval = MyApplication.java_record_loop(pfd.detachFd(), loopSize);    	    	
    	    }
    	    	
    	    
    	    if (pfd != null) pfd.close();    	   
    	    
            if(retval == 0)																	//0 means the recording succeeded
            {    
            	// The naming prompt is skipped when the activity is finishing; the file then keeps
            	// its generated name.
            	if (!activity.isFinishing())
            	{ 
            		boolean askfilename = StorageSettings.getBoolean(activity.getString(R.string.askname), false, activity);
            		            		
            		if (askfilename)
            		{        			    
            			// The recording thread waits on this until the dialog's dismiss listener
            			// notifies it.
            			final Object namelock = new Object();
            		
            			activity.runOnUiThread(new Runnable()
						{ 

            				@Override
							public void run()
							{                                		

								LayoutInflater inflater = LayoutInflater.from(activity);
								AlertDialog.Builder reccompletedialog = new AlertDialog.Builder(activity, R.style.MyAlertdialogtheme);                                		

								View inputview = inflater.inflate(R.layout.askname, null);
								final EditText inputname = inputview.findViewById(R.id.askName);
								TextView paramText = inputview.findViewById(R.id.paramText);
                                        
                                		paramText.setText("Save as");
                                		// Save only dismisses; the dismiss listener reads the
                                		// typed name.
                                		final DialogInterface.OnClickListener keeplistener_ = new DialogInterface.OnClickListener()
                                		{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												dialog.dismiss();
											}
                                		};
                                		// The flag is set before dismiss because dismissing runs
                                		// the listener that wakes the waiting thread, which reads
                                		// the flag.
                                		final DialogInterface.OnClickListener deletelistener_ = new DialogInterface.OnClickListener()
                                		{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												deleteencode[0] = true;
												dialog.dismiss();
											}
                                		};
                                		final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() 
                                		{
											@Override
											public void onDismiss(DialogInterface dialog) 
											{
												// The typed text is used exactly as typed, so
												// deleting the extension saves a name without one.
												// An empty field keeps the generated name.
												String usedName = inputname.getText().toString();
                                              
												if (!usedName.isEmpty()) filename[0] = usedName;
												
												synchronized (namelock) { namelock.notifyAll();}												
											}
                                        };
                                        
                                        reccompletedialog.setView(inputview);                						                                		
                                		// With cancelling turned off, the dialog closes only
                                		// through Save, Delete or Enter.
                                		reccompletedialog.setCancelable(false);
                                		reccompletedialog.setPositiveButton("Save", keeplistener_);
                                		reccompletedialog.setNegativeButton("Delete", deletelistener_);
                                		reccompletedialog.setOnDismissListener(dismissListener);
                                		
                              	        AppCompatDialog curDialog = reccompletedialog.show();                               	    
                                			Window dw = curDialog.getWindow();
                                		if (dw != null)
                                		{
                                			dw.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                                			dw.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                		}

                                		inputname.setText(filename[0]);
                                		inputname.requestFocus();
                                        
										// Selects the name without its extension, taken as five
										// characters for flac and four for any other. For example,
										// "grainstorm-" plus the 19-character stamp plus ".wav" is
										// 34 characters, so characters 0 to 30 are selected.
										inputname.setSelection(0, filename[0].length() - ((outEx.equals("flac")) ? 5 : 4));               	   	

										inputname.setOnKeyListener(new View.OnKeyListener() {
											public boolean onKey(View v, int keyCode, KeyEvent e) {
												// Enter hides the keyboard and dismisses the dialog,
												// which then takes the same path as Save, and
												// returns true to consume the key.
												if (e.getAction() == KeyEvent.ACTION_DOWN && e.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
													inputname.clearFocus();

													InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

													if (imm != null)
														imm.hideSoftInputFromWindow(inputview.getWindowToken(), 0);

													curDialog.dismiss();
													return true;
												}
												return false;
											}
										});
									}
							});      
            			
            			// If interrupted here, the exception reaches the outer catch: a toast is
            			// shown and the file keeps its generated name.
            			synchronized (namelock) { namelock.wait(); }
            		}            	
        		} 
                	
            	String toastmessage;

            	// When Delete was chosen, the new document is removed instead of being renamed.
            	if(deleteencode[0] && documentfile != null)
            	{
            		documentfile.delete();
            		toastmessage = "File Deleted.";
            	}
            	else
            	{         			
            		// The document is renamed only when the name differs from the generated one;
            		// the toast shows the chosen name either way.
            		if (!defaultname[0].equals(filename[0]))
            		{
            			documentfile.renameTo(filename[0]);
            		}

            		// Shows the readable folder path when the resolver supplies one, otherwise
            		// just the file name.
            		if (outFolderPathdisp != null)
            		{
            			toastmessage = "Saved as: " + outFolderPathdisp + File.separator + filename[0];
            		}
            		else
            		{
            			toastmessage = "Saved as: " + filename[0];
            		}
            	}
            	showToast(toastmessage);            		
            }
            else if (documentfile != null)
            {	            	
            	// A failed recording removes the document that was created for it.
            	documentfile.delete();
      		}
    	} 
    	catch (Exception e) { showToast(e.toString()); return; }
    }

	/**
	 * Opens PresetActivity for a result with request code 46; onActivityResult passes the returned
	 * name and path to MyApplication.save_preset_callback.
	 */
	static void savePreset()
    {
		Grainstorm instance = getActiveInstance ();
		if(instance != null && StorageSettings.isStorageAvailable())
		{
			Intent intent = new Intent(instance, PresetActivity.class);
			intent.putExtra("Preset Extra Message", 1);
			instance.startActivityForResult(intent, 46);
		}
    }

	/**
	 * Reads fxDialog once, as the UI thread may clear it at any time.
	 */
	static boolean fxDialogShowing()
	{
		WeakReference<AlertDialog> ref = fxDialog;
		AlertDialog dialog = ref == null ? null : ref.get();
		return dialog != null && dialog.isShowing();
	}

	/**
	 * Lists effect names in up to three sections; a null array leaves its section out. Tapping a
	 * name closes the SettingsTrackActivity and sends the track index (0 grain, 1 mono, 2 stereo)
	 * together with that name to MyApplication.java_switchfx. Nothing is shown without a live
	 * SettingsTrackActivity.
	 */
	static void showFx(final String[] grainfx, final String[] monofx, final String[] stereofx)
    {	
       final SettingsTrackActivity activity = SettingsTrackActivity.getActiveInstance();
       
       if(activity == null || activity.isFinishing()) return;
    		    	       
       // Checked on the caller's thread so that no runnable is posted while a dialog is already
       // open.
       if (!fxDialogShowing())
       {    	
    	   activity.runOnUiThread(new Runnable() 
    	   {	
			    	@Override
			    	public void run() 
			    	{  
			    		// Checked again here, as a request posted earlier may have opened one.
			    		if (fxDialogShowing()) return;
			    		LayoutInflater inflater = LayoutInflater.from(activity);  			    	
			    		DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() 
			    		{									
							@Override
							public void onDismiss(DialogInterface dialog) 
							{									
								// Clearing the field here lets the next showFx open a new dialog.
								fxDialog = null;										
							}
						};
			    		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertdialogtheme);			    		
			    		View view = inflater.inflate(R.layout.showfx, null);   
			    		LinearLayout contentview = view.findViewById(R.id.showfxroot);
			    		
			    		if (grainfx != null)
					    {
			    			TextView    fxTitle = (TextView) activity.getLayoutInflater().inflate(R.layout.mytitletextview, null);
			    			fxTitle.setText("GRAIN EFFECTS");
				    		contentview.addView(fxTitle);
				    		
				    		for (String str : grainfx)
						    {

								TextView fxTv = (TextView) activity.getLayoutInflater().inflate(R.layout.mytextview, null);
						    	fxTv.setText(str);
						    	fxTv.setOnClickListener(new View.OnClickListener()
							    {
									@Override
									public void onClick(View v)
									{
										// Finishing the settings activity also takes the dialog
										// down; fxDialog is cleared here as well as in the dismiss
										// listener.
										final int tracknum = 0;
										Activity activity = SettingsTrackActivity.getActiveInstance();
										if (activity != null && !activity.isFinishing())
										{
											activity.finish();
											fxDialog = null;
										}
										// The displayed text is the effect name that gets sent, so
										// the strings passed in double as identifiers.
										String eff = ((TextView)v).getText().toString();
										MyApplication.java_switchfx(tracknum, eff);
									}			    			
								});		    			
						    	contentview.addView(fxTv);
						    }			    		
		    			}		    		
						    		    		
			    		if (monofx != null)
					    {
			    			TextView    fxTitle = (TextView) activity.getLayoutInflater().inflate(R.layout.mytitletextview, null);
			    			fxTitle.setText("MONO EFFECTS");
				    		contentview.addView(fxTitle);
				    		
				    		for (String str : monofx)
						    {

								TextView effRef = (TextView) activity.getLayoutInflater().inflate(R.layout.mytextview, null);
						    	effRef.setText(str);
						    	
						    	effRef.setOnClickListener(new View.OnClickListener()
							    {
									@Override
									public void onClick(View v)
									{
										// Same handling as the grain list, with track index 1.
										final int tracknum = 1;
										Activity activity = SettingsTrackActivity.getActiveInstance();
										if (activity != null && !activity.isFinishing())
										{
											activity.finish();
											fxDialog = null;
										}										
										String eff = ((TextView)v).getText().toString();										
										MyApplication.java_switchfx(tracknum, eff);
									}			    			
								});		    			
						    	contentview.addView(effRef);
						    }
		    			}

			    		if (stereofx != null)
					    {
			    			TextView    fxTitle = (TextView) activity.getLayoutInflater().inflate(R.layout.mytitletextview, null);
			    			fxTitle.setText("STEREO EFFECTS");
				    		contentview.addView(fxTitle);
				    		
				    		for (String str : stereofx)
						    {

								TextView effRef = (TextView) activity.getLayoutInflater().inflate(R.layout.mytextview, null);
						    	effRef.setText(str);
						    	effRef.setOnClickListener(new View.OnClickListener()
								{																				
									@Override
									public void onClick(View v)
									{									    		
										// Same handling as the grain list, with track index 2.
										final int tracknum = 2;
										Activity activity = SettingsTrackActivity.getActiveInstance();
										if (activity != null && !activity.isFinishing())
										{
											activity.finish();
											fxDialog = null;
										}
										String eff = ((TextView)v).getText().toString();
										MyApplication.java_switchfx(tracknum, eff);
									}			    			
								});		    			
						    	contentview.addView(effRef);
							}
						}
		    			
				    	builder.setOnDismissListener(dismissListener);

			    		builder.setView(view);			    			
			    		
			    		// Stored weakly, so the static field does not hold the dialog once it is
			    		// gone.
			    		fxDialog = new WeakReference<AlertDialog>(builder.show());		    		
			    	}       		
		});    	   
       }
    }
    
    /**
     * Can be called from any thread; the toast is posted to the UI thread and is dropped silently
     * when there is no live activity.
     */
    static void showToast(final String messagetoast)
    {
        final Grainstorm activity = getActiveInstance();
    
        if (activity != null && !activity.isFinishing())
        {
            activity.runOnUiThread(new Runnable() 
            {
                @Override
                public void run() { Toast.makeText(activity, messagetoast, Toast.LENGTH_LONG).show(); }                
            });
        }
    }

	String [] requiredPermissions = { Manifest.permission.MODIFY_AUDIO_SETTINGS };

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

	}
    
    /**
     * Returns false at the first permission not granted; an empty list returns true.
     */
    protected boolean hasPermissions(String... permissions) 
    {
        for (String perm : permissions) 
        {
            if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) return false;            
        }
        return true;
    }

	int getMicRecFormat()
	{
		return StorageSettings.getInt(getString(R.string.recordingformat), 0, this);
	}

	/**
	 * Reads the same recordingformat setting, with the same default of 0, as getMicRecFormat.
	 */
	int getOutputFormat()
	{
		return StorageSettings.getInt(getString(R.string.recordingformat), 0, this);
	}

	boolean hasMic()
	{
		PackageManager pm = getPackageManager();
		return pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
	}
    
	/**
	 * The permission request is asynchronous and its result is not acted on, so creation continues
	 * either way.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {  	
    	super.onCreate(savedInstanceState);
    	if (!hasPermissions(requiredPermissions)) 
        {           
            requestPermissions(requiredPermissions,1);
        }
        // Registered before anything else calls getActiveInstance for this instance.
        instanceRef  = new WeakReference <> (this);
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        String usageKey = getString(R.string.usageamount);
        // Counts each creation of this activity; reallyQuit reads this count.
        prefs.edit().putInt(usageKey, prefs.getInt(usageKey, 0) + 1).apply();
        // Creates the folder that getStorageDirRec checks for; an existing folder is left as it
        // is.
        new File(Environment.getExternalStorageDirectory(), "Grainstorm").mkdirs();
    }

	@Override
	protected void onPause()
	{
		super.onPause();
		// With quitOnPause set, leaving the activity ends the whole process rather than only
		// pausing it.
		if (quitOnPause)
		{
			finish();
			System.exit(0);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		setKeepScreenOn(MyApplication.keepScreenOn);
	}
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied whenever the window regains focus, for example after a dialog closes, since
        // the system can show its bars in the meantime.
        if (hasFocus) { hideSystemUi(); }
    }
    
    private void hideSystemUi()
    {
        getWindow().getDecorView().setSystemUiVisibility
        (  View.SYSTEM_UI_FLAG_LAYOUT_STABLE            |
           View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY         |                                
           View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION   |
           View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN        |
           View.SYSTEM_UI_FLAG_HIDE_NAVIGATION          |
           View.SYSTEM_UI_FLAG_FULLSCREEN
        );
    }

	/**
	 * Marks the engine as started, then initializes it only once. On the first call it prepares a
	 * Looper on the current thread, starts initialization and waits up to 5 seconds for
	 * notifyLock. Looper.prepare throws on a thread that already has a Looper, such as the UI
	 * thread; the catch then returns readiness without initializing. The result is always
	 * AudioEngine.isReady(), whether or not the notify came.
	 */
	boolean startAudioEngine()
	{
		started = true;

		if(AudioEngine.initialized) return AudioEngine.isReady();

		try
		{
			Looper.prepare();
			AudioEngine.init(this);
			Grainstorm.waitForLock(5000);						//wait up to 5 seconds for notifyLock()
		}
		catch (Exception e) { return AudioEngine.isReady(); }

		return AudioEngine.isReady();
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
	    // An audio file picked through filebrowser arrives here.
	    if (requestCode == 42 && resultCode == Activity.RESULT_OK)
		{
			if (resultData != null)
			{				
				ContentResolver resolver = this.getContentResolver();

				if (resolver == null)
				{
					Grainstorm.showToast("Something went wrong.");
					return;
				}

				int takeflags;

				// The result data contains a URI for the document or directory the user selected.
				Uri uri = null;
				if (resultData != null)
				{
					uri = resultData.getData();
					
					if (uri != null)
					{   
						Log.i("Grainstorm", "Uri: " + uri.toString());
						
						// Keeps only the read grant of the returned flags before taking it.
						takeflags = resultData.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION; 
						try
						{
							resolver.takePersistableUriPermission(uri, takeflags);
						} catch (Exception e)
						{
							Grainstorm.showToast(e.toString());
						} finally
						{			
							// The callback runs even when taking the persistable permission
							// failed.
							MyApplication.filebrowsercallback(uri.toString());		 
						}
					}
				}
			}
		} 
		else if (requestCode == 44 && resultCode == Activity.RESULT_OK)
		{
			ContentResolver resolver = this.getContentResolver();

			if (resolver == null)
			{
				Log.e("Grainstorm", "Something went wrong");
				Grainstorm.showToast("Something went wrong.");
				return;
			}

			int takeflags;

			// The result data contains a URI for the document or directory the user selected.
			Uri uri = resultData.getData();
			if(uri == null) return;

			// Keeps the read bit from the returned flags and always adds write. Taking a
			// persistable permission keeps access to the tree across restarts, which recFile
			// relies on later.
			takeflags = resultData.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION; 				
			takeflags = takeflags | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
			this.grantUriPermission(this.getPackageName(), uri, takeflags);				
			resolver.takePersistableUriPermission(uri, takeflags);
			
			String outDirUriS = uri.toString();				
			// Stored under the key recFile reads to find the recording directory.
			StorageSettings.putString(this.getString(R.string.recordingdirectory), outDirUriS, this);
			
			String outFolderPathDisp = UriPathResolver.getDisplayPath (uri, this);																
			
			String toastmessage;
			
			if (outFolderPathDisp != null) toastmessage = "Output Folder set to: " + outFolderPathDisp;
			else toastmessage = "Output Folder changed.";		    		
			
			Grainstorm.showToast(toastmessage);    			    		
		}
	    else if (requestCode == 45 && resultCode == Activity.RESULT_OK)
		{  //for selecting homedirectory				
			ContentResolver resolver = this.getContentResolver();
			
			if (resolver == null)
			{
				Log.e("Grainstorm", "Something went wrong");
				Grainstorm.showToast("Something went wrong.");
				return;
			}

			int takeflags;

			// The result data contains a URI for the document or directory the user selected.
			Uri uri = resultData.getData();
			if(uri == null) return;

			takeflags = resultData.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
			takeflags = takeflags | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
			this.grantUriPermission(this.getPackageName(), uri, takeflags);				
			resolver.takePersistableUriPermission(uri, takeflags);				
			
			String homeDirUriS = uri.toString();
			// The home tree URI is stored under its own key, next to the recording directory.
			StorageSettings.putString(this.getString(R.string.homedirectory), homeDirUriS, this);

			String outFolderPathDisp = UriPathResolver.getDisplayPath (uri, this);
			
			String toastmessage;
			
			if (outFolderPathDisp != null)  toastmessage = "Home directory set to: " + outFolderPathDisp;
			else  toastmessage = "Home directory changed.";		    		
			
			Grainstorm.showToast(toastmessage);
		}
	    else if (requestCode == 46)
	    {	    	
	    	String outFilename = null;
	    	String outDirPath = null;
	    	if (resultData != null)
			{				
				outFilename = resultData.getStringExtra("presetname");
				outDirPath = resultData.getStringExtra("presetpath");
			}
	    	
	    	MyApplication.save_preset_callback(outFilename, outDirPath);	    	
	    }	    	        
	}    
}
