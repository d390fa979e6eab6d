/*
 * Keeps news articles and read marks in a local SQLite database through SQLiteOpenHelper. One
 * table holds full article rows, which stay stored only while their favorite or archive flag is
 * set. The other table holds just the ids of read articles and the day each was first marked. The
 * upsert methods check for an existing id before they insert or update. Clearing the last
 * remaining flag on an article deletes its row, and deleteOldRead removes read marks older than
 * four months.
 */
package com.lorrolin.manutdnews2

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class DBHelper(context: Context, factory: SQLiteDatabase.CursorFactory?) :
    SQLiteOpenHelper(context, DATABASE_NAME, factory, DATABASE_VERSION) {

    companion object {
        /**
         * Raising this number makes onUpgrade run on the next open, and that discards every stored
         * row.
         */
        private const val DATABASE_VERSION = 2
        private const val DATABASE_NAME = "News2EU"
        private const val TABLE_NEWS = "tbl_news"
        private const val TABLE_READ = "tbl_read"
        private const val READ_ID = "id"
        private const val READ_DATE = "created_at"
    }

    override fun onCreate(db: SQLiteDatabase) {
        // id is the INTEGER PRIMARY KEY, so a second insert with the same id fails; upsertNews
        // checks for the id first to avoid this.
        var query = "CREATE TABLE $TABLE_NEWS ("+
                ObjNews.col_Id + " INTEGER PRIMARY KEY, " +
                ObjNews.col_Title + " TEXT," +
                ObjNews.col_Memo + " TEXT," +
                ObjNews.col_Date + " TEXT," +
                ObjNews.col_Link + " TEXT," +
                ObjNews.col_HasCont + " INTEGER," +
                ObjNews.col_Favorite + " INTEGER," +
                ObjNews.col_Archive + " INTEGER," +
                ObjNews.col_Html + " TEXT)"
        db.execSQL(query)

        // created_at defaults to SQLite's CURRENT_DATE, a zero-padded 'YYYY-MM-DD' text in UTC, so
        // upsertRead never supplies it.
        query = "CREATE TABLE $TABLE_READ ("+
                "$READ_ID INTEGER PRIMARY KEY, "+
                "$READ_DATE date default CURRENT_DATE)"
        db.execSQL(query)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Both tables are dropped and rebuilt empty, so favorites, archives and read marks do not
        // survive any version change.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NEWS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_READ")
        onCreate(db)
    }

    fun deleteOldRead() {
        // The cutoff uses the same zero-padded yyyy-MM-dd shape as CURRENT_DATE, so the text
        // comparison "<" orders rows the same way the dates do.
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        val dt = Date()
        val cal = Calendar.getInstance()
        cal.time = dt
        // Calendar clamps the day for shorter months, so day 31 moved into a 30-day month becomes
        // day 30.
        cal.add(Calendar.MONTH, -4) // lùi 4 tháng
        val arrStrings = arrayOf(sdf.format(cal.time))
        writableDatabase.execSQL(
            "DELETE FROM $TABLE_READ WHERE $READ_DATE < ?",
            arrStrings
        )
    }

    /**
     * The date of the first call is kept because a repeat call returns early and created_at is
     * never refreshed; that date is what deleteOldRead compares against.
     */
    fun upsertRead(id: Long) {
        if (isRead(id)) return
        val values = ContentValues()
        values.put(READ_ID, id)
        val db = this.writableDatabase
        db.insert(TABLE_READ, null, values)
        db.close()
    }

    /**
     * The result is true when at least one read row has this id, and false when the cursor is
     * null.
     */
    fun isRead(newsId: Long) : Boolean {
        val cursor = readableDatabase.query(
            TABLE_READ,
            null,
            "$READ_ID = ?",
            arrayOf(newsId.toString()),
            null,
            null,
            null
        )
        if (cursor == null) return false
        val count = cursor.count
        cursor.close()
        return count > 0
    }

    /**
     * Every column is written from obj, so an update replaces all stored fields with the object's
     * current values, including the flags.
     */
    fun upsertNews(obj: ObjNews) {
        val values = ContentValues()
        values.put(ObjNews.col_Id, obj.id)
        values.put(ObjNews.col_Title, obj.title)
        values.put(ObjNews.col_Memo, obj.memo)
        values.put(ObjNews.col_Date, obj.date)
        values.put(ObjNews.col_Link, obj.link)
        values.put(ObjNews.col_HasCont, obj.hasCont)
        values.put(ObjNews.col_Favorite, obj.favorite)
        values.put(ObjNews.col_Archive, obj.archive)
        values.put(ObjNews.col_Html, obj.html)

        val db = this.writableDatabase
        val exist = hasNews(obj.id)
        if (exist) {
            db.update(
                TABLE_NEWS, values,
                ObjNews.col_Id + " = ?",
                arrayOf(obj.id.toString())
            )
        } else {
            db.insert(TABLE_NEWS, null, values)
        }
        db.close()
    }

    /**
     * Lets upsertNews choose between update and insert.
     */
    private fun hasNews(newsId: Long) : Boolean {
        val cursor = getCursorById(newsId)
        if (cursor == null) return false
        val count = cursor.count
        cursor.close()
        return count > 0
    }

    /**
     * The returned cursor starts before its first row; each caller closes it.
     */
    private fun getCursorById(newsId: Long): Cursor? {
        return readableDatabase.query(
            TABLE_NEWS,
            null,
            ObjNews.col_Id + " = ?",
            arrayOf(newsId.toString()),
            null,
            null,
            null
        )
    }

    fun getNewsById(newsId: Long): ObjNews? {
        val cursorById = this.getCursorById(newsId)
        if (cursorById == null) return null
        // The id is the primary key, so there is at most one row here; an empty result closes the
        // cursor and gives null.
        if (cursorById.count <= 0) { cursorById.close(); return null }
        cursorById.moveToFirst()
        val news = ObjNews(cursorById)
        cursorById.close()
        return news
    }

    /**
     * On an empty cursor moveToFirst fails and isAfterLast is already true, so an empty list comes
     * back; the caller closes the cursor.
     */
    private fun cursorToNewsList(cursor: Cursor) : ArrayList<ObjNews> {
        val kq = ArrayList<ObjNews>()
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            kq.add(ObjNews(cursor))
            cursor.moveToNext()
        }
        return kq
    }

    /**
     * The result is true when the cursor has at least one row.
     */
    private fun cursorExistsData(cursor: Cursor?) : Boolean {
        cursor!!.moveToFirst()
        return !cursor.isAfterLast
    }


    fun hasArchived() : Boolean {
        // This uses the same query as getArchived but only checks whether a first row exists.
        val q = "SELECT * FROM $TABLE_NEWS WHERE ${ObjNews.col_Archive} = 1 order by id desc"
        val c : Cursor? = readableDatabase.rawQuery(q, null)
        val result = cursorExistsData(c)
        c!!.close()
        return result
    }

    fun getArchived() : ArrayList<ObjNews> {
        // Highest ids come first.
        val q = "SELECT * FROM $TABLE_NEWS WHERE ${ObjNews.col_Archive} = 1 order by id desc"
        val c : Cursor = readableDatabase.rawQuery(q, null)
        val kq = cursorToNewsList(c)
        c.close()
        return kq
    }

    fun hasFavorite() : Boolean {
        val q = "SELECT * FROM $TABLE_NEWS WHERE ${ObjNews.col_Favorite} = 1 order by id desc"
        val c : Cursor? = readableDatabase.rawQuery(q, null)
        val result = cursorExistsData(c)
        c!!.close()
        return result
    }

    fun getFavorite() : ArrayList<ObjNews> {
        val q = "SELECT * FROM $TABLE_NEWS WHERE ${ObjNews.col_Favorite} = 1 order by id desc"
        val c : Cursor = readableDatabase.rawQuery(q, null)
        val kq = cursorToNewsList(c)
        c.close()
        return kq
    }

    /**
     * A row that is still archived is rewritten with favorite false, and otherwise no flag is
     * left, so the row is deleted; an unknown id does nothing.
     */
    fun deleteFavorite(newsId: Long) {
        val obj = this.getNewsById(newsId)
        if (obj == null) return
        obj.favorite = false
        if (obj.archive) {
            upsertNews(obj)
        } else {
            val db = this.writableDatabase
            db.delete(
                TABLE_NEWS,
                ObjNews.col_Id + " = ?",
                arrayOf(newsId.toString())
            )
            db.close()
        }
    }

    /**
     * The result is also false when no row exists for this id.
     */
    fun isFavorite(newsId: Long) : Boolean {
        val obj = getNewsById(newsId)
        if (obj == null) return false
        return obj.favorite
    }

    /**
     * This mirrors deleteFavorite: the row is kept only while it is still a favorite.
     */
    fun deleteArchive(newsId: Long) {
        val obj = this.getNewsById(newsId)
        if (obj == null) return
        obj.archive = false
        if (obj.favorite) {
            upsertNews(obj)
        } else {
            val db = this.writableDatabase
            db.delete(
                TABLE_NEWS,
                ObjNews.col_Id + " = ?",
                arrayOf(newsId.toString())
            )
            db.close()
        }
    }

    fun deleteAllArchive(){
        val db = this.writableDatabase
        // Deleting first means only favorite rows remain when the empty where clause makes the
        // update below apply to every row; with id 5 archived only and id 6 both, 5 is deleted and
        // 6 keeps favorite with archive cleared.
        db.delete(TABLE_NEWS, ObjNews.col_Favorite + " <> 1", arrayOf())
        val cv = ContentValues()
        cv.put(ObjNews.col_Archive, false)
        db.update(TABLE_NEWS, cv, "", arrayOf())
        db.close()
    }

    fun deleteAllFavorite(){
        val db = this.writableDatabase
        // This mirrors deleteAllArchive: rows that are not archived go first, then the favorite
        // flag is cleared on every remaining row.
        db.delete(TABLE_NEWS, ObjNews.col_Archive + " <> 1", arrayOf())
        val cv = ContentValues()
        cv.put(ObjNews.col_Favorite, false)
        db.update(TABLE_NEWS, cv, "", arrayOf())
        db.close()
    }
}
