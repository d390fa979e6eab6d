/*
 * Renders the home activity's menu entries. On every bind it reads the entry list, the selected
 * entry and the resources from MhHome.currentActivity() instead of keeping its own copy. A tap
 * passes the row's position, kept in its tag, to selectedMenu.
 */
package com.lorrolin.manutdnews2

import android.graphics.Typeface
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * menuData must be non-null when the adapter is built, because it is dereferenced with !! here.
 */
class CellMenu : ArrayAdapter<ObjMenu>(
    MhHome.currentActivity(),
    R.layout.cell_menu,
    MhHome.currentActivity().menuData!!
) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var cv = convertView
        if (cv == null) {
            cv =
                MhHome.currentActivity().layoutInflater.inflate(R.layout.cell_menu, parent, false)!!
            // The listener is attached only on inflation, but it reads v.tag at click time, so it
            // picks up the position set on each rebind.
            cv.setOnClickListener { v -> MhHome.currentActivity().selectedMenu(v.tag) }
        }
        cv.tag = position

        // These checks guard against the activity's list being cleared or shortened after the
        // adapter was built.
        if (MhHome.currentActivity().menuData == null) return cv
        if (position >= MhHome.currentActivity().menuData!!.size) return cv

        val menu = MhHome.currentActivity().menuData!![position]

        cv.findViewById<View>(R.id.lineTop).visibility = if (menu.borderTop) View.VISIBLE else View.GONE
        cv.findViewById<View>(R.id.lineBottom).visibility =
            if (menu.borderBottom) View.VISIBLE else View.GONE

        val lblTitle = cv.findViewById<TextView>(R.id.lblTitle)
        lblTitle.tag = position
        lblTitle.text = menu.title

        // The currently selected menu entry is shown in bold.
        lblTitle.setTypeface(if (menu.title == MhHome.currentActivity().selectedMenuObj!!.title && menu.type == MhHome.currentActivity().selectedMenuObj!!.type) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)

        cv.setPadding(dpToPx(menu.marginLeft), 0, 0, 0)
        // Each side gets 8dp, and spaceTop or spaceBottom adds 10dp; for example, 18dp at density
        // 2.0 becomes 36px.
        lblTitle.setPadding(
            dpToPx(8), dpToPx((if (menu.spaceTop) 10 else 0) + 8), dpToPx(8),
            dpToPx((if (menu.spaceBottom) 10 else 0) + 8)
        )

        // Context.getDrawable requires API 21, so older devices use Resources.getDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            lblTitle.setCompoundDrawablesWithIntrinsicBounds(
                MhHome.currentActivity().getDrawable(menu.iconId),
                null,
                null,
                null
            )
        } else {
            lblTitle.setCompoundDrawablesWithIntrinsicBounds(
                MhHome.currentActivity().resources.getDrawable(menu.iconId),
                null,
                null,
                null
            )
        }
        return cv
    }

    private fun dpToPx(dp: Int): Int {
        // The conversion truncates toward zero, so 3dp at density 1.5 is 4.5 and gives 4px.
        return (dp * MhHome.currentActivity().resources.displayMetrics.density).toInt()
    }
}
