package com.lorrolin.manutdnews2

import android.os.Bundle

class MhWebNgang : MhWeb() {
	//Doc ngang
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		//Dong bo giao dien
		hideActionBar()
		// Set only after hideActionBar, since window features must come first.
		setContentView(R.layout.mh_ngang)
		//Tro toi dieu khien
		loadControls()
	}
}
