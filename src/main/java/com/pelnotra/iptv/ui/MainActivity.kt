/*
 * Shows a single screen whose whole content is a text view built in code, with no layout resource.
 */
package com.pelnotra.iptv.ui

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class MainActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "Hello, World!" })
    }
}
