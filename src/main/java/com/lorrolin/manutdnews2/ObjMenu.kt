/*
 * Mutable holder for one menu entry's display data and spacing/border flags.
 */
package com.lorrolin.manutdnews2

class ObjMenu(var title: String, var type: String, var iconId: Int, var ix: Int, var marginLeft: Int) {
	var spaceTop = false
	var spaceBottom = false
	var borderTop = false
	var borderBottom = false
}
