/*
 * Drives the Tutor activity under Robolectric. Each test starts from reset Word statics, a
 * registered audio file for the player shadow, and a captured MediaPlayer. The helpers read the
 * raw vocabulary and the saved working_deck file. They pick a right or wrong choice button by
 * checking its text against the meanings of the target word. The tests click buttons and menu
 * items, then check the counter, the saved weights, the about dialog, playback and the hidden
 * word.
 */
package com.valnetix.tutor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TutorTest {
	private Tutor tutor;
	private MediaPlayer player;

	@Before public void launch() throws Exception {
		// Word keeps its registry, id counter and seeded random in statics. Resetting them makes
		// each launch, including the relaunch in the first test, draw the same sequence.
		Word.initStatics(); // as in a new process
		// The device's part: it finds the audio, 18.23 s long, only in the pronunciations' slice
		// of the package file.
		final AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getResources()
				.openRawResourceFd(R.raw.pronounciations);
		// The transform builds data source keys from the offset alone, so any descriptor opened at
		// the slice's start offset matches the media info registered below.
		DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(),
				afd.getStartOffset(), afd.getLength()), new ShadowMediaPlayer.MediaInfo(18230, 0));
		afd.close();
		// Keeps the most recently created player so the speak test can read its position and
		// state.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
		// setup() runs the activity through create, start and resume, so the first word is already
		// flashed.
		tutor = Robolectric.buildActivity(Tutor.class).setup().get();
	}

	private String text(int id) { return ((TextView) tutor.findViewById(id)).getText().toString(); }

	private static List<String[]> rows(InputStream is, String split) throws Exception {
		final List<String[]> rows = new ArrayList<String[]>();
		final BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		for (String line = reader.readLine(); line != null; line = reader.readLine())
			rows.add(line.split(split));
		return rows;
	}

	/** The raw vocabulary's data lines. */
	private List<String[]> vocabulary() throws Exception {
		final List<String[]> rows = rows(tutor.getResources().openRawResource(R.raw.vocabulary), ",");
		// The first row is the header.
		return rows.subList(1, rows.size());
	}

	/** Each word of the saved deck with its log weight. */
	private Map<String, Double> savedWeights() throws Exception {
		final List<String[]> rows = rows(tutor.openFileInput("working_deck"), ",");
		// Column 2 (IMPORTANCE) holds each word's log weight.
		assertEquals("WORD,TYPE,IMPORTANCE,DEFINITION", String.join(",", rows.get(0)));
		final Map<String, Double> weights = new HashMap<String, Double>();
		for (String[] row : rows.subList(1, rows.size())) weights.put(row[0], Double.valueOf(row[2]));
		return weights;
	}

	private Button choice(boolean right) throws Exception {
		String definition = null;
		// The target must appear in the vocabulary; otherwise definition stays null and the split
		// below throws.
		for (String[] word : vocabulary()) if (word[0].equals(text(R.id.target))) definition = word[3];
		// This loop relies on the five choice ids being consecutive. It takes only visible,
		// enabled buttons, so a wrong pick that was already disabled is never returned; it gives
		// null when nothing matches.
		for (int i = 0; i < 5; i++) {
			final Button b = (Button) tutor.findViewById(R.id.choice0 + i);
			if (b.getVisibility() == View.VISIBLE && b.isEnabled()
					&& right == Word.inSet(definition.split(";"), b.getText().toString())) return b;
		}
		return null;
	}

	/** Answers right and returns the word answered. */
	private String answerRight() throws Exception {
		// The word is read before the click because a right answer moves on to another word.
		final String word = text(R.id.target);
		choice(true).performClick();
		return word;
	}

	@Test public void launchFlashesAWordWithItsTranslation() throws Exception {
		assertNotNull(choice(true));
		assertNotNull(choice(false));
		assertEquals("0", text(R.id.count));
		final String first = text(R.id.target);
		// A second launch resets the statics and builds a new activity, so the same first word
		// shows that the draw is repeatable.
		launch();
		assertEquals(first, text(R.id.target)); // the seed is fixed
	}

	@Test public void rightAnswerRewardsFlashesNextAndSavesEveryWord() throws Exception {
		final String word = answerRight();
		assertNotEquals(word, text(R.id.target));
		assertEquals(word + " = ", text(R.id.last_word));
		assertEquals("1", text(R.id.count));
		assertEquals(30, shadowOf(tutor.getSystemService(Vibrator.class)).getMilliseconds());
		final Map<String, Double> weights = savedWeights();
		assertEquals(vocabulary().size(), weights.size());
		assertTrue(weights.containsKey(vocabulary().get(0)[0]));
		// Saved as a log weight, the rewarded word falls below zero while every unasked word stays
		// at exactly 0.
		assertTrue(weights.get(word) < 0);
		weights.remove(word);
		for (double w : weights.values()) assertEquals(0, w, 0);
	}

	@Test public void aDefinitionWithMeaningsShowsABulletEach() throws Exception {
		// Answers up to 100 words until tiempo is the target, then answers tiempo itself so it
		// becomes the last word shown.
		for (int i = 0; i < 100 && !text(R.id.target).equals("tiempo"); i++) answerRight();
		answerRight();
		assertEquals("\t\u2022 time\n\t\u2022 weather", text(R.id.last_def));
	}

	@Test public void wrongAnswerDisablesItAndPunishes() throws Exception {
		final String word = text(R.id.target);
		final Button wrong = choice(false);
		// The wrong pick disables its button, and the word is punished once it is finally
		// answered, so its saved weight rises above zero.
		wrong.performClick();
		assertFalse(wrong.isEnabled());
		answerRight();
		assertTrue(savedWeights().get(word) > 0);
	}

	@Test public void nextLaunchLoadsTheSavedWeights() throws Exception {
		final String word = answerRight();
		tutor = Robolectric.buildActivity(Tutor.class).setup().get();
		// The second activity has not answered anything. A negative weight in the file it writes
		// therefore shows it loaded the first activity's saved weights.
		tutor.deleteFile("working_deck"); // so that only the save button's handler writes it
		tutor.findViewById(R.id.save).performClick();
		assertTrue(savedWeights().get(word) < 0);
	}

	@Test public void startOverForgetsWeightsAndCount() throws Exception {
		// Both ways of starting over run in turn on the same activity, each after a fresh right
		// answer. Saving afterwards must show every weight back at 0.
		for (Runnable startOver : new Runnable[] {
				() -> shadowOf(tutor).clickMenuItem(R.id.start_over),
				() -> tutor.findViewById(R.id.reset).performLongClick() }) {
			answerRight();
			startOver.run();
			assertEquals("0", text(R.id.count));
			tutor.findViewById(R.id.save).performClick();
			for (double w : savedWeights().values()) assertEquals(0, w, 0);
		}
	}

	@Test public void resetCounter() throws Exception {
		answerRight();
		// Resetting the counter clears the count but the next right answer still counts, giving 1.
		shadowOf(tutor).clickMenuItem(R.id.reset_counter);
		assertEquals("0", text(R.id.count));
		answerRight();
		assertEquals("1", text(R.id.count));
	}

	@Test public void aboutShowsNameAndVersion() {
		// Filling a RoboMenu through onCreateOptionsMenu lets the test select item01 directly and
		// then read the dialog it opens.
		final Menu menu = new RoboMenu(tutor);
		tutor.onCreateOptionsMenu(menu);
		tutor.onOptionsItemSelected(menu.findItem(R.id.item01));
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		final TextView message = (TextView) dialog.findViewById(android.R.id.message);
		assertTrue(message.getText().toString().startsWith("Vocabulary Tutor v1.0"));
	}

	@Test public void speakPlaysTheWordsSliceAndHideShowTogglesIt() throws Exception {
		String start = null;
		// Rows of the ranges file are tab-separated: start second, end second and word.
		for (String[] row : rows(tutor.getResources().openRawResource(R.raw.ranges), "\t"))
			if (row[2].equals(text(R.id.target))) start = row[0];
		tutor.findViewById(R.id.speak).performClick();
		// Idling the main looper runs the posted callbacks, so the seek has happened before the
		// position is read.
		shadowOf(Looper.getMainLooper()).idle();
		// A start of 1.5 s, for example, must give position 1500 ms.
		assertEquals(Math.round(1000 * Float.valueOf(start)), player.getCurrentPosition());
		// Waits at most 200 × 5 ms = 1 s for playback to begin.
		for (int i = 0; i < 200 && !player.isPlaying(); i++) Thread.sleep(5);
		assertTrue(player.isPlaying());

		final Button hideshow = (Button) tutor.findViewById(R.id.hideshow);
		hideshow.performClick();
		assertEquals(View.GONE, tutor.findViewById(R.id.target).getVisibility());
		assertEquals("Show Word", hideshow.getText().toString());
		hideshow.performClick();
		assertEquals(View.VISIBLE, tutor.findViewById(R.id.target).getVisibility());
	}

	@Test public void mergeNamesIntoRangeData() throws Exception {
		final File dir = Files.createTempDirectory("merge").toFile();
		final File vocab = new File(dir, "vocab"), ranges = new File(dir, "ranges"), out = new File(dir, "out");
		Files.write(vocab.toPath(), Arrays.asList("WORD,TYPE,IMPORTANCE,DEFINITION", "uno,n,0,one", "dos,n,0,two"));
		// The names in these range rows are placeholders. The merge must replace them, in order,
		// with the vocabulary's words, skipping its header.
		Files.write(ranges.toPath(), Arrays.asList("0\t1\t-", "1.5\t2\t-"));
		Tutor.mergeNamesIntoRangeData(vocab.getPath(), ranges.getPath(), out.getPath());
		final List<String> lines = Files.readAllLines(out.toPath());
		assertEquals("uno", lines.get(0).split("\t")[2]);
		assertEquals("dos", lines.get(1).split("\t")[2]);
	}
}
