/*
 * Holds one translatable string: its English text, the app's translation, the user's saved
 * translation and the text being edited. modified records whether the edited text differs from the
 * saved one. setSavedString sets both texts and clears modified, while setForeignString recomputes
 * it. validateForeignString clears the edit when a translated item only repeats the app string, or
 * when the edit drops a %1$s the app string has.
 */
package com.solvelin.appsupport.adapter.item;

public class TranslationItem {

	/**
	 * ex: activity_main_1Button
	 */
	public String name;

	public int resourceId;

	/**
	 * string translated by the app
	 */
	public String appForeignString;

	/**
	 * the original english string
	 */
	public String englishString;

	/**
	 * the string the user has saved before
	 */
	public String savedForeignString;

	/**
	 * the string currently being edited
	 */
	public String foreignString;

	public boolean translated;

	public boolean modified;

	public TranslationItem(String name) {
		this.name = name;
	}

	public void setForeignString(String foreignString) {
		this.foreignString = foreignString;
		// foreignString must not be null. While savedForeignString is null, any text counts as
		// modified.
		modified = !foreignString.equals(savedForeignString);
	}

	public void setTranslated(boolean translated) {
		this.translated = translated;
	}

	public void setSavedString(String savedForeignString) {
		this.savedForeignString = savedForeignString;
		this.foreignString = savedForeignString;
		modified = false;
	}

	public boolean isDeleted() {
		// Empty text or text equal to the app's translation counts as deleted; appForeignString
		// must be set.
		return foreignString.length() == 0 || appForeignString.equals(foreignString);
	}

	public void validateForeignString() {
		if (foreignString.equals(appForeignString)) {
			if (translated)
				setForeignString("");
		}
		else
			validateForeignStringNotTranslatableSequences();
	}

	private void validateForeignStringNotTranslatableSequences() {
		// clears the translation if any %1$s of the app string is missing
		String notTranslatable = "%1$s";
		String appRemaining = appForeignString;
		String foreignRemaining = foreignString;
		// Each pass cuts both strings just after their next placeholder (+4 is its length).
		// Example: for app "%1$s of %1$s" and edit "%1$s de", the second pass finds no placeholder
		// in " de" and clears the edit.
		while (appRemaining.contains(notTranslatable)) {
			if (!foreignRemaining.contains(notTranslatable)) {
				setForeignString("");
				break;
			}
			appRemaining = appRemaining.substring(appRemaining.indexOf(notTranslatable) + 4);
			foreignRemaining = foreignRemaining.substring(foreignRemaining.indexOf(notTranslatable) + 4);
		}
	}

	/**
	 * Both texts are lower-cased before matching, so only a lower-case key can match letters.
	 */
	public boolean contains(String key) {
		if (foreignString != null && foreignString.toLowerCase().contains(key))
			return true;
		if (englishString != null && englishString.toLowerCase().contains(key))
			return true;
		return false;
	}
}
