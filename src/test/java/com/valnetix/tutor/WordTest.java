/*
 * Registers three nouns and a verb after resetting Word's statics, then checks that flashes draw
 * decoys only from words of the same type, that a stored trouble decoy returns, and that a word
 * alone in its type gets no flash.
 */
package com.valnetix.tutor;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class WordTest {
	private Word tiempo;

	@Before public void words() {
		Word.initStatics();
		tiempo = new Word("tiempo", "time;weather", "noun");
		new Word("casa", "house", "noun");
		new Word("perro", "dog", "noun");
		new Word("comer", "to eat", "verb");
	}

	@Test public void decoysAreOtherMeaningsOfTheSameType() {
		final Word.Flash flash = tiempo.flash();
		final List<String> decoys = Arrays.asList(flash.decoys);
		// Among the nouns, tiempo's own meanings are skipped, so the choices are house, dog and
		// one of time or weather.
		assertEquals(3, decoys.size());
		assertTrue(decoys.containsAll(Arrays.asList("house", "dog")));
		assertTrue(Word.inSet(new String[] { "time", "weather" }, flash.decoys[flash.right_id]));
	}

	@Test public void troubleDecoyIsOfferedAgain() {
		tiempo.setTroubleDecoy("to eat");
		// "to eat" belongs to a verb, so it can only appear here as the trouble decoy.
		assertTrue(Arrays.asList(tiempo.flash().decoys).contains("to eat"));
	}

	@Test public void aWordAloneInItsTypeHasNoFlash() {
		// The only adjective's sole meaning is in its own set, so no choice is added and flash
		// returns null.
		assertNull(new Word("rojo", "red", "adjective").flash());
	}
}
