/*
 * Builds two Android list screens by inflating one row view per data item and appending it to a
 * container that is already on screen. For invoices, each row whose void is allowed gets a
 * checkbox that adds or removes the invoice id in a caller-owned list and resizes the scroll area
 * to make room for the void bar. The void button opens a password panel. The confirm button first
 * checks the typed password with the server and only then sends the collected ids to be voided. On
 * success it restarts the bet history screen with the same filter values. For draw results, the
 * rows go into a grid found inside a given row view, and there are no listeners.
 */
package com.example.agent4d.functions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.widget.NestedScrollView

import com.example.agent4d.BetHistoryList
import com.example.agent4d.EventKeyboard
import com.example.agent4d.GlobalData
import com.example.agent4d.R
import com.example.agent4d.api.RetrofitClient
import com.example.agent4d.models.BetVoidResponse
import com.example.agent4d.models.Invoice
import com.example.agent4d.models.LoginCheckResponse
import com.example.agent4d.models.ResultNumber
import com.example.agent4d.storage.SharedPrefManager

import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * Holds no fields, so every call works only on the views and lists it is given, and a new instance
 * can be made for each use.
 */
class BuildInflater {
    /**
     * Appends rows and never clears invoiceListGrid, so calling it again for another page adds to
     * the rows already shown. The activity's layout must contain every id looked up below.
     * drawDate, period, currentId, status and number are not used for display; they are only
     * passed back as extras when the history screen is restarted after a void.
     */
    fun ListInvoice(context: Activity, data : List<Invoice>, drawDate:String, period:String, currentId:String, status:String, number: String, myObjList: MutableList<String>){
        val mInflater = LayoutInflater.from(context.applicationContext)
        val invoiceListGrid : LinearLayout = context.findViewById(R.id.invoiceListGrid)
        val invoiceWrapperVoid : LinearLayout = context.findViewById(R.id.invoiceWrapperVoid)
        val invoiceVoid : Button = context.findViewById(R.id.invoiceVoid)
        val invoiceListWrappaerScroll : NestedScrollView = context.findViewById(R.id.invoiceListWrappaerScroll)
        val keyinPasswordButton: Button = context.findViewById(R.id.keyinPasswordButton)
        val inboxListLayoutProgressBar = context.findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar)


        // myObjList is the screen's list of checked ticket ids, shared by the rows of every page
        // and read when the password is confirmed.

