package com.lorrolin.manutdnews2

import android.database.Cursor
import org.json.JSONObject

/**
 * One news item: a row of the feed's "Table", a row of tbl_news, or the JSON that MhWeb receives.
 * The JSON keys and the table's columns share the col_* names.
 */
class ObjNews {
    var id: Long = 0
    var title = ""
    var memo = ""
    var date = ""
    var link = ""
    var hasCont = false
    var favorite = false
    var archive = false
    var html = ""

    constructor(obj: JSONObject) {
        id = obj.getLong(col_Id)
        title = obj.getString(col_Title)
        memo = obj.optString(col_Memo)
        date = obj.optString(col_Date)
        link = obj.optString(col_Link)
        hasCont = obj.optBoolean(col_HasCont)
        favorite = obj.optBoolean(col_Favorite)
        archive = obj.optBoolean(col_Archive)
        html = obj.optString(col_Html)
    }

    constructor(cursor: Cursor) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow(col_Id))
        title = cursor.getString(cursor.getColumnIndexOrThrow(col_Title))
        memo = cursor.getString(cursor.getColumnIndexOrThrow(col_Memo))
        date = cursor.getString(cursor.getColumnIndexOrThrow(col_Date))
        link = cursor.getString(cursor.getColumnIndexOrThrow(col_Link))
        hasCont = cursor.getInt(cursor.getColumnIndexOrThrow(col_HasCont)) == 1
        favorite = cursor.getInt(cursor.getColumnIndexOrThrow(col_Favorite)) == 1
        archive = cursor.getInt(cursor.getColumnIndexOrThrow(col_Archive)) == 1
        html = cursor.getString(cursor.getColumnIndexOrThrow(col_Html))
    }

    fun hasHtml(): Boolean = html.isNotEmpty()

    fun getJsonObject(): JSONObject {
        return JSONObject()
            .put(col_Id, id)
            .put(col_Title, title)
            .put(col_Memo, memo)
            .put(col_Date, date)
            .put(col_Link, link)
            .put(col_HasCont, hasCont)
            .put(col_Favorite, favorite)
            .put(col_Archive, archive)
            .put(col_Html, html)
    }

    companion object {
        const val col_Id = "id"
        const val col_Title = "title"
        const val col_Memo = "memo"
        const val col_Date = "date"
        const val col_Link = "link"
        const val col_HasCont = "hasCont"
        const val col_Favorite = "favorite"
        const val col_Archive = "archive"
        const val col_Html = "html"
    }
}
