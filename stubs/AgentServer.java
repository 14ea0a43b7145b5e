/*
 * A stand-in for the agent server that the app's api/Api.java talks to, for local runs and tests.
 * It listens on 127.0.0.1 only, keeps its state in memory (seeded from a small data file) and
 * computes every JSON reply from the request and that state, in the shapes of the app's models/.
 *
 *   java stubs/AgentServer.java <port> [data-file]      (data file default: stubs/seed.txt)
 *
 * Dates come as d-M-yyyy or d/M/yyyy, without zero padding; replies write d-M-yyyy.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.*;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class AgentServer {
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("d-M-yyyy");
    static final double COMMISSION = 0.1;           // the agent's discount on each stake
    static final int[] PRIZE = {2500, 1000, 500};   // payout per unit staked by result row; later rows 100
    static final int PAGE = 5;                      // bets or bet lines per page

    static class User { int id, account, parent; String name, password, fullName; double limit, balance; }
    static class Company { String code, title, logo; int closed; }
    record Row(int id, String code, LocalDate date, String period, String number) {}
    static class Bet { int id, account, period; String code, note, created; LocalDate date; boolean isVoid; List<Line> lines = new ArrayList<>(); }
    static class Line { int id, mult, amount, stake; String text, type, number, amounts; Bet bet; boolean isVoid; }

    static String passkey = "", version = "", linkPath = "", guideline = "";
    static Path dir;
    static final List<User> users = new ArrayList<>();
    static final Map<String, Company> companies = new LinkedHashMap<>();
    static final List<Row> results = new ArrayList<>();
    static final Map<String, String> meanings = new LinkedHashMap<>();
    static final List<Bet> bets = new ArrayList<>();
    static final Map<String, User> tokens = new HashMap<>();
    static int nextBet = 1001, nextLine = 1;

    public static void main(String[] args) throws Exception {
        load(Path.of(args.length > 1 ? args[1] : "stubs/seed.txt"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", AgentServer::handle);
        server.start();
        System.out.println("AgentServer listening on http://127.0.0.1:" + args[0] + "/");
    }

    // ---- seed ----

    /** One record per line, fields split by '|'; see seed.txt for the kinds. */
    static void load(Path file) throws IOException {
        dir = file.toAbsolutePath().getParent();
        for (String s : Files.readAllLines(file, UTF_8)) {
            if (s.isBlank() || s.startsWith("#")) continue;
            String[] f = s.split("\\|", -1);
            switch (f[0]) {
                case "passkey" -> passkey = f[1];
                case "version" -> { version = f[1]; linkPath = f[2]; }
                case "guideline" -> guideline = s.substring(f[0].length() + 1);
                case "meaning" -> meanings.put(f[1], f[2]);
                case "user" -> {
                    User u = new User();
                    u.id = Integer.parseInt(f[1]); u.name = f[2]; u.password = f[3]; u.fullName = f[4];
                    u.account = Integer.parseInt(f[5]); u.parent = Integer.parseInt(f[6]);
                    u.limit = Double.parseDouble(f[7]); u.balance = Double.parseDouble(f[8]);
                    users.add(u);
                }
                case "company" -> {
                    Company c = new Company();
                    c.code = f[1]; c.title = f[2]; c.closed = Integer.parseInt(f[3]); c.logo = f[4];
                    companies.put(c.code, c);
                }
                case "result" -> results.add(new Row(results.size() + 1, f[1], seedDate(f[2]), f[3], f[4]));
                case "bet" -> place(Integer.parseInt(f[1]), f[2], seedDate(f[3]), Arrays.asList(f).subList(4, f.length));
                default -> throw new IllegalArgumentException("Bad seed line: " + s);
            }
        }
    }

    /** A seed date is d-M-yyyy or a day offset from today (0 today, -1 yesterday). */
    static LocalDate seedDate(String s) {
        return s.matches("[-+]?\\d+") ? LocalDate.now().plusDays(Integer.parseInt(s)) : date(s);
    }

    // ---- http ----

    static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), type = "application/json; charset=utf-8";
        byte[] out;
        int code = 200;
        try {
            Map<String, String> p = new HashMap<>();
            form(x.getRequestURI().getRawQuery(), p);
            form(new String(x.getRequestBody().readAllBytes(), UTF_8), p);
            Req r = new Req(p, "http://" + x.getRequestHeaders().getFirst("Host"));
            if (path.startsWith("/logo/")) {
                Company c = companies.get(path.substring(6).replace(".png", ""));
                if (c == null) throw new NoSuchElementException(path);
                out = Files.readAllBytes(dir.resolve(c.logo));
                type = "image/png";
            } else if (path.startsWith("/qr/")) {
                Bet b = bet(path.substring(4));
                if (b == null) throw new NoSuchElementException(path);
                out = receipt(b, !r.p("discount").isEmpty()).getBytes(UTF_8);
                type = "text/plain; charset=utf-8";
            } else {
                out = json(route(path, r)).getBytes(UTF_8);
            }
        } catch (NoSuchElementException e) {
            code = 404; out = ("Not found: " + path).getBytes(UTF_8); type = "text/plain";
        } catch (Exception e) {
            e.printStackTrace();
            code = 500; out = String.valueOf(e).getBytes(UTF_8); type = "text/plain";
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
    }

    record Req(Map<String, String> params, String host) {
        /** A missing field, or the text "null" the app sends for a missing extra, reads as "". */
        String p(String k) {
            String v = params.getOrDefault(k, "").trim();
            return v.equals("null") ? "" : v;
        }

        /** The envelope every reply carries: {"data": {msg, status, link, appversion, device, ...}}. */
        Map<String, Object> reply(int status, String msg, Object... kv) {
            Map<String, Object> d = m("msg", msg, "status", status, "link", host + linkPath, "appversion", version,
                    "device", p("device").isEmpty() ? "android" : p("device"));
            d.putAll(m(kv));
            return m("data", d);
        }
    }

    static Object route(String path, Req r) {
        if (!passkey.equals(r.p("passkey"))) return r.reply(0, "Invalid passkey");
        if (path.equals("/users/login.json")) {
            User u = users.stream().filter(v -> v.name.equals(r.p("user-email")) && v.password.equals(r.p("user-password"))).findFirst().orElse(null);
            if (u == null) return r.reply(0, "Invalid username or password");
            String token = u.name + "-" + UUID.randomUUID().toString().substring(0, 8);
            tokens.put(token, u);
            return r.reply(1, "Login successful", "token", token, "data", userJson(u, token));
        }
        User u = tokens.get(r.p("token"));
        if (u == null) return r.reply(-1, "Your session has expired, please log in again");
        try {
            return switch (path) {
                case "/users/check_status.json" -> r.reply(1, "Session active");
                case "/users/check_password.json" -> u.password.equals(r.p("user-password")) ? r.reply(1, "Password accepted") : r.reply(0, "Wrong password");
                case "/users/password.json" -> changePassword(r, u);
                case "/admin/companies/list.json" -> r.reply(1, "OK", "data", companies.values().stream()
                        .map(c -> m("code", c.code, "title", c.title, "is_close", c.closed)).toList());
                case "/admin/accounts/pick_agent.json" -> r.reply(1, "OK", "data", visible(u).stream()
                        .map(a -> m("id", String.valueOf(a.account), "name", a.name)).toList());
                case "/admin/bets/input.json" -> input(r, u);
                case "/admin/bets/void.json" -> voidBet(r, u);
                case "/admin/bets/number_void.json" -> voidLines(r, u);
                case "/admin/bets/bet_inbox.json" -> inbox(r, u, path);
                case "/admin/bets/invoices.json" -> invoices(r, u, path);
                case "/admin/bets/recaps.json" -> recaps(r, u);
                case "/admin/bets/draw_result_custom.json" -> drawResult(r);
                case "/admin/reports/member_win_loss.json" -> r.reply(1, "OK", "messages", report("Balance", List.of(u), date(r.p("DateFrom")), date(r.p("DateTo"))));
                case "/admin/reports/member_win_loss_agent.json" -> r.reply(1, "OK", "messages", report("Balance", agents(u), date(r.p("DateFrom")), date(r.p("DateTo"))));
                case "/admin/bets/history_personal_summary.json" -> r.reply(1, "OK", "messages", report("Total stakes", List.of(u), date(r.p("datesingle")), null));
                case "/admin/bets/history_agent_summary.json" -> r.reply(1, "OK", "messages", report("Total stakes", agents(u), date(r.p("datesingle")), null));
                case "/admin/reports/draw_personal_winning.json" -> r.reply(1, "OK", "messages", report("Winnings", List.of(u), date(r.p("datesingle")), null));
                case "/admin/reports/draw_winning.json" -> r.reply(1, "OK", "messages", report("Winnings", agents(u), date(r.p("datesingle")), null));
                case "/admin/reports/fight_number_winning.json" -> r.reply(1, "OK", "messages", fightNumbers(u, date(r.p("datesingle"))));
                case "/admin/accounts/statistic.json" -> r.reply(1, "OK", "data", report("Statistic", visible(u), null, null));
                case "/admin/reports/bet_number_meaning.json" -> meaning(r);
                case "/setting/guideline.json" -> r.reply(1, "OK", "token", r.p("token"), "data",
                        m("Setting", m("id", 1, "name", guideline, "value", "guideline")));
                default -> r.reply(0, "Unknown request " + path);
            };
        } catch (java.time.DateTimeException e) {
            return r.reply(0, "Invalid date");
        }
    }

    // ---- endpoints ----

    static Object userJson(User u, String token) {
        String[] n = (u.fullName + " ").split(" ", 2);
        return m("id", u.id, "group_id", 2, "username", u.name, "first_name", n[0], "last_name", n[1].trim(),
                "gender_id", 1, "email", u.name + "@agents.local", "photo", "", "token", token, "full_name", u.fullName,
                "UserProfile", m("id", u.id, "user_id", u.id, "address", "", "birthday", "", "no_hp", "", "no_hp_2", "",
                        "no_hp_is_whatsapp", "0", "no_hp_2_is_whatsapp", "0"),
                "Group", m("id", 2, "slug", "agent", "name", "Agent"),
                "Account", m("id", u.account, "parent_id", u.parent, "user_id", u.id, "package_id", 1,
                        "credit_limit", u.limit, "balance", u.balance, "game_format_id", 1));
    }

    static Object changePassword(Req r, User u) {
        if (!u.password.equals(r.p("user-oldpassword"))) return r.reply(0, "Old password is wrong");
        if (r.p("user-newpassword").length() < 6) return r.reply(0, "New password must be at least 6 characters");
        u.password = r.p("user-newpassword");
        return r.reply(1, "Password changed");
    }

    /** bet-input_str is "D|#<company>|<line>|...": the lines go to the company's next draw. */
    static Object input(Req r, User u) {
        List<String> parts = Arrays.asList(r.p("bet-input_str").split("\\|", -1));
        int at = 0;
        while (at < parts.size() && !parts.get(at).startsWith("#")) at++;
        Company c = at < parts.size() ? companies.get(parts.get(at).substring(1)) : null;
        User owner = account(r.p("account-id"));
        if (owner == null || !visible(u).contains(owner)) return r.reply(0, "Unknown account", "messages", "Unknown account");
        if (c == null) return r.reply(0, "Unknown company", "messages", "Unknown company");
        if (c.closed == 1) return r.reply(0, "Betting is closed", "messages", c.title + " is closed for betting");
        LocalDate draw = LocalDate.now();
        while (!rows(c.code, draw).isEmpty()) draw = draw.plusDays(1);
        try {
            Bet b = place(owner.account, c.code, draw, parts.subList(at + 1, parts.size()));
            return r.reply(1, "Ticket saved", "messages", receipt(b, false), "current_id", b.id,
                    "phone_number", "", "qr_url", r.host + "/qr/" + b.id);
        } catch (IllegalArgumentException e) {
            return r.reply(0, e.getMessage(), "messages", e.getMessage());
        }
    }

    static Object voidBet(Req r, User u) {
        Bet b = bet(r.p("id"));
        if (b == null) return r.reply(0, "Ticket not found");
        if (!r.p("account-id").equals(String.valueOf(u.account)) || !visible(u).contains(account(b.account)))
            return r.reply(0, "Ticket #" + b.id + " belongs to another account");
        if (isVoid(b)) return r.reply(0, "Ticket #" + b.id + " is already void");
        if (!rows(b.code, b.date).isEmpty()) return r.reply(0, "The draw is over, ticket #" + b.id + " can't be void");
        b.isVoid = true;
        return voidReply(r, b, "Ticket #" + b.id + " is void");
    }

    /** id is a list of bet line ids joined by ", "; all of them are checked before any is void. */
    static Object voidLines(Req r, User u) {
        List<Line> ls = new ArrayList<>();
        for (String id : r.p("id").split(",")) {
            Line l = bets.stream().flatMap(b -> b.lines.stream()).filter(v -> String.valueOf(v.id).equals(id.trim())).findFirst().orElse(null);
            if (l == null || !visible(u).contains(account(l.bet.account))) return r.reply(0, "Bet line " + id.trim() + " not found");
            if (!status(l).equals("Outstanding")) return r.reply(0, "Bet line " + l.id + " can't be void (" + status(l) + ")");
            ls.add(l);
        }
        if (ls.isEmpty()) return r.reply(0, "No bet lines chosen");
        ls.forEach(l -> l.isVoid = true);
        return voidReply(r, ls.get(0).bet, ls.size() + " bet line(s) void");
    }

    static Object voidReply(Req r, Bet b, String msg) {
        return r.reply(1, msg, "note_detail", html(receipt(b, false)), "note_detail_discount", html(receipt(b, true)));
    }

    static Object inbox(Req r, User u, String path) {
        List<Bet> found = bets.stream().filter(b -> matches(r, u, b, null)).toList();
        return page(r, path, found, b -> m("Bet", m("id", b.id, "user_id", account(b.account).id, "account_id", b.account,
                "game_format_id", 1, "package_id", 1, "no_id", String.valueOf(b.id), "page_no", "", "no_hp", "",
                "grandtotal", stake(b), "note", b.note, "note_detail", receipt(b, false), "note_detail_discount", receipt(b, true),
                "active", isVoid(b) ? 0 : 1, "status", List.of("Outstanding", "Win", "Loss", "Void").indexOf(status(b)),
                "created", b.created, "allow_void", status(b).equals("Outstanding") ? 1 : 0,
                "qr_url", r.host + "/qr/" + b.id, "qr_discount_url", r.host + "/qr/" + b.id + "?discount=1", "company_code", b.code)));
    }

    static Object invoices(Req r, User u, String path) {
        List<Line> found = bets.stream().flatMap(b -> b.lines.stream()).filter(l -> matches(r, u, l.bet, l)).toList();
        return page(r, path, found, l -> m("id", l.id, "draw_code", l.bet.code, "company_name", companies.get(l.bet.code).title,
                "ticket_number", String.valueOf(l.bet.id), "created", l.bet.created, "date", DMY.format(l.bet.date),
                "game_name", l.type.isEmpty() ? "4D" : l.type, "number", l.number, "total", l.amounts, "kei", String.valueOf(l.mult),
                "total_intake", String.valueOf(l.stake), "commission", money(l.stake * COMMISSION),
                "total_pay", money(l.stake * (1 - COMMISSION)),
                "prize", hits(l).stream().map(Row::period).collect(Collectors.joining(", ")),
                "total_win_price", String.valueOf(prize(l)), "bet_status", status(l),
                "allow_void", status(l).equals("Outstanding") ? "1" : "0"));
    }

    /** The filters draw_date, period, account_id, number and bet_status; an empty one means any. */
    static boolean matches(Req r, User u, Bet b, Line l) {
        String acc = r.p("account_id"), d = r.p("draw_date"), num = r.p("number"), st = r.p("bet_status");
        return visible(u).contains(account(b.account)) && (acc.isEmpty() || acc.equals(String.valueOf(b.account)))
                && (d.isEmpty() || date(d).equals(b.date)) && (r.p("period").isEmpty() || r.p("period").equals(String.valueOf(b.period)))
                && (num.isEmpty() || (l == null ? b.lines.stream().anyMatch(v -> v.number.equals(num)) : l.number.equals(num)))
                && (st.isEmpty() || st.equalsIgnoreCase(l == null ? status(b) : status(l)));
    }

    /** One page of PAGE items; next_url is the next page's path with the filters, "" on the last. */
    static <T> Object page(Req r, String path, List<T> all, java.util.function.Function<T, Object> item) {
        int page = r.p("page").isEmpty() ? 1 : Math.max(1, Integer.parseInt(r.p("page"))), from = (page - 1) * PAGE;
        String next = "";
        if (from + PAGE < all.size()) {
            next = path + "?page=" + (page + 1);
            for (String k : List.of("draw_date", "period", "account_id", "number", "bet_status"))
                next += "&" + k + "=" + URLEncoder.encode(r.p(k), UTF_8);
        }
        return r.reply(1, all.isEmpty() ? "No data found" : "OK", "next_url", next,
                "data", all.subList(Math.min(from, all.size()), Math.min(from + PAGE, all.size())).stream().map(item).toList());
    }

    /** The stake of the live bet lines of companycode, drawdate and period, summed by number. */
    static Object recaps(Req r, User u) {
        String d = r.p("drawdate"), period = r.p("period");
        Map<String, Integer> sum = new TreeMap<>();
        bets.stream().filter(b -> b.code.equals(r.p("companycode")) && visible(u).contains(account(b.account))
                        && (d.isEmpty() || date(d).equals(b.date)) && (period.isEmpty() || period.equals(String.valueOf(b.period))))
                .flatMap(b -> b.lines.stream()).filter(l -> !isVoid(l)).forEach(l -> sum.merge(l.number, l.stake, Integer::sum));
        List<Object> rows = new ArrayList<>();
        sum.forEach((n, s) -> rows.add(m("str", n + " = " + s)));
        rows.add(m("str", "Total = " + sum.values().stream().mapToInt(Integer::intValue).sum()));
        return r.reply(1, "OK", "data", rows);
    }

    /** The results of datesingle (the latest draw when empty), one Result per company that has rows. */
    static Object drawResult(Req r) {
        LocalDate d = r.p("datesingle").isEmpty()
                ? results.stream().map(Row::date).max(Comparator.naturalOrder()).orElse(LocalDate.now()) : date(r.p("datesingle"));
        List<Object> list = new ArrayList<>();
        int id = 0;
        for (Company c : companies.values()) {
            id++;
            if (rows(c.code, d).isEmpty()) continue;
            list.add(m("id", id, "logo", r.host + "/logo/" + c.code + ".png", "name", c.title, "DrawResult", rows(c.code, d).stream()
                    .map(w -> m("id", w.id, "date", DMY.format(w.date), "day", w.date.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH),
                            "period", w.period, "number", w.number)).toList()));
        }
        return list.isEmpty() ? r.reply(0, "No results on " + DMY.format(d)) : r.reply(1, "OK", "data", list);
    }

    static Object meaning(Req r) {
        String n = r.p("betnumber"), d = r.p("betdescription").toLowerCase();
        if (n.isEmpty() && d.isEmpty()) return r.reply(0, "Enter a number or a description");
        String text = meanings.entrySet().stream().filter(e -> e.getKey().equals(n) || (!d.isEmpty() && e.getValue().toLowerCase().contains(d)))
                .map(e -> e.getKey() + " - " + e.getValue()).collect(Collectors.joining("\n"));
        return text.isEmpty() ? r.reply(0, "No meaning found") : r.reply(1, "OK", "messages", text);
    }

    // ---- reports ----

    /** A text report over the live bet lines of each account, for draw dates from..to (any when null). */
    static String report(String kind, List<User> who, LocalDate from, LocalDate to) {
        if (to == null) to = from;
        StringBuilder s = new StringBuilder(kind.toUpperCase());
        if (from != null) s.append('\n').append(DMY.format(from)).append(to.equals(from) ? "" : " to " + DMY.format(to));
        if (who.isEmpty()) s.append("\n\nNo agents under this account");
        for (User a : who) {
            LocalDate f = from, t = to;
            List<Line> ls = bets.stream().filter(b -> b.account == a.account && (f == null || !b.date.isBefore(f) && !b.date.isAfter(t)))
                    .flatMap(b -> b.lines.stream()).filter(l -> !isVoid(l)).toList();
            int stake = ls.stream().mapToInt(l -> l.stake).sum(), win = ls.stream().mapToInt(AgentServer::prize).sum();
            s.append("\n\n[").append(a.name).append("]");
            if (kind.equals("Winnings")) {
                ls.forEach(l -> hits(l).forEach(w -> s.append('\n').append(l.bet.code).append(' ').append(l.number).append(' ')
                        .append(w.period()).append(' ').append(l.amount).append('x').append(mult(w)).append(" = ").append(l.amount * mult(w))));
                s.append("\nTotal win: ").append(win);
                continue;
            }
            if (!kind.equals("Statistic")) for (Company c : companies.values()) {
                List<Line> cl = ls.stream().filter(l -> l.bet.code.equals(c.code)).toList();
                if (!cl.isEmpty()) s.append('\n').append(c.code).append(' ').append(c.title).append(": stake ")
                        .append(cl.stream().mapToInt(l -> l.stake).sum()).append(", win ").append(cl.stream().mapToInt(AgentServer::prize).sum());
            }
            if (kind.equals("Statistic")) s.append("\nTickets: ").append(ls.stream().map(l -> l.bet).distinct().count());
            s.append("\nStake: ").append(stake).append("\nCommission: ").append(money(stake * COMMISSION)).append("\nWin: ").append(win);
            if (!kind.equals("Total stakes"))
                s.append("\nWin/Loss: ").append(money(win - stake * (1 - COMMISSION))).append("\nCredit limit: ").append(money(a.limit))
                        .append("\nBalance: ").append(money(a.balance));
        }
        return s.toString();
    }

    /** Each result row of the date with the stake placed on it (user and agents) and what it pays. */
    static String fightNumbers(User u, LocalDate d) {
        StringBuilder s = new StringBuilder("FIGHT NUMBER WINNING\n" + DMY.format(d));
        results.stream().filter(w -> w.date.equals(d)).forEach(w -> {
            List<Line> ls = bets.stream().filter(b -> b.code.equals(w.code) && b.date.equals(d) && visible(u).contains(account(b.account)))
                    .flatMap(b -> b.lines.stream()).filter(l -> hits(l).contains(w)).toList();
            s.append('\n').append(w.code).append(' ').append(w.period).append(' ').append(w.number).append(": stake ")
                    .append(ls.stream().mapToInt(l -> l.amount).sum()).append(", pays ").append(ls.stream().mapToInt(l -> l.amount * mult(w)).sum());
        });
        return s.toString();
    }

    // ---- bets ----

    /** Reads the lines the way BuyTicket.calcTicket does and stores them as one bet. */
    static Bet place(int account, String code, LocalDate draw, List<String> raw) {
        Bet b = new Bet();
        String last = "";
        for (String it : raw) {
            if (it.startsWith("#") || it.length() <= 2) continue;
            String str = it.split("#", -1)[0];
            String[] t = type(str);
            if (t == null) throw new IllegalArgumentException("Can't read line: " + it);
            String[] totals = it.split("#", -1);
            boolean borrowed = false;
            if ((totals.length <= 1 && !last.isEmpty()) || (totals.length > 1 && totals[1].isEmpty())) {
                totals = last.split("#", -1);
                borrowed = true;
            }
            if (totals.length > 1 && !borrowed) last = it;
            Line l = new Line();
            l.type = t[0];
            l.number = str.replace("*", "");
            l.amounts = Arrays.stream(totals).skip(1).filter(AgentServer::num).collect(Collectors.joining("#"));
            l.amount = Arrays.stream(l.amounts.split("#")).filter(AgentServer::num).mapToInt(Integer::parseInt).sum();
            if (l.amount == 0) throw new IllegalArgumentException("No amount on line: " + it);
            long distinct = t[1].chars().distinct().count();
            l.mult = t[1].length() > 4 || distinct < 2 || l.type.equals("4D") ? 1 : switch (l.type) {
                case "box", "ph", "iph" -> perms(t[1]);
                case "box1" -> 10;
                case "reverse" -> 2;
                default -> 1;
            };
            l.stake = l.amount * l.mult;
            l.text = str + "#" + l.amounts;
            l.id = nextLine++;
            l.bet = b;
            b.lines.add(l);
        }
        if (b.lines.isEmpty()) throw new IllegalArgumentException("No bet lines");
        b.id = nextBet++;
        b.account = account;
        b.code = code;
        b.date = draw;
        b.period = 1 + (int) results.stream().filter(w -> w.code.equals(code) && w.date.isBefore(draw)).map(Row::date).distinct().count();
        b.note = raw.stream().filter(s -> !s.isEmpty()).collect(Collectors.joining("\n"));
        b.created = LocalDateTime.now().format(DateTimeFormatter.ofPattern("d-M-yyyy HH:mm"));
        bets.add(b);
        return b;
    }

    /** The bet type from where the '*' marks sit before the first '#', in calcTicket's order: {type, digits}. */
    static String[] type(String s) {
        int n = s.length();
        if (s.indexOf('*') < 0) return num(s) ? new String[]{"", s} : null;
        if (s.startsWith("**") && num(s.substring(2))) return new String[]{"ibox", s.substring(2)};
        if (s.startsWith("*") && num(s.substring(1))) return new String[]{"box", s.substring(1)};
        if (n > 2 && num(s.substring(0, 1)) && s.charAt(1) == '*' && num(s.substring(2))) return new String[]{"ph", s.substring(2)};
        if (n > 2 && s.charAt(n - 2) == '*' && num(s.substring(0, n - 2)) && num(s.substring(n - 1))) return new String[]{"iph", s.substring(0, n - 2)};
        if (s.endsWith("*") && num(s.substring(0, n - 1))) return new String[]{"reverse", s.substring(0, n - 1)};
        if (n == 6 && s.startsWith("***") && num(s.substring(3))) return new String[]{"box1", s.substring(3)};
        if (n == 6 && s.endsWith("**") && num(s.substring(0, 4))) return new String[]{"4D", s.substring(0, 4)};
        return null;
    }

    /** Distinct orderings of the digits: n! over the factorial of each group of equal digits. */
    static int perms(String s) {
        long r = fact(s.length());
        for (long c : s.chars().boxed().collect(Collectors.groupingBy(ch -> ch, Collectors.counting())).values()) r /= fact((int) c);
        return (int) r;
    }

    static long fact(int n) { return n <= 1 ? 1 : n * fact(n - 1); }

    /** The result rows of the line's draw that its number wins: exact, any order (box types) or reversed. */
    static List<Row> hits(Line l) {
        String n = l.number;
        return rows(l.bet.code, l.bet.date).stream().filter(w -> switch (l.type) {
            case "box", "ibox", "ph", "iph" -> sorted(n).equals(sorted(w.number));
            case "box1" -> w.number.length() >= 3 && sorted(n).equals(sorted(w.number.substring(w.number.length() - 3)));
            case "reverse" -> w.number.equals(n) || w.number.equals(new StringBuilder(n).reverse().toString());
            default -> w.number.equals(n);
        }).toList();
    }

    static int prize(Line l) { return isVoid(l) ? 0 : hits(l).stream().mapToInt(w -> l.amount * mult(w)).sum(); }

    static int mult(Row w) {
        int i = rows(w.code, w.date).indexOf(w);
        return i < PRIZE.length ? PRIZE[i] : 100;
    }

    static String status(Line l) {
        return isVoid(l) ? "Void" : rows(l.bet.code, l.bet.date).isEmpty() ? "Outstanding" : prize(l) > 0 ? "Win" : "Loss";
    }

    static String status(Bet b) {
        return isVoid(b) ? "Void" : rows(b.code, b.date).isEmpty() ? "Outstanding"
                : b.lines.stream().anyMatch(l -> status(l).equals("Win")) ? "Win" : "Loss";
    }

    static boolean isVoid(Bet b) { return b.isVoid || b.lines.stream().allMatch(l -> l.isVoid); }

    static boolean isVoid(Line l) { return l.isVoid || l.bet.isVoid; }

    static int stake(Bet b) { return b.lines.stream().filter(l -> !isVoid(l)).mapToInt(l -> l.stake).sum(); }

    static String receipt(Bet b, boolean discount) {
        StringBuilder s = new StringBuilder(isVoid(b) ? "*** VOID ***\n" : "");
        s.append("Ticket #").append(b.id).append('\n').append(account(b.account).name).append(' ').append(b.created)
                .append("\n[").append(b.code).append("] ").append(companies.get(b.code).title)
                .append("\nDraw ").append(DMY.format(b.date)).append(" #").append(b.period);
        for (Line l : b.lines) s.append('\n').append(l.text).append(" = ").append(l.stake).append(isVoid(l) ? " VOID" : "");
        s.append("\nTotal: ").append(stake(b));
        if (discount) s.append("\nNet (-").append(Math.round(COMMISSION * 100)).append("%): ").append(money(stake(b) * (1 - COMMISSION)));
        return s.toString();
    }

    // ---- helpers ----

    static List<Row> rows(String code, LocalDate d) {
        return results.stream().filter(w -> w.code.equals(code) && w.date.equals(d)).toList();
    }

    static Bet bet(String id) { return bets.stream().filter(b -> String.valueOf(b.id).equals(id)).findFirst().orElse(null); }

    static User account(Object id) { return users.stream().filter(u -> String.valueOf(u.account).equals(String.valueOf(id))).findFirst().orElse(null); }

    static List<User> agents(User u) { return users.stream().filter(a -> a.parent == u.account).toList(); }

    /** The user and the agents under it: whose bets it may see and void. */
    static List<User> visible(User u) {
        List<User> l = new ArrayList<>(List.of(u));
        l.addAll(agents(u));
        return l;
    }

    /** d-M-yyyy or d/M/yyyy; today when empty. */
    static LocalDate date(String s) { return s.isEmpty() ? LocalDate.now() : LocalDate.parse(s.replace('/', '-'), DMY); }

    static boolean num(String s) { return s.matches("\\d+"); }

    static String sorted(String s) { return s.chars().sorted().collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString(); }

    static String money(double v) { return String.format(Locale.ROOT, "%.2f", v); }

    static String html(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>"); }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object o) {
        if (o instanceof String s) return quote(s);
        if (o instanceof Number || o instanceof Boolean) return String.valueOf(o);
        if (o instanceof Map<?, ?> m) return m.entrySet().stream().map(e -> quote((String) e.getKey()) + ":" + json(e.getValue()))
                .collect(Collectors.joining(",", "{", "}"));
        if (o instanceof Collection<?> c) return c.stream().map(AgentServer::json).collect(Collectors.joining(",", "[", "]"));
        return "null";
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"' -> b.append("\\\"");
                case '\\' -> b.append("\\\\");
                case '\n' -> b.append("\\n");
                case '\r' -> b.append("\\r");
                case '\t' -> b.append("\\t");
                default -> b.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return b.append('"').toString();
    }
}
