/*
 * Renders a passage's tokens inside a scroll view in one of two ways. The first way shows a
 * visible prefix of tokens and draws hidden tokens as translucent marker bars; the second shows
 * every token and blurs the hidden ones, making them tappable. The first showTokens measures the
 * text view before and after appending the prefix and stores both heights. A one-shot layout
 * listener then uses those heights to scroll toward the newly revealed text. Taps on blurred words
 * reach LearnActivity.onSpanClick through IndexedClickableSpan.
 */
package org.valneren.remember_me.learn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.MaskFilterSpan;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.valneren.remember_me.Constants;
import org.valneren.remember_me.R;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.view.FontCacheSpan;
import org.valneren.remember_me.view.ZoomActivity;
import org.valneren.remember_me.view.ZoomTextView;

public class LearnView extends ScrollView {

	private Animation mShakeAnim;
	private ZoomTextView mTextView;
	/**
	 * mLineHeight is the measured height of the empty text view, i.e. one line; mOldTextHeight and
	 * mNewTextHeight hold the visible-prefix height from the previous and the current showTokens
	 * call.
	 */
	private int mLineHeight, mOldTextHeight, mNewTextHeight, mMarkerColor;

	@SuppressLint("InflateParams")
	public LearnView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.addView(inflater.inflate(R.layout.learnview, null));
		mTextView = this.findViewById(R.id.learn_passage);
		// The movement method lets clickable spans receive taps, and the zero autolink mask keeps
		// passage text from being turned into links.
		mTextView.setMovementMethod(LinkMovementMethod.getInstance());
		mTextView.setAutoLinkMask(0);
		// In the layout editor, preferences, fonts and layer changes are skipped.
		if(this.isInEditMode()) return;
		// A software layer is used because BlurMaskFilter, used by the blurred mode, is not drawn
		// by hardware-accelerated canvases on many versions.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) this.setLayerType(LAYER_TYPE_SOFTWARE, null);
		int option = PreferenceManager.getDefaultSharedPreferences(this.getContext()).getInt("font", 0);
		// The modulo keeps a stored font index inside the font list, e.g. index 5 with three fonts
		// picks font 2.
		mTextView.setTypeface(FontCacheSpan.get(Constants.FONTS[option % Constants.FONTS.length], this.getContext()));
		mMarkerColor = this.getResources().getColor(R.color.indigo_flat);
	}

	protected void setMarkerColor(int markerColor) {
		mMarkerColor = markerColor;
	}

	/**
	 * Listeners go to the inner text view, since it fills the scroll content and gets the touches.
	 */
	public void setOnClickListener(OnClickListener l) {
		mTextView.setOnClickListener(l);
	}

	public void setOnLongClickListener(OnLongClickListener l) {
		mTextView.setOnLongClickListener(l);
	}

	void shake() {
		// The shake animation is loaded on first use and reused afterwards.
		if(mShakeAnim == null) {
			mShakeAnim = AnimationUtils.loadAnimation(this.getContext(), R.anim.shake);
		}
		mTextView.startAnimation(mShakeAnim);
	}
	
	/**
	 * Appends the first wordsToShow tokens as plain text, then hint spans for hidden tokens up to
	 * the end of the line. Incremental review ignores hint preferences; puzzle, chunks, typing
	 * and incremental review scroll to the newly revealed text after layout.
	 */
	protected void showTokens(final int mode, String[] tokens, int wordsToShow, boolean wholeWordAnyway) {
		
		if(mTextView == null) return;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getContext());
		boolean showFirstChars = false, showFirstCharsInitial = true, firstWordFullInitial = false, wholeWordsInitial = false;
		// Incremental review keeps the defaults: no initials, placeholders on, no first-word or
		// all-lines hints.
		if(mode != LearnActivity.INCR_REVIEW) {
			showFirstChars = sp.getBoolean("show_initials", true);
			showFirstCharsInitial = sp.getBoolean("show_placeholders", true);
			firstWordFullInitial = sp.getBoolean("first_word", false);
			wholeWordsInitial = sp.getBoolean("all_hints", false);
		}
		if(mode == LearnActivity.CHUNKS || mode == LearnActivity.TYPING || mode == LearnActivity.PUZZLE || mode == LearnActivity.INCR_REVIEW) {
			mTextView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// The listener removes itself, so it scrolls once per showTokens call.
							mTextView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							int requiredScroll = 0;
							int viewHeight = mTextView.getHeight();
							int scrollViewHeight = getHeight();
							if(viewHeight > mNewTextHeight) {
								requiredScroll = mNewTextHeight - scrollViewHeight / 2;
							} else {
								requiredScroll = mNewTextHeight - scrollViewHeight;
							}
							if(requiredScroll > mOldTextHeight)
								requiredScroll = mOldTextHeight - mLineHeight;
							LearnView.this.smoothScrollTo(0, requiredScroll);
						}
					}
			);
		}
		final SpannableStringBuilder builder = new SpannableStringBuilder();
		mTextView.setText(builder, TextView.BufferType.SPANNABLE);
		// Measuring the empty text at the exact width yields a single-line height.
		mTextView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mLineHeight = mTextView.getMeasuredHeight();
		boolean isFirstWord = firstWordFullInitial;
		if(tokens != null) {
			// isFirstWord ends up true only when the last visible token ends a line and first_word
			// is on, so the next hidden token is drawn in full.
			for(int i = 0; i < wordsToShow && i < tokens.length; i++) {
				if(tokens[i].endsWith("\n") && firstWordFullInitial) {
					isFirstWord = true;
				} else {
					isFirstWord = false;
				}
				builder.append(tokens[i]);
			}
		}
		// The heights rotate before the new prefix is measured.
		mOldTextHeight = mNewTextHeight;
		mTextView.setText(builder, TextView.BufferType.SPANNABLE);
		mTextView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mNewTextHeight = mTextView.getMeasuredHeight();
		// No hint of any kind requested: only the visible prefix is shown.
		if(!(showFirstChars && mode != LearnActivity.TYPING || showFirstCharsInitial || firstWordFullInitial || wholeWordAnyway)) {
			return;
		}
		// tokens is dereferenced here, so a null array reaches this point only in puzzle mode.
		if(mode == LearnActivity.PUZZLE || wordsToShow >= tokens.length) {
			return;
		}
		int reviewSize = 0;
		if(mode == LearnActivity.INCR_REVIEW) {
			reviewSize = sp.getInt("review_size", 0);
		}
		int wordsToFillIn;
		// Typing without placeholders, or review size WORD, hints only the next token; otherwise
		// all remaining tokens are candidates and the line-end break below limits them.
		if(mode == LearnActivity.TYPING && !showFirstCharsInitial || reviewSize == LearnActivity.WORD)
			wordsToFillIn = wordsToShow + 1;
		else
			wordsToFillIn = tokens.length;
		// toki becomes the length of the leading punctuation and tokf the start of the trailing
		// punctuation, so the word core is [toki, tokf); for "(word)," that is 1 and 5.
		Pattern pattern = Pattern.compile("^[\\P{L}&&\\P{N}]*"); // does token start with non-Letter/Number unicode chars?
		Pattern pattern2 = Pattern.compile("[\\P{L}&&\\P{N}]*$"); // does token end with non-Letter/Number unicode chars?
		boolean rtl = Account.getCurrent().getStrLanguage().matches("(ar|he|iw)"); // right-to-left language
		if(rtl) {
			builder.append("\u200f"); // Right To Left character: force RTL layout
		}
		for(int i = wordsToShow; i < wordsToFillIn; i++) { // display initial of hidden words
			int pos = builder.length();
			int toki = 0;
			int tokf = tokens[i].length();
			Matcher matcher = pattern.matcher(tokens[i]);
			if(matcher.find()) {
				toki = matcher.end();
			}
			Matcher matcher2 = pattern2.matcher(tokens[i]);
			if(matcher2.find()) {
				tokf = matcher2.start();
			}
			String strChunk;
			if((showFirstChars && mode != LearnActivity.TYPING || wholeWordAnyway) && !showFirstCharsInitial && !isFirstWord && tokf > toki) {
				// Keeps the punctuation and the first letter, so "(word)," becomes "(w),", and
				// tokf moves to toki+1 so the marker covers only "w".
				strChunk = tokens[i].substring(0, toki + 1) + tokens[i].substring(tokf, tokens[i].length());
				tokf = toki + 1;
			} else if(!showFirstCharsInitial && !isFirstWord) {
				// Without placeholders, a hidden token that does not start a line adds no text at
				// all.
				strChunk = null;
			} else {
				strChunk = tokens[i];
			}
			if(strChunk != null) {
				builder.append(strChunk);
				if(tokf > toki) {
					MarkerSpan span = null;
					if(isFirstWord) {
						span = new MarkerSpan(plainText, mMarkerColor);
					} else if(showFirstChars && mode != LearnActivity.TYPING || wholeWordAnyway && i == wordsToShow) {
						if(rtl) {
							span = new MarkerSpan(reverseInitial, mMarkerColor);
						} else {
							span = new MarkerSpan(initial, mMarkerColor);
						}
					} else if(showFirstCharsInitial) {
						span = new MarkerSpan(none, mMarkerColor);
					}
					if(span != null) {
						// Offsets are shifted by pos, the builder length before this chunk was
						// appended.
						builder.setSpan(span, pos + toki, pos + tokf, 0);
					}
				}
			}
			if(tokens[i].endsWith("\n")) {
				// At a line end, the loop continues only if all-lines hints or review ALL is set,
				// re-arming the first-word flag; otherwise hints stop at the current line. A
				// dropped chunk would lose its newline, so it is appended here.
				if(wholeWordsInitial || reviewSize == LearnActivity.ALL) {
					if(strChunk == null) {
						builder.append("\n");
					}
					if(rtl) {
						builder.append("\u200f"); // force RTL new line
					}
					isFirstWord = firstWordFullInitial;
				} else {
					break;
				}
			} else {
				isFirstWord = false;
			}
		}
		mTextView.setText(builder, TextView.BufferType.SPANNABLE);
	}

	/**
	 * Draw modes for MarkerSpan: none paints only the bar, initial the first character, plainText
	 * the whole run, reverseInitial the first character right-aligned for right-to-left text.
	 */
	private static final int none = 0, initial = 1, plainText = 2, reverseInitial = 3;
	
	/**
	 * Blurred mode: every word not in indexesToShow is blurred and tappable; divulged words use
	 * SOLID blur so their glyphs stay readable.
	 */
	protected void showTokens(String[] tokens, List<Integer> indexesToShow, List<Integer> indexesToDivulge) {
		if(mTextView == null) {
			return;
		}
		// The radius scales with density and zoom, e.g. 480 dpi × 0.04 × zoom 1.0 = 19.2 px; the
		// context must be a ZoomActivity or the cast fails.
		float blurRadius = this.getResources().getDisplayMetrics().densityDpi * 0.04f * ((ZoomActivity) getContext()).getZoomFactor();
		SpannableStringBuilder builder = new SpannableStringBuilder();
		if(tokens != null) {
			// phraseLength tracks the builder offset, so each span covers exactly its own token.
			int phraseLength = 0;
			for(int i = 0; i < tokens.length; i++) {
				String word = tokens[i];
				builder.append(word);
				if(!indexesToShow.contains(i)) {
					BlurMaskFilter.Blur blur = BlurMaskFilter.Blur.NORMAL;
					if(indexesToDivulge.contains(i)) {
						blur = BlurMaskFilter.Blur.SOLID;
					}
					MaskFilterSpan mfSpan = new MaskFilterSpan(new BlurMaskFilter(blurRadius, blur));
					builder.setSpan(mfSpan, phraseLength, phraseLength + word.length(), 0);
					IndexedClickableSpan span = new IndexedClickableSpan(i);
					builder.setSpan(span, phraseLength, phraseLength + word.length(), 0);
				}
				phraseLength += word.length();
			}
		}
		mTextView.setText(builder, TextView.BufferType.SPANNABLE);
	}

	/**
	 * Replaces its range with an equally wide run and paints a half-transparent bar under the
	 * baseline, then draws text according to the draw mode.
	 */
	private class MarkerSpan extends ReplacementSpan {

		public MarkerSpan(int drawMode, int color) {
			mDrawMode = drawMode;
			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(color);
			mPaint.setAlpha(127);
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
			int paintWidth = (int) paint.measureText(text, start, end);
			int padding = 0;
			Paint.FontMetricsInt fm = paint.getFontMetricsInt();
			// Without font metrics the bar is 3/8 of the line; with integer division a height of
			// 40 gives 40/8*3 = 15.
			if(fm != null)
				padding = fm.descent;
			else
				padding = (bottom - top) / 8 * 3;
			canvas.drawRect(x, y, x + paintWidth, y + padding, mPaint);
			if(mDrawMode == plainText) {
				canvas.drawText(text, start, end, x, y, paint);
			} else if(mDrawMode == initial) {
				canvas.drawText(text, start, start + 1, x, y, paint);
			} else if(mDrawMode == reverseInitial) {
				paint.setTextAlign(Paint.Align.RIGHT);
				// Right alignment at x + paintWidth puts the character at the run's right edge,
				// where a right-to-left word begins.
				canvas.drawText(text, start, start + 1, x + paintWidth, y, paint);
			}
		}

		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
			// fm is left untouched, so the line height follows the surrounding text.
			return (int) paint.measureText(text, start, end);
		}

		private Paint mPaint;
		private int mDrawMode;
	}

	/**
	 * Carries a token index back to the host, which must be a LearnActivity.
	 */
	private class IndexedClickableSpan extends ClickableSpan {
		int index;
		
		public IndexedClickableSpan(int i) {
			index = i;
		}

		@Override
		public void onClick(View widget) {
			((LearnActivity) getContext()).onSpanClick(index);
		}
		
		public void updateDrawState(TextPaint ds) {
	        // The default link underline is removed so tappable words look like plain text.
	        ds.setUnderlineText(false);
	    }
	}
}
