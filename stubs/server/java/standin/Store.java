/* Stands in for the vendor's server-side data and business rules behind its API. */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in's store: loaded from data.json, then changed only by the calls it answers. Every
 * answer is {"result": "1" or "0", "message": ..., ...}.
 */
class Store {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String[] READING_KEYS = {"dvoltage", "dresistance", "drange", "dtem"};

    static class Member { String id, loginName, password, phone, name, company, address, head, limit; }
    static class Article { String aId, aTitle, aDate, aContent; }
    static class Reply { String tId, tContent, mid, tDate; }
    static class Question { String aId, aTitle, aContent, aDate, mid; List<Reply> replies = new ArrayList<Reply>(); }
    static class Quote { String mid, pPrice, pDate; }
    /** A repair order, also used for a 4S service. */
    static class Repair {
        String rId, mid, rTitle, rContent, rState, rOrder, rDate, evaluation, score;
        List<Quote> quotes = new ArrayList<Quote>();
        List<String> images = new ArrayList<String>();
    }
    static class Service { String mid, begindate, enddate; List<Repair> list = new ArrayList<Repair>(); }
    /** One measured parameter of a device: its reading key, label, unit and limits. */
    static class Param { String key, pname, punit, pmin, pmax; }
    static class Device { String did, dname, dmaterials, daddress; List<Param> params; List<Map<String, String>> readings; }
    /** A device in a member's list; dmaterials/daddress, when set, replace the registry's. */
    static class Holding { String mid, did, dmaterials, daddress; }

    int version;
    List<Member> members = new ArrayList<Member>();
    List<Article> articles = new ArrayList<Article>();
    List<Question> questions = new ArrayList<Question>();
    List<Repair> repairs = new ArrayList<Repair>();
    List<Service> services = new ArrayList<Service>();
    List<Device> devices = new ArrayList<Device>();
    List<Holding> holdings = new ArrayList<Holding>();
    private transient int next = 5000;
    private transient final Map<String, String> codes = new HashMap<String, String>();
    private transient final Set<String> verified = new HashSet<String>();
    private transient final SecureRandom random = new SecureRandom();

