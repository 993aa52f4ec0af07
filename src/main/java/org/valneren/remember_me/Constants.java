/*
 * Constants shared across the app: integer activity codes, string keys used for intent extras and
 * saved values, the id that marks an unsaved object, and font asset paths.
 */
package org.valneren.remember_me;

public class Constants {

  /**
   * Plain int codes; anything that checks them compares by value alone.
   */
  public static final int ACTIVITY_CREATE = 0;
  public static final int ACTIVITY_EDIT = 1;
  public static final int ACTIVITY_FILE = 2;
  public static final int ACTIVITY_FLASHCARD = 3;
  public static final int ACTIVITY_ACCOUNT = 4;
  public static final int ACTIVITY_SETTINGS = 5;
  public static final int ACTIVITY_SCORE = 6;
  public static final int ACTIVITY_NOT_SPECIFIED = 6;
  public static final int ACTIVITY_LEARN = 7;
  public static final int ACTIVITY_WEB = 8 ;
  public static final int ACTIVITY_BIBLE_WEB = 9;

  public static final String DB_MODIFIED = "db_modified";
  public static final String LAST_SYNC = "last_sync";
  public static final String LAST_SCORE_SYNC = "last_score_sync";
  public static final String ACCOUNT = "account";
  public static final String ACTIVE_SET = "active_set";
  /**
   * Used as both an intent extra key and a saved-state key in the account editor.
   */
  public static final String COOKIE = "cookie";
  public static final String DAILY_GOAL = "goal";
  public static final String DAY = "day";
  public static final String DESCRIPTION = "descr";
  public static final String LANGUAGE = "lang";
  public static final String LANGUAGE_CODE_OTHER = "ot";
  public static final String LABEL = "setname";
  public static final String PASSWORD = "pw";
  public static final String REVIEW_FREQUENCY = "review_frequency";
  public static final String REVIEW_LIMIT = "review_limit";
  /**
   * Underscore-prefixed id key, the column name Android list adapters expect.
   */
  public static final String ROWID = "_id";
  public static final String SCORE = "score";
  public static final String TABLE = "tbl";
  public static final String TABLEID = "table_id";
  public static final String USERNAME = "user";
  public static final String VERSEID = "verse_id";
  public static final String VKEY = "refsrc";

  public static final long NEW = 0;//there is a db entry iff obj != NEW (id=0)

  /**
   * Font asset paths; callers pick one by index, so reordering changes which font an index
   * selects.
   */
  public static final String[] FONTS = {"fonts/Roboto-Light.ttf", "fonts/DejaVuSansMono.ttf", "fonts/Roboto-Regular.ttf"};
}
