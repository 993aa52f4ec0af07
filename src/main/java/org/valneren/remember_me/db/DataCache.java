/*
 * Cached scores are tied to the stored account: setAccount drops them, so callers must recompute
 * and set them again after every account switch.
 */
package org.valneren.remember_me.db;

import androidx.annotation.NonNull;

import java.util.List;

import org.valneren.remember_me.entities.Account;

/**
 * A singleton class to hold transient global state, like the current account and total scores
 *
 */
public class DataCache {
	private static DataCache sInstance;
	private Account account;
	/**
	 * Null until setTotalScore is called and again after clearScores.
	 */
	private Adder totalScore;
	private List<Integer> levelScores;

	private DataCache() {
	}

	public static DataCache getInstance() {
		if (sInstance == null) {
			sInstance = new DataCache();
		}
		return sInstance;
	}

	public synchronized void clearScores() {
		totalScore = null;
		levelScores = null;
	}

	public Account getAccount() {
		return account;
	}

	public List<Integer> getLevelScores() {
		return levelScores;
	}

	public Adder getTotalScore() {
		return totalScore;
	}

	/**
	 * Synchronized together with clearScores, so the account and the cleared scores change under
	 * one lock.
	 */
	public synchronized void setAccount(Account acc) {
		// Clear cached scores when the account changes
		account = acc;
		clearScores();
	}

	/**
	 * The list reference is kept as given, not copied.
	 */
	public void setLevelScores(@NonNull List<Integer> levelScores) {
		this.levelScores = levelScores;
	}

	public void setTotalScore(Adder total) {
		totalScore = total;
	}

	/**
	 * Running int total starting at 0; each add increases it, and the sum wraps on int overflow.
	 */
	public static class Adder {
		private int mSum = 0;

		public void add(int x) {
			mSum += x;
		}

		public int getSum() {
			return mSum;
		}
	}

}