    /**
     * The store is only read from this file and nothing here writes it back, so registrations,
     * repairs and readings last only as long as the process, unlike the vendor's server, which
     * keeps its accounts.
     */
    static Store load(String path) throws IOException {
        Reader in = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8);
        try {
            return GSON.fromJson(in, Store.class);
        } finally {
            in.close();
        }
    }

    synchronized int version() { return version; }

    synchronized void setVersion(int v) { version = v; }

    /** Answers one API call (path under WEB_URL); null when there is no such call. */
    synchronized JsonObject call(String path, Map<String, String> p) {
        switch (path) {
            case "appmember/IPhoneLoginAction": {
                String login = p.get("loginName");
                for (Member m : members)
                    if (login != null && (login.equals(m.loginName) || login.equals(m.phone)) && eq(m.password, p.get("password")))
                        return answer(true, m.id);
                return answer(false, "用户名或密码错误");
            }
            case "appmember/IMemberData": {
                Member m = member(p.get("Id"));
                if (m == null) return answer(false, "用户不存在");
                return put(answer(true, "成功"), "id", m.id, "name", m.name, "head", m.head, "phone", m.phone,
                        "limit", m.limit, "company", m.company, "address", m.address);
            }
            case "appcode/ISendSms":
            case "appcode/IPwdSendSms": {
                String tel = p.get("tel");
                if (empty(tel)) return answer(false, "请输入手机号");
                boolean has = memberByPhone(tel) != null;
                if (path.endsWith("IPwdSendSms") != has) return answer(false, has ? "该手机号已注册" : "该手机号未注册");
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(tel, code);
                verified.remove(tel);
                SmsGateway.send(tel, "您的验证码是" + code + "，请勿告诉他人。");
                return answer(true, "验证码已发送");
            }
            case "appcode/IVerCode": {
                String tel = p.get("tel");
                if (tel == null || !eq(codes.get(tel), p.get("vercode"))) return answer(false, "验证码错误");
                codes.remove(tel);
                verified.add(tel);
                return answer(true, "验证成功");
            }
            case "appmember/IRegistMemberForPhoneAction": {
                String login = p.get("loginName"), tel = p.get("phone");
                if (empty(login) || empty(p.get("password"))) return answer(false, "请填写用户名和密码");
                if (!verified.contains(tel)) return answer(false, "手机号未验证");
                if (memberByPhone(tel) != null) return answer(false, "该手机号已注册");
                for (Member m : members) if (login.equals(m.loginName)) return answer(false, "用户名已存在");
                Member m = new Member();
                m.id = newId();
                m.loginName = login;
                m.phone = tel;
                m.password = p.get("password");
                m.name = m.company = m.address = m.head = "";
                m.limit = "0";
                members.add(m);
                verified.remove(tel);
                return answer(true, "注册成功");
            }
            case "appmember/IForgetyPwd": {
                String tel = p.get("mtel");
                Member m = memberByPhone(tel);
                if (m == null) return answer(false, "该手机号未注册");
                if (!verified.contains(tel)) return answer(false, "手机号未验证");
                if (empty(p.get("mpwd"))) return answer(false, "请输入密码");
                m.password = p.get("mpwd");
                verified.remove(tel);
                return answer(true, "密码修改成功");
            }
            case "appmember/IModifyPwd": {
                Member m = member(p.get("mid"));
                if (m == null) return answer(false, "用户不存在");
                if (empty(p.get("mpwd"))) return answer(false, "请输入密码");
                m.password = p.get("mpwd");
                return answer(true, "密码修改成功");
            }
            case "appmember/IModifyCenter": {
                Member m = member(p.get("mid"));
                if (m == null) return answer(false, "用户不存在");
                m.name = orEmpty(p.get("mname"));
                m.company = orEmpty(p.get("mcompany"));
                m.address = orEmpty(p.get("maddress"));
                return answer(true, "信息保存成功");
            }
            case "Appnews/IArticleList": {
                JsonArray a = new JsonArray();
                for (Article x : page(newest(articles), p.get("page"), p.get("num")))
                    a.add(obj("aId", x.aId, "aTitle", x.aTitle, "aDate", x.aDate));
                return list(a);
            }
            case "Appnews/IArticleData": {
                for (Article x : articles) if (x.aId.equals(p.get("articleid"))) return put(answer(true, "成功"), "aContent", x.aContent);
                return answer(false, "文章不存在");
            }
            case "appask/IChoiceNessAnswer":
                return questionList(questions, p);
            case "appask/IMyAnswer": {
                String mid = p.get("memberId");
                if (member(mid) == null) return answer(false, "请先登录");
                List<Question> mine = new ArrayList<Question>();
                for (Question q : questions) {
                    boolean replied = false;
                    for (Reply r : q.replies) replied |= mid.equals(r.mid);
                    if ("1".equals(p.get("type")) ? replied : mid.equals(q.mid)) mine.add(q);
                }
                return questionList(mine, p);
            }
            case "appask/IAnswerToReply": {
                if (member(p.get("memberid")) == null) return answer(false, "请先登录");
                if (empty(p.get("rtitle")) || empty(p.get("rcontent"))) return answer(false, "标题和内容不能为空");
                Question q = new Question();
                q.aId = newId();
                q.aTitle = p.get("rtitle");
                q.aContent = p.get("rcontent");
                q.mid = p.get("memberid");
                q.aDate = today();
                questions.add(q);
                return answer(true, "提问成功");
            }
            case "appask/IAnswerData": {
                Question q = question(p.get("aid"));
                return q == null ? answer(false, "问题不存在") : put(answer(true, "成功"), "acontent", q.aContent);
            }
            case "appask/IAnswerToQuestionList": {
                Question q = question(p.get("aid"));
                if (q == null) return answer(false, "问题不存在");
                JsonArray a = new JsonArray();
                for (Reply r : page(q.replies, p.get("currentPage"), p.get("linesOfPage")))
                    a.add(obj("tId", r.tId, "tContent", r.tContent, "tReplyer", nameOf(member(r.mid)), "tDate", r.tDate));
                return list(a);
            }
            case "appask/IAnswerToQuestion": {
                Question q = question(p.get("aid"));
                if (q == null) return answer(false, "问题不存在");
                if (member(p.get("mid")) == null) return answer(false, "请先登录");
                if (empty(p.get("content"))) return answer(false, "回复内容不能为空");
                Reply r = new Reply();
                r.tId = newId();
                r.tContent = p.get("content");
                r.mid = p.get("mid");
                r.tDate = today();
                q.replies.add(r);
                return answer(true, "回复成功");
            }
            case "apprepair/IAddRepairsToEvaluate": {
                if (member(p.get("memberid")) == null) return answer(false, "请先登录");
                if (empty(p.get("rtitle")) || empty(p.get("rcontent"))) return answer(false, "标题和内容不能为空");
                Repair r = new Repair();
                r.rId = newId();
                r.mid = p.get("memberid");
                r.rTitle = p.get("rtitle");
                r.rContent = p.get("rcontent");
                r.rState = "未派单";
                r.rOrder = "";
                r.rDate = today();
                repairs.add(r);
                return answer(true, r.rId);
            }
            case "apprepair/IRepairsList": {
                String mid = p.get("mid");
                if (member(mid) == null) return answer(false, "请先登录");
                List<Repair> own = new ArrayList<Repair>();
                for (Repair r : repairs) if (mid.equals(r.mid)) own.add(r);
                return repairList(own, p);
            }
            case "apprepair/IRepairsListAll":
                return repairList(repairs, p);
            case "apprepair/ipriceinfo": {
                Repair r = repair(p.get("repairid"));
                if (r == null) return put(answer(false, "报修单不存在"), "price", "");
                String price = "";
                JsonArray a = new JsonArray();
                for (Quote q : r.quotes) {
                    if (q.mid.equals(p.get("memberid"))) price = q.pPrice;
                    a.add(obj("pMember", nameOf(member(q.mid)), "pPrice", q.pPrice, "pDate", q.pDate));
                }
                return put(list(a), "price", price);
            }
            case "apprepair/IAddRepairsOrder": {
                Repair r = repair(p.get("rid"));
                Member m = member(p.get("memberid"));
                if (r == null) return answer(false, "报修单不存在");
                if (m == null || "0".equals(m.limit)) return answer(false, "只有服务人员可以接单");
                if (!"未派单".equals(r.rState)) return answer(false, "该报修单已" + r.rState.substring(1));
                if (empty(p.get("price"))) return answer(false, "请填写报价");
                Quote q = new Quote();
                q.mid = m.id;
                q.pPrice = p.get("price");
                q.pDate = today();
                r.quotes.add(q);
                r.rState = "已派单";
                return answer(true, "接单成功");
            }
            case "apprepair/ICompleteOrder": {
                Repair r = repair(p.get("uid"));
                if (r == null) return answer(false, "报修单不存在");
                if (!"已派单".equals(r.rState)) return answer(false, "该报修单当前状态为" + r.rState + "，不能确认完成");
                r.rState = "已完成";
                r.rOrder = "未评价";
                return answer(true, "确认完成");
            }
            case "apprepair/IRepairsTo": {
                Repair r = repair(p.get("rid"));
                boolean service = r == null;
                if (service) r = serviceItem(p.get("rid"));
                if (r == null) return answer(false, "订单不存在");
                if (!service && !"未评价".equals(r.rOrder)) return answer(false, "该报修单当前不能评价");
                if (empty(p.get("rcontent"))) return answer(false, "请填写评价内容");
                String[] s = orEmpty(p.get("rscore")).split(",");
                if (s.length != 4) return answer(false, "评分格式错误");
                for (String x : s) {
                    int v = Integer.parseInt(x.trim());
                    if (v < 0 || v > 5) return answer(false, "评分须在0到5之间");
                }
                r.evaluation = p.get("rcontent");
                r.score = p.get("rscore");
                r.rOrder = "已评价";
                return answer(true, "评价成功");
            }
            case "appservice/IServiceList": {
                for (Service s : services)
                    if (s.mid.equals(p.get("mid")) && !s.list.isEmpty()) {
                        JsonArray a = new JsonArray();
                        for (Repair r : newest(s.list)) a.add(repairItem(r));
                        return put(list(a), "begindate", s.begindate, "enddate", s.enddate);
                    }
                return put(answer(false, "暂无4s服务"), "begindate", "", "enddate", "");
            }
            case "tdevice/IAddDevice": {
                String mid = p.get("memberId");
                if (member(mid) == null) return answer(false, "请先登录");
                if (device(p.get("deviceId")) == null) return answer(false, "设备编号不存在");
                if (holding(mid, p.get("deviceId")) != null) return answer(false, "该设备已添加");
                Holding h = new Holding();
                h.mid = mid;
                h.did = p.get("deviceId");
                if (!empty(p.get("dmaterials"))) h.dmaterials = p.get("dmaterials");
                if (!empty(p.get("daddress"))) h.daddress = p.get("daddress");
                holdings.add(h);
                return answer(true, "添加成功");
            }
            case "tdevice/ISearchDeviceAndMember": {
                String mid = p.get("memberId");
                if (member(mid) == null) return answer(false, "请先登录");
                JsonArray a = new JsonArray();
                for (Holding h : holdings) {
                    if (!h.mid.equals(mid)) continue;
                    Device d = device(h.did);
                    Map<String, String> last = latest(d);
                    a.add(obj("did", d.did, "dname", d.dname, "dmaterials", h.dmaterials != null ? h.dmaterials : d.dmaterials,
                            "daddress", h.daddress != null ? h.daddress : d.daddress, "iswarn", last == null ? "0" : "" + readingWarn(d, last)));
                }
                return list(a);
            }
            case "tdevice/ISearchDeviceInfo": {
                if (holding(p.get("memberId"), p.get("devices")) == null) return put(answer(false, "设备不存在"), "dtime", "");
                Device d = device(p.get("devices"));
                Map<String, String> last = latest(d);
                JsonArray a = new JsonArray();
                if (p.get("page") != null) {
                    for (Map<String, String> r : page(newest(d.readings), p.get("page"), p.get("num"))) {
                        JsonObject o = GSON.toJsonTree(r).getAsJsonObject();
                        o.addProperty("iswarn", "" + readingWarn(d, r));
                        a.add(o);
                    }
                } else if (last != null) {
                    for (Param x : d.params)
                        a.add(obj("pname", x.pname, "pvalue", last.get(x.key), "punit", x.punit, "pmin", x.pmin, "pmax", x.pmax,
                                "pwarn", "" + paramWarn(x, last)));
                }
                return put(list(a), "dtime", last == null ? "" : last.get("dtime"));
            }
            case "tdevice/IDeleteDevice": {
                Holding h = holding(p.get("memberId"), p.get("deviceId"));
                if (h == null) return answer(false, "设备不在列表中");
                holdings.remove(h);
                return answer(true, "删除成功");
            }
            default:
                return null;
        }
    }

    /** Keeps an uploaded image: type "1" makes it member id's head, type "0" adds it to repair id. */
    synchronized JsonObject upload(String type, String id, String url) {
        if ("1".equals(type)) {
            Member m = member(id);
            if (m == null) return answer(false, "用户不存在");
            m.head = url;
            return answer(true, url);
        }
        if ("0".equals(type)) {
            Repair r = repair(id);
            if (r == null) return answer(false, "报修单不存在");
            r.images.add(url);
            return answer(true, url);
        }
        return answer(false, "未知的上传类型");
    }

    /** Adds a reading reported by a device (the hardware's side, not the app's). */
    synchronized JsonObject report(Map<String, String> p) {
        Device d = device(p.get("did"));
        if (d == null) return answer(false, "设备编号不存在");
        Map<String, String> r = new java.util.LinkedHashMap<String, String>();
        r.put("dtime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        for (String k : READING_KEYS) {
            Double.parseDouble(p.get(k));
            r.put(k, p.get(k));
        }
        d.readings.add(r);
        return put(answer(true, "已记录"), "iswarn", "" + readingWarn(d, r));
    }

    /** Warn code of a value against [min, max]: 0 inside, 1 outside (alarm), 2 outside by more than the width (danger). */
    static int warn(double v, double min, double max) {
        if (v >= min && v <= max) return 0;
        double w = max - min;
        return v < min - w || v > max + w ? 2 : 1;
    }

    static int paramWarn(Param x, Map<String, String> r) {
        return warn(Double.parseDouble(r.get(x.key)), Double.parseDouble(x.pmin), Double.parseDouble(x.pmax));
    }

    /** A reading's code: the highest of its parameters'. */
    static int readingWarn(Device d, Map<String, String> r) {
        int c = 0;
        for (Param x : d.params) c = Math.max(c, paramWarn(x, r));
        return c;
    }

    private JsonObject questionList(List<Question> qs, Map<String, String> p) {
        JsonArray a = new JsonArray();
        for (Question q : page(newest(qs), p.get("currentPage"), p.get("linesOfPage"))) {
            Member m = member(q.mid);
            a.add(obj("aId", q.aId, "aTitle", q.aTitle, "aReplyer", nameOf(m), "aDate", q.aDate, "aReplyerHead", m == null ? "" : m.head));
        }
        return list(a);
    }

    private JsonObject repairList(List<Repair> rs, Map<String, String> p) {
        JsonArray a = new JsonArray();
        for (Repair r : page(newest(rs), p.get("currentPage"), p.get("linesOfPage"))) a.add(repairItem(r));
        return list(a);
    }

    private static JsonObject repairItem(Repair r) {
        return obj("rId", r.rId, "rTitle", r.rTitle, "rContent", r.rContent, "rState", r.rState, "rOrder", r.rOrder, "rDate", r.rDate);
    }

    private Member member(String id) {
        for (Member m : members) if (m.id.equals(id)) return m;
        return null;
    }

    private Member memberByPhone(String tel) {
        for (Member m : members) if (m.phone.equals(tel)) return m;
        return null;
    }

    private Question question(String id) {
        for (Question q : questions) if (q.aId.equals(id)) return q;
        return null;
    }

    private Repair repair(String id) {
        for (Repair r : repairs) if (r.rId.equals(id)) return r;
        return null;
    }

    private Repair serviceItem(String id) {
        for (Service s : services) for (Repair r : s.list) if (r.rId.equals(id)) return r;
        return null;
    }

    private Device device(String did) {
        for (Device d : devices) if (d.did.equals(did)) return d;
        return null;
    }

    private Holding holding(String mid, String did) {
        for (Holding h : holdings) if (h.mid.equals(mid) && h.did.equals(did)) return h;
        return null;
    }

    private static Map<String, String> latest(Device d) {
        return d.readings.isEmpty() ? null : d.readings.get(d.readings.size() - 1);
    }

    private String newId() { return String.valueOf(next++); }

    private static String nameOf(Member m) {
        return m == null ? "" : empty(m.name) ? m.loginName : m.name;
    }

    /** The store keeps every list in the order things were added, so newest first is the reverse. */
    private static <T> List<T> newest(List<T> l) {
        List<T> r = new ArrayList<T>(l);
        Collections.reverse(r);
        return r;
    }

    /** 1-based page of num rows; the whole list when no page is asked for. */
    private static <T> List<T> page(List<T> all, String page, String num) {
        if (page == null || num == null) return all;
        int n = Math.max(0, Integer.parseInt(num)), from = Math.max(0, (Integer.parseInt(page) - 1) * n);
        return all.subList(Math.min(from, all.size()), Math.min(from + n, all.size()));
    }

    static JsonObject answer(boolean ok, String message) {
        return obj("result", ok ? "1" : "0", "message", message);
    }

    private static JsonObject list(JsonArray a) {
        JsonObject o = answer(true, "成功");
        o.add("datalist", a);
        return o;
    }

    static JsonObject obj(String... kv) { return put(new JsonObject(), kv); }

    static JsonObject put(JsonObject o, String... kv) {
        for (int i = 0; i < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        return o;
    }

    private static boolean eq(String a, String b) { return a != null && a.equals(b); }

    private static boolean empty(String s) { return s == null || s.trim().isEmpty(); }

    private static String orEmpty(String s) { return s == null ? "" : s; }

    private static String today() { return new SimpleDateFormat("yyyy-MM-dd").format(new Date()); }
}
