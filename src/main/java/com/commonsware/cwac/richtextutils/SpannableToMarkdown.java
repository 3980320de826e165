package com.commonsware.cwac.richtextutils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;

import com.commonsware.cwac.richedit.CustomStyleSpan;
import com.commonsware.cwac.richedit.HSpan;
import com.commonsware.cwac.richedit.Utils;
import com.commonsware.cwac.richtextutils.handler.BulletSpanTagHandler;
import com.commonsware.cwac.richtextutils.handler.H1SpanTagHandler;
import com.commonsware.cwac.richtextutils.handler.H2SpanTagHandler;
import com.commonsware.cwac.richtextutils.handler.H3SpanTagHandler;
import com.commonsware.cwac.richtextutils.handler.QuoteSpanTagHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the editor's rich text as the notes' Markdown and reads it back.
 * <p>
 * A line may start with "> " (quote), "* " (bullet) and one of "# ", "## ", "### " (title and
 * headings), in that order, each followed by text. Within a line **bold**, _italics_ and
 * ~~strike-through~~ may nest; an "_" inside a word is no mark. Nothing is escaped: marks that do
 * not pair up stay as text, so a note read and written again comes back as it was.
 */
public class SpannableToMarkdown {

	private static final int BOLD = 0;
	private static final int ITALIC = 1;
	private static final int STRIKETHROUGH = 2;
	/**
	 * Indexed by BOLD, ITALIC and STRIKETHROUGH. A closing mark is its tag reversed, which for
	 * these three is the same string.
	 */
	private static final String[] INLINE_TAGS = {"**", "_", "~~"};

	/** Each line tag with its handler, in the order the tags stand at the start of a line. */
	private final Map<String, SpanTagHandler> mLineHandlers = new LinkedHashMap<>();

	/**
	 * The heading handlers get the same text_size factor the editor's heading effects are built
	 * with.
	 */
	public SpannableToMarkdown(WeakReference<Context> context) {
		double sizeModifier = Utils.textSizeModifier(context.get());
		mLineHandlers.put("> ", new QuoteSpanTagHandler());
		mLineHandlers.put("* ", new BulletSpanTagHandler());
		mLineHandlers.put("# ", new H1SpanTagHandler(context, sizeModifier));
		mLineHandlers.put("## ", new H2SpanTagHandler(context, sizeModifier));
		mLineHandlers.put("### ", new H3SpanTagHandler(context, sizeModifier));
	}

	/**
	 * Reads Markdown into rich text.
	 *
	 * @param out   the text to append to, or null for a new one
	 * @param start where to start reading the markdown, -1 for its beginning
	 * @param end   where to stop reading it, -1 for its end
	 */
	public static Spanned toSpan(WeakReference<Context> context, String markdown,
								 SpannableStringBuilder out, int start, int end) {
		// A new reader for each call, so the text_size setting is read again every time.
		SpannableToMarkdown reader = new SpannableToMarkdown(context);
		SpannableStringBuilder text = out != null ? out : new SpannableStringBuilder();
		// start and end index markdown; -1 for both reads all of it.
		String md = markdown.substring(start == -1 ? 0 : start, end == -1 ? markdown.length() : end);
		// {span, start, end, flags}, set once all the text is in: the text appended after a span
		// with an inclusive end would go into it.
		List<Object[]> spans = new ArrayList<>();

		int lineStart = 0;
		// One line for each '\n'. A trailing '\n' makes a last, empty line, so "a\n" reads as "a",
		// a line break and nothing after it.
		while (true) {
			int lineEnd = md.indexOf('\n', lineStart);
			if (lineEnd == -1) {
				lineEnd = md.length();
			}
			reader.readLine(md.substring(lineStart, lineEnd), text, spans);
			if (lineEnd == md.length()) {
				break;
			}
			// Line breaks go between lines, never after the last, just as toMarkdown writes them.
			text.append('\n');
			lineStart = lineEnd + 1;
		}

		for (Object[] span : spans) {
			text.setSpan(span[0], (Integer) span[1], (Integer) span[2], (Integer) span[3]);
		}
		return text;
	}

