package com.commonsware.cwac.richedit;

/**
 * A kind of formatting that RichEditText can find in and apply to its selection.
 *
 * @param <T> the value the effect is applied with (Boolean for on/off effects)
 */
public abstract class Effect<T> {

	/**
	 * What RichEditText reports to its selection listener.
	 */
	public abstract boolean existsInSelection(RichEditText editor);

	public abstract T valueInSelection(RichEditText editor);

	/**
	 * Applies value to the editor's current selection.
	 */
	public abstract void applyToSelection(RichEditText editor, T value);
}
