/*
 * Declares the Retrofit endpoints the app calls on its backend; each is a form-encoded POST that
 * returns a Call, which sends nothing until it is executed or enqueued. Every method except
 * userLogin sends the same four fields: token, device, appversion and passkey. The extra fields
 * carry dates, ids or filters. Fixed paths begin with a slash, so Retrofit resolves them from the
 * host of the base URL and drops any path the base URL carries. Four methods take their whole
 * endpoint through @Url instead of a fixed path.
 */
package com.example.agent4d.api;

import com.example.agent4d.models.AccountAgentResponse;
import com.example.agent4d.models.AccountStatisticResponse;
import com.example.agent4d.models.BalanceResponse;
import com.example.agent4d.models.BetResponse;
import com.example.agent4d.models.BetVoidResponse;
import com.example.agent4d.models.CompaniesResponse;
import com.example.agent4d.models.FightNumberWinningResponse;
import com.example.agent4d.models.GuideLineResponse;
import com.example.agent4d.models.InboxResponse;
import com.example.agent4d.models.InvoiceResponse;
import com.example.agent4d.models.LoginCheckResponse;
import com.example.agent4d.models.LoginResponse;
import com.example.agent4d.models.MeaningResponse;
import com.example.agent4d.models.RecapResponse;
import com.example.agent4d.models.RegisterResponse;
import com.example.agent4d.models.ResultResponse;
import com.example.agent4d.models.TotalStakesResponse;
import com.example.agent4d.models.WinningResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

/*
 *
 * FORM URL ENCODED
 * FORM FIELD
 *
* */

public interface Api {
    /**
     * This is the only request without a token field. Credentials go as user-email and
     * user-password next to device, passkey and appversion.
     */
    @FormUrlEncoded
    @POST("/users/login.json")
    Call<LoginResponse> userLogin(
            @Field("user-email") String userEmail,
            @Field("user-password") String userPassword,
            @Field("device") String device,
            @Field("passkey") String passkey,
            @Field("appversion") String appVersion
    );

    /**
     * Checks a session using only the four common fields. It returns the same LoginCheckResponse
     * type as checkPasswordLogin, so both results are read through one model.
     */
    @FormUrlEncoded
    @POST("/users/check_status.json")
    Call<LoginCheckResponse> checkLogin(
            @Field("token") String token,
            @Field("device") String device,
            @Field("appversion") String appVersion,
            @Field("passkey") String passkey
    );

    /**
     * Sends the common fields plus lang and user-password to a separate path from checkLogin. The
     * form keys are sent exactly as written.
     */
    @FormUrlEncoded
    @POST("/users/check_password.json")
    Call<LoginCheckResponse> checkPasswordLogin(
            @Field("token") String token,
            @Field("device") String device,
            @Field("appversion") String appVersion,
            @Field("passkey") String passkey,
            @Field("lang") String lang,
            @Field("user-password") String userPassword
    );

    /**
     * Needs nothing beyond the four common fields; their order in the signature does not matter in
     * a form body.
     */
    @FormUrlEncoded
    @POST("/setting/guideline.json")
    Call<GuideLineResponse> guide(
            @Field("device") String device,
            @Field("passkey") String passkey,
            @Field("appversion") String appVersion,
            @Field("token") String token
    );

    /**
     * Takes only the common fields, so the token alone tells the server which account is asking.
     */
    @FormUrlEncoded
    @POST("/admin/accounts/pick_agent.json")
    Call<AccountAgentResponse> accountAgent(
            @Field("token") String token,
            @Field("device") String device,
            @Field("appversion") String appVersion,
            @Field("passkey") String passkey
    );

    /**
     * Takes only the common fields, like accountAgent, but returns AccountStatisticResponse.
     */
    @FormUrlEncoded
    @POST("/admin/accounts/statistic.json")
    Call<AccountStatisticResponse> statistic(
            @Field("token") String token,
            @Field("device") String device,
            @Field("appversion") String appVersion,
            @Field("passkey") String passkey
    );

