package org.valneren.remember_me.xml;

import android.content.ContentValues;

import java.util.List;

import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.entities.Verse;

/**
 * Call parse first; the getters return what that parse collected.
 */
public interface XmlParser
{
	ContentValues getAccountValues();
	List<Verse> getVerses();

	/**
	 * @param account account user to download data for.
	 */
	void parse(Account account);
}