	/**
	 * Writes rich text as Markdown. Spans other than the line spans, bold, italics and
	 * strike-through (colours, for one) are left out.
	 */
	public String toMarkdown(Spanned text) {
		// Kept in getSpans order; writeInline uses the index to order marks that would otherwise
		// tie.
		List<Object> spans = new ArrayList<>();
		for (Object span : text.getSpans(0, text.length(), Object.class)) {
			if (inlineTag(span) != null || lineHandlerFor(span) != null) {
				spans.add(span);
			}
		}

		StringBuilder out = new StringBuilder();
		int lineStart = 0;
		while (true) {
			int lineEnd = TextUtils.indexOf(text, '\n', lineStart);
			if (lineEnd == -1) {
				lineEnd = text.length();
			}
			writeLine(text, lineStart, lineEnd, spans, out);
			if (lineEnd == text.length()) {
				// An empty text gives "", since an empty line writes nothing.
				return out.toString();
			}
			out.append('\n');
			lineStart = lineEnd + 1;
		}
	}

	@SuppressWarnings("unchecked")
	private void readLine(String line, SpannableStringBuilder text, List<Object[]> spans) {
		List<Object> lineSpans = new ArrayList<>();
		int pos = 0;
		boolean heading = false;
		for (Map.Entry<String, SpanTagHandler> entry : mLineHandlers.entrySet()) {
			String tag = entry.getKey();
			SpanTagHandler handler = entry.getValue();
			boolean isHeading = isHeading(handler);
			// A tag counts only with text after it and only in map order, and a line takes one
			// heading at most: "> # Title" is a quote and a title, but in "# ## x" the heading
			// covers "## x".
			if (line.startsWith(tag, pos) && line.length() > pos + tag.length() && !(heading && isHeading)) {
				lineSpans.add(handler.buildSpanForTag(tag, null, handler.findContextForTag(tag, null)));
				pos += tag.length();
				heading |= isHeading;
			}
		}

		// The line spans cover the line's text after its tags, exclusive at both ends.
		int start = text.length();
		readInline(line.substring(pos), text, spans);
		for (Object span : lineSpans) {
			spans.add(new Object[]{span, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE});
		}
	}

	@SuppressWarnings("unchecked")
	private void writeLine(Spanned text, int start, int end, List<Object> spans, StringBuilder out) {
		StringBuilder endTags = new StringBuilder();
		boolean heading = false;
		// An empty line writes no tags, since the reader takes a tag only with text after it.
		if (end > start) {
			for (SpanTagHandler handler : mLineHandlers.values()) {
				boolean isHeading = isHeading(handler);
				Object span = findSpan(text, start, end, spans, handler.getSupportedCharacterStyle());
				// One heading per line: the first in map order wins (H1, then H2, then H3).
				if (span != null && !(heading && isHeading)) {
					out.append(handler.getStartTagForSpan(span));
					// Put in front, so tags close in the reverse of the order they opened.
					endTags.insert(0, handler.getEndTagForSpan(span));
					heading |= isHeading;
				}
			}
		}
		writeInline(text, start, end, spans, out);
		out.append(endTags);
	}

	private static boolean isHeading(SpanTagHandler handler) {
		return HSpan.class.isAssignableFrom(handler.getSupportedCharacterStyle());
	}

	private SpanTagHandler lineHandlerFor(Object span) {
		for (SpanTagHandler handler : mLineHandlers.values()) {
			if (handler.getSupportedCharacterStyle().isInstance(span)) {
				return handler;
			}
		}
		return null;
	}

	/** The first span of the class given on the line start..end, or null. */
	private static Object findSpan(Spanned text, int start, int end, List<Object> spans, Class kind) {
		for (Object span : spans) {
			// A span over several lines is found on each of them; a span ending exactly at start
			// does not count.
			if (kind.isInstance(span) && text.getSpanStart(span) < end && text.getSpanEnd(span) > start) {
				return span;
			}
		}
		return null;
	}

