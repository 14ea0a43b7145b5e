/*
 * Builds one results tab from a list of results and a position: the entry's logo is loaded with
 * Picasso, its name is set, and its draw results are laid out by BuildInflater into the inflated
 * layout. The constructor's arguments are kept in fields and read when the view is created. A
 * fragment made with the no-argument constructor has an empty list and position 0, so it shows
 * only the bare layout.
 */
package com.example.agent4d

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment

import com.example.agent4d.functions.BuildInflater
import com.example.agent4d.models.Result
import com.squareup.picasso.Picasso

class TabFragment(context: Activity?, listResult: List<Result>, position: Int) : Fragment() {
    /** The system re-creates a saved tab through this; it stays empty, as Result builds new tabs. */
    constructor() : this(null, listOf(), 0)

    lateinit var fullscreenView: View
    var context = context
    var listResult = listResult
    var position = position

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rowView = inflater.inflate(R.layout.fragment_result, container, false)
        // Also the path for system re-created tabs, whose list is empty.
        if (position >= listResult.size) return rowView
        val resultCompanyLogo = rowView.findViewById<ImageView>(R.id.ResultCompanyLogo)
        val title = rowView.findViewById<TextView>(R.id.ResultCompanyName)
        val nestedScrollView = rowView.findViewById<NestedScrollView>(R.id.Result4DSroll)

        Picasso.get().load(listResult[position].logo).into(resultCompanyLogo)
        title.text = listResult[position].name

        // context!! throws if the fragment was given a null Activity but has an entry to show.
        BuildInflater().ListResult(context!!, rowView, listResult[position].DrawResult)

        return rowView
    }

    private fun callResultPrice(type: String, ListWin:Array<Array<String>>, rowView: View, position: Int) {
    }

    private fun callResultDigitPrice(type: String, ListWin: Array<Array<String>>, rowView: View, position: Int) {
    }

    fun updateProgress(rowView: View){
    }
    fun pageLoadStatus(rowView: View){
    }
}
