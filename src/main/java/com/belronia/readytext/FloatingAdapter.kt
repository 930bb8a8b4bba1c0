package com.belronia.readytext

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

@Suppress("DEPRECATION")
class FloatingAdapter(private val context: FloatingWidgetShowService, private val mList: ArrayList<ItemsViewModel>) : RecyclerView.Adapter<FloatingAdapter.ViewHolder>() {

    // create a new view
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // inflates the card_view_design_floating view
        // that is used to hold list item
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.card_view_design_floating, parent, false)
        return ViewHolder(view)
    }

    // binds the list items to a view
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val itemsViewModel = mList[position]
        // sets the text to the textView from our itemHolder class
        holder.textView.text = itemsViewModel.stringText

        // Alternate the background color of each item
        val color = if (position % 2 == 0) "#f2f2f2" else "#d9d9d9"
        holder.cardView.setBackgroundColor(Color.parseColor(color))
        holder.cardView.animation = AnimationUtils.loadAnimation(holder.itemView.context, R.anim.right_push_in)
    }

    // return the number of the items in the list
    override fun getItemCount(): Int {
        return mList.size
    }
    /**
     * Appends without notifying the adapter, so the caller must trigger a refresh before new rows
     * appear.
     */
    fun updateItems(newItems: List<ItemsViewModel>) {
        mList.addAll(newItems)
    }
    // Holds the views for adding it to image and text
    @SuppressLint("ClickableViewAccessibility", "NotifyDataSetChanged")
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cardView: CardView = itemView.findViewById(R.id.cardView)
        val textView: TextView = itemView.findViewById(R.id.textView)
        val imageViewCopy: ImageView = itemView.findViewById(R.id.imgViewCopy)
        val imgViewRemove : ImageView =itemView.findViewById(R.id.imgViewRemove)

        init {
            imgViewRemove.setOnClickListener {
                // The position is read at click time, so it reflects any earlier removals. Until
                // the list is laid out again after a refresh it has none, and the tap is dropped.
                if (absoluteAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val itemsViewModel = mList[absoluteAdapterPosition]
                updateSharedPreferenceFile(cardView,absoluteAdapterPosition, itemsViewModel)

            }
            imageViewCopy.setOnClickListener {
                if (absoluteAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val copyText = mList[absoluteAdapterPosition].stringText
                if (copyText.isNotEmpty()){
                    copyToClipboard(copyText)
                }
                // Collapses even when the text is empty and nothing was copied.
                context.collapseView();
            }
        }
    }
    fun copyToClipboard(copyText: String?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Copied Text", copyText)
        clipboard.setPrimaryClip(clip)
        val toast = Toast.makeText(context, "Text copied", Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.LEFT,0,0)
        toast.show()
    }
    // function to delete the saved text from sharedPreferences
    fun updateSharedPreferenceFile(view: CardView,position : Int, itemsViewModel : ItemsViewModel) {

        val sharedPreferences = context.getSharedPreferences("SAVED_TEXT", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()

        val allSavedTextHistory = sharedPreferences.all
        if (!allSavedTextHistory.isEmpty()) {
            for (key in sharedPreferences.all.keys) {
                if (sharedPreferences.getString(key, "") == itemsViewModel.stringText ) {

                    editor.remove(key)
                    // commit writes synchronously, so the entry is gone from storage before the
                    // row is removed.
                    editor.commit()
                    setAnimation(view)
                    removeItem(position)
                    // only this row's entry goes, even when another holds the same text
                    break

                }
            }
        }
    }

    // delete the items
    @SuppressLint("NotifyDataSetChanged")
    fun removeItem(position: Int) {
        mList.removeAt(position)
        // Rebinding every row recomputes the alternating colours, because rows after the removed
        // one change parity.
        notifyDataSetChanged()
    }
    // Here is the key method to apply the animation
    private fun setAnimation(viewToAnimate: View) {
        viewToAnimate.animation = AnimationUtils.loadAnimation(context, R.anim.left_push_out)
    }


}