	/**
	 * Copies a line's text, leaving out the marks that pair up, and adds to spans one over the
	 * text between each pair. Marks pair like brackets: a mark closes the nearest open one of its kind
	 * when there is text between them, and marks opened inside them that are still open stay text.
	 */
	private static void readInline(String line, SpannableStringBuilder text, List<Object[]> spans) {
		// "**" and "~~" are tried before "_", and a single "*" or "~" is never a mark. "***" holds
		// one bold mark and a plain "*".
		List<int[]> marks = new ArrayList<>(); // {index in line, kind}
		for (int i = 0; i < line.length(); ) {
			int kind = inlineKindAt(line, i);
			if (kind == -1) {
				i++;
			} else {
				marks.add(new int[]{i, kind});
				i += INLINE_TAGS[kind].length();
			}
		}

		List<Integer> open = new ArrayList<>();
		List<int[]> pairs = new ArrayList<>(); // {opening mark, closing mark}
		boolean[] paired = new boolean[marks.size()];
		for (int m = 0; m < marks.size(); m++) {
			int[] mark = marks.get(m);
			int k = open.size() - 1;
			// The nearest open mark of the same kind, searched from the top.
			while (k >= 0 && marks.get(open.get(k))[1] != mark[1]) {
				k--;
			}
			// No text between two marks means no pair: in "****" the second mark opens instead,
			// and both stay text.
			if (k >= 0 && canClose(line, mark)
					&& hasText(line, marks.get(open.get(k))[0] + INLINE_TAGS[mark[1]].length(), mark[0])) {
				int opening = open.get(k);
				// Marks opened inside the pair and still open are dropped, so pairs never cross.
				// In "**a _b** c_" both "_" stay text.
				open.subList(k, open.size()).clear();
				paired[opening] = true;
				paired[m] = true;
				pairs.add(new int[]{opening, m});
			} else if (canOpen(line, mark)) {
				// A mark that neither closes nor opens stays as text.
				open.add(m);
			}
		}

		// A paired mark's position in text is where its pair's span starts or ends: "a**b**" gives
		// "ab" with bold at 1..2.
		int[] at = new int[marks.size()]; // where each mark stands in text
		int m = 0;
		for (int i = 0; i < line.length(); ) {
			if (m < marks.size() && marks.get(m)[0] == i) {
				int length = INLINE_TAGS[marks.get(m)[1]].length();
				at[m] = text.length();
				if (!paired[m]) {
					text.append(line, i, i + length);
				}
				i += length;
				m++;
			} else {
				text.append(line.charAt(i));
				i++;
			}
		}

		// Set in the order the marks open, so that spans over the same text are written back in it.
		Collections.sort(pairs, (a, b) -> a[0] - b[0]);
		// Exclusive-inclusive, as CharacterEffect sets them, so typing at the span's end keeps the
		// style.
		for (int[] pair : pairs) {
			int kind = marks.get(pair[0])[1];
			Object span = kind == STRIKETHROUGH ? new StrikethroughSpan()
					: new CustomStyleSpan(kind == BOLD ? Typeface.BOLD : Typeface.ITALIC);
			spans.add(new Object[]{span, at[pair[0]], at[pair[1]], Spanned.SPAN_EXCLUSIVE_INCLUSIVE});
		}
	}

	private static int inlineKindAt(String line, int i) {
		if (line.startsWith("**", i)) {
			return BOLD;
		} else if (line.startsWith("~~", i)) {
			return STRIKETHROUGH;
		} else if (line.charAt(i) == '_') {
			// A single '_' is italic wherever it stands; canOpen and canClose decide whether it
			// counts.
			return ITALIC;
		}
		return -1;
	}

	private static boolean canOpen(String line, int[] mark) {
		// "_" opens only at the line's start or after a character that is no letter or digit, so
		// "snake_case" keeps its "_".
		return mark[1] != ITALIC || mark[0] == 0 || !Character.isLetterOrDigit(line.charAt(mark[0] - 1));
	}

	private static boolean canClose(String line, int[] mark) {
		// mark[0] + 1 is the character after "_", whose length is 1.
		int after = mark[0] + 1;
		return mark[1] != ITALIC || after == line.length() || !Character.isLetterOrDigit(line.charAt(after));
	}

