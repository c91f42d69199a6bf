/*
 * Runs a letter-tracing screen for children: a row of image buttons, a drawing view that shows one
 * letter from a generated alphabet, and a row of five stars. onCreate picks a scaling profile from
 * the screen size, loads sounds, images and fonts into hash maps, restores settings and the saved
 * alphabet, then builds the views; MyView attaches all button handlers. With tracking on, each
 * finished stroke counts how many letter-colored pixels remain, and below the threshold it presses
 * Next, which plays a sound, awards stars and advances the letter. Settings, colors, position and
 * stars live in fields shared by the dialogs and are written to files on change and in onDestroy.
 */
package com.mivedor.alfakidslite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

/**
 * Holds all state shared with the inner MyView and its dialogs: loaded assets, colors, settings
 * strings, alphabet position and star count are plain fields that both read and write.
 */
public class AlfakidsActivity extends GraphicsActivity implements ColorPickerDialog.OnColorChangedListener
{
	protected static final boolean PONY_PONY = true;
	
	
	/**
	 * Callback for createColorSelectDialog: colorSelect fires on every pencil tap for a live
	 * preview, colorConfirm on OK with the chosen pencil index, and cancel on Cancel so the stored
	 * color can be reapplied.
	 */
	public interface IColorCallback
	{
		public void		colorSelect(String strColor);
		public void		colorConfirm(String strColor);
		public void		cancel();
	}
	
	/**
	 * Player for short effects. playSound resets it each time, so a new effect cuts off one still
	 * playing; background music uses mpBackgroudSound instead.
	 */
	private MediaPlayer _mp = new MediaPlayer();
	
	public String strAlfa = "ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÅ1234567890";
	public char[] chAlfaRandom;
	public Display display;
	public Bitmap bigStarBitmap = null;
	/**
	 * Number of pixels in the scaled snapshot that still match the letter color after the last
	 * stroke. redrawMe puts it back to 999, so pressing Next on a fresh letter with tracking on
	 * counts as a miss whenever the threshold is below 999.
	 */
	int iCountBlacks = 999;
    
    /**
     * Raw maps filled by readSoundFile and readImage: sound keys map to an AssetFileDescriptor and
     * image keys to a Bitmap. Lookups cast the value back and yield null for a key that failed to
     * load.
     */
    public HashMap hmSounds = new HashMap();
    public HashMap hmImages = new HashMap();
    
    public Properties pSettings = new Properties();
    
    public Bitmap btnOn;
    public Bitmap btnOff;
    
    public ImageButton ibPen;
    public ImageButton ibLetter;
    public ImageButton ibSettings;
    public ImageButton ibPaper;
    public ImageButton ibNext;
    public ImageView imView;
    
    public AlertDialog colorsDialog;
    public AlertDialog rateThisAppDialog;
    public AlertDialog settingsDialog;
    public ScrollView sv2;
    
    /**
     * Selected pencil indices, as strings 0 to 39, for letters, pen and paper. Each index is
     * appended to pencil to find the image whose pixel supplies the color.
     */
    public String strLettersColor = "0";
    public String strPenColor = "1";
    public String strCanvasColor = "2";
    
    /**
     * ARGB colors actually used for drawing. They are derived from the pencil images above, and
     * both forms are saved so they agree on restart.
     */
    public int iTextColor = 0xFF000000;
    public int iPenColor = 0xAA00FF11;
    public int iPaperColor = 0xFFFFFFFF;
    
    /**
     * Rotating indices that pick good1..good9 and bad1..bad2 in turn when Next is pressed.
     */
    public int iGoodCounter = 0;
    public int iBadCounter = 0;
    
    // settings from the settings dialog
    public String strPropAbc = "";
    public String strPropCapitals = "";
    public String strPropFont = "";
    public String strPropDigits = "";
    public String strPropRandom = "";
    public String strPropMusic = "";
    public String strPropTracking = "";
    public String strPropDontShowReminder = "";
    
    // counter to disable the premium features in lite version
    
    public int iLiteCounter = -1;
    
    public int displayWidth;
    public int displayHeight;
    
    // paper
    private Bitmap  mBitmap;
    
    private Paint   mBitmapPaint;   
    private Paint   mPaint;
    private MaskFilter  mEmboss;
    private MaskFilter  mBlur;
    
    // here is the ABC
    private int iCurrentPositionInAlfabet = 0;
    /**
     * Letters of the current round as single-character Strings. recalculateAlfabet builds it and
     * it is serialized whole to abcalpha.byte, so a restart keeps the same order.
     */
    public Vector vAlfabet = new Vector();
    
    // stars
    public int iCurrentNumberOfStars;
    /**
     * Five star views lit left to right as the round progresses; iCurrentNumberOfStars says how
     * many show staron.
     */
    public ImageView[] myStars = new ImageView[5];
    
    // fonts
    
    public HashMap hmFonts = new HashMap();
    
    public AbcLanguage[] arrAbc;
    
    TextView tvStatus = null;
    
    public MediaPlayer mpBackgroudSound = new MediaPlayer();
    public int    iCurrentBackgroundSound = 0;
    
    /**
     * Scaling profile for displays whose bigger side exceeds 800 pixels; onCreate replaces it for
     * smaller screens before any image is loaded.
     */
    public ScreenSize myScreenSize = new ScreenSize(1, 1, 1, 1, 75);
    
    /**
     * Gives an image button pressed feedback: any touch swaps in the key's off image, and 300 ms
     * later the on image comes back. The constructor registers the listener on the button, so
     * creating one is enough.
     */
    public class BtnOnTouchListener implements View.OnTouchListener 
    {
    	private ImageButton	_b;
    	private String			_img;
    	
    	public BtnOnTouchListener(ImageButton b, String strBImage)
    	{
    		_b = b;
    		_b.setOnTouchListener(this);
    		_img = strBImage;
    	}
    	
		/**
		 * Returns false so the touch is not consumed and the button's click listener still fires.
		 * Every touch event, whether down, move or up, posts its own restore.
		 */
		public boolean onTouch(View v, MotionEvent event) 
		{
			_b.setImageBitmap(getImage(_img+"off"));
			final Runnable r = new Runnable()
			{
				public void run()
				{
                	_b.setImageBitmap(getImage(_img+"on"));
				}
			};
			_b.postDelayed(r, 300);
			return false;
		}
    }
	
	/**
	 * Saves settings and the alphabet first, then releases both players and closes every loaded
	 * sound descriptor, so playSound must not run after this.
	 */
	@Override
	protected void onDestroy()
	{
		writePropsToFile();
		writeAlphabetToFile();
		super.onDestroy();
		mpBackgroudSound.stop();
		mpBackgroudSound.release();
		_mp.release();
		for (Object asf : hmSounds.values())
		{
			try { ((AssetFileDescriptor)asf).close(); } catch (IOException e) {}
		}
	}
	
	/**
	 * Only the alphabet is written here; settings are saved when they change and in onDestroy.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		writeAlphabetToFile();
	}

	
	/**
	 * Order matters here. tvLog must exist before the loaders log errors, and myScreenSize must be
	 * chosen before readImage scales bitmaps. Images must be loaded before buttons and stars use
	 * them, and settings must be read before MyView starts the music and before the alphabet is
	 * rebuilt.
	 */
	@Override 
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		this.displayWidth = display.getWidth();
		this.displayHeight = display.getHeight();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		tvLog = new TextView(this);
		// calculate the screen size
		
		int iTmpTheBiggestDimention;
		
		// Only the larger side decides the profile, so portrait and landscape give the same
		// scaling.
		if (this.displayWidth > this.displayHeight) iTmpTheBiggestDimention = this.displayWidth;
		else iTmpTheBiggestDimention = this.displayHeight;
		
		// The thresholds run from largest to smallest, so the last match wins. A 480-pixel side
		// passes the 800, 600 and 480 tests and ends with the 480 profile, while 1024 passes none
		// and keeps the default.
		if (iTmpTheBiggestDimention <= 800) myScreenSize = new ScreenSize(1,2,2,2,  80);
		if (iTmpTheBiggestDimention <= 600) myScreenSize = new ScreenSize(1,2,2,2,  60);
		if (iTmpTheBiggestDimention <= 480) myScreenSize = new ScreenSize(2,2,3,2,  40);
		if (iTmpTheBiggestDimention <= 320) myScreenSize = new ScreenSize(2,3,3,2,  20);
		if (iTmpTheBiggestDimention <= 240) myScreenSize = new ScreenSize(3,4,4,3,   5);
		
		// Keys good1..good9 and bad1..bad2 match the counters used by the Next button. A file that
		// fails to open is simply absent from hmSounds.
		readSoundFile("bad.wav", "bad1");
		readSoundFile("bad2.ogg", "bad2");
		readSoundFile("good.wav", "good1");
        readSoundFile("good2.wav", "good2");
        readSoundFile("good3.wav", "good3");
        readSoundFile("good4.wav", "good4");
        readSoundFile("good5.wav", "good5");
        readSoundFile("good6.ogg", "good6");
        readSoundFile("good7.wav", "good7");
        readSoundFile("good8.wav", "good8");
        readSoundFile("good9.ogg", "good9");
        
        
        readImage("bokon.png", "bokon");
        readImage("bokoff.png", "bokoff");
        
        readImage("bcancelon.png", "bcancelon");
        readImage("bcanceloff.png", "bcanceloff");
        
        readImage("bnexton.png", "bnexton");
        readImage("bnextoff.png", "bnextoff");
        
        readImage("bpenon.png", "bpenon");
        readImage("bpenoff.png", "bpenoff");
        
