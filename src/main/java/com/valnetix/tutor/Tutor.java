/*
 * Runs a vocabulary quiz Activity that shows a word and up to five answer buttons, and adapts how
 * often each word comes back. Words are read from the private file "working_deck" into a
 * ProbabilityTree weighted by importance. That file is first filled from the raw vocabulary
 * resource with a row id added to each line. doFlash draws a random value, shows the leaf found at
 * it, and keeps that value in curVal so the click handler can reward or punish the same spot
 * before the deck is saved again. When a ranges resource loads, each word id maps to a start time
 * and a length in milliseconds within one pronunciation clip; playCurrentWord seeks there and the
 * seek-complete listener plays that length.
 */
package com.valnetix.tutor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valnetix.util.android.DialogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Random;

public class Tutor extends Activity {

	private double curVal;
	private ProbabilityTree<Word> vocabulary = new ProbabilityTree<Word>();
	/**
	 * Holds the five answer buttons, filled in onCreate; doFlash shows only as many as the current
	 * flash has decoys.
	 */
	private final Button choices[] = new Button[5];
	private Word.Flash curFlash = null;
	/**
	 * Set on the first wrong click for the current word, so a later correct click punishes instead
	 * of rewarding; doFlash clears it.
	 */
	private boolean initial_guess_wrong = false;
	/**
	 * Starts at -1 because doFlash increments before display, so the first word shown reads 0.
	 */
	private int flash_count = -1;
	private static final String HEADER = "WORD,TYPE,IMPORTANCE,DEFINITION";
	private static final String HIDE_TEXT = "Hide";
	private static final String SHOW_TEXT = "Show Word";
	/**
	 * The fixed seed gives the same sequence of draws, and so the same order of words for equal
	 * weights, on each launch.
	 */
	private Random rand = new Random(0);
	private MediaPlayer MP = new MediaPlayer();
	/**
	 * One {startMillis, lengthMillis} pair per word id, or null when no range data could be read;
	 * null turns the audio path off.
	 */
	private int[][] soundRanges = null;
	private int curWordID = 0;
	private boolean silentMode = false;

	protected Word getCurrentWord() {
		return curFlash.word;
	}

	/**
	 * Writes each string followed by the platform line separator, so {"a","b"} gives "a",
	 * separator, "b", separator.
	 */
	private static String stringArray2MultilineString(String[] strings) {
		final StringWriter stringWriter = new StringWriter();
		final PrintWriter writer = new PrintWriter(stringWriter);
		for (String s : strings) writer.println(s);
		return stringWriter.toString();
	}

	public static final String BULLET = "	\u2022 ";
	/**
	 * Turns a semicolon list into bulleted HTML lines, so "go;walk" gives "<html>" + BULLET +
	 * "go<br>" + BULLET + "walk</html>".
	 */
	private static Spanned listToSpanned(String list) {
		return Html.fromHtml("<html>" + BULLET + list.replaceAll(";", "<br>" + BULLET) + "</html>");
	}

