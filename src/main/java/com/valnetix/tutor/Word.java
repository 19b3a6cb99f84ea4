package com.valnetix.tutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A vocabulary word with its meanings. Words of the same type give each other their decoys.
 */
public class Word {

	/**
	 * One question: the word, its choices (the right meaning among decoys) and the index of the
	 * right one.
	 */
	public static class Flash {
		public final Word word;
		public final String[] decoys;
		public final int right_id;

		Flash(Word word, String[] decoys, int right_id) {
			this.word = word;
			this.decoys = decoys;
			this.right_id = right_id;
		}
	}

	/**
	 * As many choices as Tutor has buttons.
	 */
	private static final int MAX_CHOICES = 5;
	private static Map<String, List<Word>> wordsByType;
	private static int nextId;
	private static Random rand;
	static { initStatics(); }

	public int id;
	private final String base, definition, type;
	private final String[] meanings;
	private String troubleDecoy = null;

	public Word(String base, String definition, String type) {
		this.base = base;
		this.definition = definition;
		this.type = type;
		meanings = definition.split(";");
		id = nextId++;
		if (!wordsByType.containsKey(type)) wordsByType.put(type, new ArrayList<Word>());
		wordsByType.get(type).add(this);
	}

	/**
	 * Forgets all words and restarts ids and the seeded random choices.
	 */
	public static void initStatics() {
		wordsByType = new HashMap<String, List<Word>>();
		nextId = 0;
		rand = new Random(0);
	}

	public static boolean inSet(String[] set, String s) {
		for (String e : set) if (e.equals(s)) return true;
		return false;
	}

	public String getBase() { return base; }
	public String getRawBase() { return base; }
	public String getDefStr() { return definition; }
	public String getRawDefStr() { return definition; }
	public String getTypeName() { return type; }

	/**
	 * Keeps a wrong pick, to be offered again when this word next flashes.
	 */
	public void setTroubleDecoy(String decoy) { troubleDecoy = decoy; }

	/**
	 * @return a flash of one meaning among meanings of other words of the same type, the trouble
	 * decoy first; null when no decoy can be found
	 */
	public Flash flash() {
		final List<String> choices = new ArrayList<String>();
		if (troubleDecoy != null) choices.add(troubleDecoy);
		final List<Word> others = new ArrayList<Word>(wordsByType.get(type));
		Collections.shuffle(others, rand);
		for (Word other : others) {
			if (choices.size() == MAX_CHOICES - 1) break;
			final String decoy = other.meanings[rand.nextInt(other.meanings.length)];
			if (!inSet(meanings, decoy) && !choices.contains(decoy)) choices.add(decoy);
		}
		if (choices.isEmpty()) return null;
		final String right = meanings[rand.nextInt(meanings.length)];
		choices.add(right);
		Collections.shuffle(choices, rand);
		return new Flash(this, choices.toArray(new String[0]), choices.indexOf(right));
	}
}