        readImage("bsettingson.png", "bsettingson");
        readImage("bsettingsoff.png", "bsettingsoff");
        
        readImage("bletteron.png", "bletteron");
        readImage("bletteroff.png", "bletteroff");
        
        readImage("bpaperon.png", "bpaperon");
        readImage("bpaperoff.png", "bpaperoff");
        
        // staron and staroff are resized to the bnexton size inside readImage, so they must load
        // after the next button images.
        readImage("staron.png", "staron");
        readImage("staroff.png", "staroff");
        
        // The four animation frames come from the same image, each shrunk by a bigger factor in
        // readImage; starani1 is the largest and starani4 the smallest.
        readImage("staron.png", "starani1");
        readImage("staron.png", "starani2");
        readImage("staron.png", "starani3");
        readImage("staron.png", "starani4");
        
        
        // Needs staroff already in hmImages. Every star starts unlit, and onCreate lights the
        // restored count later.
        for (int i=0; i<myStars.length; i++)
        {
        	myStars[i] = createMyStarImage("staroff");
        }
        
        // default pen images
        
        for (int i=0; i<40; i++)
        {
        	// Forty pencils, keys pencil0 to pencil39, which the color dialog shows and the stored
        	// color indices refer to.
        	readImage("pencil"+i+".png", "pencil"+i);
        }
		// fonts
		
		readFont("comcom.ttf", "comic");
		readFont("itcblkad.ttf", "zapho");
		readFont("samplefont.ttf", "indigo");
        
        // The display names here are also the stored PROP_ABC values and the spinner items, so
        // renaming one stops saved settings from matching it.
        arrAbc = new AbcLanguage[] 
        {
        	new AbcLanguage("English", "abcdefghijklmnopqrstuvwxyz"),
        	new AbcLanguage("Svenska", "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00c5"),
        	new AbcLanguage("Deutsch", "a\u00e4bcdefghijklmno\u00f6pqrstu\u00fcvwxyz\u00df"),
        	new AbcLanguage("Fran\u00e7aise", "a\u00e0\u00e2bc\u00e7de\u00e9\u00e8\u00ea\u00ebfghi\u00ee\u00efjklmno\u00f4pqrstu\u00f9\u00fb\u00fcvwxy\u00ffz"),
        	new AbcLanguage("\u0420\u0443\u0441\u0441\u043a\u0438\u0439", "\u0430\u0431\u0432\u0433\u0434\u0435\u0451\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f"),
        	new AbcLanguage("Espa\u00f1ol", "abcdefghijklmn\u00f1opqrstuvwxyz"),
        	new AbcLanguage("\u0641\u0627\u0631\u0633\u06cc", "\u062d \u062e \u0647 \u0639 \u063a \u0641 \u0642 \u062b \u0635 \u0636 \u0634 \u0633 \u06cc \u0628 \u0644 \u0627 \u062a \u0646 \u0645 \u0626 \u062f\u0630\u0631\u0632\u0637\u0638 \u0686 \u062c \u06af\u06a9\u067e"),
        	new AbcLanguage("\u0939\u093f\u0902\u0926\u0940", "\u0905\u0906\u0907\u0908\u0909\u090a\u090b\u090f\u0910\u0913\u0914\u0905\u0902\u0905\u0903\u0915\u0916\u0917\u0918\u091e\u091a\u091b\u091c\u091d\u091e\u0925\u0920\u0921\u0922\u0923\u0924\u0925\u0926\u0927\u0928\u092a\u092b\u092c\u092d\u092e\u092f\u0930\u0932\u0935\u0936\u0937\u0938\u0939\u0915\u094d\u0937\u0924\u094d\u0930\u091c\u094d\u091e"),
        	new AbcLanguage("Icelandic", "a\u00e1bd\u00f0e\u00e9fghi\u00edjklmno\u00f3prstu\u00favxy\u00fd\u00fe\u00e6\u00f6"),
        	new AbcLanguage("Hungarian", "A\u00c1BCDE\u00c9FGHI\u00cdJKLMNO\u00d3\u00d6\u0150PQRSTU\u00da\u00dc\u0170VWXYZ"),
        	new AbcLanguage("Dutch", "abcdefghijklmnopqrstuvwxyz"),
        	new AbcLanguage("Greek", "\u0391\u0392\u0393\u0394\u0395\u0396\u0397\u0398\u0399\u039a\u039b\u039c\u039d\u039e\u039f\u03a0\u03a1\u03a3\u03a4\u03a5\u03a6\u03a7\u03a8\u03a9"),
        	new AbcLanguage("Suomen", "ABCDEFGHIJKLMNOPQRSTUVXYZ\u00c5\u00c4\u00d6"),
        	new AbcLanguage("Norwegian", "abcdefghijklmnopqrstuvwxyz\u00c6\u00d8\u00c5"),
        };
		
		mPaint = new Paint();
	    