	protected void doFlash() {
		TextView last_word = (TextView) findViewById(R.id.last_word);
		// Runs before a new word is chosen, so these views show the previous word and its
		// definitions as feedback.
		last_word.setText(curFlash == null ? "" : curFlash.word.getBase() + " = ");

		TextView last_def = (TextView) findViewById(R.id.last_def);
		last_def.setText("	" + (curFlash == null ? "" : curFlash.word.getDefStr()));

		TextView count = (TextView) findViewById(R.id.count);
		count.setText("" + ++flash_count);

		final String defstr = curFlash == null ? "" : curFlash.word.getDefStr();
		if (defstr.contains(";")) { // multiple definitions found in one word
			last_def.setText(listToSpanned(defstr));
		} else { // normal: no lists of definitions
			last_def.setText("	" + defstr);
		}

		initial_guess_wrong = false;
		for (Button b : choices) {
			b.setVisibility(View.INVISIBLE);
			b.setEnabled(true);
		}

		// Redraws up to 1000 times, skipping draws that find no leaf, words whose flash() returns
		// null, and a repeat of the word just shown.
		for (int attempt = 0; attempt < 1000; attempt++) {
			curVal = rand.nextDouble();
			final Word to_flash = vocabulary.findLeafAt(curVal);
			if (to_flash == null) continue;
			final Word.Flash lastFlash = curFlash;
			// curFlash is overwritten before the repeat check, so a rejected draw still changes
			// it.
			curFlash = to_flash.flash();
			if (curFlash == null) {
				System.out.println("Insufficient decoys to flash " + to_flash.getBase());
				continue;
			}
			if (lastFlash != null && lastFlash.word == to_flash) continue;
			Log.e("Tutor", "Flashing " + to_flash.getBase() + getCurrentWord().id);
			TextView target = (TextView) findViewById(R.id.target);
			target.setText(to_flash.getBase());
			// Fills buttons in decoy order; buttons beyond decoys.length stay hidden from the
			// reset loop above.
			for (int id = 0; id < curFlash.decoys.length; ++id) {
				final Button but = choices[id];
				final String choice_text = curFlash.decoys[id];
				but.setText(choice_text);
				but.setVisibility(View.VISIBLE);
			}
			break;
		}

		// Cached so the seek-complete listener reads the current word's range.
		curWordID = getCurrentWord().id;
		playCurrentWord();
	}

	protected void setSilentMode(boolean mode) {
		silentMode = mode;
	}

	protected boolean isSilentMode() { return silentMode; }

