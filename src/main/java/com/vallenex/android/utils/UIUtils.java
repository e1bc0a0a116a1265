package com.vallenex.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Utility operating with UI
 *
 */
public class UIUtils {
	private static final String TAG = "UIUtils";

	/** Standard cache of current Locale-dependent date format for dates other than in the current year, for performance reasons */
	private static String OTHER_YEAR_DATE_PATTERN;
	/** Standard cache of current Locale-dependent date format for dates in the current year, for performance reasons */
	private static String CURRENT_YEAR_DATE_PATTERN;
	/** Currently set locale, if changed pattern need to be re-cached */
	private static Locale CURRENT_LOCALE;

	/**
	 * Returns string representation of a time span between begin and end,
	 * using specified time formatter. Both times are converted to Date instances
	 * by using provided Date instance.
	 *
	 * @param beginTime start boundary.
	 * @param endTime end boundary.
	 * @param date the Date instance for convertion from long to Date.
	 * @param timeFormat the formatter
	 * @return the string representation, delimited with a single dash.
	 */
	public static String getTimeSpan(long beginTime, long endTime, Date date, DateFormat timeFormat) {
		String s;

		// The caller's Date is reused and mutated. After return it holds endTime.
		date.setTime(beginTime);
		s = timeFormat.format(date);

		s += " - ";

		date.setTime(endTime);
		s += timeFormat.format(date);

		return s;
	}

	/**
	 * Helper method to set a TextView's text to given string. If the string
	 * is empty or <code>null</code>, the TextView is hidden by setting its visibility
	 * to <code>View.GONE</code>.
	 * @param textView the TextView.
	 * @param text String to set.
	 */
	public static void setTextOrGone(TextView textView, String text) {
		// The text is set even when empty, so stale content is cleared before the view is hidden.
		textView.setText(text);
		if (TextUtils.isEmpty(text)) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Get the insets from the display frame to the system UI insets.
	 *
	 * @param window the app's window
	 * @return the insets
	 */
	public static Rect getSystemUiInsets(Window window) {
		View contentView = window.findViewById(android.R.id.content);
		Rect contentRect = new Rect(contentView.getLeft(), contentView.getTop(), contentView.getRight(), contentView.getBottom());

		Rect windowVisibleDisplayFrame = new Rect();
		window.getDecorView().getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);

		// Left and top are the visible frame's origin. Right and bottom are the gaps between the
		// content's edges and the visible frame's edges.
		Rect uiInsets = new Rect(windowVisibleDisplayFrame.left,
				windowVisibleDisplayFrame.top,
				contentRect.right - windowVisibleDisplayFrame.right,
				contentRect.bottom - windowVisibleDisplayFrame.bottom);

		return uiInsets;
	}

	/**
	 * Get formatted string showing season and episode numbers.
	 *
	 * @param context a Context instance.
	 * @param seasonNum season number.
	 * @param episodeNum episode number.
	 * @return formatted string.
	 */
	public static String getSeasonEpisodeString(Context context, int seasonNum, int episodeNum) {
		String res = "";

		// For season 3, episode 7 the result is the season label + "03 " + the episode label +
		// "07". A negative season yields an empty string.
		if (seasonNum > 0) {
			res = String.format(Locale.getDefault(),"%s%02d %s%02d",
					context.getString(R.string.season_brief), seasonNum,
					context.getString(R.string.episode_brief), episodeNum);
		} else if (seasonNum == 0) {
			// season 0 stands for extras

			res = context.getString(R.string.extras);
		}

		return res;
	}

	/**
	 * Draw a single line of text to the canvas
	 * @param text the text to draw to the canvas
	 * @param x the x offset to draw at
	 * @param y the y offset to draw at
	 * @param maxWidth the maximum width allowed to draw
	 * @param paint the set paint
	 * @param canvas the canvas to draw into
	 * @return the width of the text drawn
	 */
	public static float drawSingleLineTextWithOverlay(String text, float x, float y, float maxWidth, TextPaint paint, Canvas canvas, Drawable next, float overlayWidth) {

		float width = 0;
		if (text != null && !text.equals("")) {
			// The number of leading characters that fit within maxWidth, measured forward.
			int next_index = paint.breakText(text, true, maxWidth, null);
			boolean overlay = false;

			if (next_index != text.length()) {
				text = text.substring(0, next_index);
				overlay = true;
			}
			canvas.drawText(text, x, y, paint);

			width = paint.measureText(text);
			if (overlay)
			{
				// The overlay covers the right end of the cut text, overlayWidth wide, with its
				// top one text size above the baseline. next is only touched when the text was
				// cut.
				next.setBounds( (int)(x + width -overlayWidth),
						(int) ( y - (paint.getTextSize())),
						(int) (x + width),
						(int) (y + paint.descent()));
				next.draw(canvas);

			}
		}
		return width;

	}