	    mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 },
	                                        .4f, 6, 3.5f);
	    
	    mBlur = new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL);
	    
        
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        LinearLayout lay = new LinearLayout(this);
	    lay.setLayoutParams(p);
	    lay.setOrientation(LinearLayout.VERTICAL);
        lay.setGravity(Gravity.CENTER);
        
        // here I am creating the buttons on the top of the screen
        
        ibPen = createMyImageButton("bpen");
        ibLetter = createMyImageButton("bletter");
        ibPaper = createMyImageButton("bpaper");
        ibSettings = createMyImageButton("bsettings");
        ibNext = createMyImageButton("bnext");
        
	    // The top bar runs settings, paper, letter, pen and next, followed by the position text
	    // such as 3/15.
	    LinearLayout layB = new LinearLayout(this);
	    LinearLayout.LayoutParams pB = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    layB.setLayoutParams(pB);
        layB.setOrientation(LinearLayout.HORIZONTAL);
        layB.setGravity(Gravity.CENTER_HORIZONTAL);
        layB.setPadding(0, 0, 0, 0);
        layB.addView(ibSettings);
        layB.addView(ibPaper);
        layB.addView(ibLetter);
        layB.addView(ibPen);
        layB.addView(ibNext);
        
        tvStatus = new TextView(this);
        layB.addView(tvStatus);
        
        
        lay.addView(layB);
        
        LinearLayout.LayoutParams pMain = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        // Needs arrAbc and tvStatus, because an empty alphabet is rebuilt next and the status text
        // is written.
        readPropsFromFile();
       
        // An empty vector means no alphabet file was read, so a fresh round starts at the first
        // letter with no stars.
        if (vAlfabet.size() == 0)
        {
        	recalculateAlfabet();
        }
        else
        {
        	tvStatus.setText((iCurrentPositionInAlfabet+1)+"/"+vAlfabet.size());
        }
        
        // The view constructor attaches click handlers to the buttons made above and starts the
        // music chosen in the settings, so it must come after both.
        MyView ohThisIsMyView = new MyView(this);
        ohThisIsMyView.setLayoutParams(pMain);
        lay.addView(ohThisIsMyView);
        
        imView = new ImageView(this);
        
        LinearLayout layS = new LinearLayout(this);
	    LinearLayout.LayoutParams lpStars = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    layS.setLayoutParams(lpStars);
	    layS.setOrientation(LinearLayout.HORIZONTAL);
	    layS.setGravity(Gravity.BOTTOM);
	    layS.setPadding(10, 10, 0, 0);
        
        for (int i=0; i<myStars.length; i++)
        {
            layS.addView(myStars[i]);
            myStars[i].setMinimumHeight(getImage("staroff").getHeight());
            myStars[i].setPadding(0, 0, 10, 0);
        }
        // Relights the stars saved as CURRENT_STARS; the star views were created unlit.
        for (int i=0; i<iCurrentNumberOfStars; i++)
        {
        	myStars[i].setImageBitmap(getImage("staron"));
        }
        
        lay.addView(layS);
        
        setContentView(lay);
		
		// When a track ends the same setting is played again, and with all this moves to the next
		// background alias each time.
		mpBackgroudSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			public void onCompletion(MediaPlayer mp)
			{
				playBackGrounSound(strPropMusic);
			}
		});
	}
	
	/**
	 * Builds a borderless button showing the key's on image and wires BtnOnTouchListener, so the
	 * key needs both its on and off images loaded.
	 */
	public ImageButton createMyImageButton(String strKey)
	{
    	ImageButton ibTmp = new ImageButton(this);
    	// here is the process of creation
        ibTmp.setBackgroundResource(0);
        ibTmp.setImageBitmap(getImage(strKey+"on"));
        ibTmp.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        		 										 LinearLayout.LayoutParams.WRAP_CONTENT));
        new BtnOnTouchListener(ibTmp, strKey);
		return ibTmp;
	}
	public ImageView createMyStarImage(String strKey)
	{
    	ImageView ibTmp = new ImageView(this);
    	// here is the process of creation
        ibTmp.setBackgroundResource(0);
        ibTmp.setImageBitmap(getImage(strKey));
        ibTmp.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        		 										 LinearLayout.LayoutParams.WRAP_CONTENT));
		return ibTmp;
	}
	
	/**
	 * Turns an exception's stack trace into text padded with newlines, for the tvLog view.
	 */
	public String exToString(Exception ex)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		return "\n" + sw.toString() + "\n";
	}
	
	/*
	 * Files readers
	 */
	
	public void readSoundFile(String strFileName, String strKey)
	{
        AssetFileDescriptor asf = null;
		try 
		{
			asf = this.getAssets().openFd("sound/"+strFileName);
		}
		catch (IOException e) 
		{
	        tvLog.append(exToString(e));
		}
		if (asf != null) hmSounds.put(strKey, asf);
	}
	public void readImage(String strFileName, String strKey)
	{
		Bitmap b = null;
		try 
		{
			b = BitmapFactory.decodeStream(this.getAssets().open("imgs/"+strFileName));
			if (strKey.startsWith("starani")) 
			{
				// With iButtonsScale 2 and a 200-pixel image, the frames come out at 100, 83, 55
				// and 40 pixels for starani1 to starani4.
				double dTempScaling = 1;
				if (strKey.startsWith("starani1")) dTempScaling = myScreenSize.iButtonsScale;
				if (strKey.startsWith("starani2")) dTempScaling = myScreenSize.iButtonsScale*1.2;
				if (strKey.startsWith("starani3")) dTempScaling = myScreenSize.iButtonsScale*1.8;
				if (strKey.startsWith("starani4")) dTempScaling = myScreenSize.iButtonsScale*2.5;
				
		        b = Bitmap.createScaledBitmap(b, 
		        							  (int)(b.getWidth()/dTempScaling), 
		        							  (int)(b.getHeight()/dTempScaling),
		        							  false);
			}
			else
			// here we downscale stars by default to next button properties
			if (strKey.startsWith("staro")) 
			{
				// Stars are resized to the bnexton bitmap's size, so bnexton must be read before
				// them.
				Bitmap bTemp = getImage("bnexton");
		        b = Bitmap.createScaledBitmap(b, bTemp.getWidth(), bTemp.getHeight(), false);
			}
			else
			if (strKey.startsWith("pen"))
			{
		        // Integer division: a 120-pixel pencil with iPencilsScale 3 becomes 40 pixels.
		        b = Bitmap.createScaledBitmap(b, 
											  b.getWidth()/myScreenSize.iPencilsScale, 
											  b.getHeight()/myScreenSize.iPencilsScale,
											  false);
			}
			else
			{
		        // Buttons and other images shrink by iButtonsScale; with scale 1 they keep their
		        // size.
		        b = Bitmap.createScaledBitmap(b, 
		        							  b.getWidth()/myScreenSize.iButtonsScale, 
		        							  b.getHeight()/myScreenSize.iButtonsScale,
		        							  false);
			}
		} 
		catch (IOException e) 
		{
		}
		// A failed decode leaves no entry, so getImage returns null for that key.
		if (b != null) hmImages.put(strKey, b);
	}
	/*
	 *  Functions to access values in the hash map
	 */

	public Bitmap getImage(String strKey)
	{
		// Returns null for an unknown key. Callers use the result directly, so every key they ask
		// for must have loaded.
		return (Bitmap)hmImages.get(strKey);
	}
    /*
     * Play sounds
     */
    
    public void playSound(String strKey, MediaPlayer myPplayer)
    {
        // Plays a loaded sound on the given player, and an unknown key does nothing. The
        // descriptor's offset and length select the asset's bytes inside the package file.
        AssetFileDescriptor _asf = (AssetFileDescriptor)(hmSounds.get(strKey));
        if (_asf != null)
        {
        	try 
        	{
				// reset returns the player to idle so setDataSource may be called again. Errors
				// while preparing or starting are only logged.
				myPplayer.reset();
				myPplayer.setDataSource(_asf.getFileDescriptor(), _asf.getStartOffset(), _asf.getLength());
				myPplayer.prepare();
				myPplayer.start();
			} 
        	catch (Exception e) 
			{
				tvLog.append(exToString(e));
				
			}
        }
    }
    /**
     * Uses the shared effects player _mp.
     */
    public void playSound(String strKey)
    {
    	playSound(strKey, _mp);
    }
    
    /*
     * background music
     */
	public void playBackGrounSound(String strKey)
	{
		// none stops the music and all cycles through back0, back1 and back2. funky, spring and
		// something map to back1, back2 and back3, and any other value is used as the key itself.
		if (strKey.equals("none"))
		{
			mpBackgroudSound.stop();
		}
		else
		{
			String strTmpSoundAlias = strKey;
			if (strKey.equals("all")) 
			{
				// The index is advanced before use, so starting from 0 the sequence is back1,
				// back2, back0, back1 and so on.
				this.iCurrentBackgroundSound++;
				if (iCurrentBackgroundSound>2) iCurrentBackgroundSound=0;
				strTmpSoundAlias="back"+iCurrentBackgroundSound;
			}
			else
			{
				if (strKey.equals("funky")) strTmpSoundAlias="back1";
				if (strKey.equals("spring")) strTmpSoundAlias="back2";
				if (strKey.equals("something")) strTmpSoundAlias="back3";
			}
			playSound(strTmpSoundAlias, mpBackgroudSound);
		}
	}
    /* 
     *  routines to work with properties (serialization and deserialization)
     */
    
    public void writePropsToFile()
    {
    	// Copies every persisted field into pSettings and stores it as abcsttngs.props; failures
    	// are only logged.
    	try
    	{
        	pSettings.setProperty("LETTERS_CODE", strLettersColor);
        	pSettings.setProperty("PEN_CODE", strPenColor);
        	pSettings.setProperty("PAPER_CODE", strCanvasColor);
	        
        	// Colors are written as bare hex without a leading #. For example, 0xAA00FF11 becomes
        	// aa00ff11 and 0 becomes 0, which readPropsFromFile widens back to 00000000.
        	pSettings.setProperty("LETTERS_COLOR", Integer.toHexString(iTextColor));
        	pSettings.setProperty("PEN_COLOR", Integer.toHexString(iPenColor));
        	pSettings.setProperty("PAPER_COLOR", Integer.toHexString(iPaperColor));
        	pSettings.setProperty("PROP_ABC", strPropAbc);
        	pSettings.setProperty("PROP_CAPITALS", strPropCapitals);
        	pSettings.setProperty("PROP_FONT", strPropFont);
        	pSettings.setProperty("PROP_DIGITS", strPropDigits);
        	pSettings.setProperty("PROP_RANDOM", strPropRandom);
        	pSettings.setProperty("PROP_MUSIC", strPropMusic);
        	pSettings.setProperty("PROP_TRACKING", strPropTracking);
        	// The lite counter is stored under the key PONY, and readPropsFromFile subtracts one
        	// on every load.
        	pSettings.setProperty("PONY", iLiteCounter+"");
        	pSettings.setProperty("CURRENT_LETTER", iCurrentPositionInAlfabet+"");
        	pSettings.setProperty("CURRENT_STARS", iCurrentNumberOfStars+"");
        	pSettings.setProperty("NO_REMINDER", strPropDontShowReminder);
        	pSettings.setProperty("TRACKING_PIXELS", myScreenSize.iHowManyPixels+"");
	        
	        String strPropFile = "abcsttngs.props";
	        FileOutputStream fOut = this.getApplicationContext().openFileOutput(strPropFile,
	                MODE_WORLD_READABLE);
	        pSettings.save(fOut, null);
	        
	        fOut.close();
    	}
        catch(Exception e)
        {
        	// here I am just not saving the file.
        	
			tvLog.append(exToString(e));
        }
    }
    
    /**
     * Serializes the whole vector with Java object serialization, which readPropsFromFile reads
     * back. Errors are ignored silently.
     */
    public void writeAlphabetToFile()
    {
        try
        {
	        String filename = "abcalpha.byte";
	        
	        FileOutputStream fOut = this.getApplicationContext().openFileOutput(filename,
	                MODE_WORLD_READABLE);
	        
	        ObjectOutputStream oOut = new ObjectOutputStream(fOut);
	        oOut.writeObject(vAlfabet);
	        
	        oOut.close();
	        fOut.close();
        }
        catch(Exception e)
        {
        	// here I am just not saving the file.
        	
        }
    }
    
    /**
     * Loads abcsttngs.props into a fresh Properties, then each field with a default for a missing
     * key, then the serialized alphabet. Each numeric read has its own try, so one bad value
     * leaves only that field at its previous value.
     */
    public void readPropsFromFile()
    {
        try
        {
        	// A new object drops values from any earlier load. If the file is missing, every
        	// getProperty below falls back to its default.
        	pSettings = new Properties();
	        FileInputStream fIn = this.getApplicationContext().openFileInput("abcsttngs.props");
	        pSettings.load(fIn);
	        fIn.close();
        }
        catch (Exception e)
        {
        	tvLog.append(exToString(e));
        	tvLog.append("failed to open file");
        }
        
    	
    	// The defaults are pencil indices: letters 1, pen 34, paper 0.
    	strLettersColor = pSettings.getProperty("LETTERS_CODE", "1");
    	strPenColor = pSettings.getProperty("PEN_CODE", "34");
    	strCanvasColor = pSettings.getProperty("PAPER_CODE", "0");
    	
    	String strTempInt = "";
    	try
    	{
        	strTempInt = pSettings.getProperty("LETTERS_COLOR", "FF000000");
        	// Color.parseColor needs six or eight hex digits, so the single 0 written for a fully
        	// transparent color is widened first. A parse failure leaves the remaining colors at
        	// their previous values.
        	if (strTempInt.equals("0")) strTempInt = "00000000";
        	iTextColor = Color.parseColor("#"+strTempInt);
        	strTempInt = pSettings.getProperty("PEN_COLOR", "AA00FF11");
        	if (strTempInt.equals("0")) strTempInt = "00000000";
        	iPenColor = Color.parseColor("#"+strTempInt);
        	strTempInt = pSettings.getProperty("PAPER_COLOR", "FFFFFFFF");
        	if (strTempInt.equals("0")) strTempInt = "00000000";
        	iPaperColor = Color.parseColor("#"+strTempInt);
    	}
    	catch (Exception e)
    	{
    		tvLog.append("failed to parse colors "+strTempInt);
    		tvLog.append(exToString(e));
    	}
    	
    	strPropAbc = pSettings.getProperty("PROP_ABC", "English");
    	strPropCapitals = pSettings.getProperty("PROP_CAPITALS", "true");
    	strPropFont = pSettings.getProperty("PROP_FONT", "default");
    	strPropDigits = pSettings.getProperty("PROP_DIGITS", "false");
    	strPropRandom = pSettings.getProperty("PROP_RANDOM", "false");
    	strPropMusic = pSettings.getProperty("PROP_MUSIC", "none");
    	strPropTracking = pSettings.getProperty("PROP_TRACKING", "true");
    	strPropDontShowReminder = pSettings.getProperty("NO_REMINDER", "");
    	
    	try
    	{
    		// Every start spends one unit: a first run reads the default 25 and leaves 24.
    		// Confirming a color or the settings spends one more while the counter is above zero.
    		iLiteCounter = Integer.parseInt(pSettings.getProperty("PONY", "25"));
    		iLiteCounter--;
    	}
    	catch (Exception e){}
    	
       	try
    	{
       		iCurrentPositionInAlfabet = Integer.parseInt(pSettings.getProperty("CURRENT_LETTER", "0"));
    	}
    	catch (Exception e){}
       	
       	try
    	{
       		iCurrentNumberOfStars = Integer.parseInt(pSettings.getProperty("CURRENT_STARS", "0"));
    	}
    	catch (Exception e){}
       	
       	try
    	{
       		myScreenSize.iHowManyPixels = Integer.parseInt(pSettings.getProperty("TRACKING_PIXELS", myScreenSize.iHowManyPixels+""));
    	}
    	catch (Exception e){}
    	
    	// here is the code for deserialization
        
        try
        {
	        // A missing or unreadable file leaves the vector as it was (empty on a first run),
	        // which makes onCreate rebuild it.
	        FileInputStream fIn = this.getApplicationContext().openFileInput("abcalpha.byte");
	        
	        ObjectInputStream oIn = new ObjectInputStream(fIn);
	        
	        vAlfabet = (Vector)oIn.readObject();
	        
	        oIn.close();
	        fIn.close();
        
        }
        catch (Exception e)
        {
        }
	}
    
    public void readFont(String strFileName, String strKey)
    {
    	Typeface font = null;
    	
    	try
    	{
        	font = Typeface.createFromAsset(this.getAssets(), "fonts/"+strFileName);
    	}
    	catch (Exception e){}
    	
    	if (font != null) hmFonts.put(strKey, font);
    }
    
    /**
     * The keys are comic, zapho and indigo, the same names the Font spinner offers besides
     * default.
     */
    public Typeface getFont(String strKey)
    {
    	return (Typeface)hmFonts.get(strKey);
    }
 
    /**
     * Called by ColorPickerDialog. onDraw replaces mPaint on every draw, so this color lasts only
     * until the next redraw.
     */
    public void colorChanged(int color)
    {
    	mPaint.setColor(color);
    }
    // simple log output
    
    public TextView tvLog;
    
    /**
     * Rebuilds vAlfabet from the chosen language, digits and capitals settings. It takes 15
     * letters, either in order or drawn at random without repeats, then resets the position,
     * status text and stars.
     */
    public void recalculateAlfabet()
    {
    	try
    	{
    		this.iCurrentPositionInAlfabet = 0;
    		
    		// here is the code to recalculate the Alfabet vector

			HashMap hmOrig;
			hmOrig = new HashMap();
    		
    		vAlfabet = new Vector();
    		
    		// Used as the letter source when no language name matches strPropAbc.
    		String strLettersSelection = "Nolettersselected";
    		for (int k=0; k<this.arrAbc.length; k++)
    		{
    			AbcLanguage _tmp = this.arrAbc[k];
    			if (_tmp.strLanguage.equals(strPropAbc))
    			{
    				strLettersSelection = _tmp.strLetters;
    				break;
    			}
    		}
    		// Digits are added before the case change, which leaves them as they are; English with
    		// capitals gives A to Z followed by 0 to 9.
    		if (strPropDigits.equals("true")) strLettersSelection += "0123456789";
    		if (strPropCapitals.equals("true")) strLettersSelection = strLettersSelection.toUpperCase();
    		else strLettersSelection = strLettersSelection.toLowerCase();
    		char[] chTmp = strLettersSelection.toCharArray();
    		// The map keeps one entry per distinct character, so repeated letters collapse and the
    		// random draw can pick each one only once.
    		for (int j=0; j<chTmp.length; j++)
    			hmOrig.put(""+chTmp[j], ""+chTmp[j]);
    		
    		// here is the logic of randomization
    		
    		Random rndGen = new Random();
    		
    		int iPonyPonyAlphaSize=15;
    		
    		// Exactly 15 entries are taken. An exception while drawing is logged and leaves
    		// whatever letters were added so far.
    		for (int j=0; j<iPonyPonyAlphaSize; j++)
    		{
    			String strTmpLetter;
    			if (strPropRandom.equals("true"))
    			{
    				// The keys are copied to an array each time so a random index can pick one,
    				// and remove takes it out of the pool.
    				Object[] keysArr = hmOrig.keySet().toArray(); 
    				strTmpLetter = (String)hmOrig.remove(keysArr[rndGen.nextInt(keysArr.length)]);
    			}
    			else
    			{
    				// In order mode the first 15 characters are used; English capitals give A to
    				// O.
    				strTmpLetter = ""+chTmp[j];
    			}
    			vAlfabet.add(strTmpLetter);
    		}
    	}
		catch (Exception e)
		{
			tvLog.append(exToString(e));
		}

       	// Runs even after a failure, so the status (for example 1/15) and the cleared stars always
       	// reflect the reset.
       	tvStatus.setText((iCurrentPositionInAlfabet+1)+"/"+vAlfabet.size());
   		for (int i=0; i<this.myStars.length; i++)			
			this.myStars[i].setImageBitmap(getImage("staroff"));
   		this.iCurrentNumberOfStars=0;
    }
    
    /**
     * Drawing surface: shows the current letter, the finger stroke and the animated star, handles
     * touch input, and owns the handlers for every top button and dialog.
     */
    public class MyView extends View 
    {
    	Context cc_c = null;
        private static final float MINP = 0.25f;
        private static final float MAXP = 0.75f;
        /**
         * With zero tolerance the test in touch_move always passes, so every move event extends
         * the path.
         */
        private static final float TOUCH_TOLERANCE = 0;
        
        /**
         * Offscreen canvas over mBitmap; touch_up commits each finished path here.
         */
        private Canvas  mCanvas;
        private Path    mPath;
        private Typeface font;
        
        public ImageButton ibPreviousColor;
        private float mX, mY;
        
        public String strColorSelectedRightNow;
        
        /**
         * Reads ibSettings, ibNext, ibLetter, ibPen and ibPaper from the activity, so they must be
         * created before this view.
         */
        public MyView(Context c) 
        {
            super(c);
            
            cc_c = c;
            playBackGrounSound(strPropMusic);
            
            // here I am programming button ibSettings
            
            ibSettings.setOnClickListener(new OnClickListener()
    		{

    			public void onClick(View v) 
    			{
    				createMySettingsDialog(cc_c);	
    			}
    		});
            
            // next button logic

            ibNext.setOnClickListener(new OnClickListener() 
            {
    			// Judges the current letter, plays a good or bad sound, and then either advances
    			// directly or hands the advance to a star animation.
    			public void onClick(View v) 
    			{
    				// While a star animates, its runnable moves to the next letter, so a press
    				// then is ignored.
    				if (bigStarBitmap != null) return;
    				// A miss needs tracking on and more uncovered letter pixels than the
    				// threshold; with tracking off every press counts as good.
    				if (iCountBlacks>myScreenSize.iHowManyPixels 
    						&& strPropTracking.equals("true")) 
    				{
    					// Alternates bad1 and bad2. The letter is not advanced after a miss.
    					iBadCounter++;
    					if (iBadCounter>2) iBadCounter=1;

    					playSound("bad"+iBadCounter);

    				}
    				else
    				{
    					// Cycles good1 to good9 and wraps back to 1.
    					iGoodCounter++;
    					if (iGoodCounter>9) iGoodCounter=1;
    					
    					playSound("good"+iGoodCounter);
    					
    					
    				}
    				
    				// here there is code for stars
    				// if the last letter is read than five stars should be shown in animation
    				// before the last letter only one star should be shown
    				
    				if (iCountBlacks>myScreenSize.iHowManyPixels && strPropTracking.equals("true")) 
    				{}
    				else
    				{
    					// each star is appended after a certain number of letters
    					// and there are 5 stars altogether
    					boolean bShowAnimatedStar = false;
    					// With 15 letters each star needs 3: stars one to four light after the
    					// 3rd, 6th, 9th and 12th letters, and the 15th gives the fifth. With fewer
    					// than five letters this is 0, and only the last-letter rule lights a
    					// star.
    					int iHowManyLettersPerStar = vAlfabet.size()/5;
    					switch (iCurrentNumberOfStars)
    					{
    						// The first star also clears stars two to five, which may be left lit
    						// from a previous round.
    						case 0: if (iCurrentPositionInAlfabet+1 == iHowManyLettersPerStar)
    								{
    									iCurrentNumberOfStars=1;
    									myStars[iCurrentNumberOfStars-1].setImageBitmap(getImage("staron"));
    									myStars[1].setImageBitmap(getImage("staroff"));
    									myStars[2].setImageBitmap(getImage("staroff"));
    									myStars[3].setImageBitmap(getImage("staroff"));
    									myStars[4].setImageBitmap(getImage("staroff"));
    									bShowAnimatedStar=true;
    								}
    								break;
    						case 1: if (iCurrentPositionInAlfabet+1 == iHowManyLettersPerStar*2)
    								{
    									iCurrentNumberOfStars=2;
    									myStars[iCurrentNumberOfStars-1].setImageBitmap(getImage("staron"));
    									bShowAnimatedStar=true;
    								}
    								break;
    						case 2: if (iCurrentPositionInAlfabet+1 == iHowManyLettersPerStar*3)
    								{
    									iCurrentNumberOfStars=3;
    									myStars[iCurrentNumberOfStars-1].setImageBitmap(getImage("staron"));
    									bShowAnimatedStar=true;
    								}
    								break;
    						case 3: if (iCurrentPositionInAlfabet+1 == iHowManyLettersPerStar*4)
    								{
    									iCurrentNumberOfStars=4;
    									myStars[iCurrentNumberOfStars-1].setImageBitmap(getImage("staron"));
    									bShowAnimatedStar=true;
    								}
    								break;
    					}
    					// here I am adding the last stars
    					if (iCurrentPositionInAlfabet==vAlfabet.size()-1) 
    					{
							// A good press on the last letter always lights the fifth star and
							// then uses the three-blink animation instead of the single one.
							iCurrentNumberOfStars=5;
							myStars[iCurrentNumberOfStars-1].setImageBitmap(getImage("staron"));
							bShowAnimatedStar=true;
    					}
    					// the screen redraw is postponed while the star is animated
    					
    					if (bShowAnimatedStar)
    					{
    						// The animations advance the letter themselves when they finish.
    						// bigStarBitmap stays non-null until then, which blocks further Next
    						// presses.
    						if (iCurrentPositionInAlfabet==vAlfabet.size()-1) blinkWithTheStarThreeTimes();
    						else blinkWithTheStarOnce();
    					}
    					else
    					{
						    // Plain advance without a star: clear any star, start a fresh path,
						    // and wrap to the first letter after the last.
						    bigStarBitmap = null;
					        mPath = new Path();
				        	
					        iCurrentPositionInAlfabet++;
		    		        if (iCurrentPositionInAlfabet>vAlfabet.size()-1) iCurrentPositionInAlfabet=0;
		    		        
					        redrawMe();
    					}
    				}
    				
    			}
    		});
            
            // colors dialog
    		
            ibLetter.setOnClickListener(new OnClickListener()
    		{

    			public void onClick(View v) 
    			{
    				// Letter color: tapping a pencil previews it, OK stores and saves it, and
    				// Cancel restores the stored one.
    				createColorSelectDialog(cc_c, strLettersColor, new IColorCallback() 
    				{
    					
    					public void colorSelect(String strColor) 
    					{
    						redrawWithNewTextColor(strColor);
    					}
    					
    					public void colorConfirm(String strColor) 
    					{
    						// Only a changed choice is applied and written to the settings file.
    						if (!strLettersColor.equals(strColor))
    						{
        						redrawWithNewTextColor(strColor);
        						strLettersColor = strColor;
        						writePropsToFile();
    						}
    					}
    					
    					private void redrawWithNewTextColor(String strColor)
    					{
    						Bitmap bTmp = getImage("pencil"+strColor);
    						// The sample is taken 3 pixels right of center. The OR forces full
    						// opacity, so letter pixels match iTextColor exactly in the tracking
    						// count.
    						iTextColor = 0xFF000000 | bTmp.getPixel(bTmp.getWidth()/2+3, bTmp.getHeight()/2);
    						MyView.this.postInvalidate();
    					}
    					public void cancel() 
    					{
    						redrawWithNewTextColor(strLettersColor);
    					}
    				});
    			}
    		});
            
            // pen dialog
            ibPen.setOnClickListener(new OnClickListener()
    		{

    			public void onClick(View v) 
    			{
					createColorSelectDialog(cc_c, strPenColor, new IColorCallback() 
					{
						public void colorSelect(String strColor) 
						{
    						redrawWithNewPenColor(strColor);
						}
						
						public void colorConfirm(String strColor) 
						{
							if (!strPenColor.equals(strColor))
							{
	    						redrawWithNewPenColor(strColor);
	    						strPenColor = strColor;
	    						writePropsToFile();
							}
						}
						
						private void redrawWithNewPenColor(String strColor)
						{
							Bitmap bTmp = getImage("pencil"+strColor);
    						// Keeps the pencil's RGB but limits alpha to 0xAA, so the stroke is
    						// translucent. For example, an opaque 0xFF336699 becomes 0xAA336699.
    						iPenColor = (0xAAFFFFFF & bTmp.getPixel(bTmp.getWidth()/2, bTmp.getHeight()/2));
							MyView.this.postInvalidate();
						}
						public void cancel() 
						{
							redrawWithNewPenColor(strPenColor);
						}
					});
    			}
    		});
            
            ibPaper.setOnClickListener(new OnClickListener()
    		{
    			public void onClick(View v) 
    			{
    				createColorSelectDialog(cc_c, strCanvasColor, new IColorCallback() 
    				{
    					public void colorSelect(String strColor) 
    					{
    						redrawWithNewPaperColor(strColor);
    					}
    					
    					public void colorConfirm(String strColor) 
    					{
    						if (!strCanvasColor.equals(strColor))
    						{
        						redrawWithNewPaperColor(strColor);
        						strCanvasColor = strColor;
        						
        						writePropsToFile();
    						}
    					}
    					
    					private void redrawWithNewPaperColor(String strColor)
    					{
    						Bitmap bTmp = getImage("pencil"+strColor);
    						// Index 1 gives fully transparent paper and index 0 white; other
    						// indices use the center pixel of the pencil image unchanged.
    						if (strColor.equals("1")) 
    							iPaperColor = 0;
    						else
    							if (strColor.equals("0")) 
    								iPaperColor = 0xFFFFFFFF;
    							else
    								iPaperColor = bTmp.getPixel(bTmp.getWidth()/2, bTmp.getHeight()/2);
    						MyView.this.postInvalidate();
    					}
    					public void cancel() 
    					{
    						redrawWithNewPaperColor(strCanvasColor);
    					}
    				});
    			}
    		});
            
            // The offscreen bitmap spans the whole display, not just the measured view.
            mBitmap = Bitmap.createBitmap(AlfakidsActivity.this.displayWidth, AlfakidsActivity.this.displayHeight,
            		Bitmap.Config.ARGB_8888);
	        mCanvas = new Canvas(mBitmap);
	        mPath = new Path();
	        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
            
        }
        
        /**
         * Shows the smallest frame, then a larger one every 150 ms, and holds the largest for 3 s.
         * It then clears the star and moves to the next letter.
         */
        public void blinkWithTheStarOnce()
        {
			bigStarBitmap = getImage("starani4");
			postInvalidate();
			final Runnable r = new Runnable()
			{
				// Counts down 3, 2, 1 to pick starani3, starani2 and starani1; at 0 the advance
				// step runs.
				int iAnimationStep = 3;
				public void run()
				{
					// Wrapping past the last letter also zeroes the star count for the new round.
					if (iAnimationStep==0)
					{
	    	    				bigStarBitmap = null;
	    				        mPath = new Path();
				        	
	    				        iCurrentPositionInAlfabet++;
		        		        if (iCurrentPositionInAlfabet>vAlfabet.size()-1) 
		        		        {
		        		        	iCurrentPositionInAlfabet=0;
		        		        	iCurrentNumberOfStars=0;
		        		        }
		        		        
	    				        redrawMe();
					}
					else
					{
						bigStarBitmap = getImage("starani"+iAnimationStep);
						postInvalidate();
						iAnimationStep--;
						// The pause after showing starani1 is 3000 ms; all other frames get 150
						// ms.
						int iTmp = 150;
						if (iAnimationStep==0) iTmp = 3000;
						ibNext.postDelayed(this, iTmp);
					}
				}
			};
			ibNext.postDelayed(r, 150);
	        
        }
        
        /**
         * Runs the grow sequence three times, with good2 and a 1-second pause after each pass,
         * then clears the star and advances.
         */
        public void blinkWithTheStarThreeTimes()
        {
			bigStarBitmap = getImage("starani4");
			postInvalidate();
			final Runnable r = new Runnable()
			{
				int iAnimationStep = 3;
				int iNumberOfAnimations = 3;
				public void run()
				{
					// iNumberOfAnimations reaches 0 only after the third pass, which also leaves
					// iAnimationStep at 0.
					if (iAnimationStep==0 && iNumberOfAnimations==0)
					{
	    				bigStarBitmap = null;
				        mPath = new Path();
			        	
				        iCurrentPositionInAlfabet++;
	        		        if (iCurrentPositionInAlfabet>vAlfabet.size()-1) 
	        		        {
	        		        	iCurrentPositionInAlfabet=0;
	        		        	iCurrentNumberOfStars=0;
	        		        }
	        		        
				        redrawMe();
					}
					else
					{
						bigStarBitmap = getImage("starani"+iAnimationStep);
						postInvalidate();
						iAnimationStep--;
						int iTmp = 150;
						
						// Setting the step to 4 makes the next run show starani4 again, which
						// restarts the grow sequence.
						if (iAnimationStep==0) 
						{
							iTmp = 1000;
							iNumberOfAnimations--;
							playSound("good2");
							if (iNumberOfAnimations!=0) iAnimationStep = 4;
						}
						ibNext.postDelayed(this, iTmp);
					}
				}
			};
			ibNext.postDelayed(r, 150);
	        
        }
        
        /**
         * Starts a letter afresh with a new blank offscreen bitmap and path, and updates the
         * status to something like 4/15. iCountBlacks goes back to 999, so under tracking a press
         * without tracing counts as a miss.
         */
        public void redrawMe()
        {
        	iCountBlacks = 999;
            mBitmap = Bitmap.createBitmap(AlfakidsActivity.this.displayWidth, AlfakidsActivity.this.displayHeight,
            		Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
            
            tvStatus.setText((iCurrentPositionInAlfabet+1)+"/"+vAlfabet.size());
            
            mPath = new Path();
            postInvalidate();
        }
        
        @Override
        protected void onMeasure(int widthMeasureSpec,
                int heightMeasureSpec)
        {        
        	// Ignores the measure specs. For example, on an 800-pixel-high display with 60-pixel
        	// stars the view is 560 pixels high.
        	int i = getImage("staroff").getHeight()*4; // 4lines - buttons, stars, status and paint
        	
            setMeasuredDimension(AlfakidsActivity.this.displayWidth, 
					 			 AlfakidsActivity.this.displayHeight-i);

        }
    
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh)
        {
            super.onSizeChanged(w, h, oldw, oldh);
        }
        
        @Override
        protected void onDraw(Canvas canvas) 
        {
        	// Each draw recreates the pen and text paints from the current colors and settings, so
        	// color changes take effect on the next invalidate.
        	canvas.drawColor(iPaperColor);
        	
            mBitmapPaint = new Paint(Paint.DITHER_FLAG);
            mBitmap = Bitmap.createBitmap(AlfakidsActivity.this.displayWidth, AlfakidsActivity.this.displayHeight,
            		Bitmap.Config.ARGB_8888);
            
            // pen parameters
            
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setDither(false);
            mPaint.setColor(iPenColor);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            // Pen width is 70 and text size 300 pixels, each divided by the profile's scale,
            // giving 35 and 150 at scale 2.
            mPaint.setStrokeWidth(70/myScreenSize.iPenScale); // this is hardcode
            
			// font parameters
			
	        int TEXT_SIZE=300/myScreenSize.iFontScale;
	        
        	mBitmapPaint.setTextAlign(Paint.Align.CENTER);
            mBitmapPaint.setTextSize(TEXT_SIZE);
            mBitmapPaint.setTypeface(Typeface.DEFAULT);
	        mBitmapPaint.setColor(iTextColor);
        	
        	// connect abc, font and current position to string to be displayed
        	
        	if (!strPropFont.equals("default"))
        	{
        		// Custom fonts come from hmFonts by the spinner name; default keeps
        		// Typeface.DEFAULT.
        		try
        		{
        			mBitmapPaint.setTypeface(getFont(strPropFont));
        		}
        		catch (Exception e){}
        	}
        	
        	// The letter is centered horizontally with its baseline at half the display height;
        	// both positions use display dimensions, not view dimensions.
        	String strLetterToDisplay = (String)vAlfabet.get(iCurrentPositionInAlfabet);
            canvas.drawText(strLetterToDisplay, AlfakidsActivity.this.displayWidth/2, AlfakidsActivity.this.displayHeight/2,mBitmapPaint);

            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            
            canvas.drawPath(mPath, mPaint);
            
            // the big star
            
            if (bigStarBitmap != null)
            {
            	int iTmp = bigStarBitmap.getWidth()/2;
            	// The star is centered horizontally and raised above the middle by a third of the
            	// text size, which is 50 pixels at text size 150.
            	canvas.drawBitmap(bigStarBitmap, AlfakidsActivity.this.displayWidth/2-iTmp, AlfakidsActivity.this.displayHeight/2-iTmp-TEXT_SIZE/3,mBitmapPaint);
            }
        }
        
        /**
         * Builds a dialog with the 40 pencils in a horizontal scroll, plus OK and Cancel buttons.
         * The preselected pencil is shown full height and the rest with their bottom quarter cut
         * off. Choices flow back through the callback.
         */
        public void createColorSelectDialog(Context c, String sSelected, IColorCallback iCallBack)
        {
        	try
        	{
        	
	        	final Context mContext = c;  
	            
	            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
	            		 										 LinearLayout.LayoutParams.FILL_PARENT);
	            LinearLayout lay = new LinearLayout(mContext);
	    	    lay.setLayoutParams(p);
	    	    lay.setOrientation(LinearLayout.VERTICAL);
	            lay.setGravity(Gravity.CENTER);
	            
	        	LinearLayout layB = new LinearLayout(mContext);
	    	    layB.setLayoutParams(p);
	            layB.setOrientation(LinearLayout.HORIZONTAL);
	            layB.setGravity(Gravity.CENTER_HORIZONTAL);
	            layB.setPadding(0, 0, 0, 0);

	            ImageButton myButton = new ImageButton(mContext);
	        	// here is the process of creation
	            myButton.setBackgroundResource(0);
	            myButton.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
	            		 										 LinearLayout.LayoutParams.WRAP_CONTENT));
	            myButton.setImageBitmap(getImage("bokon"));
	            new BtnOnTouchListener(myButton, "bok");

	            myButton.setOnClickListener(new OnClickListener()
	            {
	    			public void onClick(View v) 
	    			{
	    				colorsDialog.dismiss();
	    				// While lite units remain, OK spends one and confirms the pencil held in
	    				// ibPreviousColor; otherwise it opens the store listing instead of
	    				// confirming.
	    				if (iLiteCounter>0)
	    				{
	    					iLiteCounter--;
	    					iCallBack.colorConfirm(""+ibPreviousColor.getTag());
	    				}
	    				else
	    				{
	    					// the lite counter is used up, so the full version is offered instead
	    					Intent intent = new Intent(Intent.ACTION_VIEW);
	    				    intent.setData(Uri.parse("market://details?id=com.example.lettersapp"));
	    				    startActivity(intent);
	    				}
	    			}
	    		});
	            layB.addView(myButton);
	            
	            ImageButton ibCancel = new ImageButton(mContext);
	        	// here is the process of creation
	            ibCancel.setImageBitmap(getImage("bcancelon"));
	            ibCancel.setBackgroundResource(0);
	            new BtnOnTouchListener(ibCancel, "bcancel");
	            ibCancel.setOnClickListener(new OnClickListener()
	            {
	    			public void onClick(View v) 
	    			{
	    				colorsDialog.dismiss();
	    				iCallBack.cancel();
	    			}
	    		});
	            layB.addView(ibCancel);
	
	            HorizontalScrollView sv = new HorizontalScrollView(c);
	            ViewGroup.LayoutParams svLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	            sv.setLayoutParams(svLp);
	            sv.setScrollbarFadingEnabled(true);
	            sv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
	            
	           lay.addView(sv);
	           lay.addView(layB);
	           
	           LinearLayout lay2 = new LinearLayout(mContext);
	           lay2.setLayoutParams(p);
	           lay2.setOrientation(LinearLayout.HORIZONTAL);
	           lay2.setGravity(0);
	           lay2.setPadding(0, 0, 0, 0);
	           
	           sv.setClipToPadding(true);
	           sv.addView(lay2);
	           
	            
	            for (int i=0; i<40; i++)
	            {
	            	ImageButton mb = new ImageButton(mContext);
	            	mb.setBackgroundResource(0);
	            	Bitmap bScaled = getImage("pencil"+i);
	            	// The stored pencil becomes ibPreviousColor, the one PenOnClickListener
	            	// shrinks later when another pencil is tapped.
	            	if (sSelected.equals(""+i))
	            	{
	            		ibPreviousColor = mb;
	            	}
	            	else
	            	{
	            		// Crops the bottom quarter, so a 120-pixel pencil shows 90 pixels and the
	            		// selected one stands out taller.
	            		bScaled = Bitmap.createBitmap(bScaled, 0, 0, bScaled.getWidth(), bScaled.getHeight()-bScaled.getHeight()/4);
	            	}
	                mb.setImageBitmap(bScaled);
	                mb.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
	                		 										 LinearLayout.LayoutParams.WRAP_CONTENT));
	                mb.setPadding(0,0,0,0);
	            	mb.setTag(i+"");
	            	
	                new PenOnClickListener(mb, iCallBack);
	                lay2.addView(mb);
	            }
	            
	            
	            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	        	// here I am just setting up the final screenlayout
	            builder.setView(lay);
	
	            colorsDialog = builder.create();
	            colorsDialog.show();
        	}
        	catch (Exception e)
        	{
        		tvLog.append(exToString(e));
        	}
        }
        
        /**
         * Moves the selection in the color dialog: shrinks the previously selected pencil, shows
         * the tapped one full height, and previews its color through the callback.
         */
        public class PenOnClickListener implements OnClickListener
        {
        	private ImageButton _ib;
        	private IColorCallback _callback;
        	
        	public PenOnClickListener(ImageButton ib, IColorCallback iCallBack)
        	{
        		_ib = ib;
        		_ib.setOnClickListener(this);
        		_callback = iCallBack;
        	}
        	
			public void onClick(View v) 
			{
            	Bitmap bImg = getImage("pencil"+ibPreviousColor.getTag());
    			Bitmap bCropped = Bitmap.createBitmap(bImg, 0, 0, bImg.getWidth(), bImg.getHeight()-bImg.getHeight()/4);
    			ibPreviousColor.setImageBitmap(bCropped);

            	_ib.setImageBitmap(getImage("pencil"+_ib.getTag()));
                
                ibPreviousColor = _ib;
                
                tvLog.append(_ib.getTag()+" ");
                
                _callback.colorSelect(""+_ib.getTag());
			}
        }
        
        /**
         * Thanks dialog with links and a checkbox. Closing it with the box checked sets
         * NO_REMINDER to 1 and saves, which stops the settings OK handler from showing it again.
         */
        public void createRateThisAppDialog(Context c)
        {
          final Context mContext = c;  
          
          try
  		  {
		      
	            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
			   		 										 LinearLayout.LayoutParams.WRAP_CONTENT);
	            LinearLayout lay = new LinearLayout(mContext);
		        lay.setLayoutParams(p);
		        lay.setOrientation(LinearLayout.VERTICAL);
	            lay.setGravity(Gravity.CENTER);
	
	            LinearLayout layB = new LinearLayout(mContext);
	    	    LinearLayout.LayoutParams bLayP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
	    			  														 LinearLayout.LayoutParams.WRAP_CONTENT);
	            layB.setLayoutParams(bLayP);
	            layB.setOrientation(LinearLayout.HORIZONTAL);
	            layB.setGravity(Gravity.CENTER_HORIZONTAL);
	            
		        ImageButton ibCancel = new ImageButton(mContext);
		        // here is the process of creation
		        ibCancel.setImageBitmap(getImage("bcancelon"));
		        ibCancel.setBackgroundResource(0);
	            ibCancel.setMinimumHeight(AlfakidsActivity.this.getImage("bokon").getHeight());
	            ibCancel.setMinimumWidth(AlfakidsActivity.this.getImage("bokon").getWidth());
		        new BtnOnTouchListener(ibCancel, "bcancel");
	
	            TextView textText = new TextView(mContext);
	            textText.setText(Html.fromHtml(	
"Thank You for using our app!<br><br>" +
"Please find a moment to rate <a href=\"http://market.android.com/details?id=com.example.lettersapp\">Alpha Kids</a> on the market.<br><br>" +
"Or if you have improvement ideas or bug reports, please do not hesitate to give <a href=\"mailto:feedback@mail.example\">feedback</a>." +
"<br><br>Thanks! :)<br><br>"
            ));
	            textText.setMovementMethod(LinkMovementMethod.getInstance());

	            lay.addView(textText);
	            
	            // to disable future reminders

	            LinearLayout lDS = new LinearLayout(mContext);
		        lDS.setLayoutParams(bLayP);
	            TextView myText = new TextView(mContext);
	            myText.setText("Don't show this message ");
		        lDS.addView(myText);
		        
		        final CheckBox cbDS = new CheckBox(mContext);
		        lDS.addView(cbDS);
		        lay.addView(lDS);
	            
	            lay.addView(ibCancel);
	            
	            lay.setPadding(15, 15, 15, 15);
  		        
	            ibCancel.setOnClickListener(new OnClickListener()
	            {
	    			public void onClick(View v) 
	    			{
	    				if (cbDS.isChecked()) 
	    				{
	    					strPropDontShowReminder = "1";
	    					AlfakidsActivity.this.writePropsToFile();
	    				}
	    				rateThisAppDialog.dismiss();
	    			}
	    		});
	            
	            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	        	// here I am just setting up the final screenlayout
	            builder.setView(lay);
	            rateThisAppDialog = builder.create();
	            rateThisAppDialog.show();
	        }
      		catch (Exception e)
  		    {
  			  AlfakidsActivity.this.tvLog.append(exToString(e));
  		    }
        }
        
        /**
         * Builds the settings form from the current values. OK copies the form back into the
         * fields, saves them, rebuilds the alphabet only if the letters changed, and restarts the
         * music; Cancel just closes the form.
         */
        public void createMySettingsDialog(Context c)
        {
          try
  		  {
	    	  final Context mContext = c;
	    	  
	            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
			   		 										 LinearLayout.LayoutParams.FILL_PARENT);
	            
			     ScrollView sv = new ScrollView(mContext);
			      sv.setLayoutParams(p);

		        LinearLayout lay = new LinearLayout(mContext);

			    lay.setLayoutParams(p);
		        lay.setOrientation(LinearLayout.VERTICAL);
			    lay.setGravity(Gravity.CENTER);

		        final TableLayout table = new TableLayout(mContext);
		        TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(
		        															TableLayout.LayoutParams.WRAP_CONTENT,
		        															TableLayout.LayoutParams.WRAP_CONTENT);
		        
		        table.setLayoutParams(tableParams);
		        table.setColumnStretchable(0, true);
		        table.setPadding(25, 15, 25, 15);
		        
		        // here is the logic of rows
		        LinearLayout lAbc = getNewLayout(mContext);
		
		        TextView myText = new TextView(mContext);
		        myText.setText("ABC");
		        lAbc.addView(myText);
		
		        // setting up the spinner
		        
		        int iSpinnerType = android.R.layout.simple_spinner_item;
		        
		        final Spinner spinAbc = new Spinner(mContext);
		        ArrayAdapter<AbcLanguage> arrAdapter = new ArrayAdapter<AbcLanguage>(mContext, iSpinnerType, arrAbc);
		        spinAbc.setAdapter(arrAdapter);
		        lAbc.addView(spinAbc);
		        // Preselects the stored language; with no match the spinner stays on its first
		        // item.
		        for (int i=0; i<arrAbc.length; i++)
		        {
		        	AbcLanguage _tmp = arrAbc[i];
		        	if (_tmp.strLanguage.equals(strPropAbc))
		        	{
		        		spinAbc.setSelection(i);
		        		break;
		        	}
		        }
		        table.addView(lAbc);
		
		        LinearLayout lCapitals = getNewLayout(mContext);
		        TextView myText1 = new TextView(mContext);
		        myText1.setText("Capitals");
		
		        lCapitals.addView(myText1);
		        final CheckBox cbCapitals = new CheckBox(mContext);
		        lCapitals.addView(cbCapitals);
		        table.addView(lCapitals);
		        if (strPropCapitals.equals("true")) cbCapitals.setChecked(true);
		        else cbCapitals.setChecked(false);
		        
		        LinearLayout lFont = getNewLayout(mContext);
		        
		        TextView myText2 = new TextView(mContext);
		        myText2.setText("Font");
		
		        lFont.addView(myText2);
		        final Spinner spinFont = new Spinner(mContext);
		        String[] strArrFont = {"default","comic","zapho","indigo"};
		        
		        ArrayAdapter<String> arrFontAdapter = new ArrayAdapter<String>(mContext, iSpinnerType, strArrFont);
		        spinFont.setAdapter(arrFontAdapter);
		        lFont.addView(spinFont);
		        table.addView(lFont);
		        for (int i=0; i<strArrFont.length; i++)
		        {
		        	if (strArrFont[i].equals(strPropFont))
		        	{
		        		spinFont.setSelection(i);
		        		break;
		        	}
		        }
		        
		        LinearLayout lDigits = getNewLayout(mContext);
		        
		        TextView myText3 = new TextView(mContext);
		        myText3.setText("1,2,3,4...");
		        lDigits.addView(myText3);
		        
		        final CheckBox cbDigits = new CheckBox(mContext);
		        
		        lDigits.addView(cbDigits);
		        table.addView(lDigits);
		        if (strPropDigits.equals("true")) cbDigits.setChecked(true);
		        else cbDigits.setChecked(false);
		        
		        LinearLayout lRandom = getNewLayout(mContext);
		
		        TextView myText4 = new TextView(mContext);
		        myText4.setText("Random");
		        lRandom.addView(myText4);
		        
		        final CheckBox cbRandom = new CheckBox(mContext);
		        lRandom.addView(cbRandom);
		        table.addView(lRandom);
		        if (strPropRandom.equals("true")) cbRandom.setChecked(true);
		        else cbRandom.setChecked(false);
		        
		        LinearLayout lMusic = getNewLayout(mContext);
		        
		        TextView myText5 = new TextView(mContext);
		        myText5.setText("Music");
		        lMusic.addView(myText5);
		        
		        final Spinner spinMusic = new Spinner(mContext);
		        String[] strArrMusic = {"none","funky","spring","something","all"};
		        ArrayAdapter<String> arrMusicAdapter = new ArrayAdapter<String>(mContext, iSpinnerType, strArrMusic);
		        spinMusic.setAdapter(arrMusicAdapter);
		        // The music spinner is disabled, so OK saves whatever item was preselected.
		        spinMusic.setEnabled(false);
		        lMusic.addView(spinMusic);
		        for (int i=0; i<strArrMusic.length; i++)
		        {
		        	if (strArrMusic[i].equals(strPropMusic))
		        	{
		        		spinMusic.setSelection(i);
		        		break;
		        	}
		        }
		        table.addView(lMusic);
		        
		        LinearLayout lTracking = getNewLayout(mContext);
		        
		        TextView myText6 = new TextView(mContext);
		        myText6.setText("Tracking");
		        lTracking.addView(myText6);
		        final CheckBox cbTracking = new CheckBox(mContext);
		        lTracking.addView(cbTracking);
		        table.addView(lTracking);
	 	        
                final SeekBar sBar = new SeekBar(mContext);
                sBar.setMax(100);
                // The bar is the inverse of the threshold: threshold 75 shows progress 25, and
                // moving the bar right lowers how many uncovered pixels are allowed.
                sBar.setProgress(100-myScreenSize.iHowManyPixels);
		        
		        if (strPropTracking.equals("true")) 
		        {
		        	cbTracking.setChecked(true);
		        	sBar.setEnabled(true);
		        }
		        else 
		        {
		        	cbTracking.setChecked(false);
		        	sBar.setEnabled(false);
		        }
		        
		        // tracking percentage
		        
                cbTracking.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
                {
    	             
    	            // The slider can be used only while tracking is checked.
    	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
    	            {
    	            	sBar.setEnabled(isChecked);
    	            }
                });
                
                table.addView(sBar);
                
                lay.addView(table);
		        
	            LinearLayout layButtons = new LinearLayout(mContext);
		        layButtons.setLayoutParams(p);
		        layButtons.setOrientation(LinearLayout.HORIZONTAL);
		        layButtons.setGravity(Gravity.CENTER_HORIZONTAL);
	            layButtons.setPadding(0, 0, 0, 0);
	            
		        ImageButton ibOk = new ImageButton(mContext);
		
		        ibOk.setBackgroundResource(0);
		        ibOk.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
		        		 										 LinearLayout.LayoutParams.WRAP_CONTENT));
		        ibOk.setImageBitmap(getImage("bokon"));
		        
		        new BtnOnTouchListener(ibOk, "bok");
		        
		        ibOk.setOnClickListener(new OnClickListener()
	            {
	    			public void onClick(View v) 
	    			{
	    				settingsDialog.dismiss();
	    				if (iLiteCounter>0)
	    				{
	    					iLiteCounter--;
		    				// say good bye to current values
		    				boolean bAlfaNeedsRecalculating = false;
		    				// Language, capitals, digits and random change the letters, so a
		    				// change to any of them sets the rebuild flag. Font, music and
		    				// tracking affect only drawing or sound.
		    				AbcLanguage _tmp = arrAbc[spinAbc.getSelectedItemPosition()];
		    				if (!strPropAbc.equals(_tmp.strLanguage)) bAlfaNeedsRecalculating=true;
		    				strPropAbc = _tmp.strLanguage;
		    				
		    				String strTttmpValue;
		    				
		    				strTttmpValue = "false";
		    				if (cbCapitals.isChecked()) strTttmpValue = "true";
		    				if (!strPropCapitals.equals(strTttmpValue)) bAlfaNeedsRecalculating = true;
		    				strPropCapitals = strTttmpValue;
		    				
		    				strPropFont = strArrFont[spinFont.getSelectedItemPosition()];
		    				
		    				strTttmpValue = "false";
		    				if (cbDigits.isChecked()) strTttmpValue = "true";
		    				if (!strPropDigits.equals(strTttmpValue)) bAlfaNeedsRecalculating = true;
		    				strPropDigits = strTttmpValue;
		    				
		    				strTttmpValue = "false";
		    				if (cbRandom.isChecked()) strTttmpValue = "true";
		    				if (!strPropRandom.equals(strTttmpValue)) bAlfaNeedsRecalculating = true;
		    				strPropRandom = strTttmpValue;
		    				
		    				strPropMusic = strArrMusic[spinMusic.getSelectedItemPosition()];
		    				strPropTracking = "false";
		    				if (cbTracking.isChecked()) strPropTracking = "true";
		    				// Progress 100 gives threshold 0, so every letter pixel must be
		    				// covered.
		    				myScreenSize.iHowManyPixels = 100-sBar.getProgress();
		    				
		    				writePropsToFile();
		    				// Saving happens before the rebuild, so the stored CURRENT_LETTER and
		    				// stars stay the old ones until the next save.
		    				if (bAlfaNeedsRecalculating) recalculateAlfabet();
		    				
		    				playBackGrounSound(strPropMusic);
	    				}
	    				else
	    				{
	    					// the lite counter is used up, so the full version is offered instead
	    					Intent intent = new Intent(Intent.ACTION_VIEW);
	    				    intent.setData(Uri.parse("market://details?id=com.example.lettersapp"));
	    				    startActivity(intent);
	    				}
		            	MyView.this.postInvalidate();
		            	
		            	// Uses the counter's absolute value: the reminder appears when it is a
		            	// multiple of 7, such as 14, 7, 0 or -7, unless the user turned it off.
		            	int i = iLiteCounter>0 ? iLiteCounter:-iLiteCounter;
		            	i = i%7;
		            	if (i==0 && !strPropDontShowReminder.equals("1")) createRateThisAppDialog(cc_c);
	    			}
	    		});
		        layButtons.addView(ibOk);
		        
		        ImageButton ibCancel = new ImageButton(mContext);
		        ibCancel.setImageBitmap(getImage("bcancelon"));
		        ibCancel.setBackgroundResource(0);
		        new BtnOnTouchListener(ibCancel, "bcancel");
		        ibCancel.setOnClickListener(new OnClickListener()
	            {
	    			public void onClick(View v) 
	    			{
	    				settingsDialog.dismiss();
	   			}
	    		});
	            layButtons.addView(ibCancel);
	            
		        lay.addView(layButtons);
		        
		        LinearLayout lay2 = new LinearLayout(mContext);
		        lay2.setLayoutParams(p);
		        lay2.setOrientation(LinearLayout.HORIZONTAL);
		        lay2.setGravity(0);
		        lay2.setPadding(0, 0, 0, 0);
		
		        sv.addView(lay);
		        
		        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		        
			        // here I am just setting up the final screenlayout
			        builder.setView(sv);
		
			        settingsDialog = builder.create();
			        settingsDialog.show();
			    }
		      		catch (Exception e)
		  		    {
		  			  AlfakidsActivity.this.tvLog.append(exToString(e));
		  		    }
          }
        
        public TextView createTextView(Context mContext, String strText)
        {
            TextView myView = new TextView(mContext);		
            myView.setText(strText);
            return myView;
        }
        
        /**
         * Each settings row is a TableRow, so the labels line up in the stretched first column.
         */
        public TableRow getNewLayout(Context mContext)
        {
	            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						 									 LinearLayout.LayoutParams.WRAP_CONTENT);
	            TableRow myLayout = new TableRow(mContext);
	            myLayout.setLayoutParams(p);
	            return myLayout;
        }

        /**
         * Same as the activity's exToString; calls inside MyView resolve to this one.
         */
        public String exToString(Exception ex)
        {
      		StringWriter sw = new StringWriter();
      		PrintWriter pw = new PrintWriter(sw);
      		ex.printStackTrace(pw);
      		return "\n" + sw.toString() + "\n";
        }
        
        /**
         * Starts a new subpath at the touch point; earlier strokes on this letter stay in mPath.
         */
        private void touch_start(float x, float y) 
        {
            mPath.moveTo(x, y);
            mX = x;
            mY = y;
        }
        private void touch_move(float x, float y) 
        {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) 
            {
            	// Curves toward the midpoint of the last and new points, with the last point as
            	// control, which smooths the stroke. From (10,10) to (30,20) the segment ends at
            	// (20,15).
            	mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
                mX = x;
                mY = y;
            }
        }
        
        /**
         * Finishes the stroke, then measures coverage: it snapshots the view, shrinks it, and
         * counts pixels that are still exactly the letter color.
         */
        private void touch_up() 
        {
            mPath.lineTo(mX, mY);
            // commit the path to our offscreen
            mCanvas.drawPath(mPath, mPaint);

            try
            {
            	setDrawingCacheEnabled(true);
            	
            	Bitmap b = getDrawingCache();
            	
            	// Shrinks by 6 minus iButtonsScale (by 4 at scale 2), which cuts the number of
            	// pixels to count.
            	Bitmap bScaled = Bitmap.createScaledBitmap(b, b.getWidth()/(6-myScreenSize.iButtonsScale), 
            												  b.getHeight()/(6-myScreenSize.iButtonsScale),
            												  false);
            	
            	AlfakidsActivity.this.imView.setImageBitmap(bScaled);
         	
            	// The buffer allots four bytes per pixel, matching a 32-bit bitmap.
            	int iHowManyPixels = bScaled.getHeight()*bScaled.getWidth();
            	ByteBuffer bb = ByteBuffer.allocate(iHowManyPixels*4);
            	bb.order(ByteOrder.nativeOrder());

            	// the first pixel holds the letter color in the buffer's format for the comparison below
            	bScaled.setPixel(0, 0, AlfakidsActivity.this.iTextColor);
            	bScaled.copyPixelsToBuffer(bb);
            	
            	AlfakidsActivity.this.iCountBlacks=0;
            	
            	
            	// Reading back pixel 0 gives the letter color in the buffer's byte layout whatever
            	// the native order, and the loop starts at 1 to skip that sample.
            	int iConvertedTextColor = bb.getInt(0);
            	
            	for (int i=1; i<iHowManyPixels; i++) 
            	{
            		if (bb.getInt(i*4) == iConvertedTextColor) AlfakidsActivity.this.iCountBlacks++;
            	}
            	
            	AlfakidsActivity.this.tvLog.append(bb.capacity()+
        				" "+AlfakidsActivity.this.iCountBlacks+
        				" "+ Integer.toHexString(AlfakidsActivity.this.iTextColor)+
        				" "+ Integer.toHexString(iConvertedTextColor)+
        				"\n");
            	
            	
            	this.setDrawingCacheEnabled(false);
            	
            	// Reaching the threshold presses Next for the child, which plays the good sound
            	// and advances.
            	if (AlfakidsActivity.this.iCountBlacks<=myScreenSize.iHowManyPixels && strPropTracking.equals("true")) ibNext.performClick();
            	
            }
            catch (Exception e)
            {
            	tvLog.append(exToString(e));
            }
        }
        /**
         * Maps down, move and up to the stroke helpers and redraws after each; returning true
         * keeps the rest of the gesture coming to this view.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) 
        {
            float x = event.getX();
            float y = event.getY();
    
            switch (event.getAction()) 
            {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up();
                    invalidate();
                    break;
            }
            return true;
        }
	}
}
