/*
 * Drives the launched activity through Robolectric and checks what it shows and stores: the status
 * text, the stars, the sounds handed to the media player, the colour and settings dialogs, and the
 * files it saves settings and letter order to. Each test starts the activity through Launch.start,
 * which puts it in the shared field that the instance helpers read. Dialog views are reached by
 * child position, so the helpers rely on the exact layout of each dialog. Posted work runs only
 * when idle advances the main looper, which lets a test look at the state before and after an
 * animation ends.
 */
package com.mivedor.alfakidslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlfakidsActivityTest {

	/**
	 * Set by start and by the restart test; the instance helpers read it, so a test must start the
	 * activity first.
	 */
	AlfakidsActivity activity;

	AlfakidsActivity start() throws Exception {
		// The returned activity has already been created, started, resumed and made visible.
		return activity = Launch.start().get();
	}

	String status() {
		return activity.tvStatus.getText().toString();
	}

	void idle() {
		// Runs the tasks posted to the main looper within the next ten seconds of the paused
		// clock; tests use it to let the star animation finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
	}

	static Properties savedSettings() throws Exception {
		Properties p = new Properties();
		// Reads the private file the activity writes its settings to; this throws if nothing has
		// been saved yet.
		try (FileInputStream in = RuntimeEnvironment.getApplication().openFileInput("abcsttngs.props")) {
			p.load(in);
		}
		return p;
	}

	static void saveSettings(String key, String value) throws Exception {
		Properties p = new Properties();
		// Only this key is written and the file is replaced, so any earlier settings are lost;
		// tests call this before start so the launch reads it.
		p.setProperty(key, value);
		try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("abcsttngs.props", Context.MODE_PRIVATE)) {
			p.store(out, null);
		}
	}

	Bitmap starImage(int i) {
		// Stars are compared by bitmap identity, so a lit star holds the very bitmap getImage
		// returns for "staron".
		return ((BitmapDrawable) activity.myStars[i].getDrawable()).getBitmap();
	}

	/** The settings dialog's rows, then its buttons: the table's children, and OK and Cancel. */
	View settings(int row) {
		ViewGroup lay = (ViewGroup) ((ViewGroup) shadowOf(activity.settingsDialog).getView()).getChildAt(0);
		ViewGroup table = (ViewGroup) lay.getChildAt(0);
		// Indexes past the table fall into the button row: with eight table rows, OK (8) is button
		// child 0 and CANCEL (9) is child 1.
		if (row >= table.getChildCount()) return ((ViewGroup) lay.getChildAt(1)).getChildAt(row - table.getChildCount());
		View v = table.getChildAt(row);
		// A row that is a group gives its second child, the control beside its label; a row that
		// is a single view is returned as it is.
		return v instanceof ViewGroup ? ((ViewGroup) v).getChildAt(1) : v;
	}

	static final int ABC = 0, CAPITALS = 1, FONT = 2, RANDOM = 4, TRACKING = 6, BAR = 7, OK = 8, CANCEL = 9;

	void settingsOk() {
		// Confirms the dialog unchanged; the reminder test shows each such call lowers the counter
		// by one.
		activity.ibSettings.performClick();
		settings(OK).performClick();
	}

	/** Taps pencil n in the open colour dialog, then OK (0) or Cancel (1). */
	void pencil(int n, int button) {
		// Pencils are found by their string tag, so each tag must be unique within the dialog.
		View pencil = activity.colorsDialog.getWindow().getDecorView().findViewWithTag("" + n);
		pencil.performClick();
		// Three parents up from a pencil is the layout whose second child holds the buttons.
		ViewGroup lay = (ViewGroup) pencil.getParent().getParent().getParent();
		((ViewGroup) lay.getChildAt(1)).getChildAt(button).performClick();
	}

	@Test
	public void startsOnTheFirstLetter() throws Exception {
		start();
		assertEquals("A", activity.vAlfabet.get(0));
		assertEquals("1/15", status());
		assertEquals(24, activity.iLiteCounter);
	}

	@Test
	public void tracingTheLetterPressesNext() throws Exception {
		start();
		activity.ibNext.performClick();
		// Tracking starts on, so Next without a traced letter stays on the first letter.
		assertEquals("1/15", status());

		// The drawing view is the second child of the Next button's grandparent.
		View canvas = ((ViewGroup) activity.ibNext.getParent().getParent()).getChildAt(1);
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 20, 0));
		// A single tap covers too little of the letter to count.
		assertEquals("1/15", status());
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 140, 0));
		// Rows 12 px apart sweep x from 100 to 220, reversed to 220 down to 100 on even rows
		// through 320 - x, filling the box from 100,140 to 220,250.
		for (int y = 140; y <= 250; y += 12)
			for (int x = 100; x <= 220; x += 10)
				canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, (y / 12) % 2 == 0 ? 320 - x : x, y, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 250, 0));
		assertEquals("2/15", status());
	}

	@Test
	public void nextPlaysTheNextBadOrGoodSound() throws Exception {
		List<DataSource> played = new ArrayList<>();
		// Logs every source in the order it is set and gives each a duration of 100 with no
		// preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(100, 0);
		});
		start();
		// With tracking on, each press is refused, and the three refusals play bad1, bad2, bad1.
		for (int i = 0; i < 3; i++) activity.ibNext.performClick();
		assertEquals("1/15", status());
		activity.strPropTracking = "false";
		activity.ibNext.performClick();
		activity.ibNext.performClick();
		assertEquals("3/15", status());
		List<DataSource> expected = new ArrayList<>();
		// The two accepted presses with tracking off follow, alternating good1 and good2.
		for (String key : new String[] {"bad1", "bad2", "bad1", "good1", "good2"}) {
			android.content.res.AssetFileDescriptor sound = (android.content.res.AssetFileDescriptor) activity.hmSounds.get(key);
			expected.add(DataSource.toDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getLength()));
		}
		assertEquals(expected, played);
	}

	@Test
	public void starsLightAtEachFifthAndTheSessionWraps() throws Exception {
		start();
		activity.strPropTracking = "false";
		// The third accepted press lights star one and holds the status at 3/15 until its
		// animation ends; fifteen letters give five stars.
		for (int i = 0; i < 3; i++) activity.ibNext.performClick();
		assertEquals(1, activity.iCurrentNumberOfStars);
		assertSame(activity.getImage("staron"), starImage(0));
		assertSame(activity.getImage("staroff"), starImage(1));
		assertEquals("3/15", status());
		// A press while the star still animates moves on no further.
		activity.ibNext.performClick();
		assertEquals("3/15", status());
		// Running the posted task performs the held-back move to 4/15.
		idle();
		assertEquals("4/15", status());

		for (int i = 3; i < 15; i++) {
			activity.ibNext.performClick();
			// The last press is not idled, so the fifth lit star can be checked before the wrap.
			if (i < 14) idle();
		}
		assertEquals(5, activity.iCurrentNumberOfStars);
		assertSame(activity.getImage("staron"), starImage(4));
		idle();
		// After the final animation the round wraps to the first letter and clears the stars.
		assertEquals("1/15", status());
		assertEquals(0, activity.iCurrentNumberOfStars);
	}

	@Test
	public void colourDialogsPreviewConfirmAndCancel() throws Exception {
		start();
		Bitmap pencil5 = activity.getImage("pencil5");
		// The dialog takes a pencil's colour from the centre pixel of its bitmap.
		int colour5 = pencil5.getPixel(pencil5.getWidth() / 2, pencil5.getHeight() / 2);

		activity.ibLetter.performClick();
		pencil(5, 0);
		assertEquals(colour5, activity.iTextColor);
		// OK saves the letter colour as the pencil's tag number.
		assertEquals("5", savedSettings().getProperty("LETTERS_CODE"));

		activity.ibPen.performClick();
		View pencil = activity.colorsDialog.getWindow().getDecorView().findViewWithTag("5");
		pencil.performClick();
		// A tap previews at once: the pen keeps alpha AA over the pencil's RGB.
		assertEquals(0xAA000000 | (colour5 & 0xFFFFFF), activity.iPenColor);
		pencil(5, 1);
		// Cancel restores the pen colour held before the dialog opened.
		assertEquals(0xAA00FF11, activity.iPenColor);
		assertEquals("34", activity.strPenColor);

		activity.ibPaper.performClick();
		pencil(1, 0);
		assertEquals(0, activity.iPaperColor);
		assertEquals("0", savedSettings().getProperty("PAPER_COLOR"));
		// Two confirmed dialogs took the counter from 24 to 22; the cancelled pen dialog left it
		// alone.
		assertEquals(22, activity.iLiteCounter);
	}

	@Test
	public void settingsRebuildTheAlphabetAndSetTheThreshold() throws Exception {
		start();
		activity.strPropTracking = "false";
		activity.ibNext.performClick();
		activity.ibSettings.performClick();
		((Spinner) settings(ABC)).setSelection(2);
		((CheckBox) settings(CAPITALS)).setChecked(false);
		((CheckBox) settings(TRACKING)).setChecked(true);
		((SeekBar) settings(BAR)).setProgress(70);
		settings(OK).performClick();
		assertEquals("Deutsch", activity.strPropAbc);
		assertEquals("\u00e4", activity.vAlfabet.get(1));
		// Applying the settings rebuilds the letters and returns to 1/15 even after a Next.
		assertEquals("1/15", status());
		assertEquals("true", activity.strPropTracking);
		// The bar's 70 becomes a threshold of 30 pixels.
		assertEquals(30, activity.myScreenSize.iHowManyPixels);

		activity.ibSettings.performClick();
		((Spinner) settings(ABC)).setSelection(0);
		((CheckBox) settings(RANDOM)).setChecked(true);
		settings(CANCEL).performClick();
		assertEquals("Deutsch", activity.strPropAbc);
		assertEquals("false", activity.strPropRandom);
		// Cancel keeps the earlier options and does not lower the counter, which stays at 23 after
		// one OK.
		assertEquals(23, activity.iLiteCounter);
	}

	@Test
	public void usedUpCounterOpensTheMarketInsteadOfApplying() throws Exception {
		saveSettings("PONY", "1");
		start();
		// A saved counter of "1" launches as 0.
		assertEquals(0, activity.iLiteCounter);
		activity.ibSettings.performClick();
		((Spinner) settings(ABC)).setSelection(1);
		settings(OK).performClick();
		// The choice is still stored, but the activity opens this market link.
		assertEquals("English", activity.strPropAbc);
		assertEquals("market://details?id=com.example.lettersapp",
				shadowOf(activity).getNextStartedActivity().getData().toString());

		activity.ibLetter.performClick();
		pencil(5, 0);
		// The letter colour code does not change to 5, and the market link opens again.
		assertEquals("1", activity.strLettersColor);
		assertEquals("market://details?id=com.example.lettersapp",
				shadowOf(activity).getNextStartedActivity().getData().toString());

		// An unreadable counter leaves the trial used up.
		saveSettings("PONY", "x");
		// Replaces the field with a new activity that reads the file again.
		start();
		settingsOk();
		assertEquals("market://details?id=com.example.lettersapp",
				shadowOf(activity).getNextStartedActivity().getData().toString());
	}

	@Test
	public void aRestartBringsTheSessionBack() throws Exception {
		// Keeps the controller so the first run can be paused, stopped and destroyed before the
		// second launch.
		ActivityController<AlfakidsActivity> first = Launch.start();
		activity = first.get();
		activity.ibSettings.performClick();
		((CheckBox) settings(RANDOM)).setChecked(true);
		((CheckBox) settings(TRACKING)).setChecked(false);
		((Spinner) settings(FONT)).setSelection(1);
		settings(OK).performClick();
		// Four idled presses pass the third letter, so one star is lit and the status reaches
		// 5/15.
		for (int i = 0; i < 4; i++) {
			activity.ibNext.performClick();
			idle();
		}
		activity.ibPaper.performClick();
		pencil(1, 0);
		List<Object> order = new ArrayList<>(activity.vAlfabet);
		first.pause().stop().destroy();

		start();
		assertEquals(order, new ArrayList<>(activity.vAlfabet));
		assertEquals("5/15", status());
		assertEquals(1, activity.iCurrentNumberOfStars);
		assertSame(activity.getImage("staron"), starImage(0));
		assertEquals(0, activity.iPaperColor);
		assertEquals("true", activity.strPropRandom);
		assertEquals("false", activity.strPropTracking);
		assertEquals("comic", activity.strPropFont);
		// Settings OK took 24 to 23, the paper colour to 22, and the relaunch to 21.
		assertEquals(21, activity.iLiteCounter);

		// An unreadable letter order is built anew from the saved options.
		try (FileOutputStream out = activity.openFileOutput("abcalpha.byte", Context.MODE_PRIVATE)) {
			// A single byte cannot be read back as a letter order.
			out.write(1);
		}
		start();
		String rebuilt = "";
		for (Object letter : activity.vAlfabet) rebuilt += letter;
		// Fifteen capitals, none repeated, in an order other than A to O, since random is still
		// on.
		assertTrue(rebuilt.matches("(?:([A-Z])(?!.*\\1)){15}"));
		assertFalse(rebuilt.equals("ABCDEFGHIJKLMNO"));
		assertEquals("1/15", status());
		assertEquals(0, activity.iCurrentNumberOfStars);
	}

	@Test
	public void reminderOpensAtEachSeventhUnitUntilTurnedOff() throws Exception {
		// The saved 23 falls to 21 after the launch and one OK, and that opens the reminder.
		saveSettings("PONY", "23");
		start();
		settingsOk();
		assertEquals(21, activity.iLiteCounter);
		AlertDialog reminder = activity.rateThisAppDialog;
		assertTrue(reminder.isShowing());
		ViewGroup lay = (ViewGroup) shadowOf(reminder).getView();
		((CheckBox) ((ViewGroup) lay.getChildAt(1)).getChildAt(1)).setChecked(true);
		// The third child of the reminder layout closes it after the box in its second child turns
		// reminders off.
		lay.getChildAt(2).performClick();
		assertFalse(reminder.isShowing());
		assertEquals("1", savedSettings().getProperty("NO_REMINDER"));

		// Seven more OKs reach 14, again a multiple of seven, yet the field still holds the first
		// dialog, so no new reminder was built.
		for (int i = 0; i < 7; i++) settingsOk();
		assertEquals(14, activity.iLiteCounter);
		assertSame(reminder, activity.rateThisAppDialog);
	}
}
