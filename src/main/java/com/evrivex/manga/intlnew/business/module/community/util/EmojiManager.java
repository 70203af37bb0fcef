/*
 * Loads the emoji list through FileStorageUtil, maps each bracketed text code to a drawable name,
 * and cuts the emojis into fixed-size pages for a picker. loadPages must run before toSpannable
 * can match any code, because replaceEmojis only looks codes up in codeToResName, which
 * parseEmojiList fills. toSpannable then lays a 25 dp image span over each known code in a string.
 * One shared instance holds all of this state.
 */
package com.evrivex.manga.intlnew.business.module.community.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.module.community.to.EmojiItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiManager {
	private static EmojiManager instance;

	// 每页的表情数-20个表情加一个删除键
	private int pageSize = 20;

	/**
	 * Keys are codes exactly as they appear in the list file; values are drawable names with the
	 * file extension cut off. An entry is stored even when no drawable of that name exists.
	 */
	private HashMap<String,String> codeToResName = new HashMap<String,String>();

	// 表情列表
	private List<EmojiItem> emojis = new ArrayList<EmojiItem>();
	// 分页表情
	public List<List<EmojiItem>> pages = new ArrayList<List<EmojiItem>>();

	private EmojiManager() {};

	/**
	 * Created on the first call; every later caller shares the same code map, emoji list and
	 * pages.
	 */
	public static EmojiManager getInstance() {
		if(instance == null) {
			instance = new EmojiManager();
		}
		return instance;
	}

	public List<List<EmojiItem>> getPages() {
		return pages;
	}

	/**
	 * Each call parses the file again and appends to pages, which is why EmojiPanel only calls it
	 * while getPages is empty.
	 */
	public List<List<EmojiItem>> loadPages(Context context) {
		List<String> emotionFileLines = FileStorageUtil.loadEmojiList(context);
		parseEmojiList(emotionFileLines, context);
		return pages;
	}

	/**
	 * 将文字转换成Emoji
	 */
	public SpannableString toSpannable(Context context, String content) {
		SpannableString spannableString;
		if(content == null) {
			spannableString = new SpannableString("");
		} else {
			spannableString = new SpannableString(content);
			// Matches any text inside square brackets, such as [smile]; bracketed tokens with no
			// mapping stay as plain text.
			Pattern pattern = Pattern.compile("\\[[^\\]]+\\]", Pattern.CASE_INSENSITIVE);
			try {
			    // Any failure while building spans is swallowed, and the string comes back with
			    // whatever spans were set before it.
			    replaceEmojis(context, spannableString, pattern, 0);
			} catch (Exception ex) {}
		}
		return spannableString;
	}

	/**
	 * 文字中是否包含emoji
	 */
	public boolean containsEmoji(Context context, String content) {
		// True for any bracketed token, whether or not it maps to a known emoji.
		SpannableString spannableString = new SpannableString(content);
		Pattern pattern = Pattern.compile("\\[[^\\]]+\\]", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(spannableString);
		return matcher.find();
	}

	public static int dpToPx(Context context, float dp) {
	    float scale = context.getResources().getDisplayMetrics().density;
	    // Adding 0.5 makes the cast round to nearest: 25 dp at density 1.5 gives 37.5 + 0.5 = 38
	    // px.
	    return (int) (dp * scale + 0.5f);
	}

	/**
	 * Lays one 25 dp image over the whole of text, so the characters themselves are not drawn;
	 * returns null for null or empty text.
	 */
	public SpannableString createIconText(Context context, int resId, String text){
		if(TextUtils.isEmpty(text)){
			return null;
		}

		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		int xy = dpToPx(context, 25);
		bitmap = Bitmap.createScaledBitmap(bitmap, xy, xy, true);
		ImageSpan imageSpan = new ImageSpan(context, bitmap);

		SpannableString spannableString = new SpannableString(text);
		spannableString.setSpan(imageSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );

		return spannableString;
	}

	private void replaceEmojis(Context context,
							    SpannableString spannableString,
							    Pattern pattern,
							    int startPos) {
		// Each call scans from the start of the string, skips matches before startPos and codes it
		// can't resolve, spans the first usable match, then recurses from that match's end; every
		// known code gets a span, one recursion level per code.
		Matcher matcher = pattern.matcher(spannableString);

		while(matcher.find()) {
			String matched = matcher.group();
			if (matcher.start() < startPos) {
				continue;
			}

			String drawableName = codeToResName.get(matched);
			if(TextUtils.isEmpty(drawableName)) {
				continue;
			}

			int resId = context.getResources().getIdentifier(drawableName,
					"drawable", context.getPackageName());
			// getIdentifier gives 0 when no drawable has that name, so such codes stay as text.
			if(resId == 0) {
				continue;
			}

			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
			int xy = dpToPx(context, 25);
			bitmap = Bitmap.createScaledBitmap(bitmap, xy, xy, true);
			ImageSpan imageSpan = new ImageSpan(context, bitmap);

			int endPos = matcher.start() + matched.length();
			spannableString.setSpan(imageSpan, matcher.start(), endPos, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

			// No recursion once the span reaches the end of the string, since nothing follows it.
			if(endPos < spannableString.length()) {
				replaceEmojis(context, spannableString, pattern, endPos);
			}

			// The loop ends after one span because the recursive call has already handled
			// everything after it.
			break;
		}
	}

	/**
	 * 解析表情文件
	 */
	private void parseEmojiList(List<String> lines, Context context) {
		if(lines == null) {
			return;
		}
		EmojiItem emoticonEntity;

		try {
			for(String line : lines) {
				// Each line must be a file name, a comma, then a code; a line with no comma, or no
				// dot in its first part, throws, and the catch below ends the parse with no pages
				// built.
				String[] parts = line.split(",");
				// Cuts the extension, so a first part of smile.png gives smile.
				String drawableName = parts[0].substring(0, parts[0].lastIndexOf("."));
				codeToResName.put(parts[1], drawableName);

				int resId = context.getResources().getIdentifier(drawableName,
						"drawable", context.getPackageName());
				if(resId == 0) {
					continue;
				}

				emoticonEntity = new EmojiItem();
				emoticonEntity.setResId(resId);
				emoticonEntity.setCode(parts[1]);
				emoticonEntity.setDrawableName(drawableName);
				emojis.add(emoticonEntity);
			}

			// Integer division runs before 0.1 is added: 45 emojis give 45 / 20 = 2, then
			// ceil(2.1) = 3 pages; zero emojis still give one page.
			int pageCount = (int) Math.ceil(emojis.size() / pageSize + 0.1);
			for (int i = 0; i < pageCount; i++) {
				pages.add(buildPage(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 构建一页表情, 不足时填充空白并加删除键 */
	private List<EmojiItem> buildPage(int pageIndex){
		// For 45 emojis, page 2 takes indices 40 to 44, pads 15 blank items, then adds the delete
		// key, giving 21 cells.
		int startIndex = pageIndex * pageSize;

		int endIndex = startIndex + pageSize;
		if (endIndex > emojis.size()) {
			endIndex = emojis.size();
		}

		List<EmojiItem> childList = new ArrayList<EmojiItem>();
		childList.addAll(emojis.subList(startIndex, endIndex));
		if (childList.size() < pageSize) { // 每页不足pageSize个元素时填充空白元素到pageSize
			for (int i = childList.size(); i < pageSize; i++) {
				childList.add(new EmojiItem());
			}
		}
		// Padding has already brought the list to pageSize, so every page ends with the delete key
		// as its 21st item.
		if (childList.size() == pageSize) {
			EmojiItem emoticonEntity = new EmojiItem();
			emoticonEntity.setResId(R.drawable.face_del_icon);
			childList.add(emoticonEntity);
		}
		return childList;
	}




}
