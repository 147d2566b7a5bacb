package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns the bot's "patterns" table: one row per auto-reply rule (pattern, answer, type 0 exact or
 * 1 contains).
 */
public class PatternDatabase extends SQLiteOpenHelper {

    public PatternDatabase(Context context) {
        super(context, "patterns.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE patterns (_id INTEGER PRIMARY KEY AUTOINCREMENT, pattern TEXT, answer TEXT, type INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
