package com.lorrolin.manutdnews2

import android.os.Bundle

class MhWebDoc : MhWeb() {
	override fun onCreate(savedInstanceState: Bundle?) {
		// hideActionBar requests a window feature, so it precedes setContentView.
		super.onCreate(savedInstanceState)
		//Dong bo giao dien
		hideActionBar()
		setContentView(R.layout.mh_doc)
		//Tro toi dieu khien
		loadControls()
	}
}