	/**
	 * Only starts a seek; the seek-complete listener set in onCreate does the playing. A call made
	 * while audio is still playing is ignored rather than queued.
	 */
	protected void playCurrentWord() {
		if (soundRanges == null || MP.isPlaying() || silentMode) return;
		try {
			// Any failure, such as an id outside the range table, is swallowed so a missing clip
			// never stops the quiz.
			MP.seekTo(soundRanges[curWordID][0]);
		} catch (Throwable t) {
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.about, menu);
        inflater.inflate(R.menu.resetcounter, menu);
        inflater.inflate(R.menu.resetall, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	// Builds the About dialog; the version is added only when the package lookup succeeds.
    	case R.id.item01:
    		String appNameStr = getString(R.string.app_name) + " ";
    		try {
    			appNameStr += "v" + getPackageManager().getPackageInfo(
    					getApplicationContext().getPackageName(), 0).versionName + " ";
			} catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }
			final String html = "<html><b><big>" + appNameStr + "</big>" +
					"<br>\u00a9 2011 by Example Author <br>author.example" + "</b>" +
					"<br><hr width=\"100%\" align=\"center\" size=\"1\"> " +
					"<br>Words to learn are displayed at the top." +
					" Try to select the correct translation from the buttons below. The system adapts" +
					" to your progress by repeating correct selections less frequently and incorrect" +
					" selections more frequently." +
					" Try to move quickly. If unsure, don't try to puzzle it out. Just touch the first translation" +
					" that seems correct. Aim for 100 words or per session but do not spend more" + 
					" than 5 or 10 minutes per session." +
					" <br><br>The last word and its translation display below the buttons. Some words may" +
					" have multiple definitions you must learn. Only one correct definition is shown in" +
					" the buttons but all are displayed afterwards." +
					"<br><br>Send all questions and comments to" +
					" <a href=\"mailto:feedback@author.example\">feedback@author.example</a></html>";
			DialogUtils.showHTMLDialog(Tutor.this, html);
    		break;
    	case R.id.start_over: reset(); break;
    	// Resets only the displayed count; word weights and the deck file are untouched.
    	case R.id.reset_counter:
    		TextView count = (TextView) findViewById(R.id.count);
    		count.setText("" + (flash_count = 0));
    		break;
    	}
        return true;
    }

    /**
     * Clears Word's static state, then rebuilds the deck from the raw resource, dropping all
     * learned weights.
     */
    private void reset() {
    	Word.initStatics();
    	initVocabulary(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        final Button savebutt = (Button) findViewById(R.id.save);
        savebutt.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				try {
					saveWorkingDeck();
				} catch (IOException e) {e.printStackTrace();}
			}
        });
        // The save button is hidden because each correct answer already saves the deck.
        savebutt.setVisibility(View.INVISIBLE);
        final RadioButton reset = (RadioButton) findViewById(R.id.reset);
        // A long press is needed to reset, and the radio button is unchecked again afterwards.
        reset.setOnLongClickListener(new View.OnLongClickListener() {
			@Override public boolean onLongClick(View v) {
				reset();
				reset.setChecked(false);
				return true;
			}
		});

        // set all choice buttons to listen for and respond to touch events
        for (int i = 0; i < choices.length; ++i) {
        	// Assumes R.id.choice0 through choice4 are consecutive ids; the click handler relies
        	// on that to turn a view id back into an index.
        	choices[i] = (Button)findViewById(R.id.choice0 + i);
        	choices[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	v.clearFocus();
                	final int clicked = v.getId() - choices[0].getId();
                	if(curFlash == null) return;
                	if(clicked == curFlash.right_id) { // if correct choice
                		final ProbabilityTree.FlashAction action =
                			initial_guess_wrong ? ProbabilityTree.FlashAction.PUNISH_ACTION
                			: ProbabilityTree.FlashAction.REWARD_ACTION;
                		// curVal is the value that picked this word, so the weight change lands on
                		// the same leaf.
                		vocabulary.adjustTreeWeights(curVal, action);
                		// The next word is drawn before the save, so the saved weights include
                		// this answer.
                		doFlash();
                		Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                    	vibrator.vibrate(30); // millis  
                    	try {
							saveWorkingDeck();
						} catch (IOException e) {e.printStackTrace();}
                	} else { // if the wrong button was pushed
                		if(!initial_guess_wrong) {
                			initial_guess_wrong = true;
                			// Only the first wrong choice for a word is recorded as its trouble
                			// decoy; later misses just disable buttons.
                			curFlash.word.setTroubleDecoy(curFlash.decoys[clicked]);
                		}
                		choices[clicked].setEnabled(false);
                		choices[curFlash.right_id].requestFocusFromTouch();
                	}
                }
        	});
        }
        // Loads the deck and shows the first word before the audio set-up below, so a word is
        // already on screen if audio fails.
        initVocabulary(false);

		final View.OnClickListener sayIt = new View.OnClickListener() {
			@Override public void onClick(View v) { playCurrentWord(); }};

		final TextView target = (TextView) findViewById(R.id.target);
		target.setOnClickListener(sayIt);
        soundRanges = readRanges();
        if (soundRanges != null) {

        	// Make the show/hide/speak UI visible and functional.
        	final Button hideButt = (Button) findViewById(R.id.hideshow);
        	hideButt.setVisibility(View.VISIBLE);
        	hideButt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
        			// The button's own text is the state: "Hide" means the word is now visible and
        			// should be hidden.
        			final boolean hide = hideButt.getText().equals(HIDE_TEXT);
        			findViewById(R.id.target).setVisibility(hide ? View.GONE : View.VISIBLE);
					hideButt.setText(hide ? SHOW_TEXT : HIDE_TEXT);
				}
			});
        	final ImageButton speakButt = (ImageButton) findViewById(R.id.speak);
			speakButt.setOnClickListener(sayIt);
			speakButt.setVisibility(View.VISIBLE);

			AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.pronounciations);
			try {
				setVolumeControlStream(AudioManager.STREAM_MUSIC);
				MP.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				MP.setLooping(false);
				MP.prepare();
				// The short start, 60 ms sleep and pause leave the player prepared and paused, so
				// the listener's later start() resumes from each seek point.
				MP.start();
				Thread.sleep(60);
				MP.pause();
				MP.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						return false;
					}
				});
		    	MP.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(MediaPlayer mp) {
						// Play from the seek point for the current word's duration, then pause.
						final int length = soundRanges[curWordID][1];
						// Timing runs on a separate thread so the sleep does not block the UI
						// thread.
						new Thread() {
							public void run() {
								MP.start();
								try { Thread.sleep(length); }
								catch (InterruptedException e) {}
								MP.pause();
							}
						}.start();
					}
				});
			} catch (Throwable t) {
			}
        }
    }

    private void initWorkingDeck() throws IOException {
    	InputStream is = null;
    	try {
    		// The file is deleted just before it is opened, so the copy below runs whenever the
    		// open fails.
    		getApplicationContext().deleteFile("working_deck");
			is = getApplicationContext().openFileInput("working_deck");
		} catch (FileNotFoundException ex) { /* ok */ }
    	if(is == null) { // working deck has not been copied yet
	        final InputStream ds = getResources().openRawResource(R.raw.vocabulary);
	        final BufferedReader reader = new BufferedReader(new InputStreamReader(ds, "UTF-8"));
	    	final FileOutputStream fos = getApplicationContext().openFileOutput("working_deck",
	    			Context.MODE_PRIVATE);
	        final BufferedWriter writer =
	        	new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
			// The header is copied as is; each data line is trimmed and gets ",id" appended, where
			// id counts data lines from 0.
			writer.write(reader.readLine() + System.getProperty("line.separator")); // copy header
        	String line = reader.readLine();
        	for (int id = 0; line != null; id++) { // for each line of input data
        		line = line.trim();
				writer.write(line + "," + id);
				writer.write(System.getProperty("line.separator"));
				line = reader.readLine();
        	}
        	writer.close();
        	reader.close();
    	}
    }

    private void saveWorkingDeck() throws IOException {
		// Rewrites the whole file from the tree rather than updating single lines.
		getApplicationContext().deleteFile("working_deck");
    	final FileOutputStream fos = getApplicationContext().openFileOutput("working_deck",
    			Context.MODE_PRIVATE);
        final BufferedWriter writer =
        	new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
        writer.write(HEADER + System.getProperty("line.separator"));
        // A one-element array lets the visitor set the flag. After the first write failure, the
        // remaining words are skipped and an IOException is thrown once the writer is closed.
        final boolean[] failed = new boolean[1];
        vocabulary.walk(new ProbabilityTree.Visitor<Word>(){
			@Override public void visit(Word word, double importance) {
				// Stored as a natural log and turned back with Math.exp on load; an importance of
				// 1.0 is written as 0.0.
				final double logimp = Math.log(importance);
				try {
					if(failed[0]) return; // if a write already failed
					writer.write(word.getRawBase());
					writer.write(","); writer.write(word.getTypeName());
					writer.write(","); writer.write(Double.toString(logimp));
					writer.write(",");
					writer.write(word.getRawDefStr());
					writer.write(",");
					writer.write("" + word.id);
					writer.write(System.getProperty("line.separator"));
				} catch (IOException e) {
					failed[0] = true;
				}
			}});
        writer.close();
        // The writer is closed first so partial output is flushed before the failure is reported.
        if(failed[0]) throw new IOException("working_deck was not fully written");
    }

    private void initVocabulary(boolean fromScratch) {
    	// Clears all per-session state so a reload or reset starts a fresh count and has no
    	// previous word.
    	vocabulary = new ProbabilityTree<Word>();
    	curFlash = null;
    	initial_guess_wrong = false;
    	flash_count = -1;
        try {
        	if(fromScratch || !Word.inSet(getApplicationContext().fileList(), "working_deck"))
        		initWorkingDeck();
        	final InputStream is = getApplicationContext().openFileInput("working_deck");
        	final BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
	        String line = reader.readLine();
	        assert HEADER.equalsIgnoreCase(line);
	        line = reader.readLine();
	        // Reading stops at end of file or at the first empty line.
	        while (line != null && line.length() > 0) {
	        	String tocs[] = line.split(",");
	        	// Lines need four fields, or five with a trailing id; any other count stops
	        	// loading, and the method returns without calling doFlash.
	        	if(4 > tocs.length || tocs.length > 5) {
	        		Log.e("Tutor", "bad data for line: " + line);
	        		reader.close();
	        		return;
	        	}
	        	final String base = tocs[0];
	        	final String type = tocs[1];
	        	final double logimp = Double.parseDouble(tocs[2]);
	        	final String definition = tocs[3];
	        	final double impexp = Math.exp(logimp);
	        	Word word = new Word(base, definition, type);
	        	// Without a fifth field the id stays whatever Word's constructor set.
	        	if(tocs.length == 5)
	        		word.id = Integer.parseInt(tocs[4]);
	            vocabulary.addLeaf(word, impexp);
	            line = reader.readLine();
	        }
	        reader.close();
            doFlash();
        } catch (Throwable e) { e.printStackTrace(); }
    }

	/**
	 * Each row holds start and end seconds separated by a tab; "1.25\t2.0" becomes {1250, 750},
	 * the length being end minus start in milliseconds.
	 */
	protected int[][] readRanges() {
		int[][] ret = null;
		try {
			final InputStream is = getResources().openRawResource(R.raw.ranges);
			final byte[] bytes = new byte[is.available()];
			is.read(bytes);
			is.close();
			final String s = new String(bytes);
	        final BufferedReader br = new BufferedReader(new StringReader(s));

	        ArrayList<int[]> al = new ArrayList<int[]>();
	        String row = br.readLine();
        	// An empty resource returns null, which disables the audio UI in onCreate.
        	if(row == null)
        		return null;
	        // Stops at the first empty row, so row i matches word id i only while rows follow the
	        // vocabulary order.
	        while (row != null && row.length() != 0) {
	        	String[] toks = row.split("\t");
	        	final int start = Math.round(1000 * Float.valueOf(toks[0]));
	        	final int length = Math.round(1000 * Float.valueOf(toks[1])) - start;
	        	al.add(new int[] { start, length });
	        	row = br.readLine();
	        }
			int got = al.size();
			int[][] ranges = new int[got][2];
	        for(int i=0; i<got; ++i) {
	        	int[] pair = al.get(i);
	        	ranges[i][0] = pair[0];
	        	ranges[i][1] = pair[1];
	        }
	        ret = ranges;
		} catch (Throwable t) { Log.e("", "test", t); }
		return ret;
	}


	/**
	 * Offline helper on ordinary files: pairs each ranges row with the next vocabulary row and
	 * swaps the third tab field for the word.
	 */
	public static void mergeNamesIntoRangeData(String vocab_fname,
			String ranges_fname, String out_fname) throws IOException {
		final BufferedReader ranges = new BufferedReader(
				new InputStreamReader(new FileInputStream(
						new File(ranges_fname)), "UTF-8"));
		final BufferedReader vocab = new BufferedReader(
				new InputStreamReader(new FileInputStream(
						new File(vocab_fname)), "UTF-8"));
		final BufferedWriter new_ranges = new BufferedWriter(
				new OutputStreamWriter(new FileOutputStream(out_fname), "UTF-8"));
		vocab.readLine(); // skip header
		for (String in = ranges.readLine(); in != null && in.length() > 0; in = ranges.readLine()) {
			// Assumes the vocabulary has at least as many data rows as ranges rows and each ranges
			// row has three or more fields.
			String[] vtoks = vocab.readLine().split(",");
			String[] itoks = in.split("\t");
			itoks[2] = vtoks[0];
			for (int i = 0; i < itoks.length; ++i) {
				// Every field, the last one included, is followed by a tab before the line
				// separator.
				new_ranges.write(itoks[i] + "\t");
			}
			new_ranges.write(System.getProperty("line.separator"));
		}
		new_ranges.flush();
		new_ranges.close();
		ranges.close();
		vocab.close();
	}
}
