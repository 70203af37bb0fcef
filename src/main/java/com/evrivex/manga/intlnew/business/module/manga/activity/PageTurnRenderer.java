/*
 * Splits a string into screen-sized pages, each held as a pair of character offsets, and draws one
 * page onto a Canvas. openText, or a position setter followed by refreshPage, fills lines with
 * {start, end} ranges from beginPosition until the page's line budget runs out. It then sets
 * endPosition to where the next page begins. turnToNextPage starts the next layout at endPosition,
 * while turnToPrevPage rewraps whole paragraphs backwards to find a start that fills one page.
 * draw only reads lines, text and endPosition, so a layout must run before drawing after any
 * change of text, size or position.
 */
package com.evrivex.manga.intlnew.business.module.manga.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lays a chapter of text out in pages of the screen's size and draws the current page. Pages are
 * given by character offsets into the text: the page shows the text from the begin position, and
 * the end position is where the next page starts. Lines wrap at the page width and every line
 * break of the text starts a new line.
 */
public class PageTurnRenderer {

	private final int width;
	private final int height;
	/**
	 * A twentieth of the width on each side and a thirtieth of the height above and below, fixed
	 * in the constructor; e.g. 720x1280 gives 36 and 42 pixels.
	 */
	private final int marginWidth;
	private final int marginHeight;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint footerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Never null, because openText turns null into the empty string.
	 */
	private String text = "";
	private int beginPosition;
	/**
	 * Only refreshPage and setEndPosition set this, so it stays stale until a layout runs.
	 */
	private int endPosition;
	// each line as {start, end} offsets into text, end exclusive
	private List<int[]> lines = new ArrayList<int[]>();
	private Bitmap bgBitmap;

	public PageTurnRenderer(int width, int height) {
		this.width = width;
		this.height = height;
		this.marginWidth = width / 20;
		this.marginHeight = height / 30;
		// Text sizes scale with the width but never go below 12; a width of 720 gives a body size
		// of 30 and a footer size of 20.
		footerPaint.setTextSize(Math.max(12, width / 36));
		setTextSize(Math.max(12, width / 24));
	}

	public void setTextSize(int textSize) {
		// Only the paint changes; lines keep their old wrapping until refreshPage runs again.
		textPaint.setTextSize(textSize);
	}

	public void setTextColor(int color) {
		textPaint.setColor(color);
		footerPaint.setColor(color);
	}

	/** Page background, stretched over the page; without one the page is white. */
	public void setBgBitmap(Bitmap bgBitmap) {
		this.bgBitmap = bgBitmap;
	}

	public void setBeginPosition(int position) {
		// This does not lay out; call refreshPage before drawing or turning.
		beginPosition = position;
	}

	public void setEndPosition(int position) {
		endPosition = position;
	}

	public int getBeginPosition() {
		return beginPosition;
	}

	/**
	 * Takes a new text and lays out the page that starts at the given offset.
	 */
	public void openText(String text, int beginPosition) throws IOException {
		this.text = text == null ? "" : text;
		// Clamped into [0, length], so a saved offset past the end of a shorter text lands at its
		// end and gives an empty page.
		this.beginPosition = Math.max(0, Math.min(beginPosition, this.text.length()));
		refreshPage();
	}

	/**
	 * Lays the page out again from the begin position, e.g. after the text size changed. The
	 * text is laid out in memory; IOException is declared for the reader screen, which handles a
	 * failed layout.
	 */
	public void refreshPage() throws IOException {
		lines = new ArrayList<int[]>();
		int position = beginPosition;
		int length = text.length();
		int maxLines = getMaxLines();
		// Each pass lays out at most one paragraph, from position to the next '\n', and stops when
		// the page is full or the text ends.
		while (lines.size() < maxLines && position < length) {
			int paragraphEnd = paragraphEnd(position);
			// wrap adds only the lines still free; if it stops inside the paragraph, position is
			// where the next page resumes.
			position = wrap(position, paragraphEnd, lines, maxLines - lines.size());
			// Example: for "ab\ncd" from 0, the first line is "ab", position 2 equals
			// paragraphEnd, and the next paragraph starts at 3.
			if (position >= paragraphEnd) {
				// the line break belongs to the line before it
				position = paragraphEnd + 1;
			}
		}
		// After the last paragraph, position can be length + 1 (for "ab" it reaches 3), so the min
		// keeps endPosition inside the text.
		endPosition = Math.min(position, length);
	}

