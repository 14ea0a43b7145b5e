/*
 * Adapter whose rows pair title[i] with the drawable imgid[i] in a listview_item layout. The row
 * count comes from title, so imgid needs at least as many entries.
 */
package com.example.agent4d

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

class MyListMenu(private val context: Activity, private  val title:Array<String>, private  val imgid: Array<Int>):
    ArrayAdapter<String>(context, R.layout.listview_item, title) {


    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val inflater = context.layoutInflater
        // Inflated fresh each time, ignoring the recycled view, with no parent attached.
        val rowView = inflater.inflate(R.layout.listview_item, null)
        val titleText = rowView.findViewById<TextView>(R.id.title)
        val imageView = rowView.findViewById<ImageView>(R.id.icon)

        titleText.text = title[position]
        // The position indexes imgid directly, so a shorter imgid array throws
        // ArrayIndexOutOfBoundsException for the later rows.
        imageView.setImageResource(imgid[position])

        return rowView
    }

}
