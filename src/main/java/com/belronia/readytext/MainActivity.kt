package com.belronia.readytext

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Main screen: one row per non-empty text kept in the "SAVED_TEXT" preferences, under the
 * "title" extra.
 */
class MainActivity : AppCompatActivity() {

    val data: ArrayList<ItemsViewModel> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        intent.getStringExtra("title")?.let { title = it }

        // read the saved texts as the widget does, skipping empty ones
        val sharedPref = getSharedPreferences("SAVED_TEXT", MODE_PRIVATE)
        for (key: String? in sharedPref.all.keys) {
            val text = sharedPref.getString(key, "")
            if (!text.isNullOrEmpty()) {
                data.add(ItemsViewModel(text))
            }
        }

        val recyclerview = findViewById<RecyclerView>(R.id.recyclerview)
        recyclerview.layoutManager = LinearLayoutManager(this)
        recyclerview.adapter = MainActivityAdapter(this, data)
    }
}
