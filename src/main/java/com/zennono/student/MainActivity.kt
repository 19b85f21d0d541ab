/*
 * Hosts the Compose UI: when the activity is created, StudentRoot becomes its entire content.
 */
package com.zennono.student

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { StudentRoot() }
    }
}
