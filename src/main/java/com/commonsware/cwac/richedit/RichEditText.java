package com.commonsware.cwac.richedit;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An EditText that applies formatting effects to its selection and tells a listener which effects
 * are in the selection whenever it changes.
 */
public class RichEditText extends EditText {

	/**
	 * Shared by every editor; the shown effects keep no state of their own beyond their style.
	 */
	public static final Effect<Boolean> BOLD = new StyleEffect(Typeface.BOLD);
	public static final Effect<Boolean> ITALIC = new StyleEffect(Typeface.ITALIC);
	public static final Effect<Boolean> STRIKETHROUGH = new StrikethroughEffect();
	public static final Effect<Boolean> BULLET = new BulletEffect();
	public static final Effect<Boolean> QUOTE = new QuoteEffect();

	/** Headings; setupEffects sizes them by the "text_size" setting. */
	public Effect<Float> H1_SIZE_BLOCK = new H1SizeBlockEffect(1);
	/**
	 * Per editor, not static: until setupEffects replaces them they are built with 1, and code
	 * holding the old objects no longer matches the listener's list.
	 */
	public Effect<Float> H2_SIZE_BLOCK = new H2SizeBlockEffect(1);
	public Effect<Float> H3_SIZE_BLOCK = new H3SizeBlockEffect(1);

	private OnSelectionChangedListener mSelectionListener;

	public RichEditText(Context context) {
		super(context);
	}

	public RichEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RichEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Builds the heading effects at the size the "text_size" setting asks for.
	 */
	public void setupEffects(Context context) {
		double sizeModifier = Utils.textSizeModifier(context);
		H1_SIZE_BLOCK = new H1SizeBlockEffect(sizeModifier);
		H2_SIZE_BLOCK = new H2SizeBlockEffect(sizeModifier);
		H3_SIZE_BLOCK = new H3SizeBlockEffect(sizeModifier);
	}

	public <T> void applyEffect(Effect<T> effect, T value) {
		effect.applyToSelection(this, value);
	}

	public boolean hasEffect(Effect<?> effect) {
		return effect.existsInSelection(this);
	}

	/**
	 * Pastes the clipboard over the selection, as the text menu's Paste does.
	 */
	public void paste() {
		onTextContextMenuItem(android.R.id.paste);
	}

	public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
		// null turns the reports off.
		mSelectionListener = listener;
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);

		// Also called from TextView's constructor, before this class's fields are set.
		if (mSelectionListener != null) {
			List<Effect<?>> onEffects = new ArrayList<>();
			// Every selection change, cursor moves included, checks all eight effects; they are
			// listed in this order.
			for (Effect<?> effect : Arrays.asList(BOLD, ITALIC, STRIKETHROUGH, BULLET, QUOTE,
					H1_SIZE_BLOCK, H2_SIZE_BLOCK, H3_SIZE_BLOCK)) {
				if (effect.existsInSelection(this)) {
					onEffects.add(effect);
				}
			}
			// Called on every change, with an empty list when no effect is found.
			mSelectionListener.onSelectionChanged(selStart, selEnd, onEffects);
		}
	}

	public interface OnSelectionChangedListener {
		void onSelectionChanged(int start, int end, List<Effect<?>> onEffects);
	}
}