	/**
	 * Moves to the next page; false, and no change, on the last page.
	 */
	public boolean turnToNextPage() throws IOException {
		if (isLastPage()) {
			return false;
		}
		// The next page starts exactly where this one ended, so no character is skipped or shown
		// twice.
		beginPosition = endPosition;
		refreshPage();
		return true;
	}

	/**
	 * Moves to the page that ends where this one begins; false, and no change, on the first page.
	 */
	public boolean turnToPrevPage() throws IOException {
		if (isFirstPage()) {
			return false;
		}
		int maxLines = getMaxLines();
		List<int[]> previous = new ArrayList<int[]>();
		// Walks back one paragraph at a time from beginPosition, wrapping each paragraph whole the
		// way refreshPage would, and puts its lines in front until a page's worth is collected.
		int cursor = beginPosition;
		while (previous.size() < maxLines && cursor > 0) {
			// A page that begins right after a line break leaves that break out of the previous
			// paragraph's content.
			int contentEnd = text.charAt(cursor - 1) == '\n' ? cursor - 1 : cursor;
			// When no earlier break exists, lastIndexOf gives -1, so the paragraph starts at 0.
			int paragraphStart = text.lastIndexOf('\n', contentEnd - 1) + 1;
			List<int[]> paragraph = new ArrayList<int[]>();
			// There is no line limit here, because the new page may have to start in the middle of
			// this paragraph.
			wrap(paragraphStart, contentEnd, paragraph, Integer.MAX_VALUE);
			previous.addAll(0, paragraph);
			cursor = paragraphStart;
		}
		// Starts at the line maxLines from the end, so a forward layout fills one page up to the
		// old begin; e.g. maxLines 20 with 23 lines collected starts at line index 3, and fewer
		// than 20 lines means the text's start.
		beginPosition = previous.size() >= maxLines ? previous.get(previous.size() - maxLines)[0] : 0;
		refreshPage();
		return true;
	}

	public boolean isFirstPage() {
		return beginPosition <= 0;
	}

	public boolean isLastPage() {
		return endPosition >= text.length();
	}

	/**
	 * Draws the current page: background, lines and the reading progress at the bottom.
	 */
	public void draw(Canvas canvas) {
		if (bgBitmap != null) {
			canvas.drawBitmap(bgBitmap, null, new Rect(0, 0, width, height), null);
		} else {
			canvas.drawColor(Color.WHITE);
		}
		float lineHeight = getLineHeight();
		// drawText takes y as the baseline, so y moves down one line height before each line is
		// drawn.
		float y = marginHeight;
		for (int[] line : lines) {
			y += lineHeight;
			canvas.drawText(text, line[0], line[1], marginWidth, y, textPaint);
		}
		// This is skipped for empty text, which would divide by zero; e.g. endPosition 250 of 1000
		// characters shows 25.0%, right-aligned at the bottom margin.
		if (text.length() > 0) {
			String progress = String.format("%.1f%%", endPosition * 100f / text.length());
			float progressWidth = footerPaint.measureText(progress);
			canvas.drawText(progress, width - marginWidth - progressWidth, height - marginHeight, footerPaint);
		}
	}

	private float getLineHeight() {
		// Layout and drawing both use this height, so the line count and the drawn lines agree.
		return textPaint.getFontSpacing() * 1.2f;
	}

	private int getMaxLines() {
		// Height left after both margins and two footer lines, with at least one line; e.g. height
		// 1280, margin 42 and footer spacing 24 leave 1148 pixels, which hold 27 lines of height
		// 42.
		float textHeight = height - marginHeight * 2 - footerPaint.getFontSpacing() * 2;
		return Math.max(1, (int) (textHeight / getLineHeight()));
	}

	private int paragraphEnd(int position) {
		int end = text.indexOf('\n', position);
		// With no later '\n', the paragraph runs to the end of the text.
		return end < 0 ? text.length() : end;
	}

	/**
	 * Breaks text[start, end) into lines that fit the page width and adds at most maxLines of them
	 * to out; an empty range gives one empty line. Returns the offset after the last line added.
	 */
	private int wrap(int start, int end, List<int[]> out, int maxLines) {
		if (start >= end) {
			// An empty paragraph, such as two line breaks in a row, still takes one blank line.
			out.add(new int[] { start, start });
			return end;
		}
		float lineWidth = width - marginWidth * 2;
		int position = start;
		int added = 0;
		while (position < end && added < maxLines) {
			// breakText counts how many characters from position fit in lineWidth; at least one is
			// taken, so a glyph wider than the line cannot stall the loop.
			int count = Math.max(1, textPaint.breakText(text, position, end, true, lineWidth, null));
			out.add(new int[] { position, position + count });
			position += count;
			added++;
		}
		return position;
	}
}
