/*
 * Reads a bet ticket typed for one company, keeps its running total and submits it, then opens
 * BuyTicketResult and can text the result to a phone number. Edits reach calcTicket through a
 * TextWatcher; the submit item runs ticketSubmited, whose callback stores the result fields, may
 * ask for SMS permission, calls sendSMS and leaves. The menu's phone form fills
 * formPhoneNumberTxt, by hand or from the contact picker, for sendSMS to read. onPause uses
 * set_timer and timer to schedule clearing the stored session unless a deliberate navigation set
 * "off"; onResume cancels that and rechecks login and version.
 */
package com.example.agent4d

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract
import android.telephony.SmsManager
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.example.agent4d.api.Api
import com.example.agent4d.api.RetrofitClient
import com.example.agent4d.models.BetResponse
import com.example.agent4d.models.LoginCheckResponse
import com.example.agent4d.storage.SharedPrefManager

import java.util.Timer
import java.util.TimerTask

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class BuyTicket : AppCompatActivity() {
    lateinit var menuSubmit: MenuItem
    /**
     * Reset to zero and rebuilt by every calcTicket call, which also writes it to total_betting.
     */
    var total_bet: Int = 0
    /**
     * Both request codes are 1, but they reach different callbacks (onActivityResult for the
     * contact picker, onRequestPermissionsResult for SEND_SMS), so the shared value does not mix
     * them up.
     */
    val REQUEST_PHONE_NUMBER: Int = 1
    val requestSendSms : Int = 1
    /**
     * These three are filled from a successful buyTicket response and forwarded as extras to
     * BuyTicketResult; result_msg is also the SMS body, and ticketClear empties all three.
     */
    var result_msg: String = ""
    var qr_url: String = ""
    var result_current_id: String = ""
    /**
     * Three states: "on" while onPause has a clear scheduled, "off" once the screen is leaving on
     * purpose so no clear gets scheduled, and "" otherwise.
     */
    var set_timer: String = ""
    /**
     * Owns the background thread that runs the delayed session clear scheduled in onPause.
     */
    var timer: Timer = Timer()
    var companyCode: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_ticket)

        var intent = getIntent()
        // A missing extra gives the text "null" here, because toString on a null String? returns
        // "null". The code appears in the title and is sent as the '#' line of the ticket.
        companyCode = intent?.extras?.getString("ResultCompanyCode").toString()

        val actionbar = supportActionBar!!
        actionbar.title = "["+companyCode+"] " + getResources().getString(R.string.dashboardmenu_buy_ticket)
        actionbar.setDisplayHomeAsUpEnabled(true)
        actionbar.setDisplayHomeAsUpEnabled(true)

        var ticketTxt: EditText = findViewById(R.id.ticketText)
        var keyboard: MyKeyboard = findViewById(R.id.keyboard)
        ticketTxt.setRawInputType(InputType.TYPE_CLASS_TEXT)
        ticketTxt.setTextIsSelectable(true)
        // The EditText's own input connection is passed to the MyKeyboard view through
        // setInputConnection, so input from that view reaches ticketText through it.
        var ic = ticketTxt.onCreateInputConnection(EditorInfo())
        keyboard.setInputConnection(ic)
        // Runs before the TextWatcher below is attached, so the rebuy branch of ticketClear has to
        // call calcTicket itself.
        ticketClear()
        ticketTxt.onFocusChangeListener = View.OnFocusChangeListener { _, _ ->
        }
        // Every touch sends IME_ACTION_DONE to the field; returning false lets the EditText still
        // handle the touch itself, such as moving the cursor.
        ticketTxt.setOnTouchListener(object:View.OnTouchListener {
            override fun onTouch(v: View, m: MotionEvent): Boolean {
                var input: EditText = findViewById(R.id.ticketText)
                input.onEditorAction(EditorInfo.IME_ACTION_DONE)
                return false
            }
        })
        // Every change, including setText from ticketClear and input from the keyboard view,
        // recomputes the total.
        ticketTxt.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {
                calcTicket()
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence, start: Int,
                                       before: Int, count: Int) {
            }
        })
    }
    // Sums the amounts after '#' on each line, multiplied by the combinations of the bet type
    private fun calcTicket(){
        var ticket: EditText = findViewById(R.id.ticketText)
        var ticketTxt: String = ticket.text.toString()
        // Each line is one bet; lines starting with '#' and lines of two characters or fewer add
        // nothing.
        var str_split = ticketTxt.split("\n")
        var idx: Int = 1
        total_bet = 0
        // Holds the last line whose own amounts were used. After "123#10#5", a following line
        // "456" reuses it and adds 10 + 5 = 15.
        var last_amount = ""
        str_split.forEach{
            var  tmp_it = it
            var check_get_from_last = false
            var strFind = it.take(1)
            // Stays 1 unless a type below sets it, so plain lines, "ibox", "4D" and unmatched
            // lines count each amount once.
            var extra_total = 1
            if( strFind!="#" && strFind!="" && it.length > 2) {
                // Only lines containing '*', with two or more characters before the first '#', get
                // a multiplier. The type comes from where the '*'
                // marks sit before the first '#', tried in this order: "**n" ibox, "*n" box, "d*n"
                // ph, "n*d" iph, "n*" reverse, "***nnn" box1, "nnnn**" 4D.
                if( !it.indexOf('*').equals(-1) && it.split("#")[0].length > 1 ){
                    var str = it.split("#")[0]
                    // The checks run on the part before the first '#'; it has at least two
                    // characters here, so every fixed substring in this chain stays in range.
                    strFind = str.substring(0, 2)
                    var strNumber = str.substring(2, str.length)
                    var is_number = strNumber.toIntOrNull()
                    var formated_type = ""
                    // "**123" gives ibox, which has no case in the when below.
                    if (strFind == "**" && is_number != null ) {
                        formated_type = "ibox"
                    }else{
                        strFind = str.substring(0, 1)
                        strNumber = str.substring(1, str.length)
                        // "*123" gives box.
                        if (strFind == "*" && strNumber.toIntOrNull() != null) {
                            formated_type = "box"
                        }else{
                            var firstNumber = str.substring(0, 1)
                            strFind = str.substring(1, 2)
                            strNumber = str.substring(2, str.length)
                            var is_number = firstNumber.toIntOrNull()
                            var is_str_number = strNumber.toIntOrNull()
                            // "1*23" gives ph with strNumber "23", so the digits after the '*' are
                            // the ones permuted.
                            if (strFind == "*" && is_number != null && is_str_number != null ) {
                                formated_type = "ph"
                            }else{
                                strFind = str.substring(str.length-2, str.length-1)
                                firstNumber = str.substring(0, str.length-2)
                                strNumber = str.substring(str.length-1, str.length)
                                is_number = firstNumber.toIntOrNull()
                                is_str_number = strNumber.toIntOrNull()
                                if (strFind == "*" && is_number != null && is_str_number != null) {
                                    formated_type = "iph"
                                    // "12*3" gives iph; strNumber becomes the digits before the
                                    // '*' ("12"), so those are permuted instead.
                                    strNumber = firstNumber
                                }else{
                                    strFind = str.substring(str.length-1, str.length)
                                    strNumber = str.substring(0, str.length-1)
                                    // "123*" gives reverse.
                                    if (strFind == "*" && strNumber.toIntOrNull() != null) {
                                        formated_type = "reverse"
                                    }else{
                                        var firstChar = ""
                                        if(str.length >= 3){
                                            firstChar = str.substring(0, 3)
                                            strNumber = str.substring(3, str.length)
                                        }else{
                                            firstChar = str.substring(0, str.length)
                                            strNumber = ""
                                        }
                                        // "***123" gives box1 only when exactly three digits
                                        // follow the stars.
                                        if (firstChar == "***" && strNumber.toIntOrNull() != null && (strNumber.length == 3 )) {
                                            if(strNumber.length <= 3) {
                                                formated_type = "box1"
                                            }
                                        }else{
                                            firstChar = str.substring(str.length-2, str.length)
                                            strNumber = str.substring(0, str.length-2)
                                            // "1234**" gives 4D only when exactly four digits
                                            // precede the stars.
                                            if (firstChar == "**" && strNumber.toIntOrNull() != null && (strNumber.length == 4 )) {
                                                formated_type = "4D"
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    var split_number = strNumber.chunked(1)
                    // Distinct orderings of the digits: n! divided by the factorial of each repeat
                    // count. "123" gives 6, "112" gives 3!/2! = 3, "1111" gives 1.
                    var permutationNumber: Long = split_number.permutationsNumber()

                    split_number = split_number.distinct()
                    var tmp_number = split_number.joinToString(separator = "")

                    // The multiplier applies only to at most four digits with at least two
                    // different ones. "11*" matches reverse, but its one distinct digit keeps
                    // extra_total at 1 instead of 2.
                    if(strNumber.length <= 4 && tmp_number.length>1 && formated_type != "4D"){
                        when (formated_type) {
                            "box" -> {
                                extra_total = permutationNumber.toInt()
                            }
                            "box1" -> {
                                // box1 counts ten times, whatever the three digits are.
                                extra_total = 10
                            }
                            "ph" -> {
                                extra_total = permutationNumber.toInt()
                            }
                            "iph" -> {
                                extra_total = permutationNumber.toInt()
                            }
                            "reverse" -> {
                                // Both orders count, so "12*#5" adds 5 × 2 = 10.
                                extra_total = 2
                            }
                        }
                    }
                }

                var totals = tmp_it.split("#")
                // Reuse happens when the line has no '#' and an earlier amount exists, or when its
                // first amount is empty as in "123##5". The earlier amounts are then multiplied by
                // this line's extra_total; with no earlier amount the line adds nothing.
                if(  ( totals.size <= 1 && last_amount != "" ) || ( totals.size > 1 && totals[1]=="" ) ){
                    tmp_it = last_amount
                    totals = tmp_it.split("#")
                    check_get_from_last = true
                }
                if(totals.size > 1){
                    var tmp_totals = totals.drop(1)
                    // A line that reused amounts leaves last_amount unchanged, so a run of
                    // amount-less lines keeps using the same earlier line.
                    if(!check_get_from_last){
                        last_amount = tmp_it
                    }
                    for (item_str in tmp_totals) {
                        // Every amount after the first '#' is added and non-numeric ones are
                        // skipped. "*12#10#5" adds (10 + 5) × 2 = 30.
                        var int_total = item_str.toIntOrNull()
                        if (int_total != null) {
                            total_bet += ( int_total * extra_total )
                        }
                    }
                }
            }
            idx++
        }

        var view: TextView = findViewById(R.id.total_betting)
        view.text = ( "Total: " + total_bet.toString())
    }

    /**
     * Both folds start at 1L, so an empty range or list gives 1 and the products are Long.
     */
    fun Iterable<Int>.product() = fold(1L) { acc, n -> acc * n }
    fun Collection<Long>.productLong() = fold(1L) { acc, n -> acc * n }
    /**
     * 0.factorial() is 1 because 1..0 is empty; a Long holds values up to 20!.
     */
    fun Int.factorial() = (1..this).product()
    fun <T> Set<T>.permutationsNumber() = size.factorial()

    /**
     * Counts the distinct orderings of a list with repeats: size! divided by the product of each
     * equal group's factorial, so [1,1,2] gives 6 / (2 × 1) = 3. The empty list returns 1.
     */
    fun <T> List<T>.permutationsNumber(): Long {
        if( size < 1)
            return 1
        val factorialTotal = size.factorial()
        val factorialsForEachDuplicateGroup = this
            .groupBy { it }
            .values
            .map { it.size.factorial() }

        return factorialTotal / factorialsForEachDuplicateGroup.productLong()
    }
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.top_buy_ticket, menu)
        // Taken by position, the third item of top_buy_ticket; ticketSubmited disables it while a
        // bet is in flight.
        menuSubmit = menu!!.getItem(2)
        return true
    }
    override fun onSupportNavigateUp(): Boolean {
        // Up navigation goes through the same path as Back.
        onBackPressed()
        return true
    }
    override fun onBackPressed() {
        // Marks the exit as intended so the onPause that follows schedules no session clear; the
        // new CompanyList task replaces this one.
        set_timer = "off"
        var intent = Intent(this, CompanyList::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.ticketSubmit -> {
                ticketSubmited()
            }
            R.id.ticketClearText -> {
                ticketClear()
            }
            R.id.ticketAddContact -> {
                // Shows the phone form, hides the MyKeyboard view and opens the system soft
                // keyboard on the number field.
                var formphoneNumber: RelativeLayout = findViewById(R.id.formPhoneNumber)
                formphoneNumber.setVisibility(View.VISIBLE)

                var keyboard: MyKeyboard = findViewById(R.id.keyboard)
                keyboard.setVisibility(View.INVISIBLE)
                keyboard.setClickable(false)

                findViewById<EditText>(R.id.formPhoneNumberTxt).requestFocus()
                var imm: InputMethodManager =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(findViewById<EditText>(R.id.formPhoneNumberTxt),
                    InputMethodManager.SHOW_IMPLICIT)

                var btnPhoneNumberCancel: Button = findViewById(R.id.btnPhoneNumberCancel)
                // These listeners are reassigned each time this item is selected. Cancel and OK
                // both only close the form; the typed number stays in formPhoneNumberTxt, which
                // sendSMS reads after a successful bet.
                btnPhoneNumberCancel.setOnClickListener({
                    var formphoneNumber: RelativeLayout = findViewById(R.id.formPhoneNumber)
                    formphoneNumber.setVisibility(View.INVISIBLE)

                    var keyboard: MyKeyboard = findViewById(R.id.keyboard)
                    keyboard.setVisibility(View.VISIBLE)
                    keyboard.setClickable(true)

                    imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.formPhoneNumberTxt).windowToken, 0)
                })

                var btnPhoneNumberOk: Button = findViewById(R.id.btnPhoneNumberOk)
                btnPhoneNumberOk.setOnClickListener({
                    var formphoneNumber: RelativeLayout = findViewById(R.id.formPhoneNumber)
                    formphoneNumber.setVisibility(View.INVISIBLE)

                    var keyboard: MyKeyboard = findViewById(R.id.keyboard)
                    keyboard.setVisibility(View.VISIBLE)
                    keyboard.setClickable(true)

                    imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.formPhoneNumberTxt).windowToken, 0)
                })
                var btnPhoneNumberClearContact: Button = findViewById(R.id.btnPhoneNumberClearContact)
                // An empty number means sendSMS sends nothing after the bet.
                btnPhoneNumberClearContact.setOnClickListener({
                    findViewById<EditText>(R.id.formPhoneNumberTxt).setText("")
                })
                var btnPhoneNumberPickContact: Button = findViewById(R.id.btnPhoneNumberPickContact)
                btnPhoneNumberPickContact.setOnClickListener({
                    loadContacts()
                })
            }
        }
        return super.onOptionsItemSelected(item)

    }
    private fun ticketClear(){
        var intent = getIntent()
        // When the screen was opened with a ResultBuyTicket extra, "clear" restores that ticket
        // instead of emptying the field.
        var result_rebuy = intent?.extras?.getString("ResultBuyTicket")
        if(result_rebuy!=null) {
            var ticketTxt: EditText = findViewById(R.id.ticketText)
            ticketTxt.setText(result_rebuy.toString())
            // Needed when called from onCreate, where the TextWatcher is not attached yet; later
            // calls also recompute through the watcher.
            calcTicket()
        }else{
            var ticketTxt: EditText = findViewById(R.id.ticketText)
            ticketTxt.setText("")
        }
        result_msg = ""
        qr_url = ""
        result_current_id = ""
        var formTxt: EditText = findViewById(R.id.formPhoneNumberTxt)
        formTxt.setText("")
        var ticketTxt: EditText = findViewById(R.id.ticketText)
        ticketTxt.setSelection(ticketTxt.length())
        ticketTxt.requestFocus()
    }
    private fun ticketSubmited(){
        var ticket: EditText = findViewById(R.id.ticketText)
        var ticketTxt: String = ticket.text.toString().trim()
        // A ticket of only whitespace is rejected before any network call.
        if(ticketTxt.length==0){
            var ticket: EditText = findViewById(R.id.ticketText)
            ticket.error = getResources().getString(R.string.alert_please_enter_ticket_you_want_to_buy)
            ticket = findViewById(R.id.ticketText)
            ticket.setSelection(ticket.length())
            ticket.requestFocus()
            return
        }
        // The payload is a "D" line, a '#' company line, then the ticket, joined by '|': company
        // "M" with "123#10\n456" gives "D|#M|123#10|456".
        ticketTxt = ("D\n#"+companyCode+"\n"+ticketTxt).trim()
        ticketTxt = ticketTxt.replace("\n","|")
        var ticketLayoutProgressBar: RelativeLayout = findViewById(R.id.ticketLayoutProgressBar)
        ticketLayoutProgressBar.setVisibility(View.VISIBLE)
        // Stays disabled until the call ends, so the same ticket cannot be sent twice at once;
        // only the failure paths turn it back on, since success moves on to BuyTicketResult.
        menuSubmit.setEnabled(false)
        var api: Api = RetrofitClient.getInstance().getApi()
        var call: Call<BetResponse> = api.buyTicket(SharedPrefManager.getInstance(this).getUser().getToken(),
            GlobalData().device,
            GlobalData().appversion,
            GlobalData().passkey,
            SharedPrefManager.getInstance(this).getUser().getAccount().id.toString(),
            ticketTxt
        )
        call.enqueue(object : Callback<BetResponse> {
            override fun onResponse(
                call: Call<BetResponse>,
                response: Response<BetResponse>
            ) {
                var dataResponse: BetResponse? = response.body()
                // Status 1 is success.
                if (dataResponse?.data != null && dataResponse?.data?.status == 1) {
                    result_msg = dataResponse.data?.messages.toString()
                    qr_url = dataResponse.data?.qr_url.toString()
                    result_current_id = dataResponse.data?.current_id!!.toString()
                    var formTxt: EditText = findViewById(R.id.formPhoneNumberTxt)
                    // With a number entered and no SEND_SMS permission, navigation waits for
                    // onRequestPermissionsResult, which sends the SMS only when granted and opens
                    // the result screen either way.
                    if(formTxt.text.toString().trim()!="" && ContextCompat.checkSelfPermission( this@BuyTicket,
                            Manifest.permission.SEND_SMS ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        ActivityCompat.requestPermissions( this@BuyTicket,
                            arrayOf(Manifest.permission.SEND_SMS), requestSendSms
                        )
                    }else{
                        // sendSMS does nothing when the number is empty, so this branch also
                        // covers bets without an SMS.
                        sendSMS()
                        set_timer = "off"
                        var intent = Intent(this@BuyTicket, BuyTicketResult::class.java)
                        // Clearing the task means Back from the result screen cannot return to
                        // this ticket.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.putExtra("ResultStr", result_msg)
                        intent.putExtra("ResultQr", qr_url)
                        intent.putExtra("ResultCurrentId", result_current_id)
                        startActivity(intent)
                        finish()
                    }

                } else {
                    // A missing body or status goes to onFailure as an HttpException, which hides
                    // the progress bar and re-enables submit; the early return skips the rest. A
                    // negative status is treated as a lost session: stored data is cleared and the
                    // login screen opens.
                    if( (dataResponse?.data?.status ?: return onFailure(call, HttpException(response))) < 0){
                        logOut()
                        Toast.makeText(this@BuyTicket, dataResponse?.data?.msg, Toast.LENGTH_LONG).show()
                    }else{
                        // Any other status shows the server's messages and puts the cursor back at
                        // the end of the ticket for editing.
                        Toast.makeText(this@BuyTicket, dataResponse?.data?.messages, Toast.LENGTH_LONG).show()
                        var ticket: EditText = findViewById(R.id.ticketText)
                        ticket.setSelection(ticket.length())
                        ticket.requestFocus()
                    }
                    menuSubmit.setEnabled(true)
                }
                // Reached by both branches that did not return early, including the success paths
                // that leave the screen.
                var ticketLayoutProgressBar: RelativeLayout = findViewById(R.id.ticketLayoutProgressBar)
                ticketLayoutProgressBar.setVisibility(View.INVISIBLE)
            }
            override fun onFailure(call: Call<BetResponse>, t: Throwable) {
                // Network errors and the forwarded HttpException both end here.
                Toast.makeText(this@BuyTicket, t.message, Toast.LENGTH_LONG).show()
                var ticketLayoutProgressBar: RelativeLayout = findViewById(R.id.ticketLayoutProgressBar)
                ticketLayoutProgressBar.setVisibility(View.INVISIBLE)
                menuSubmit.setEnabled(true)
            }
        })
    }
    private fun loadContacts(){
        // Opens a contact picker limited to phone entries; the choice comes back in
        // onActivityResult. Nothing happens when no app can handle the pick.
        var intent = Intent(Intent.ACTION_PICK)
        intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
        if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, REQUEST_PHONE_NUMBER);
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_PHONE_NUMBER) {
            var contactUri = data?.getData()
            // Only the NUMBER column of the picked row is read; the first row, if any, fills
            // formPhoneNumberTxt, and the cursor is closed either way.
            val projection = arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)
            val cursor = contentResolver.query(contactUri!!, projection, null, null, null)!!
            if (cursor.moveToFirst()) {
                var columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                var phone_number = cursor.getString(columnIndex)
                var formTxt: EditText = findViewById(R.id.formPhoneNumberTxt)
                formTxt.setText(phone_number.toString().trim())
            }
            cursor.close()
        }
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions : Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A denied or cancelled request (empty grantResults) skips the SMS but still opens
        // BuyTicketResult with the stored results.
        if (requestCode == requestSendSms && grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sendSMS()
        }
        set_timer = "off"
        var intent = Intent(this@BuyTicket, BuyTicketResult::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("ResultStr", result_msg)
        intent.putExtra("ResultQr", qr_url)
        intent.putExtra("ResultCurrentId", result_current_id)
        startActivity(intent)
        finish()
    }
    private fun sendSMS() {
        // The number comes from formPhoneNumberTxt, typed or picked; an empty field sends nothing
        // and shows no toast.
        var phoneNumber = findViewById<EditText>(R.id.formPhoneNumberTxt).text.toString().trim()
        if(phoneNumber != ""){
            var SENT: String = "SMS_SENT"
            var DELIVERED: String = "SMS_DELIVERED"

            var sentPI: PendingIntent = PendingIntent.getBroadcast(applicationContext, 0, Intent(SENT), 0)
            var deliveredPI: PendingIntent = PendingIntent.getBroadcast(applicationContext, 0, Intent(DELIVERED), 0)

            var smsManager: SmsManager = SmsManager.getDefault()
            // Messages longer than 16 characters are split with divideMessage and sent as parts
            // with no sent or delivery PendingIntents; shorter ones go as one message with sentPI
            // and deliveredPI attached.
            if(result_msg.length > 16){
                var messagelist = smsManager.divideMessage(result_msg)
                smsManager.sendMultipartTextMessage(phoneNumber, null, messagelist, null, null)
            }else{
                smsManager.sendTextMessage(phoneNumber, null, result_msg, sentPI, deliveredPI)
            }
            Toast.makeText(this,
                getResources().getString(R.string.alert_report_has_been_sent_to)+" "+phoneNumber, Toast.LENGTH_LONG).show()
        }
    }
    private fun logOut() {
        // Clears the stored user data before the login screen opens.
        SharedPrefManager.getInstance(this).clear();
        loginRedirect()
    }
    private fun loginRedirect() {
        // Marked "off" so leaving for MainActivity schedules no clear in onPause.
        set_timer = "off"
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }
    /**
     * Checks the stored token and the app version with the server; onResume runs it every time the
     * screen comes back.
     */
    private fun checkLogin(){
        var ticketLayoutProgressBar: RelativeLayout = findViewById(R.id.ticketLayoutProgressBar)
        ticketLayoutProgressBar.visibility = View.VISIBLE
        var api: Api = RetrofitClient.getInstance().getApi()
        var call: Call<LoginCheckResponse> = api.checkLogin(SharedPrefManager.getInstance(this).getUser().getToken(),
            GlobalData().device,
            GlobalData().appversion,
            GlobalData().passkey
        )
        call.enqueue(object : Callback<LoginCheckResponse> {
            override fun onResponse(call: Call<LoginCheckResponse>, response: Response<LoginCheckResponse>
            ) {
                var dataResponse = response.body()
                ticketLayoutProgressBar.visibility = View.INVISIBLE
                // A missing status only hides the progress bar through onFailure; a negative one
                // logs out.
                if( (dataResponse?.data?.status ?: return onFailure(call, HttpException(response))) < 0){
                    logOut()
                    Toast.makeText(this@BuyTicket, dataResponse?.data?.msg, Toast.LENGTH_LONG).show()
                    return
                }
                // Any mismatch with GlobalData().appversion, a null version included, opens
                // Download with the server's link and version and replaces this task.
                if( dataResponse?.data?.appversion != GlobalData().appversion ) {
                    set_timer = "off"
                    var intent = Intent(this@BuyTicket, Download::class.java)
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.putExtra("ResultDownloadUrl", dataResponse?.data?.link)
                    intent.putExtra("ResultDownloadVersion", dataResponse?.data?.appversion)
                    startActivity(intent)
                    finish()
                    return
                }
            }
            override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                ticketLayoutProgressBar.visibility = View.INVISIBLE
            }
        })
    }
    override fun onResume() {
        super.onResume()
        try {
            // Back before the clear ran: the scheduled task is cancelled, and a fresh Timer is
            // needed because a cancelled java.util.Timer accepts no new task.
            if(set_timer=="on"){
                timer.cancel()
                timer = Timer()
                set_timer = ""
            }
            // Runs on every resume; a stored user id of "0" goes straight to the login screen. Any
            // exception in these steps is caught and ignored, leaving the screen as it is.
            checkLogin()
            if( SharedPrefManager.getInstance(this).getUser().getId().toString() == "0") {
                loginRedirect()
            }
        } catch (e:Exception) {

        }
    }
    override fun onPause() {
        super.onPause()
        // Unless the screen is leaving on purpose, stored data is cleared 60000 ms after the
        // screen pauses; onResume cancels this if the user returns first.
        if(set_timer!="off") {
            set_timer = "on"
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // Runs on the Timer's thread, not the main thread.
                    SharedPrefManager.getInstance(this@BuyTicket).clear();
                }
            }, 60000)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A session clear that onPause has scheduled still runs; else the Timer's thread ends here.
        if (set_timer != "on") timer.cancel()
    }
}
