package com.lorrolin.manutdnews2

import android.content.Context
import android.view.View

/**
 * A popup list anchored to a view. ketQua gets the chosen title, or "" when the popup closes with
 * no choice.
 */
class PopupMenu(context: Context, anchor: View, items: Array<String>, traVe: TraVe) {
    interface TraVe {
        fun ketQua(title: String)
    }

    init {
        var chon = ""
        val popup = android.widget.PopupMenu(context, anchor)
        for (item in items) popup.menu.add(item)
        // A choice comes before the dismiss, which then reports it.
        popup.setOnMenuItemClickListener { item ->
            chon = item.title.toString()
            true
        }
        popup.setOnDismissListener { traVe.ketQua(chon) }
        popup.show()
    }
}