        for (i in 0 until data.size) {
            // The row is inflated with no parent, so addView later gives it the grid's default
            // layout params instead of the row root's own.
            val itemConvertView = mInflater.inflate(R.layout.activity_invoice_list_item, null, false)
            val invoiceNumber : CheckBox = itemConvertView.findViewById(R.id.invoiceNumber)
            val invoiceDate : TextView = itemConvertView.findViewById(R.id.invoiceDate)
            val invoiceTitle : TextView = itemConvertView.findViewById(R.id.invoiceTitle)
            val invoiceStatus : TextView = itemConvertView.findViewById(R.id.invoiceStatus)
            val invoiceTotal : TextView = itemConvertView.findViewById(R.id.invoiceTotal)
            val invoiceKei : TextView = itemConvertView.findViewById(R.id.invoiceKei)
            val invoiceCommission : TextView = itemConvertView.findViewById(R.id.invoiceCommission)

            val invoiceNumberHidden : TextView = itemConvertView.findViewById(R.id.invoiceNumberHidden)

            invoiceDate.text = data[i].date
            // The title is built from three fields, for example game "4D", number "1234" and total
            // "5" give "4D = 1234#5".
            invoiceTitle.text = data[i].game_name + " = " + data[i].number + "#" + data[i].total
            invoiceStatus.text = data[i].bet_status
            invoiceTotal.text = data[i].total_pay
            invoiceNumber.text = data[i].ticket_number
            invoiceKei.text = data[i].kei
            invoiceCommission.text = data[i].commission
            // The tag holds the invoice id rather than the ticket number; the id is what the
            // checkbox listener collects and what is sent to the void call.
            invoiceNumber.tag = data[i].id
            invoiceNumberHidden.text = data[i].ticket_number

            // When voiding is not allowed, the checkbox is taken out of the row and the plain text
            // copy of the ticket number is shown in its place, so the row cannot be ticked.
            if(data[i].allow_void == "0"){
                invoiceNumber.let { invoiceNumber ->
                    (invoiceNumber.parent as? ViewGroup)?.removeView(invoiceNumber)
                }
                invoiceNumberHidden.visibility = View.VISIBLE
            }


            // The status is lowercased first, so "WIN", "Win" and "win" all match. Each known
            // status gets its own color, and any other value, including an empty one, gets the
            // last color.
            if(data[i].bet_status.lowercase(Locale.getDefault()) == "win"){
                invoiceStatus.setTextColor(Color.parseColor("#008975"))
            } else if(data[i].bet_status.lowercase(Locale.getDefault()) == "loss"){
                invoiceStatus.setTextColor(Color.parseColor("#000000"))
            } else if(data[i].bet_status.lowercase(Locale.getDefault()) == "void"){
                invoiceStatus.setTextColor(Color.parseColor("#b22b30"))
            } else {
                invoiceStatus.setTextColor(Color.parseColor("#c3bfbf"))
            }
            invoiceListGrid.addView(itemConvertView)

            // The tag is read from the button passed to the listener, so each row adds or removes
            // its own id even though all rows share one list.
            invoiceNumber.setOnCheckedChangeListener { compoundButton: CompoundButton, isChecked: Boolean ->

                val value_item = compoundButton.tag.toString()
                if(isChecked){
                    //add value to array
                    myObjList.add(value_item)
                } else {
                    //remove value from array
                    if(myObjList.contains(value_item)){
                        // remove deletes only the first matching entry. A checkbox fires only on a
                        // real change, so an id is never added twice by the same row.
                        myObjList.remove(value_item)
                    }
                }
                // When the last tick is cleared, the void bar is hidden and the scroll area goes
                // back to filling its parent.
                if(myObjList.isEmpty()) {
                    invoiceWrapperVoid.visibility = View.GONE
                    val params = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                    )
                    invoiceListWrappaerScroll.layoutParams = params
                } else {
                    invoiceWrapperVoid.visibility = View.VISIBLE
                    // shrink the list by 100dp while the void bar is shown
                    val dm = context.resources.displayMetrics
                    // For example, heightPixels 1920 at density 3.0 gives 1920 - 300 = 1620 pixels
                    // for the list.
                    val dHeight = dm.heightPixels-(dm.density*100).toInt()
                    val params = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        dHeight
                    )
                    invoiceListWrappaerScroll.layoutParams = params
                }

            }

        }

        // Shows the password panel, hides the soft keyboard by using the panel's window token, and
        // empties the password field so an earlier entry is not reused.
        invoiceVoid.setOnClickListener {
            val keyinPassword = context.findViewById<RelativeLayout>(R.id.keyinPassword)
            val keyinPasswordWrapper = context.findViewById<RelativeLayout>(R.id.keyinPasswordWrapper)
            val keyinPasswordText: TextView = context.findViewById(R.id.keyinPasswordText)
            keyinPassword.visibility = View.VISIBLE
            val keyboard = EventKeyboard()
            keyboard.closeKeyboard(context,keyinPasswordWrapper.windowToken)
            keyinPasswordText.text = ""
        }

        // setOnClickListener replaces any listener from an earlier call; each reads the same
        // shared list, so the ticks of every page are submitted.
        keyinPasswordButton.setOnClickListener {
            // The ids are joined when the button is tapped, before any network call, so ticks
            // changed while the requests run are not sent. For example, ids 12 and 15 become "12,
            // 15".
            val myObjPairs = myObjList.joinToString(", ")
            inboxListLayoutProgressBar.visibility = View.VISIBLE
            val keyinPasswordText = context.findViewById<TextView>(R.id.keyinPasswordText)
            val Login_passcode :String = keyinPasswordText.text.toString()
            // The first request only checks the password. The void request is built inside its
            // response handler, so it is never sent unless that check returns status 1. Both
            // requests run asynchronously through enqueue.
            val call = RetrofitClient.getInstance().api.checkPasswordLogin(
                SharedPrefManager.getInstance(context).user.token,
                GlobalData().device,
                GlobalData().appversion,
                GlobalData().passkey,
                context.getSharedPreferences("Setting", Context.MODE_PRIVATE).getString(
                    "My_Lang",
                    "en"
                ),
                Login_passcode)

            call.enqueue(object : Callback<LoginCheckResponse> {
                override fun onResponse(
                    call: Call<LoginCheckResponse>,
                    response: Response<LoginCheckResponse>
                ) {
                    val resultCheck = response.body()
                    // A missing body or missing data makes the safe call chain yield null, which
                    // is not equal to 1, so that case goes to the else branch with the error
                    // message.
                    if (resultCheck?.data?.status == 1) {
                        val call2 = RetrofitClient.getInstance().api.voidNumberTicket(
                            SharedPrefManager.getInstance(context).user.token,
                            GlobalData().device,
                            GlobalData().appversion,
                            GlobalData().passkey,
                            myObjPairs
                        )
                        call2.enqueue(object : Callback<BetVoidResponse> {
                            override fun onResponse(
                                call: Call<BetVoidResponse>,
                                response: Response<BetVoidResponse>
                            ) {
                                // A missing body gives a null dataResponse, which falls through to
                                // the else branch below.
                                val dataResponse = response.body()
                                if (dataResponse?.data?.status == 1) {
                                    val intent =
                                        Intent(context, BetHistoryList::class.java)
                                    // CLEAR_TASK together with NEW_TASK removes the current task's
                                    // activities and starts the history screen fresh, so going
                                    // back does not return to the voided list.
                                    intent.flags =
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                    intent.putExtra(
                                        "ResultDrawDate",
                                        drawDate
                                    )
                                    intent.putExtra(
                                        "ResultPeriod",
                                        period
                                    )
                                    intent.putExtra(
                                        "ResultCurrentId",
                                        currentId
                                    )
                                    intent.putExtra(
                                        "ResultNumber",
                                        number
                                    )
                                    intent.putExtra(
                                        "ResultStatus",
                                        status
                                    )
                                    context.startActivity(intent)
                                } else {
                                    var intval = dataResponse?.data?.status
                                    // A null status hands the call to onFailure with an
                                    // HttpException built from the response, which shows its
                                    // message and hides the progress bar; the return then skips
                                    // the line after this block.
                                    if ((intval ?: return onFailure(call, HttpException(response))) < 0) {
                                        Toast.makeText(
                                            context,
                                            dataResponse?.data?.msg,
                                            Toast.LENGTH_LONG
                                        ).show()
                                    } else {
                                        Toast.makeText(
                                            context,
                                            dataResponse?.data?.msg,
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                                inboxListLayoutProgressBar.visibility = View.INVISIBLE
                            }

                            override fun onFailure(
                                call: Call<BetVoidResponse>,
                                t: Throwable
                            ) {
                                Toast.makeText(context, t.message, Toast.LENGTH_LONG).show()
                                inboxListLayoutProgressBar.visibility = View.INVISIBLE
                            }
                        })
                    } else {
                        // The server's message is shown, and the password field is cleared and
                        // focused so the user can type the password again.
                        var resultCheckErr: String? =
                            resultCheck?.data?.msg
                        Toast.makeText(context, resultCheckErr, Toast.LENGTH_LONG).show()
                        keyinPasswordText.requestFocus()
                        keyinPasswordText.text = ""
                    }
                    inboxListLayoutProgressBar.visibility = View.GONE


                }

                // Runs on network or conversion errors of the password check. The void request is
                // not sent in this case.
                override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                    Toast.makeText(context, t.message, Toast.LENGTH_LONG).show()
                    inboxListLayoutProgressBar.visibility = View.GONE
                }
            })
        }

    }


    /**
     * Adds one row per draw result to historyListGrid inside rowView, not to the activity's
     * layout, and never clears the grid first. An empty list adds nothing.
     */
    fun ListResult(context: Activity, rowView: View, DrawResult: List<ResultNumber>){
            val mInflater = LayoutInflater.from(context.applicationContext)
            val historyListGrid : LinearLayout = rowView.findViewById(R.id.historyListGrid)

            for (i in 0 until DrawResult.size) {
                val itemConvertView = mInflater.inflate(R.layout.activity_history_list_item, null, false)
                val historyitemWrapper : LinearLayout = itemConvertView.findViewById(R.id.historyitemWrapper)
                val historyItemDate : TextView = itemConvertView.findViewById(R.id.historyItemDate)
                val historyItemDay : TextView = itemConvertView.findViewById(R.id.historyItemDay)
                val historyItemPeriod : TextView = itemConvertView.findViewById(R.id.historyItemPeriod)
                val historyItemNumber : TextView = itemConvertView.findViewById(R.id.historyItemNumber)

                historyItemDate.text = DrawResult[i].date
                historyItemDay.text = DrawResult[i].day
                historyItemPeriod.text = DrawResult[i].period
                historyItemNumber.text = DrawResult[i].number

                // Each row wrapper gets full width, a height that fits its content, and weight 1.
                val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT, 1f)

                historyitemWrapper.layoutParams = params
                historyListGrid.addView(itemConvertView)
            }
    }


}
