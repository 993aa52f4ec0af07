/*
 * Tracks which token indexes stay visible and which hidden ones the user has revealed by tapping,
 * for the blurred display. A null mWordsToShow means every token is visible. hideAnother builds
 * the full index list lazily and removes random indexes from it. selectWord records revealed
 * indexes, and save with the Bundle constructor carries both lists under "nums" and "divulged".
 */
package org.valneren.remember_me.learn;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.utils.Tools;

public class ObfuscateModel extends LearnModel {

	protected void clearDivulgedWords() {
		mSelectedWord = -1;
		mDivulgedWords = new ArrayList<Integer>();
	}

	protected List<Integer> getDivulgedWords() {
		return mDivulgedWords;
	}

	protected int getSelectedWord() {
		return mSelectedWord;
	}
	
	protected ArrayList<Integer> getWordsToShow() {
		return mWordsToShow;
	}

	@Override
	protected boolean hasNext(int stage) {
		// A null list means everything is still shown, so words are left to hide.
		return mWordsToShow == null || mWordsToShow.size() > 0;
	}

	@Override
	protected boolean hasPrevious() {
		// A null list means everything is shown, i.e. the first stage, with nothing to undo.
		return mWordsToShow != null;
	}

	/**
	 * If words are divulged, a call only clears them without hiding more; otherwise it removes up
	 * to skip random indexes, e.g. skip 3 with two left removes two.
	 */
	protected void hideAnother(int skip) {
		if(mDivulgedWords != null && mDivulgedWords.size() > 0) {
			clearDivulgedWords();
		} else {
			if(mWordsToShow == null) {
				mWordsToShow = new ArrayList<Integer>();
				for(int i = 0; i < mTokens.length; i++) {
					mWordsToShow.add(i);
				}
			}		
			while(--skip >= 0 && mWordsToShow.size() > 0) {
				int idx = (int) (mWordsToShow.size() * Math.random());
				mWordsToShow.remove(idx);
			}
		}
	}

	@Override
	protected void save(Bundle outState) {
		// Null lists are not stored, so restoring yields null again, which keeps the all-shown
		// state.
		if(mWordsToShow != null) {
			outState.putIntegerArrayList("nums", mWordsToShow);
		}
		if(mDivulgedWords != null) {
			outState.putIntegerArrayList("divulged", mDivulgedWords);
		}
		super.save(outState);
	}

	protected String selectWord(int index) {
		// Tapping an already divulged index clears the selection and returns null; otherwise the
		// index is recorded and its token returned.
		if(mDivulgedWords.contains(index)) {
			mSelectedWord = -1;
			return null;
		} else {
			mDivulgedWords.add(index);
			String token = mTokens[index];
			mSelectedWord = index;
			return token;
		}
	}

	@Override
	protected void showAll() {
		mWordsToShow = null;
	}

	@Override
	protected String verbose(String token) {
		// Indexes below mPassageLength return the token unchanged; an index equal to it calls
		// Tools.verbose with true, and larger ones with false.
		if(mSelectedWord < mPassageLength) {
			return token;
		} else if(mSelectedWord == mPassageLength) {
			return Tools.verbose(mContext, mLocale, token, true);
		} else {
			return Tools.verbose(mContext, mLocale, token, false);
		}			
	}

	protected ObfuscateModel(Context context, Bundle state) {
		super(context, state);
		DEBUG_TAG = "rm.ObfuscateModel";
		mWordsToShow = state.getIntegerArrayList("nums");
		mDivulgedWords = state.getIntegerArrayList("divulged");
	}

	public ObfuscateModel(Context context, Verse verse, boolean includeReference) {
		super(context, verse, includeReference);
		DEBUG_TAG = "rm.ObfuscateModel";
		// A new passage starts with every word shown and none divulged.
		clearDivulgedWords();
	}

	private ArrayList<Integer> mWordsToShow;
	private ArrayList<Integer> mDivulgedWords;
	private int mSelectedWord;
	private final String DEBUG_TAG;
}
