/*
 * Runs a two-pad drum screen. Touches are tested against an elliptical region on each pad and
 * mapped to one of three sound ids by their distance from the pad centre, then played through a
 * shared static SoundPool; soundMode can add delayed echoes, a detuned copy or a stereo split.
 * While recording, each hit and release is appended with its wall-clock time to four parallel
 * 1000-slot arrays. PlaybackTask walks those arrays on a background thread and waits out the
 * recorded gaps. Tracks are saved and loaded with Java serialization through file dialogs, which
 * call a reflected Method with the chosen path. Confirm dialogs set confirmed and call the same
 * method again.
 */
package com.ralbedex.tdrums;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The same instance is registered as the Container's touch listener and, when the sensor
 * preference is on, as the accelerometer listener.
 */
@SuppressLint("ClickableViewAccessibility")
public class tDrums extends Activity implements android.view.View.OnTouchListener, SensorEventListener 
{

	   /**
	    * Display density, set in onCreate and used to turn dp values into pixels, e.g. 110 *
	    * density; it stays 1 until then.
	    */
	   public static float density = 1;
	   /**
	    * Set by onConfirmClicked just before it calls rec_track or T0 again, so their "ask first"
	    * check is skipped once; both methods reset it to false.
	    */
	   public static boolean confirmed = false;
	   /**
	    * Read from preferences in onStart; applyFullscreen does nothing while it is false.
	    */
	   public static boolean fullscreen = true;
       /**
        * Playback rate per pad. The loops touch only indices 1 and 2; onStart sets them to
        * baseRates * t, and onSensorChanged then scales them by tilt.
        */
       public static float[/* 3 */] rates = new float[] { 1.f, 1.f, 1.f };
	   
	   /**
	    * seconds starts at -1 because the timer's first tick runs at delay 0 and raises it to 0,
	    * shown as "0:00". selected is the list row last long-pressed, which refreshFileList(1,
	    * ...) removes.
	    */
	   private int seconds = -1, selected;
	   private TextView timetxt;
	   private FrameLayout parentLayout;
	   private ImageView rectrack,playtrack;
	   private LinearLayout leftlayout, PlayLayout, menulayout, logolayout;	   
	   /**
	    * Placeholders; onCreate overwrites both with the real display size.
	    */
	   private float screenHeight=768f, screenWidth=1024f;
	   private AdView adView;
	   
	   /**
	    * Lets menu_select act on one tap at a time. It is set back to true by the load/save dialog
	    * dismiss listeners, or by onResume after returning from another activity.
	    */
	   private boolean readymenu = true;
	   /**
	    * Half of the display cutout's safe left inset in pixels, added to the play buttons' left
	    * margin.
	    */
	   private int insetleft = 0;
	   /**
	    * Completion callback for ad initialization; nothing has to happen when it finishes.
	    */
	   private static void onInitialized(InitializationStatus status) {}
		
	   /**
	    * Restores immersive mode after the load dialog closes and reopens the menu for taps.
	    */
	   private void onLoadDialogDismiss(DialogInterface d) {applyFullscreen(getWindow());readymenu = true;}
		
	   /**
	    * Inflates R.layout.toast and puts the message into its toast_text view, so the message
	    * shows in the app's own toast style.
	    */
	   public static void showToast(Context ctx, String message, int duration) {
			Toast toast = new Toast(ctx);
            LayoutInflater inflater = LayoutInflater.from(ctx);
            View view = inflater.inflate(R.layout.toast, null);
            toast.setView(view);
            toast.setDuration(duration);
            TextView textView = toast.getView().findViewById(R.id.toast_text);
            textView.setText(message);
            toast.show();
	   }
	   
	   /**
	    * Bound to the load dialog's close button.
	    */
	   private static void dismissLoadDialog(Dialog l, View v) {l.dismiss();}
	   /**
	    * The assignment inside the condition stores the checkbox state in useSdCard, which
	    * refreshFileList also reads. The listing restarts at the root of the app's external files
	    * dir or its internal files dir.
	    */
	   private void onLoadSdCardToggled(CheckBox sd, String[] ext, int fi, View v) {
		currentDir = (useSdCard = sd.isChecked()) ? getApplicationContext().getExternalFilesDir(null).getAbsolutePath() :  getApplicationContext().getFilesDir().getAbsolutePath();
		refreshFileList(0, ext, fi);
	   }
	   
	   /**
	    * "../" cuts currentDir at its last '/', going up one level. A "/name" entry already
	    * carries its separator, so appending it gives the child path: "/x/files" + "/sub" becomes
	    * "/x/files/sub". Any other entry closes the dialog and calls the reflected loader with the
	    * full path.
	    */
	   private void onLoadItemClick(String[] ext, int fi, Dialog l, Method method, AdapterView<?> parent, View view, int i, long id) {
		       if (entries.get(i).startsWith("../")) {
					currentDir = currentDir.substring(0, currentDir.lastIndexOf("/"));
					refreshFileList(0, ext, fi);
 		       } else if (entries.get(i).startsWith("/")) {
					currentDir += entries.get(i);
					refreshFileList(0, ext, fi);
		       } else {
					l.dismiss();
					try {method.invoke(tDrums.this, currentDir + "/" + entries.get(i));
					} catch (Exception e) {e.printStackTrace();}
		       }
	   }

	   /**
	    * Only entries ending in one of the extensions, ignoring case, can be deleted. The path
	    * goes into pendinfile and the confirm dialog calls q0 with it. Returning true consumes the
	    * long press, so no short click follows.
	    */
	   private boolean onLoadItemLongClick(String[] ext, AdapterView<?> parent, View view, int i, long id) {
			selected = i;
			boolean valid = false;
			for (String s : ext) {
				if (entries.get(i).toLowerCase().endsWith(s)) {valid = true;}
			}
			if (valid) {
				pendinfile = currentDir + "/" + entries.get(i);
				try {showConfirmDialog("Delete file?", 1,tDrums.class.getMethod("q0", String.class));}
				catch (NoSuchMethodException e) {e.printStackTrace();}
			}
			return true;
	   }
	   
	   /**
	    * Same as the load dialog: restores immersive mode and reopens the menu.
	    */
	   private void onSaveDialogDismiss(DialogInterface d) {applyFullscreen(getWindow()); readymenu = true;}
	   