    /**
     * The result is parsed into RegisterResponse rather than a type of its own. The old and new
     * passwords travel as separate keys, user-oldpassword and user-newpassword.
     */
    @FormUrlEncoded
    @POST("/users/password.json")
    Call<RegisterResponse> changePassword(
        @Field("token") String token,
        @Field("device") String device,
        @Field("appversion") String appVersion,
        @Field("passkey") String passkey,
        @Field("lang") String lang,
        @Field("user-oldpassword") String userOldPassword,
        @Field("user-newpassword") String userNewPassword
    );

    /**
     * The range goes in DateFrom and DateTo, which are capitalised unlike the other keys. Keys are
     * case-sensitive strings, and Retrofit does not check the date format.
     */
    @FormUrlEncoded
    @POST("/admin/reports/member_win_loss.json")
    Call<BalanceResponse> balance(
        @Field("token") String token,
        @Field("device") String device,
        @Field("appversion") String appVersion,
        @Field("passkey") String passkey,
        @Field("DateFrom") String dateFrom,
        @Field("DateTo") String dateTo
    );

    /**
     * Same fields and response type as balance; only the path differs, so one response model
     * serves both reports.
     */
    @FormUrlEncoded
    @POST("/admin/reports/member_win_loss_agent.json")
    Call<BalanceResponse> balanceAgent(
        @Field("token") String token,
        @Field("device") String device,
        @Field("appversion") String appVersion,
        @Field("passkey") String passkey,
        @Field("DateFrom") String dateFrom,
        @Field("DateTo") String dateTo
    );

    /**
     * datesingle carries one date rather than a range. Its format is whatever string the caller
     * passes.
     */
    @FormUrlEncoded
    @POST("/admin/bets/history_personal_summary.json")
    Call<TotalStakesResponse> totalStakes(
            @Field("token") String token,
            @Field("device") String device,
            @Field("appversion") String appVersion,
            @Field("passkey") String passkey,
            @Field("datesingle") String dateSingle
    );

    /**
     * Same fields and TotalStakesResponse as totalStakes, sent to the agent summary path.
     */
    @FormUrlEncoded
    @POST("/admin/bets/history_agent_summary.json")
    Call<TotalStakesResponse> totalStakesAgent(
        @Field("token") String token,
        @Field("device") String device,
        @Field("appversion") String appVersion,
        @Field("passkey") String passkey,
        @Field("datesingle") String dateSingle
    );

    /**
     * Uses one datesingle value, the same as the stake summaries, but returns WinningResponse.
     */
    @FormUrlEncoded
    @POST("/admin/reports/draw_personal_winning.json")
    Call<WinningResponse> winningPersonal(
            @Field("token") String token,
            @Field("device") String device,
            @Field("appversion") String appVersion,
            @Field("passkey") String passkey,
            @Field("datesingle") String dateSingle
    );

    /**
     * Same fields and WinningResponse type as winningPersonal; only the path differs.
     */
    @FormUrlEncoded
    @POST("/admin/reports/draw_winning.json")
    Call<WinningResponse> winningAgent(
            @Field("token") String token,
            @Field("device") String device,
            @Field("appversion") String appVersion,
            @Field("passkey") String passkey,
            @Field("datesingle") String dateSingle
    );

    /**
     * Also keyed by a single datesingle, with its own FightNumberWinningResponse type.
     */
    @FormUrlEncoded
    @POST("/admin/reports/fight_number_winning.json")
    Call<FightNumberWinningResponse> fightNumberWinning(
            @Field("token") String token,
            @Field("device") String device,
            @Field("appversion") String appVersion,
            @Field("passkey") String passkey,
            @Field("datesingle") String dateSingle
    );