	/**
	 * Draw a single line of text to the canvas with ellipsize override
	 * @param text the text to draw to the canvas
	 * @param x the x offset to draw at
	 * @param y the y offset to draw at
	 * @param maxWidth the maximum width allowed to draw
	 * @param paint the set paint
	 * @param canvas the canvas to draw into
	 * @return the width of the text drawn
	 */
	public static float drawText(String text, float x, float y, float maxWidth, TextPaint paint, Canvas canvas) {
		float width = 0;

		if (text != null && !text.equals("")) {

			int next_index = paint.breakText(text, true, maxWidth, null);

			if (next_index != text.length()) {
				// One more character is dropped to make room for the ellipsis; if 10 fit, 9 are
				// kept plus the ellipsis. If at most one fits, nothing is drawn and 0 is returned.
				if (--next_index > 0) {
					text = text.substring(0, next_index);
					text = text.concat("\u2026");
				} else {
					return width;
				}
			}

			canvas.drawText(text, x, y, paint);
			width = paint.measureText(text);
		}
		return width;
	}

	public static String getOtherYearDatePattern() {
		// check current locale, if it has been changed, re-cache pattern. Cumbersome, but improves performance
		ensureLocale();

		if (OTHER_YEAR_DATE_PATTERN == null) {
			// Relies on the short date instance being a SimpleDateFormat; otherwise the cast
			// throws ClassCastException.
			SimpleDateFormat simpleDateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
			OTHER_YEAR_DATE_PATTERN = simpleDateFormat.toPattern();
		}

		return OTHER_YEAR_DATE_PATTERN;
	}

	public static String getCurrentYearDatePattern() {
		// check current locale, if it has been changed, re-cache pattern.
		ensureLocale();

		if (CURRENT_YEAR_DATE_PATTERN == null) {
			String pattern = getOtherYearDatePattern();

			// Remove any part of the pattern with y+ between other characters, along with separators
			pattern = pattern.replaceAll("[^\\p{Alpha}']*y+[^\\p{Alpha}']*", "");

			// If the pattern ends with a quoted character followed by a dot, remove it
			pattern = pattern.replaceAll("'.'\\.$", "");

			CURRENT_YEAR_DATE_PATTERN = pattern;
		}

		return CURRENT_YEAR_DATE_PATTERN;
	}

	public static SimpleDateFormat createOtherYearDateFormat() {
		return createDateFormat(getOtherYearDatePattern());
	}

	public static SimpleDateFormat createCurrentYearDateFormat() {
		return createDateFormat(getCurrentYearDatePattern());
	}


	private static SimpleDateFormat createDateFormat(String pattern) {
		// Patterns come from Locale.getDefault(), but symbols such as month names come from the
		// app configuration's locale.
		return new SimpleDateFormat(pattern, ItvFusionApp.getInstance().getResources().getConfiguration().locale);
	}

	private static void ensureLocale() {
		// Compared by reference, so an equal but distinct Locale instance also drops both cached
		// patterns.
		if (CURRENT_LOCALE != Locale.getDefault()) {
			CURRENT_LOCALE = Locale.getDefault();
			CURRENT_YEAR_DATE_PATTERN = null;
			OTHER_YEAR_DATE_PATTERN = null;
		}
	}

	/**
	 * Checks if the text is empty in a text view
	 * @param text the TextView in question
	 * @return true if the TextView has empty text, or false if not
	 */
	public static boolean isEmpty(TextView text) {
		return text.getText().length() == 0;
	}

	/**
	 * Returns font by name, loaded from the file path enumerated by {@link FontManager}
	 * or, if none is found, from the assets.
     */
	public static Typeface getFont(String userString) {
		Context context = ItvFusionApp.getInstance();
		Typeface font = null;

		if (!TextUtils.isEmpty(userString)) {
			try {
				// The name is first looked up as a key in FontManager's map of file paths;
				// otherwise it is treated as an asset path. Any failure is logged and null is
				// returned.
				HashMap<String, String> fonts = FontManager.enumerateFonts();
				String selectedFont = fonts.get(userString);
				if (!TextUtils.isEmpty(selectedFont)) {
					font = Typeface.createFromFile(selectedFont);
				} else {
					font = Typeface.createFromAsset(context.getAssets(), userString);
				}

				ItvLog.d(TAG, String.format("getFont() %s from path %s", userString, selectedFont));
			} catch (Exception e) {
				ItvLog.e(TAG, "Error setting typeface: "+ userString, e);
			}
		}
		return font;
	}

	/**
	 * Sets font to paint, if the font could be loaded.
     */
	public static void setFont(Paint paint, String userString) {
		Typeface font = getFont(userString);
		if (font != null) {
			paint.setTypeface(font);
		}
	}

	public static Bitmap paintBitmap(Context context, @DrawableRes int resourceId, int selectedFg) {
		Bitmap  originalBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);

		// ARGB_8888 keeps an alpha channel whatever config the resource decoded to.
		Bitmap bitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(originalBitmap, 0, 0, null);
		// SRC_IN keeps the original's alpha and replaces every visible pixel's colour with
		// selectedFg.
		canvas.drawColor(selectedFg, PorterDuff.Mode.SRC_IN);

		return bitmap;
	}
}