	   /**
	    * Only an Enter key event (event not null) triggers saving, the same as pressing the save
	    * button.
	    */
	   private boolean onFilenameKey(Button button, TextView v, int actionId, KeyEvent event) {
			// Returning false lets the editor go on with its own handling.
			if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					// Runs ok's click listener, i.e. onSaveConfirmed.
					button.performClick();
		    }
		return false;
	   }
	   
	   /**
	    * Bound to the save dialog's close button.
	    */
	   private static void dismissSaveDialog(Dialog s, View v) {s.dismiss();}
	   /**
	    * Same root switch as the load dialog; the save and load dialogs share useSdCard and
	    * currentDir.
	    */
	   private void onSaveSdCardToggled(CheckBox sd, String[] ext, int fi, View v) {
			currentDir = (useSdCard = sd.isChecked()) ? getApplicationContext().getExternalFilesDir(null).getAbsolutePath() : getApplicationContext().getFilesDir().getAbsolutePath();
			refreshFileList(0, ext, fi);
	   }
	   
	   /**
	    * Navigation works as in onLoadItemClick. Clicking a file only copies its name into the
	    * filename field, so the user still has to confirm the save.
	    */
	   private void onSaveItemClick(String[] ext, int fi, EditText filename, AdapterView<?> parent, View view, int i, long id) {
			if (entries.get(i).startsWith("../")) {
				currentDir = currentDir.substring(0, currentDir.lastIndexOf("/"));
				refreshFileList(0, ext,fi);
			} else if (entries.get(i).startsWith("/")) {
				currentDir += entries.get(i);
				refreshFileList(0, ext, fi);
			} else {
				filename.setText(entries.get(i));
			}
	   }
	   
		/**
		 * Same long-press delete path as the load list: the extension is checked, then pendinfile
		 * is set and confirmation leads to q0.
		 */
		private boolean onSaveItemLongClick(String[] ext, AdapterView<?> parent, View view, int i, long id) {
			selected = i;
			boolean valid = false;
			for (String s : ext) {
				if (entries.get(i).toLowerCase().endsWith(s)) {valid = true;}
			}
			if (valid) {pendinfile = currentDir + "/" + entries.get(i);
					   try {showConfirmDialog("Delete file?", 1, tDrums.class.getMethod("q0", String.class));}
					   catch (NoSuchMethodException e) {e.printStackTrace();}
			}
			return true;
	   }
	   
		/**
		 * Rejects an empty name, a name containing '/' or '\', and a one-character non-word name
		 * such as "!", because matches needs the whole string to match "\W". Otherwise it appends
		 * ext[0] when missing, so "beat" becomes "beat.trk" while "BEAT.TRK" is kept. It then
		 * closes the dialog and calls method, T0 here, with the full path.
		 */
		private void onSaveConfirmed(EditText filename, String[] ext, Dialog s, Method method, View v) {
			String file = filename.getText().toString();
			if ((file.length() == 0) || file.matches("\\W") || file.contains("/") || file.contains("\\")) {
				// With okbtnvis 0 only the dismiss button is shown, so the null method is never
				// called.
				showConfirmDialog("Invalid filename", 0, null);
			} else {
                if (!file.toLowerCase().endsWith(ext[0])) {file = file + ext[0];}
				s.dismiss();
				try {method.invoke(tDrums.this, currentDir + "/" + file);}
				catch (Exception e) {e.printStackTrace();}
			}
		}
	  
        /**
         * Registered only from API 28 (P) in onResume. It switches the window to short-edges
         * cutout mode and moves PlayLayout, 110x35 dp, to insetleft plus 10 dp. Any exception is
         * logged and the insets are returned unchanged.
         */
        @SuppressLint("NewApi")
	    private WindowInsets onApplyInsets(View v, WindowInsets i) {
		       try {
				     getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                     // For example a safe left inset of 80 px gives insetleft 40.
                     insetleft = (int) ((i.getDisplayCutout().getSafeInsetLeft())/2.0f);
				     LinearLayout.LayoutParams par = new LinearLayout.LayoutParams((int) (110 * density), (int) (35 * density));
				     par.leftMargin = (int) (insetleft + 10 * density);
				     par.gravity = Gravity.BOTTOM;
				     PlayLayout.setLayoutParams(par);
		        } catch (Exception e) {e.printStackTrace();}
                return i;
	    }
	    
	    /**
	     * Slides the menu between height 0 and 65 dp on a pool thread. Each step writes the shared
	     * menuParams and posts menuUpdater, which applies it on the UI thread, and the step also
	     * raises or lowers alpha.
	     */
	    private class MenuSlideTask extends AsyncTask< String, Void, Void > {
	    	@Override
	    	protected Void doInBackground(String... voids) {
		    		menuParams = (FrameLayout.LayoutParams) menulayout.getLayoutParams();
                    // Any other height means a slide is still running, so a second tap during the
                    // slide ends at once.
                    if ((menuParams.height == 0) || (menuParams.height == (int) (65 * density))) {
                    	Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                        if (menuParams.height == 0) {
                        	// The step is max(1, (int) density); at density 2.75 it is 2, so i
                        	// runs 0, 2, ..., 64. The sleep of 2*i/10 ms grows to 12 ms and alpha
                        	// reaches 0.94.
                        	for (int i = 0; i < 66; i = i + Math.max(1, (int) (density))) {
		                            menuParams.height = (int) (i * density); handler.post(menuUpdater);
		                            try {menulayout.setAlpha(0.3f + i / 100.0f);
		                            } catch (Exception e) {e.printStackTrace();}
		                            try {Thread.sleep(2 * i / 10);
		                            } catch (InterruptedException e) {e.printStackTrace();}
                        	}
                            // Sets the exact end height, since the stepped loop can stop short of
                            // 65 dp.
                            menuParams.height = (int) (density * 65);
                        } else {
                        	// The closing loop mirrors the opening one, running from 65 down to
                        	// just above 0, then sets height exactly 0.
                        	for (int i = 65; i > 0;  i = i - Math.max(1, (int) (density))) {
		                            menuParams.height = (int)(i * density); handler.post(menuUpdater);
		                            try {menulayout.setAlpha(0.3f + i / 100.0f);
		                            } catch (Exception e) {e.printStackTrace();}
		                            try {Thread.sleep(2 * i / 10);
		                            } catch (InterruptedException e) {e.printStackTrace();}
		                    }
                            menuParams.height = 0;
                        }
                    }
                    return null;
	    	}
	    }
        
        /**
         * Applies menuParams on the thread that owns the handler, after MenuSlideTask has changed
         * its height.
         */
        private final Runnable menuUpdater = new Runnable() {
                @Override
                public void run() {
                    menulayout.setLayoutParams(menuParams);
                }
        };
	    
	    /**
	     * Created while the Activity is built, so it posts to the main thread's looper.
	     */
	    private final Handler handler = new Handler();
	    private FrameLayout.LayoutParams menuParams;
	    /**
	     * Receives timer ticks from play_track and rec_track and the PadFeedback runnables from
	     * PlaybackTask, so UI changes run on the main thread.
	     */
	    private final Handler timeHandler = new Handler();
	    /**
	     * Next free event slot while recording, or the current event while playing; stop_track
	     * resets it to 0.
	     */
	    private int eS = 0;
	    /**
	     * Formats seconds as minutes:ss; 125 gives "2:05", and -1 after a stop gives "0:00".
	     */
	    private final Runnable timeUpdater = new Runnable() {
	            public void run() {
	            	if (seconds < 0) {
	    				timetxt.setText("0:00");
	                } else {
	      				timetxt.setText(String.format("%01d", seconds/60)+":"+String.format("%02d", seconds-((seconds/60)*60)));
	                }  	
	            }
	    };
	    
        /**
         * Maps logical sound ids (3..8 and their +10 and +20 copies) to the sample ids SoundPool
         * returned.
         */
        private static HashMap<Integer, Integer> soundMap;
        /**
         * Shared by all instances and released in onDestroy; later play calls then throw and are
         * caught, returning 0.
         */
        private static SoundPool soundPool;
        private static Context appContext;
        /**
         * 0 plain, 1 echoes at 83 and 181 ms, 2 echoes at etime and 2*etime, 3 detuned double, 4
         * split stereo; parsed from preferences in onStart.
         */
        public static int soundMode = 0;
        /**
         * Stream ids last started on each pad, so onSensorChanged can retune and re-level sounds
         * that are still ringing.
         */
        private final int[] SoundIDs1 = new int[3];
        private final int[] SoundIDs2 = new int[3];
        /**
         * Schedules SecondaryHit and TertiaryHit runnables after a hit.
         */
        private final Handler delayHandler = new Handler();
        private boolean playing = false;
        private PlaybackTask playback; // the latest, cancelled when playback stops
        private boolean recording = false;
        /**
         * Per-pad rates before tuning; onStart multiplies them by t and onSensorChanged also by
         * the tilt factor.
         */
        public static float[/* 3 */] baseRates = new float[] { 1.f, 1.000001f, 1.000002f };
        
        /**
         * Effective volume = base * vK and base = vK * hit velocity, so the velocity is scaled by
         * vK twice: vK 0.9 and velocity 1 give base 0.9 and volume 0.81.
         */
        private final float[/* 3 */] volumeL = new float[3];
        private final float[/* 3 */] volumeR = new float[3];        
        private final float[/* 3 */] baseL = new float[3];
        private final float[/* 3 */] baseR = new float[3];
        /**
         * A hit sounds only when a pad goes from released to pushed, so a held finger does not
         * retrigger it. pushed is rebuilt on every touch event.
         */
        private final boolean[/* 3 */] released = new boolean[3];
        private final boolean[/* 3 */] pushed = new boolean[3];
        
	    /**
	     * Only pads[1] and pads[2] are assigned in onCreate.
	     */
	    private final LinearLayout[] pads = new LinearLayout[3];
	    private LinearLayout Container;
        
	    /**
	     * A 0 time ends the track, so eT[0] == 0 means there is no track. The stored times are
	     * absolute milliseconds, and playback uses only their differences.
	     */
	    private long[] eT = new long[1000]; //event times
	    private long[] eP = new long[1000]; //event kinds: 2 = pad hit, 1 = pad release
	    /**
	     * Holds i*3+s: 3..5 for pad 1 and 6..8 for pad 2.
	     */
	    private float[] eT2 = new float[1000]; //event sound index
	    private float[] eP2 = new float[1000]; //event velocity
	    
        /**
         * Per pad: [1] left x, [2] top y, [3] width, [4] height of the hit rectangle in onTouch's
         * coordinates; filled by updatePadBounds.
         */
        private final int[/* 3 */][/* 5 */] pC = new int[3][5];

        
    /**
     * Binds views, starts the ad, sizes the pads to the screen shape, clears the track arrays and
     * starts loading sounds in the background.
     */
    @SuppressWarnings("deprecation")
	@SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        // Ad initialization and the banner request start together; the banner animates in once
        // onAdLoaded fires.
        MobileAds.initialize(this, tDrums::onInitialized);
        
	    adView = findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {adView.startAnimation(AnimationUtils.loadAnimation(tDrums.this, R.anim.ad));}
        });

	    Container = findViewById(R.id.Container);
        Container.setOnTouchListener(this);
        timetxt = findViewById(R.id.VremeTxt);
        parentLayout = findViewById(R.id.Parent);
        rectrack = findViewById(R.id.Button_Rec);
        playtrack = findViewById(R.id.Button_Play);
        leftlayout = findViewById(R.id.left1);
        PlayLayout = findViewById(R.id.PlayG);
        menulayout = findViewById(R.id.Menu);
        logolayout = findViewById(R.id.Logo);
        
        this.pads[1] = findViewById(R.id.pad1);
        this.pads[2] = findViewById(R.id.pad2);
        // If there is no vibrator, the vibrate calls later throw and are caught.
        try { vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
	    } catch (Exception e) {e.printStackTrace();}
	    try {Typeface LCDfont = Typeface.createFromAsset(getAssets(), "lcd.ttf");
             timetxt.setTypeface(LCDfont);
             timetxt.setShadowLayer(3 * density, 0, 0, 0xff77ffff);} 
	    catch (Exception e) {e.printStackTrace();}
	    // The file dialogs first open in the internal app files directory.
	    currentDir = getApplicationContext().getFilesDir().getAbsolutePath();
        // Hardware volume keys then adjust the music stream the drums play on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        density = getBaseContext().getResources().getDisplayMetrics().density;

	    DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        float ratio = screenWidth/screenHeight;
        // temp shifts both pad weights by screen shape. At 1920x1080 the ratio is 1.778, temp is
        // -0.356 and the weights are 0.644 and 1.644. At 1024x768 the ratio is 1.333, temp is
        // 0.533 and the weights are 1.533 and 2.533.
        float temp = (1.6f-ratio)*2;
        this.pads[1].setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f+temp));
        this.pads[2].setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 2.0f+temp));
        
        // On near-square screens (height/width above 0.85) the time display is hidden; 1024x768
        // gives 0.75, so it stays visible.
        if (screenHeight/screenWidth > 0.85f) {timetxt.setVisibility(View.GONE);} 
	    else {timetxt.setVisibility(View.VISIBLE);}
	    
        // Pads start released, so the first touch counts as a hit.
        for (int i= 1; i< 3; i++) { this.released[i] = true; }
        // Leaves eT[0] at 0, so play_track and T0 report no track until one is recorded or loaded.
        for (int i=0; i < 1000; i++) {eT[i] = 0; eP[i] = 0; eT2[i] = 0; eP2[i] = 0;}
        
        // Up to 64 streams, so echoes and overlapping hits can ring together.
        initSoundPool(getApplicationContext(), 64);
        // Loads on a background thread; a hit before its sample is loaded plays nothing.
        new SoundLoader().execute();
    }	
    
    /**
     * Builds a low-latency game SoundPool on API 21+ and falls back to the music-stream
     * constructor before that. A new empty soundMap replaces the old one, so sounds must be loaded
     * again afterwards.
     */
    public static void initSoundPool(Context context, int maxStreams) {
        AudioAttributes audioAttrib;
	    appContext = context;
        soundMap = new HashMap<Integer, Integer>();
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            audioAttrib = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.setFlags(AudioAttributes.FLAG_LOW_LATENCY)
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .build();
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setAudioAttributes(audioAttrib).setMaxStreams(maxStreams);
            soundPool = builder.build();
        } else {
            soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
        }
    }
    
    /**
     * Sets sticky immersive flags that hide the status and navigation bars. It is called on resume
     * and each time a dialog starts or is dismissed.
     */
    public static void applyFullscreen(Window window) {
        if (fullscreen) {
            try {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            } catch (Exception e) {e.printStackTrace();}
        }
    }
    
    /**
     * Sound priority 1. If loading fails the id stays unmapped; soundMap.get then returns null,
     * and unboxing it throws inside the play methods, which return 0.
     */
    public static void loadSound(int id, int resId) {
        try {
			soundMap.put(id, soundPool.load(appContext, resId, 1));
		} catch (Exception e) {e.printStackTrace();}
    }
    
    /**
     * Loads six samples, each under three ids: base, base+10 for SecondaryHit and base+20 for
     * TertiaryHit. An echo therefore uses its own sample id, separate from the hit's.
     */
    public static class SoundLoader extends AsyncTask<String, Void, Void> {
    	@Override
    	protected void onPreExecute() {}
    	@Override
    	protected Void doInBackground(String... voids) {
    		// Ids 3..5 are pad 1's centre, middle and edge zones (i2*3+s with s 0..2); ids 6..8
    		// are pad 2's.
    		loadSound(3,R.raw.crnog);
    		loadSound(4,R.raw.srednog);
    		loadSound(5,R.raw.krajnog);
    		loadSound(6,R.raw.srednom);
    		loadSound(7,R.raw.crnom);
    		loadSound(8,R.raw.krajnom);
    		// Copies used by SecondaryHit, which adds 10.
    		loadSound(13,R.raw.crnog);
    		loadSound(14,R.raw.srednog);
    		loadSound(15,R.raw.krajnog);
    		loadSound(16,R.raw.srednom);
    		loadSound(17,R.raw.crnom);
    		loadSound(18,R.raw.krajnom);
    		// Copies used by TertiaryHit, which adds 20.
    		loadSound(23,R.raw.crnog);
    		loadSound(24,R.raw.srednog);
    		loadSound(25,R.raw.krajnog);
    		loadSound(26,R.raw.srednom);
    		loadSound(27,R.raw.crnom);
    		loadSound(28,R.raw.krajnom);
            return null;
    	}
        @Override
        protected void onPostExecute(Void v) {}
    }
    
    /* first echo, played from the sound set 10 above the hit */
    public static final class SecondaryHit implements Runnable 
    {
    /**
     * Holds the hit's volumes; run scales them to left/3 and right/8, so a 0.81 hit echoes at 0.27
     * and about 0.10.
     */
    private final int soundID;
    private final float rate, left, right;
    
    SecondaryHit(int soundID, float rate, float left, float right) {
        this.soundID = soundID+10;
        this.rate = rate;
        this.left = left;
        this.right = right;
    }

    @Override public void run() { playMedium(soundID, rate, left/3.0f, right/8.0f);}
    }
    
    /* second echo, played from the sound set 20 above the hit */
    public static final class TertiaryHit implements Runnable 
    {
    /**
     * Same fields as SecondaryHit; run scales to left/36 and right/12, so a 0.81 hit gives 0.0225
     * and 0.0675.
     */
    private final int soundID;
    private final float rate, left, right;

    TertiaryHit(int soundID, float rate, float left, float right) {
        this.soundID = soundID+20;
        this.rate = rate;
        this.left = left;
        this.right = right;
    }

    /**
     * Lowest priority, so this echo is the first stream dropped when the pool runs out of streams.
     */
    @Override public void run() {playOnce(soundID, rate, left/36.0f, right/12.0f);}
    }

    /**
     * The three play methods differ only in priority: 1000 here, 100 in playMedium, 0 in playOnce;
     * loop 0 plays once. They return the stream id, or 0 after any exception.
     */
    public static int playSustained(int soundID, float rate, float left, float right) {
        try {
			return soundPool.play(soundMap.get(soundID), left, right, 1000, 0, rate);
		} catch (Exception e) {e.printStackTrace();}
		return 0;
    }
    
    /**
     * Priority 0, used for the faintest echo.
     */
    public static int playOnce(int soundID, float rate, float left, float right) {
        try {
	        return soundPool.play(soundMap.get(soundID), left, right, 0, 0, rate);
	    } catch (Exception e) {e.printStackTrace();}
		return 0;
    }
    
    /**
     * Priority 100, used for the first echo.
     */
    public static int playMedium(int soundID, float rate, float left, float right) {
    	try {
	           return soundPool.play(soundMap.get(soundID), left, right, 100, 0, rate);
	    } catch (Exception e) {e.printStackTrace();}
		return 0;
    }
    
    /**
     * Releases the shared pool, cancels the timer, unregisters the sensor (a null manager throws
     * and is caught) and destroys the ad.
     */
    @Override
    public void onDestroy() {
	    super.onDestroy();
        try { soundPool.release(); soundPool = null; 
		    } catch (Exception e) {e.printStackTrace();}
        recording = false;
        playing = false;
	    // purge then cancel stops the tick task; playing and recording are cleared again along
	    // with it.
	    if (timer != null) {timer.purge(); timer.cancel(); timer = null; playing = false;recording = false;}
	    try {sensorManager.unregisterListener(this);} catch (Exception e) {e.printStackTrace();}
	    if (adView != null) {adView.destroy();}
    }
	
	/**
	 * One timer per play or record session, created by play_track or rec_track and cancelled in
	 * stop_track.
	 */
	private Timer timer;
	/**
	 * The list of whichever file dialog opened last; refreshFileList fills it.
	 */
	private ListView fileList;
	/**
	 * defaultFI and ext remember the last icon and extensions, so q0 can call refreshFileList(1,
	 * null, 0).
	 */
	private int defaultFI;
	private String[] ext;
	private List<String> entries;
	/**
	 * Path waiting for confirmation, for a delete (q0) or an overwrite (T0).
	 */
	private static String pendinfile = "";
	private ArrayAdapter<String> listViewAdapter;
	/**
	 * Directory listed by the file dialogs; navigation edits it by string operations.
	 */
	private String currentDir = "";
	/**
	 * true lists the external app files directory with its folders; false lists only matching
	 * files in the internal one.
	 */
	private boolean useSdCard = false;
	
	/**
	 * Type 0 rebuilds the listing of currentDir; type 1 only removes row selected. An icon of 0 or
	 * null extensions fall back to the values stored at the end of the previous call.
	 */
	private void refreshFileList(final int type, String[] exts, int icon) {
		if (icon == 0) {icon = defaultFI;}
		if (exts == null) {exts = ext;}
		// "../" is added only below the two roots, so the user cannot go above them.
		if (type == 0) {
			entries = new ArrayList<String>();
			File[] listFiles = new File(currentDir).listFiles();
			if(!currentDir.equals(getApplicationContext().getExternalFilesDir(null).getAbsolutePath()) && !currentDir.equals(getApplicationContext().getFilesDir().getAbsolutePath()))
			{entries.add("../");}
			for (final File fo : listFiles)
			{
				boolean valid = false;
				for (String s : exts) {if (fo.getName().toLowerCase().endsWith(s)) {valid = true;}}
				// In internal mode only matching files are listed, and a ".trk" listing also drops
				// ".smp" names.
				if(!useSdCard) {
					if(exts[0].equals(".trk") && fo.getName().endsWith(".smp")) {valid = false;}
					if(valid) {entries.add(fo.getName());}
				}
				else {
					// A folder whose name does not end in an extension gets a "/" prefix, which
					// the click handlers treat as "open folder"; a folder whose name does match is
					// listed as a plain entry.
					if(fo.isDirectory()) {if (!valid) {entries.add("/" + fo.getName());} else {entries.add(fo.getName());}}
					else {if(valid) {entries.add(fo.getName());}}
				}
			}
		// The order ignores case. '.' sorts before '/', which sorts before digits and letters, so
		// "../" comes first, then "/folders", then files.
		Collections.sort(entries, (a, b) -> {
					return a.compareToIgnoreCase(b);
		});
		final int icon1 = icon;
		listViewAdapter = new ArrayAdapter<String>(this,
			    R.layout.list_item, entries) {
			@Override
			public View getView(int position, View item, ViewGroup parent) {
				if (item == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					item = inflater.inflate(R.layout.list_item, parent, false);
				}
				final TextView itemText = (TextView) item;
                                itemText.setText(entries.get(position));
				itemText.setCompoundDrawablesWithIntrinsicBounds(icon1, 0, 0, 0);
				if (entries.get(position).startsWith("../")) {itemText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_back, 0, 0, 0);}
				if (entries.get(position).startsWith("/")) {itemText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_folder, 0, 0, 0);}
				return item;
		    }
		};
		fileList.setAdapter(listViewAdapter);
		}
		// Relies on selected still pointing at the long-pressed row, i.e. entries not rebuilt
		// since.
		if (type == 1) {entries.remove(selected);listViewAdapter.notifyDataSetChanged();}
		// Stored for later calls that pass 0 or null.
		defaultFI = icon;
		ext = exts;
	}

	/**
	 * The content view is set in onStart, which runs inside show(), so the views can only be
	 * looked up after show. When okbtnvis isn't 0, m must be set, because onConfirmClicked reads
	 * its name.
	 */
	private void showConfirmDialog(CharSequence title, int okbtnvis, Method m) {
	    Dialog message = new Dialog(tDrums.this, R.style.myDialog) {
	        @Override
	        public void onStart() {
                super.onStart();
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(R.layout.dialog_box);
                applyFullscreen(getWindow());
	        }
        };
        
        message.setOnDismissListener(dialog -> { onConfirmDismiss(dialog); });
        // Shown before its buttons are wired; the listeners are attached right after.
        message.show();
        TextView titleText = message.findViewById(R.id.dialog_box_text);
		Button ok = message.findViewById(R.id.dialog_box_yes);
		// A message-only dialog shows just the dismiss button.
		if (okbtnvis == 0) ok.setVisibility(View.GONE);
        titleText.setText(title);
        
        try {
			Typeface LCDfont = Typeface.createFromAsset(getAssets(), "lcd.ttf");
			titleText.setTypeface(LCDfont);
			titleText.setShadowLayer(3 * density, 0, 0, 0x9977ffff);
		} catch (Exception e) {e.printStackTrace();}
        
        message.findViewById(R.id.dialog_box_no).setOnClickListener(v -> { dismissConfirmDialog(message, v); });
        message.findViewById(R.id.dialog_box_yes).setOnClickListener(v -> { onConfirmClicked(m, message, v); });
	}
	
	private void onConfirmDismiss(DialogInterface d) {applyFullscreen(getWindow());}
	private static void dismissConfirmDialog(Dialog dialog, View v) {dialog.dismiss();}
	
	/**
	 * Sets confirmed first and then picks the arguments by method name: rec_track receives
	 * parentLayout, while q0 and T0 receive pendinfile. A call that throws is logged, and the
	 * dialog closes in every case.
	 */
	private void onConfirmClicked(Method m, Dialog dialog, View v) {
		    confirmed = true;
			if (m.getName().equals("rec_track"))
			{
				     try {m.invoke(this, (parentLayout));} catch (Exception e){e.printStackTrace();}
		    }
			if (m.getName().equals("q0"))
			{
					try {m.invoke(this, pendinfile);} catch (Exception e){e.printStackTrace();}
		    }
			if (m.getName().equals("T0"))
			{
					 try {m.invoke(this, pendinfile);} catch (Exception e){e.printStackTrace();}
            }
		    dialog.dismiss();
	}

	/**
	 * Deletes pendinfile's target after confirmation and clears confirmed first.
	 */
	public void q0(String fileToDelete) {
		    confirmed = false;
		    if (fileToDelete != null && !fileToDelete.isEmpty())
		    {
			    try 
				{
			    	// For a directory, only its plain files are deleted first.
			    	File d = new File(fileToDelete);
			        if (d.isDirectory())
			        {
			            // delete the plain files inside a directory first
			            File[] files = d.listFiles();
			            for (File file : files) 
			            {
			            	if (!file.isDirectory())
			            	{
			                    file.delete();
			            	}
			            }
			        }
			        
			        d.delete();
		            // Removes the long-pressed row with the stored extensions and icon, without
		            // listing the directory again.
		            refreshFileList(1, null, 0);
			        showToast(getApplicationContext(), "Deleted", Toast.LENGTH_SHORT);
				} catch (Exception e){e.printStackTrace();}
		    }
		}
	
	/**
	 * Wires the save dialog into the shared fileList, currentDir and useSdCard. The listing is
	 * filled before the listeners are attached, and ext and defaultFI are captured by each
	 * listener.
	 */
	private void showSaveDialog(CharSequence title, String[] ext, int defaultFI, Method method) {
		Dialog message = new Dialog(tDrums.this, R.style.myDialog) {
			@Override
			public void onStart() {
				super.onStart();
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				setContentView(R.layout.dialog_save);
				applyFullscreen(getWindow());
			}
		};
		message.setOnDismissListener(dialog -> { onSaveDialogDismiss(dialog); });
		message.show();
		// refreshFileList and the long-press delete both go through this shared field.
		fileList = message.findViewById(R.id.dialog_save_list);
		CheckBox sdCard = message.findViewById(R.id.dialog_save_sdcard);
		TextView titleText = message.findViewById(R.id.dialog_save_text);
		titleText.setText(title);
		sdCard.setChecked(useSdCard);
		try {
		    Typeface LCDfont = Typeface.createFromAsset(getAssets(), "lcd.ttf");
			titleText.setTypeface(LCDfont);
			titleText.setShadowLayer(3 * density, 0, 0, 0x9977ffff);
		} catch (Exception e) {e.printStackTrace();}
	
		final EditText filename = message.findViewById(R.id.dialog_save_filename);
		try {
		    Typeface LCDfont = Typeface.createFromAsset(getAssets(), "lcd.ttf");
			filename.setTypeface(LCDfont);
			filename.setShadowLayer(2 * density, 0, 0, 0x9977ffff);
		} catch (Exception e) {e.printStackTrace();}
		final Button ok = message.findViewById(R.id.dialog_save_save);
		filename.setOnEditorActionListener((v, actionId, event) -> { return onFilenameKey(ok, v, actionId, event); });
		message.findViewById(R.id.dialog_save_close).setOnClickListener(v -> { dismissSaveDialog(message, v); });
		// Shows the current directory at once with this dialog's extensions and icon.
		refreshFileList(0, ext, defaultFI);
		sdCard.setOnClickListener(v -> { onSaveSdCardToggled(sdCard, ext, defaultFI, v); });
		fileList.setOnItemClickListener((parent, view, i, id) -> { onSaveItemClick(ext, defaultFI, filename, parent, view, i, id); });
		fileList.setOnItemLongClickListener((parent, view, i, id) -> { return onSaveItemLongClick(ext, parent, view, i, id); });
		ok.setOnClickListener(v -> { onSaveConfirmed(filename, ext, message, method, v); });
	}
	
	/**
	 * Same as showSaveDialog without a filename field; picking a file calls method with its full
	 * path.
	 */
	private void showLoadDialog(CharSequence title, String[] ext, int defaultFI, Method method) {
		Dialog message = new Dialog(tDrums.this, R.style.myDialog) {
			@Override
			public void onStart() {
				super.onStart();
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				setContentView(R.layout.dialog_load);
				applyFullscreen(getWindow());
			}
		};
		message.setOnDismissListener(dialog -> { onLoadDialogDismiss(dialog); });
		message.show();
		fileList = message.findViewById(R.id.dialog_load_list);
		CheckBox sdCard = message.findViewById(R.id.dialog_load_sdcard);
		TextView titleText = message.findViewById(R.id.dialog_load_text);
		titleText.setText(title);
		sdCard.setChecked(useSdCard);
		try {
		    Typeface LCDfont = Typeface.createFromAsset(getAssets(), "lcd.ttf");
			titleText.setTypeface(LCDfont);
			titleText.setShadowLayer(3 * density, 0, 0, 0x9977ffff);
		} catch (Exception e) {e.printStackTrace();}
		message.findViewById(R.id.dialog_load_close).setOnClickListener(v -> { dismissLoadDialog(message, v); });
		refreshFileList(0, ext, defaultFI);
		sdCard.setOnClickListener(v -> { onLoadSdCardToggled(sdCard, ext, defaultFI, v); });
		fileList.setOnItemClickListener((parent, view, i, id) -> { onLoadItemClick(ext, defaultFI, message, method, parent, view, i, id); });
		fileList.setOnItemLongClickListener((parent, view, i, id) -> { return onLoadItemLongClick(ext, parent, view, i, id); });
	}
	
    
	/**
	 * Reads the four arrays in the order T0 writes them: times, kinds, sound ids, velocities. If a
	 * later read fails, the arrays already read stay replaced and "Load failed" is shown.
	 */
	public void P0(String track) {
		try {							
			File file = new File(track);
			// Files over 48000 bytes are refused before anything is deserialized.
			if (file.length() > 48000) {showToast(getApplicationContext(), "Invalid track file", Toast.LENGTH_SHORT); return;}
			// try-with-resources closes both streams even when a read throws.
			try (FileInputStream in = new FileInputStream(file); ObjectInputStream is = new ObjectInputStream(in)) {
			eT = ((long[]) is.readObject());
			eP = ((long[]) is.readObject());
			eT2 = ((float[]) is.readObject());
			eP2 = ((float[]) is.readObject());
			}
			showToast(getApplicationContext(), "Loaded", Toast.LENGTH_SHORT);
		}catch (Exception e) { e.printStackTrace(); showToast(getApplicationContext(), "Load failed", Toast.LENGTH_SHORT);} 
	}
   
	/**
	 * Needs a track (eT[0] != 0). If the file exists and confirmed is false it asks first;
	 * onConfirmClicked then sets confirmed and calls T0(pendinfile) again, which takes the write
	 * branch and clears confirmed.
	 */
	public void T0(String track) {
		if (eT[0] == 0) {showConfirmDialog("No active track", 0, null); return;}
		    pendinfile = track;
	    	try {
			     File file = new File(track);
			     // pendinfile was set just above, so the confirm dialog passes the same path back.
			     if (file.exists() && !confirmed) {
			    	 showConfirmDialog("Overwrite file?", 1,tDrums.class.getMethod("T0", String.class));
			    	 return;
			     } else {
			    	 confirmed = false;
				     // Append false truncates the old file before the arrays are written.
				     try (FileOutputStream out = new FileOutputStream(track, false); ObjectOutputStream o = new ObjectOutputStream(out)) {
				     o.writeObject(eT);
				     o.writeObject(eP);
				     o.writeObject(eT2);
				     o.writeObject(eP2);
				     }
				     showToast(getApplicationContext(), "Saved", Toast.LENGTH_SHORT);
				}
		    } catch (Exception e) { e.printStackTrace(); showToast(getApplicationContext(), "Save failed", Toast.LENGTH_SHORT);}
	}
    
	/**
	 * Applies or removes fullscreen, cutout mode and the play buttons' margin by preference, then
	 * re-enables the logo and the menu.
	 */
	@Override
	public void onResume() {
    	super.onResume();	
		// On API 28+ the layout extends into the cutout, and onApplyInsets then moves the play
		// buttons clear of it.
		if(fullscreen) {
			    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
					getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;				 
                }
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				applyFullscreen(this.getWindow());
		} else {
			    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
					getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
		        }
	            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                LinearLayout.LayoutParams par = new LinearLayout.LayoutParams((int) (110 * density), (int) (35 * density));
                par.gravity = Gravity.BOTTOM;
                par.leftMargin = 0;
                PlayLayout.setLayoutParams(par);
		}        
	    // Registered on every resume, so a change to the fullscreen preference takes effect on the
	    // next inset pass.
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
		    parentLayout.setOnApplyWindowInsetsListener ((v, i) -> { return onApplyInsets(v, i); });
		}
	    if (adView != null) {adView.resume();}
        // effx disabled the logo before opening the effects screen.
        logolayout.setEnabled(true);
        readymenu = true;
	}
	
	@Override
	public void onPause() {super.onPause(); if (adView != null) {adView.pause();}}
	
	/**
	 * Stops playback or recording when the screen is left unless keeptrack is set; a null
	 * sensorManager throws and is caught.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Passing Container just gives stop_track a view; it uses only fields.
		if ((playing || recording) && !keeptrack) {stop_track(Container);}
		// onStart registers the tilt listener again.
		try {sensorManager.unregisterListener(this);} catch (Exception e) {e.printStackTrace();}
	}
	
	private SensorManager sensorManager;
    private Vibrator vibrator;
    private boolean remeasurePads = true; // pad bounds must be measured again
    
	/**
	 * Loads preferences; text values that fail to parse fall back to the defaults shown. Tuning
	 * "0" gives t = 1.0, "-10" gives 0.9 and "12" gives 1.12.
	 */
	@Override
    public void onStart() {
    	super.onStart();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    useAlternatEvent = prefs.getBoolean("set_alternative", true);
	    keypressEffect = prefs.getBoolean("set_keypresses", true);
	    fullscreen = prefs.getBoolean("set_fullscreen", true);
	    dynamicVolume = prefs.getBoolean("set_velocity", false);
	    vibration = prefs.getBoolean("set_vibrate", true);
	    sensor = prefs.getBoolean("set_sensor", false);
	    sensorV = prefs.getString("set_sensorv", "50");
	    sensorP = prefs.getString("set_sensorp", "50");
	    keepScreen = prefs.getBoolean("set_screen", true);
	    volume = prefs.getString("set_volume", "90");
	    tuning = prefs.getString("set_tuning", "0");
	    soundeffect = prefs.getString("set_effect", "0");
	    echotime = prefs.getString("set_delay", "500");
	    vibratetime = prefs.getString("set_vtime", "20");
	    loops = prefs.getBoolean("set_loop", true);
	    keeptrack = prefs.getBoolean("set_keep", false);
	    // Vibration length in ms for each hit.
	    try {vtime = Integer.parseInt(vibratetime);} catch (final NumberFormatException nfe) {vtime = 20;}
	    try {etime = Integer.parseInt(echotime);} catch (final NumberFormatException nfe) {etime = 500;}
	    try {soundMode = Integer.parseInt(soundeffect);} catch (final NumberFormatException nfe) {soundMode = 0;}
	    try {pSensorV = Integer.parseInt(sensorV);} catch (final NumberFormatException nfe) {pSensorV = 50;}
	    try {pSensorP = Integer.parseInt(sensorP);} catch (final NumberFormatException nfe) {pSensorP = 50;}
	    // For example, "90" gives vB = vK = 0.9.
	    try { vB = vK = Integer.parseInt(volume) / 100.0f; } 
		catch (final NumberFormatException nfe) {vB = 0.90f; vK = 0.90f;}
	    // The tuning value is a percent offset added to 100.
	    try { t = (Integer.parseInt(tuning) + 100.0f) / 100.0f ; } 
		catch (final NumberFormatException nfe) {t = 1.0f;}
	    
	    parentLayout.setKeepScreenOn(keepScreen);
	    
	    // Registers the first accelerometer with a 5000 microsecond sampling period, after
	    // unregistering so the listener isn't added twice.
	    if(sensor) {sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			    if(sensors.isEmpty()) {showToast(getApplicationContext(), "Sorry, your device doesn't have a tilt sensor", Toast.LENGTH_SHORT);}
			    else	{try {sensorManager.unregisterListener(this);} 
					     catch (Exception e) {e.printStackTrace();} 
					     // The int argument is the sampling period in microseconds.
					     sensorManager.registerListener(this, sensors.get(0), 5000);
					    }
		    } else {try {sensorManager.unregisterListener(this);} catch (Exception e) {e.printStackTrace();}}
	    
	    System.arraycopy(baseRates, 1, rates, 1, 2);
	    // Drops any tilt factor until the next sensor event, so rates[2] becomes 1.000001 * t.
	    for (int i= 1; i< 3; i++) {rates[i] = baseRates[i] * t;}
	    remeasurePads = true;
    }

    @Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	/**
	 * vB is the volume from preferences; vK is that volume after tilt. pSensorV and pSensorP are
	 * tilt sensitivities in percent.
	 */
	private float vB = 0.90f;
	private int pSensorV = 50;
	private int pSensorP = 50;
	/**
	 * vK starts equal to vB and is changed only by onSensorChanged and onStart.
	 */
	private float vK = vB;
	private float t = 1.0f;
	
	/**
	 * Bends the rate and level of the streams still ringing, from accelerometer x (volume) and y
	 * (pitch).
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
	    // With vB 0.9 and pSensorV 50: x = 4 gives 0.9 + 0.225 = 1.125, clamped to 1; x = -4 gives
	    // 0.675.
	    vK = vB + event.values[0] / 8 * vB * ((float)pSensorV / 100);
        if (vK > 1) {vK = 1;}
	    if (vK < 0) {vK = 0;}
		
	    // With pSensorP 50: y = -5 gives -5/20*0.5 + 1 = 0.875; y = 5 gives (1.0625)^1.7, about
	    // 1.109.
	    float factor;
	    if (event.values[1] < 0) {
	        factor = (event.values[1] / 20) * ((float)pSensorP / 100) + 1.0f;
	    }
	    else {
	        factor = (float)Math.pow(((event.values[1] / 40) * ((float)pSensorP / 100)) + 1.0f, 1.7f);
	    }
	    
	    // The rate is recomputed from baseRates so tilt factors don't pile up across events.
	    for (int i = 1; i < 3; i++) {
	    	rates[i] = baseRates[i] * t * factor;
            // Kept in 0.5..2, the rate range SoundPool accepts.
            if (rates[i] > 2) {rates[i] = 2;}
            if (rates[i] < 0.5f) {rates[i] = 0.5f;}
            try {soundPool.setRate(SoundIDs1[i], rates[i]);
		         // Modes 3 and 4 keep their second stream detuned by the same fraction it was
		         // started with.
		         if (soundMode == 3) {soundPool.setRate(SoundIDs2[i], rates[i]+ 0.0025f*rates[i]);}
		         if (soundMode == 4) {soundPool.setRate(SoundIDs2[i], rates[i]+ 0.02f*rates[i]);}
		    } catch (Exception e) {e.printStackTrace();}
		    try {volumeL[i] = baseL[i] * vK;
		         volumeR[i] = baseR[i] * vK;
		         soundPool.setVolume(SoundIDs1[i], volumeL[i], volumeR[i]);
		         if (soundMode == 3) {soundPool.setVolume(SoundIDs2[i], volumeL[i], volumeR[i]);}
				 // Mode 4 sends the first stream left only and the second right only, as it was
				 // started.
				 if (soundMode == 4) {
					        soundPool.setVolume(SoundIDs1[i], volumeL[i], 0); //stereo
                            soundPool.setVolume(SoundIDs2[i], 0, volumeR[i]); //stereo
					 }
		    } catch (Exception e) {e.printStackTrace();}
	    }
	}

	/**
	 * Raw preference text, parsed in onStart.
	 */
	private String vibratetime = "20", echotime = "500", volume = "90", tuning = "0", sensorV = "50", sensorP = "50", soundeffect = "0";
	private int vtime = 20, etime = 500; 
	private boolean loops = true, keeptrack = false, keepScreen = true, sensor = false, vibration = true,
		    	    dynamicVolume = false, keypressEffect = true, useAlternatEvent = true;

    /**
     * Builds each pad's hit rectangle from its layout position, shifted right by the left column's
     * width and inset.
     */
    public void updatePadBounds() {
       // Example: pad 1 left 0, width 600, height 700, left column 100 gives x 140, width 525,
       // height 615.
       this.pC[1][1] = this.pads[1].getLeft() + leftlayout.getWidth()+this.pads[1].getWidth()/15;
       this.pC[1][2] = this.pads[1].getTop();
       this.pC[1][3] = this.pads[1].getWidth() - this.pads[1].getWidth() / 8;
       this.pC[1][4] = this.pads[1].getHeight() - this.pads[1].getWidth() / 7;
       // Pad 2 starts after pad 1's right edge plus the left column, inset by a twelfth of its own
       // width.
       this.pC[2][1] = this.pads[1].getLeft() + this.pads[1].getWidth() + leftlayout.getWidth() + this.pads[2].getWidth() / 12;
       this.pC[2][2] = this.pads[2].getTop();
       this.pC[2][3] = this.pads[2].getWidth() - this.pads[2].getWidth() / 8;
       this.pC[2][4] = (this.pads[2].getHeight()) - (this.pads[2].getWidth() / 5);
    }
    
    /**
     * Posted to the UI thread by PlaybackTask to repeat a live hit's vibration and scale pop on
     * the pad.
     */
    final class PadFeedback implements Runnable 
    {
        private final int pad;
        
        PadFeedback(int pad) { this.pad = pad; }
		
        /**
         * Pad 1 grows from 95% and pad 2 from 94% to full size over 200 ms around their centres,
         * as in onTouch.
         */
        @Override public void run() {
       	     if (vibration) {
       	    	 try {vibrator.vibrate(vtime);} catch (Exception e) { e.printStackTrace();} }
             Animation animation;
             if (this.pad==1) {animation = new ScaleAnimation(0.95f, 1.0f, 0.95f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);}
             else {animation = new ScaleAnimation(0.94f, 1.0f, 0.94f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f );}
             animation.setDuration(200);
             animation.setInterpolator(appContext, android.R.anim.decelerate_interpolator);
             pads[pad].startAnimation(animation);
        }
} 
    
    /**
     * Works as a toggle: while playing it stops; while recording it stops and then plays the new
     * take; with no track it does nothing.
     */
    public void play_track(View view) {
   	 // If the take just recorded is empty, eT[0] is 0 and the second call returns here.
   	 if (recording || playing || eT[0] == 0) {
   		 if (playing) {stop_track(view);}
   		 if (recording) {stop_track(view); play_track(view);  }
   		 return;
   	 }
   	 playtrack.setImageResource(R.drawable.button_play__);
   	 rectrack.setImageResource(R.drawable.button_rec);
      // The first tick runs at once, raising seconds from -1 to 0.
      timer = new Timer();
      TimerTask timerTask = new TimerTask() {
          @Override
          public void run() {
         	 seconds++;
         	 timeHandler.post(timeUpdater);
          }
      };
      // playing must be true before the task starts, because its loop tests it. The thread pool
      // keeps the task from queueing behind other AsyncTasks.
      playing = true;
      timer.scheduleAtFixedRate(timerTask, 0, 1000);        
      (playback = new PlaybackTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
	/**
	 * Works as a toggle. While playing it stops and starts recording; while recording it stops. If
	 * a track exists and nothing was confirmed, it asks first and the dialog calls it again.
	 */
	public void rec_track(View view) throws NoSuchMethodException {
   	 if (recording || playing) {
   		 if (playing) {stop_track(view); rec_track(view);}
   		 if (recording) {stop_track(view);}
   		 return;
   	 }
   	 // confirmed is set only by the dialog, so the second call goes on.
   	 if (eT[0] != 0 && !confirmed) {
   		 showConfirmDialog("Overwrite active track?", 1, tDrums.class.getMethod("rec_track", View.class));
   		 return;
   	 }
   	 confirmed = false;
   	 rectrack.setImageResource(R.drawable.button_rec__);
	 playtrack.setImageResource(R.drawable.button_play);
     timer = new Timer();
     TimerTask timerTask = new TimerTask() {
         @Override
         public void run() {
        	 seconds++;
        	 timeHandler.post(timeUpdater);
         }
     };
     recording = true;
     // Clearing leaves eT[0] at 0 until the first hit is stored; a short vibration marks the
     // start.
     for (int i=0; i < 1000; i++) {eT[i] = 0; eP[i] = 0; eT2[i] = 0; eP2[i] = 0;}
     try {vibrator.vibrate(vtime);} catch (Exception e) {e.printStackTrace();}
     timer.scheduleAtFixedRate(timerTask, 0, 1000);
    }
    
    /**
     * Cancels the timer, resets the counters and display and restores the button images. For
     * playback it also cancels the task, whose loop tests isCancelled.
     */
    public void stop_track(View view) {
   	 if (recording) {
   		 if (timer != null) {
   	        timer.purge();
   	        timer.cancel();
   	        timer = null;
   	        recording = false;
   	        // After five events in slots 0..4, eS is 5 and eT[5] = 0 ends the track.
   	        eT[eS] = 0; eS = 0; seconds = -1;
   	        timeHandler.post(timeUpdater);
   		 }
         rectrack.setImageResource(R.drawable.button_rec);
         playtrack.setImageResource(R.drawable.button_play);
   	 }

   	 if (playing) {
   		 if (timer != null) {
   	        timer.purge();
   	        timer.cancel();
   	        timer = null;
   	        // cancel(false) does not interrupt the thread; playing = false and isCancelled end its
   	        // loop.
   	        playing = false; playback.cancel(false);
   	        eS = 0; seconds = -1;
   	        timeHandler.post(timeUpdater);
   		 }
         rectrack.setImageResource(R.drawable.button_rec);
         playtrack.setImageResource(R.drawable.button_play);
   	 }
    }

    /**
     * Replays the event arrays from eS. The next event's time difference sets the wait, and it
     * busy-waits rather than sleeping.
     */
    private class PlaybackTask extends AsyncTask< String, Void, Void > {
    	long t0;
    	long delay;	
    	@Override
    	protected void onPreExecute() {}
		@Override
    	protected Void doInBackground(String... voids) {
    	    // Raises its own thread's priority.
    	    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    		// Stops at a 0 time, on stop_track or on cancel.
    		while ((eT[eS] != 0) && playing && !isCancelled()) {
    	        t0 = System.currentTimeMillis();
     			// Only hits (kind 2) make sound; releases only pace the timing.
     			if (eP[eS] > 1) {
     				for (int i = 1; i< 3; i++) {
			 	        // Pad 1 matches ids [3,6) and pad 2 matches [6,12), so each stored id 3..8
			 	        // matches one pad only.
			 	        if ((eT2[eS] >= (i*3)) && (eT2[eS] < (i*6))) {
				 				// Level comes from the current tilt volume vK and the recorded
				 				// velocity, like a live hit.
				 				baseL[i] = vK * eP2[eS];
				 				baseR[i] = vK * eP2[eS];
				 				volumeL[i] = baseL[i] * vK;
				 				volumeR[i] = baseR[i] * vK;
		 		                try {
			 		                switch (soundMode) {
			 		                case 0:
			 		                	SoundIDs1[i] = tDrums.playSustained((int)eT2[eS], rates[i], volumeL[i], volumeR[i]);
						 		 		break;
			 		                case 1: // two echoes at fixed delays
			 		                	SoundIDs1[i] = tDrums.playSustained((int)eT2[eS], rates[i], volumeL[i], volumeR[i]);
         		                        delayHandler.postDelayed(new SecondaryHit((int)eT2[eS], rates[i], volumeL[i], volumeR[i]), 83);
         		                        delayHandler.postDelayed(new TertiaryHit((int)eT2[eS], rates[i], volumeL[i], volumeR[i]), 181);
			 		                 	break;
			 		                case 2: // two echoes at the configured delay
			 		                	SoundIDs1[i] = tDrums.playSustained((int)eT2[eS], rates[i], volumeL[i], volumeR[i]);
    		 		                    delayHandler.postDelayed(new SecondaryHit((int)eT2[eS], rates[i], volumeL[i], volumeR[i]), etime);
    		 		                    delayHandler.postDelayed(new TertiaryHit((int)eT2[eS], rates[i], volumeL[i], volumeR[i]), etime * 2L);
         		                        break;
			 		                case 3: // slightly detuned double
			 		                	SoundIDs1[i] = tDrums.playSustained((int)eT2[eS], rates[i], volumeL[i] * 0.6f, volumeR[i] * 0.6f);
			 		                 	SoundIDs2[i] = tDrums.playSustained((int)eT2[eS], rates[i] + 0.0025f*rates[i], volumeL[i] * 0.6f, volumeR[i] * 0.6f);
			 		                     break;
			 		                case 4: // split stereo
			 		                	SoundIDs1[i] = tDrums.playSustained((int)eT2[eS], rates[i], volumeL[i] * 0.9f, 0);
			 		                 	SoundIDs2[i] = tDrums.playSustained((int)eT2[eS], rates[i] + 0.02f*rates[i], 0, volumeR[i] * 0.9f);
			 		                     break;
			 		                }
		 		                } catch (Exception e) {e.printStackTrace();}
         		                if (keypressEffect) {timeHandler.post(new PadFeedback(i));}	
			 			}
     				}
     			}
     			// eS is always at least 1 below, so eT[eS-1] is valid.
     			eS = eS + 1;
    			// Returning here ends the task, and onPostExecute stops playback.
    			if (eS >= 999) {return null;}
    			// At the end marker with looping on, it restarts at slot 0 with no wait. Otherwise
    			// it spins until t0 plus the recorded gap, so events 1000 and 1250 ms apart are
    			// played 250 ms apart, measured from the start of the iteration.
    			if (loops && eT[eS] == 0) {
    				eS = 0; seconds = -1;
    			} else
                if (eT[eS] != 0) {delay = eT[eS] - eT[eS-1];while( System.currentTimeMillis() < t0 + delay && !isCancelled()) { }}
    		}
            return null;
    		}
        /**
         * A task cancelled by stop_track gets onCancelled instead, so this runs only after a
         * natural end.
         */
        @Override
        protected void onPostExecute(Void v) { stop_track(Container); }
    }
	
     /**
      * Starts a new slide on the thread pool; MenuSlideTask ignores it if the menu is between
      * states.
      */
     public void menu_slide(View v) {
    	 new MenuSlideTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	 }

    /**
     * The logo stays disabled until onResume re-enables it.
     */
    public void effx(View view) {
    	logolayout.setEnabled(false);
        Intent intent = new Intent(getBaseContext(), myEffects.class);
 	    startActivity(intent);
 	    overridePendingTransition(R.anim.dialog_enter, R.anim.dialog_exit);
     }
    
	/**
	 * Integer.decode reads the view's tag. 0 loads a track (P0), 1 saves it (T0), 2 opens
	 * settings, 3 about, 4 quits; the menu is closed afterwards.
	 */
	public void menu_select(View view) {
    	if (!readymenu) {return;}
    	readymenu = false;
		// Any other tag leaves readymenu false until the next onResume.
		switch (Integer.decode(view.getTag().toString())) {
			case 0:
				try{showLoadDialog("Load track", new String[] {".trk"}, R.drawable.icon_track, tDrums.class.getMethod("P0", String.class));
				} catch (NoSuchMethodException e) {e.printStackTrace();}				
				break;
			case 1:
				try{showSaveDialog("Save track", new String[] {".trk"}, R.drawable.icon_track, tDrums.class.getMethod("T0", String.class));
				} catch (NoSuchMethodException e) {e.printStackTrace();}
				break;
				
			case 2:
				Intent intent = new Intent(getBaseContext(), Settings.class);
				startActivity(intent);
				overridePendingTransition(R.anim.dialog_enter, R.anim.dialog_exit);
				break;
			case 3:
			     Intent i = new Intent(getBaseContext(), myAbout.class);
				 startActivity(i);
				 overridePendingTransition(R.anim.dialog_enter, R.anim.dialog_exit);
				 break;
			case 4:
				finish();
				break;
		}
        // Toggles the menu on every choice, which closes it after the tap that opened it.
        menu_slide(null);
	}
    
    /**
     * Each touch event rebuilds which pads are held. A pad that becomes pushed plays one hit, and
     * one that stops being pushed is marked released.
     */
    @SuppressLint({ "ClickableViewAccessibility", "ResourceType" })
    @Override
    public boolean onTouch(View v, MotionEvent event) {
	    int action = (event.getAction() & MotionEvent.ACTION_MASK);
        int numPoints = event.getPointerCount();
	    // On the last finger's ACTION_UP no pointers are counted, so every held pad is released
	    // below.
	    if (action == MotionEvent.ACTION_UP) {numPoints = 0;}
	    
	    // Bounds are measured lazily because layout is finished by the first touch, and onStart
	    // marks them stale.
	    if (remeasurePads) {this.updatePadBounds(); remeasurePads = false;}
	    for (int i = 1; i < 3; i++) {this.pushed[i] = false;}
	    int s = 0;
	    for (int i = 0; i < numPoints; i++) {
            float volume = 1f;
            int x = (int) event.getX(i);
            int y = (int) event.getY(i);
            // Velocity comes from touch size * 4 or pressure * 3, capped at 1: size 0.1 gives 0.4,
            // and pressure 0.2 gives 0.6.
            if (dynamicVolume) {
            if (useAlternatEvent) {
                	if ((event.getSize(i) * 4f) > 1) {volume = 1f;} else {volume = event.getSize(i) * 4f;}
            } else {
                	if ((event.getPressure(i) * 3f) > 1) {volume = 1f;} else {volume = event.getPressure(i) * 3f;}
            	 }
            }
            // break stops at the first pad hit, so one pointer can trigger only one pad.
            for (int i2 = 1; i2 < 3; i2++) {
                if ((x > this.pC[i2][1]) && (y > this.pC[i2][2]) && (x < (this.pC[i2][1] + this.pC[i2][3])) && (y < (this.pC[i2][2] + this.pC[i2][4]))) {

                    // Only a released pad is tested against the ellipse; a held pad is just marked
                    // pushed.
                    if (this.released[i2]) {
        			    this.baseL[i2] = vK * volume;
        			    this.baseR[i2] = vK * volume;
        			    this.volumeL[i2] = this.baseL[i2] * vK;
        			    this.volumeR[i2] = this.baseR[i2] * vK;
        			    // distance of the touch from the pad centre, 1 at the edge of the ellipse
        			    float hitpostion = (float) Math.sqrt(((float)Math.abs((this.pC[i2][1] + this.pC[i2][3] - this.pC[i2][3]/2) - x) / (float)(this.pC[i2][3]/2)) *
     			    		   ((float)Math.abs((this.pC[i2][1] + this.pC[i2][3] - this.pC[i2][3]/2) - x) / (float)(this.pC[i2][3]/2)) +
     			    		   ((float)Math.abs((this.pC[i2][2] + this.pC[i2][4] - this.pC[i2][4]/2) - y) / (float)(this.pC[i2][4]/2)) *
     			    		   ((float)Math.abs((this.pC[i2][2] + this.pC[i2][4] - this.pC[i2][4]/2) - y) / (float)(this.pC[i2][4]/2)));
        			    // Points inside the rectangle but outside the ellipse skip the pad and
        			    // leave it unpushed.
        			    if (hitpostion > 1) {continue;}
        			    // Three rings: up to 0.33 gives s 0, up to 0.66 gives 1, else 2. A touch a
        			    // quarter-width right of centre gives 0.5, so pad 1 plays id 4.
        			    s = 0;
        			    if (hitpostion > 0.33f) {s = 1;}
        			    if (hitpostion > 0.66f) {s = 2;}
        			    try {
		 		                switch (soundMode) {
		 		                case 0:
		 		                	SoundIDs1[i2] = tDrums.playSustained(i2*3+s, rates[i2], this.volumeL[i2], this.volumeR[i2]);
					 		 		break;
		 		                case 1: // two echoes at fixed delays
		 		                	SoundIDs1[i2] = tDrums.playSustained(i2*3+s, rates[i2], this.volumeL[i2], this.volumeR[i2]);
     		                        delayHandler.postDelayed(new SecondaryHit(i2*3+s, rates[i2], this.volumeL[i2], this.volumeR[i2]), 83);
     		                        delayHandler.postDelayed(new TertiaryHit(i2*3+s, rates[i2], this.volumeL[i2], this.volumeR[i2]), 181);  
		 		                 	break;
		 		                case 2: // two echoes at the configured delay
		 		                	SoundIDs1[i2] = tDrums.playSustained(i2*3+s, rates[i2], this.volumeL[i2], this.volumeR[i2]);
     		 		                delayHandler.postDelayed(new SecondaryHit(i2*3+s, rates[i2], this.volumeL[i2], this.volumeR[i2]), etime);
     		 		                delayHandler.postDelayed(new TertiaryHit(i2*3+s, rates[i2], this.volumeL[i2], this.volumeR[i2]), etime * 2L);
     		                        break;
		 		                case 3: // slightly detuned double
		 		                	SoundIDs1[i2] = tDrums.playSustained(i2*3+s, rates[i2], this.volumeL[i2] * 0.6f, this.volumeR[i2] * 0.6f);
		 		                 	SoundIDs2[i2] = tDrums.playSustained(i2*3+s, rates[i2] + 0.0025f*rates[i2], this.volumeL[i2] * 0.6f, this.volumeR[i2] * 0.6f);
		 		                     break;
		 		                case 4: // split stereo
		 		                	SoundIDs1[i2] = tDrums.playSustained(i2*3+s, rates[i2], this.volumeL[i2] * 0.9f, 0);
		 		                 	SoundIDs2[i2] = tDrums.playSustained(i2*3+s, rates[i2] + 0.02f*rates[i2], 0, this.volumeR[i2] * 0.9f);
		 		                     break;
		 		                }
		 		                } catch (Exception e) {e.printStackTrace();}
        			    // Stores the hit as kind 2 with its sound id and velocity.
        			    if (recording) {
                   		 	  eT[eS] = System.currentTimeMillis();
                   		 	  eP[eS] = 2;
                   		 	  eT2[eS] = i2*3+s;
                   		 	  eP2[eS] = volume;
                   		 	  eS = eS + 1;
                   		 	  // Stopping at 999 keeps a slot free for the end marker.
                   		 	  if (eS >= 999) {stop_track(Container);}
                   	    }
        			    this.released[i2] = false;
        			    if (vibration) {
        			    	try {vibrator.vibrate(vtime);} catch (Exception e) { e.printStackTrace();} }
        			    if (keypressEffect) {
        			    	Animation animation;
        			    	if (i2 == 1) {animation = new ScaleAnimation(0.95f, 1.0f, 0.95f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);}
        			    	else {animation = new ScaleAnimation(0.94f, 1.0f, 0.94f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);}
        			    	animation.setDuration(200);
        			    	animation.setInterpolator(this, android.R.anim.decelerate_interpolator);
        			    	this.pads[i2].startAnimation(animation);
        			    }
                    }
        			this.pushed[i2] = true;
                    // Marks the pad as held for the release loop below.
                    break;
                }
            }
        }
        // A pad held before but not pushed now has been released. When recording, a kind 1 event
        // is stored with i*3+s, using the last s set in this call (0 if none); playback uses only
        // its time.
        for (int i = 1; i < 3; i++) {
            if (!(this.pushed[i] || this.released[i])) {
	                if (recording) {
                 		eT[eS] = System.currentTimeMillis();
                 		eP[eS] = 1;
                 		eT2[eS] = i*3+s;
                 		eS = eS + 1;
                 		if (eS >= 999) {stop_track(Container);}
	                }
	            this.released[i] = true;
            }
        }
        // Returns false, leaving the event to the view's own handling.
        return false;
    }
}