    /**
     * Fetches the draw results for the one date given in datesingle.
     */
    @FormUrlEncoded
    @POST("/admin/bets/draw_result_custom.json")
    Call<ResultResponse> drawResult(
            @Field("token") String token,
            @Field("device") String device,
            @Field("appversion") String appVersion,
            @Field("passkey") String passkey,
            @Field("datesingle") String dateSingle
    );

    /**
     * Identifies the target by id alone. voidTicket also sends account-id, and both return
     * BetVoidResponse.
     */
    @FormUrlEncoded
    @POST("/admin/bets/number_void.json")
    Call<BetVoidResponse> voidNumberTicket(
            @Field("token") String token,
            @Field("device") String device,
            @Field("appversion") String appVersion,
            @Field("passkey") String passkey,
            @Field("id") String id
    );

    /**
     * Sends account-id with a hyphen, matching buyTicket, next to the id being voided.
     */
    @FormUrlEncoded
    @POST("/admin/bets/void.json")
    Call<BetVoidResponse> voidTicket(
            @Field("token") String token,
            @Field("device") String device,
            @Field("appversion") String appVersion,
            @Field("passkey") String passkey,
            @Field("account-id") String accountId,
            @Field("id") String id
    );

    @FormUrlEncoded
    @POST
    Call<RecapResponse> recaps(
            @Url String url,
            @Field("token") String token,
            @Field("device") String device,
            @Field("appversion") String appVersion,
            @Field("passkey") String passkey,
            @Field("companycode") String companyCode,
            @Field("drawdate") String drawDate,
            @Field("period") String period
    );

    @FormUrlEncoded
    @POST
    Call<CompaniesResponse> companies(
            @Url String url,
            @Field("token") String token,
            @Field("device") String device,
            @Field("appversion") String appVersion,
            @Field("passkey") String passkey,
            @Field("type") String type
    );

    /**
     * The whole bet travels as one string in bet-input_str, charged to the given account-id. This
     * interface gives that string no further structure.
     */
    @FormUrlEncoded
    @POST("/admin/bets/input.json")
    Call<BetResponse> buyTicket(
            @Field("token") String token,
            @Field("device") String device,
            @Field("appversion") String appVersion,
            @Field("passkey") String passkey,
            @Field("account-id") String accountId,
            @Field("bet-input_str") String betInputStr
    );

    /**
     * Sends a bet number and its description together; the answer is parsed as MeaningResponse.
     */
    @FormUrlEncoded
    @POST("/admin/reports/bet_number_meaning.json")
    Call<MeaningResponse> meaning(
            @Field("token") String token,
            @Field("device") String device,
            @Field("appversion") String appVersion,
            @Field("passkey") String passkey,
            @Field("betnumber") String betNumber,
            @Field("betdescription") String betDescription
    );

    /**
     * These keys use underscores (draw_date, account_id, bet_status), unlike the hyphenated
     * account-id in buyTicket and voidTicket. Retrofit leaves a field out of the body when its
     * value is null, so a caller can skip any filter by passing null.
     */
    @FormUrlEncoded
    @POST
    Call<InvoiceResponse> invoices(
            @Url String url,
            @Field("token") String token,
            @Field("device") String device,
            @Field("appversion") String appVersion,
            @Field("passkey") String passkey,
            @Field("draw_date") String draw_date,
            @Field("period") String period,
            @Field("account_id") String account_id,
            @Field("number") String number,
            @Field("bet_status") String bet_status
    );

    /**
     * Has exactly the same fields as invoices and differs only in response type. What comes back
     * depends on the url passed.
     */
    @FormUrlEncoded
    @POST
    Call<InboxResponse> inbox(
            @Url String url,
            @Field("token") String token,
            @Field("device") String device,
            @Field("appversion") String appVersion,
            @Field("passkey") String passkey,
            @Field("draw_date") String draw_date,
            @Field("period") String period,
            @Field("account_id") String account_id,
            @Field("number") String number,
            @Field("bet_status") String bet_status
    );
}
