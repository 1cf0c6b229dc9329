package com.pelnotra.iptv.ui.main

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.pelnotra.iptv.R

/** Host of the leanback menu (MainFragment) under Theme.Leanback. */
class LeanbackMenuActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The menu fragment comes from this layout, so the activity runs no fragment transaction
        // of its own.
        setContentView(R.layout.activity_main)
    }
}
