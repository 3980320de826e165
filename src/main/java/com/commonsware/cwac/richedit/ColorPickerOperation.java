package com.commonsware.cwac.richedit;

/**
 * This class is used to represent an operation relating
 * to a color picker. Create a subclass to perform
 * different actions on a given color.
 */
public class ColorPickerOperation {
	
	/**
	 * Stays false until setColor runs, so getColor's 0 is meaningful only when hasColor() is true.
	 */
	private boolean hasColor = false;
	private int color = 0;
	private RichEditText editor = null;
	private AbstractColorEffect effect = null;
	
	/**
	 * Create a ColorPickerOperation with the specified RichEditText
	 * and AbstractColorEffect so that the result may be applied to a RichEditText
	 * @param editor
	 * @param effect
	 */
	public ColorPickerOperation(RichEditText editor, AbstractColorEffect effect){
		this.editor = editor;
		this.effect = effect;
	}
	
	/**
	 * Package-private, so only code in this package can mark a color as chosen.
	 */
	void setColor(int color){
		this.hasColor = true;
		this.color = color;
	}
	
	/**
	 * Determine whether a color to be applied has been set.
	 * @return true if a color has been set with setColor(int)
	 */
	public boolean hasColor(){
		return hasColor;
	}
	/**
	 * Return the color that will be applied
	 * @return the color to be applied
	 */
	public int getColor(){
		return color;
	}

	/**
	 * Fired when the color has been picked. Perform the desired action on the specified color.
	 * If you do not override this, it will apply the color to the RichEditText
	 * @param color
	 */
	public void onColorPicked(int color) {
		editor.applyEffect(effect, color);
	}

	/**
	 * This is fired when the picker is dismissed.
	 */
	public void onPickerDismissed() {
		return;
	}
	
	
}
