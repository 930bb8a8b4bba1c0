package com.belronia.readytext

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView

/**
 * Lists the maker's apps. A tap opens the app's store page.
 */
class YosidroidAppList : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_list)

        // names and store ids are parallel arrays
        val names = resources.getStringArray(R.array.app_list_names)
        val ids = resources.getStringArray(R.array.app_list_ids)

        val listView = findViewById<ListView>(R.id.appList)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, names)
        listView.setOnItemClickListener { _, _, position, _ ->
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + ids[position])
                )
            )
        }
    }
}
