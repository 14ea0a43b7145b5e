/*
 * Adapter that puts each string of title into its own listview_datalist row and alternates row
 * backgrounds to stripe the list.
 */
package com.example.agent4d

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class MyDataList(private val context: Activity, private  val title:ArrayList<String>):
    ArrayAdapter<String>(context, R.layout.listview_datalist, title) {

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val inflater = context.layoutInflater
        // A new row is inflated on every call. The recycled view argument is not reused.
        val rowView = inflater.inflate(R.layout.listview_datalist, null)
        val titleText = rowView.findViewById<TextView>(R.id.datalist_content)

        titleText.text = title[position]

        // Odd positions, such as 1 and 3, get the light grey; even positions, such as 0 and 2, get
        // white.
        if (position % 2 == 1) {
            rowView.setBackgroundColor(Color.parseColor("#f9f9f9"))
        } else {
            rowView.setBackgroundColor(Color.parseColor("#FFFFFF"))
        }

        return rowView
    }
}