	/** Whether line from..to holds a character that is not part of a mark. */
	private static boolean hasText(String line, int from, int to) {
		for (int i = from; i < to; i++) {
			// Only mark characters fail: "**~~**" has no text between its bold marks.
			if ("*_~".indexOf(line.charAt(i)) == -1) {
				return true;
			}
		}
		return false;
	}

	/** The Markdown mark of a bold, italic or strike-through span, else null. */
	private static String inlineTag(Object span) {
		if (span instanceof StyleSpan) {
			switch (((StyleSpan) span).getStyle()) {
				case Typeface.BOLD:
					return INLINE_TAGS[BOLD];
				case Typeface.ITALIC:
					return INLINE_TAGS[ITALIC];
				case Typeface.BOLD_ITALIC:
					// Written as "_**" and closed as "**_"; it reads back as an italic span and a
					// bold span.
					return INLINE_TAGS[ITALIC] + INLINE_TAGS[BOLD];
			}
		} else if (span instanceof StrikethroughSpan) {
			return INLINE_TAGS[STRIKETHROUGH];
		}
		return null;
	}

	/**
	 * Writes the text of the line start..end with the marks of the inline spans on it. Outer marks
	 * open first, equal ones in the order their spans were set; a mark that ends while one opened
	 * inside it goes on closes that one too and opens it again after, so the marks always nest.
	 */
	private static void writeInline(Spanned text, int start, int end, List<Object> spans, StringBuilder out) {
		List<InlineMark> marks = new ArrayList<>();
		for (int i = 0; i < spans.size(); i++) {
			Object span = spans.get(i);
			String tag = inlineTag(span);
			// Clipped to the line, so a span over several lines gets its marks on each of them.
			int markStart = Math.max(start, text.getSpanStart(span));
			int markEnd = Math.min(end, text.getSpanEnd(span));
			// Spans that are empty on this line, such as one left at a cursor, write nothing.
			if (tag != null && markStart < markEnd) {
				marks.add(new InlineMark(tag, markStart, markEnd, i));
			}
		}
		// By start, the longer (outer) mark first, then in the order the spans were found. Bold
		// 0..5 with italic 0..3 over "abcde" gives "**_abc_de**".
		Collections.sort(marks, (a, b) -> a.start != b.start ? a.start - b.start
				: a.end != b.end ? b.end - a.end : a.order - b.order);

		List<InlineMark> open = new ArrayList<>();
		int next = 0;
		// p runs up to end, so marks that end with the line are closed too.
		for (int p = start; p <= end; p++) {
			int first = open.size();
			// The outermost open mark that ends here; every mark opened after it has to close as
			// well.
			for (int k = open.size() - 1; k >= 0; k--) {
				if (open.get(k).end == p) {
					first = k;
				}
			}
			List<InlineMark> again = new ArrayList<>();
			for (int k = open.size() - 1; k >= first; k--) {
				InlineMark mark = open.remove(k);
				out.append(mark.closeTag);
				// Marks that go on open again in their old order: bold 0..4 with italic 2..6 over
				// "abcdef" gives "**ab_cd_**_ef_".
				if (mark.end > p) {
					again.add(0, mark);
				}
			}
			for (InlineMark mark : again) {
				out.append(mark.tag);
				open.add(mark);
			}
			while (next < marks.size() && marks.get(next).start == p) {
				InlineMark mark = marks.get(next++);
				out.append(mark.tag);
				open.add(mark);
			}
			// At p == end only tags are written.
			if (p < end) {
				out.append(text.charAt(p));
			}
		}
	}

	private static class InlineMark {
		final String tag;
		final String closeTag;
		final int start;
		final int end;
		final int order;

		InlineMark(String tag, int start, int end, int order) {
			this.tag = tag;
			// Reversed, so "_**" closes as "**_" and the marks nest.
			this.closeTag = new StringBuilder(tag).reverse().toString();
			this.start = start;
			this.end = end;
			this.order = order;
		}
	}
}
