/*
 * Shows an about screen: onCreate reads an HTML string resource, converts it to styled text with
 * fromHtml, where null gives empty text, and sets it on the layout's text view.
 */
package com.belronia.readytext

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.widget.TextView

class AboutApp : Activity() {

    var font: Typeface? = null
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_app)
        val html: String = getString(R.string.html)
        val result: Spanned = fromHtml(html)
        val textView = findViewById<TextView>(R.id.textView1)

        // Link spans in the text only react to taps when this movement method is set.
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.text = result


    }

    fun fromHtml(html: String?): Spanned {
        var result: Spanned = SpannableString("")
        if (html == null) {
            // return an empty spannable if the html is null
            return result
        }
        // Legacy mode puts two newlines between block elements.
        result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        return result
    }
}
