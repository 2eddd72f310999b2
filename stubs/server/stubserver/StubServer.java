// Stand-in for the app's server: the 37 API endpoints, the downloaded files and the Qiniu form upload, on 127.0.0.1.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's server on 127.0.0.1: every answer in the HttpResult envelope {code, message, result}, computed from the
 * data file (stubserver/data.json) and the requests, which change the data in memory. Start with {@link #start(int)}.
 */
public final class StubServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final int OK = 200, BAD_REQUEST = 400, TOKEN_INVALID = 401;
    static final ZoneId ZONE = ZoneId.systemDefault();
    static final long SMS_CODE_TTL_MS = 5 * 60 * 1000L;
    static final long LESSON_TASK_DAYS = 10;
    static final String BUCKET = "parent-app";
    static final List<String> UPLOAD_CATEGORIES = Arrays.asList("inst_student_avatar", "inst_student_video", "inst_student_topic");
    static final Map<String, String> GRADES = new LinkedHashMap<String, String>();
    static {
        String[] g = {"small", "小班", "middle", "中班", "large", "大班", "1", "一年级", "2", "二年级", "3", "三年级",
                "4", "四年级", "5", "五年级", "6", "六年级"};
        for (int i = 0; i < g.length; i += 2) GRADES.put(g[i], g[i + 1]);
    }

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** A business failure: answered as {code, message} in the envelope. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class Session {
        final String token;
        final String mobile;
        final Integer studentId;

        Session(String token, String mobile, Integer studentId) {
            this.token = token;
            this.mobile = mobile;
            this.studentId = studentId;
        }
    }

    /** One API request: query parameters, JSON body, the caller's session. */
    static final class Req {
        final Map<String, String> query;
        final JsonObject body;
        final Headers headers;
        Session session;

        Req(Map<String, String> query, JsonObject body, Headers headers) {
            this.query = query;
            this.body = body;
            this.headers = headers;
        }

        String qStr(String k) {
            return query.get(k);
        }

        long qLong(String k) {
            String v = query.get(k);
            if (v == null || v.isEmpty()) throw new ApiError(BAD_REQUEST, "缺少参数: " + k);
            try {
                return Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(BAD_REQUEST, "参数格式错误: " + k);
            }
        }

        int qInt(String k) {
            return (int) qLong(k);
        }

        String bStr(String k) {
            JsonElement e = body.get(k);
            return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }

        Long bLong(String k) {
            JsonElement e = body.get(k);
            if (e == null || e.isJsonNull()) return null;
            try {
                return Long.parseLong(e.getAsString().trim());
            } catch (RuntimeException ex) {
                throw new ApiError(BAD_REQUEST, "参数格式错误: " + k);
            }
        }

        Integer bInt(String k) {
            Long v = bLong(k);
            return v == null ? null : (int) (long) v;
        }

        int bIntReq(String k) {
            Integer v = bInt(k);
            if (v == null) throw new ApiError(BAD_REQUEST, "缺少参数: " + k);
            return v;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final String url;
    private final String dataFile;
    private final JsonObject data;
    private final Media media;
    private final Map<String, Handler> routes = new HashMap<String, Handler>();
    private final Set<String> openPaths = new HashSet<String>();
    private final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final Map<String, Long> smsExpiry = new HashMap<String, Long>();
    private final Map<String, String> lastSmsCodes = new HashMap<String, String>();
    private final Map<String, JsonObject> uploadTokens = new HashMap<String, JsonObject>();
    private final Map<String, JsonObject> uploads = new LinkedHashMap<String, JsonObject>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final SecureRandom random = new SecureRandom();
    private final byte[] uploadSecret = new byte[20];

    private StubServer(int port, String dataFile) throws IOException {
        this.dataFile = dataFile;
        this.data = loadData(dataFile);
        random.nextBytes(uploadSecret);
        prepareTimes();
        media = new Media(Files.createTempDirectory("stubserver-files").toFile());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", ex -> {
            try {
                handle(ex);
            } finally {
                ex.close();
            }
        });
        routes();
        http.start();
    }

    // ---------------------------------------------------------------- public API for tests and main

    /** Starts on the port (0 = any free port) with the data file of the classpath (stubserver/data.json). */
    public static StubServer start(int port) throws IOException {
        return start(port, null);
    }

    /** Starts on the port with the given data file, or the default data when the path is null. */
    public static StubServer start(int port, String dataFile) throws IOException {
        return new StubServer(port, dataFile);
    }

    /** "http://127.0.0.1:PORT/" — the app's API base URL and the Qiniu upload host. */
    public String url() {
        return url;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        Media.deleteTree(media.dir());
    }

    /** Back to the data file as loaded, with no session, SMS code or upload: each test starts from here. */
    public synchronized void reset() throws IOException {
        JsonObject fresh = loadData(dataFile);
        for (String k : new ArrayList<String>(data.keySet())) data.remove(k);
        for (Map.Entry<String, JsonElement> e : fresh.entrySet()) data.add(e.getKey(), e.getValue());
        prepareTimes();
        sessions.clear();
        smsCodes.clear();
        smsExpiry.clear();
        lastSmsCodes.clear();
        uploadTokens.clear();
        uploads.clear();
        requests.clear();
    }

    /** The live data (changed by the requests); read it while no request runs, or synchronize on the server. */
    public JsonObject data() {
        return data;
    }

    public synchronized JsonObject student(int instStudentId) {
        return findStudent(instStudentId);
    }

    /** The last SMS code made for the phone number (null when none was asked for). */
    public synchronized String lastSmsCode(String mobile) {
        return lastSmsCodes.get(mobile);
    }

    /** The valid token last issued for the phone number, or null. */
    public synchronized String tokenOf(String mobile) {
        String token = null;
        for (Session s : sessions.values()) if (s.mobile.equals(mobile)) token = s.token;
        return token;
    }

    /** The uploaded files by Qiniu key. */
    public synchronized Map<String, File> uploads() {
        Map<String, File> m = new LinkedHashMap<String, File>();
        for (Map.Entry<String, JsonObject> e : uploads.entrySet()) m.put(e.getKey(), new File(str(e.getValue(), "path")));
        return m;
    }

    /** What is known of an upload: key, category, path, fileUrl; null when absent. */
    public synchronized JsonObject upload(String key) {
        JsonObject u = uploads.get(key);
        return u == null ? null : u.deepCopy();
    }

    /** The requests answered so far, as "METHOD /path?query". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        final StubServer server = start(port, args.length > 1 ? args[1] : null);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("[stub-server] listening on " + server.url() + " (files in " + server.media.dir() + ")");
        if (!Media.FFMPEG.canExecute()) System.out.println("[stub-server] no /usr/bin/ffmpeg: videos are placeholder files");
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            URI uri = ex.getRequestURI();
            String path = decode(uri.getRawPath()).replaceFirst("^/+", "");
            requests.add(method + " /" + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("files/")) {
                serveFile(ex, method, path.substring("files/".length()));
            } else if (path.isEmpty() && "POST".equals(method)) {
                formUpload(ex, body);
            } else {
                api(ex, method, path, uri.getRawQuery(), body);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            sendEnvelope(ex, 500, 500, "server error: " + t, null);
        }
    }

    private void api(HttpExchange ex, String method, String path, String rawQuery, byte[] body) throws Exception {
        Handler h = routes.get(method + " " + path);
        if (h == null) {
            boolean known = routes.containsKey("GET " + path) || routes.containsKey("POST " + path);
            sendEnvelope(ex, known ? 405 : 404, known ? 405 : 404, (known ? "method not allowed: " : "not found: /") + path, null);
            return;
        }
        int code = OK;
        String message = "success";
        Object result = null;
        try {
            JsonObject json = new JsonObject();
            if (body.length > 0) {
                JsonElement parsed;
                try {
                    parsed = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                } catch (RuntimeException e) {
                    throw new ApiError(BAD_REQUEST, "请求体不是JSON");
                }
                if (!parsed.isJsonObject()) throw new ApiError(BAD_REQUEST, "请求体不是JSON对象");
                json = parsed.getAsJsonObject();
            }
            Req r = new Req(parseQuery(rawQuery), json, ex.getRequestHeaders());
            synchronized (this) {
                if (!openPaths.contains(path)) r.session = session(r);
                result = h.handle(r);
            }
        } catch (ApiError e) {
            code = e.code;
            message = e.getMessage();
            result = null;
        }
        sendEnvelope(ex, 200, code, message, result);
    }

    private void sendEnvelope(HttpExchange ex, int status, int code, String message, Object result) throws IOException {
        JsonObject env = new JsonObject();
        env.addProperty("code", code);
        env.addProperty("message", message);
        env.add("result", result instanceof JsonElement ? (JsonElement) result : GSON.toJsonTree(result));
        sendJson(ex, status, env);
    }

    private void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
        byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Session session(Req r) {
        String token = r.headers.getFirst("token");
        if (token == null || token.isEmpty()) throw new ApiError(TOKEN_INVALID, "请先登录");
        Session s = sessions.get(token);
        if (s == null) throw new ApiError(TOKEN_INVALID, "登录已过期，请重新登录");
        return s;
    }

    private Session newSession(String mobile, Integer studentId) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        Session s = new Session(hex(b), mobile, studentId);
        sessions.put(s.token, s);
        return s;
    }

    private void get(String path, Handler h) {
        routes.put("GET " + path, h);
    }

    private void post(String path, Handler h) {
        routes.put("POST " + path, h);
    }

    // ---------------------------------------------------------------- the 37 endpoints

    private void routes() {
        openPaths.addAll(Arrays.asList("user/login/send/captcha", "user/login", "app/version/getLatest", "aliyun/logger/getToken"));

        // ---- UserApi
        post("user/login/send/captcha", r -> {
            String mobile = mobile(r);
            String code = String.format("%04d", random.nextInt(10000));
            smsCodes.put(mobile, code);
            lastSmsCodes.put(mobile, code);
            smsExpiry.put(mobile, Instant.now().toEpochMilli() + SMS_CODE_TTL_MS);
            System.out.println("[stub-server] SMS code for " + mobile + ": " + code);
            return true;
        });
        post("user/login", r -> {
            String mobile = mobile(r);
            String code = smsCodes.get(mobile);
            if (code == null) throw new ApiError(BAD_REQUEST, "请先获取验证码");
            if (Instant.now().toEpochMilli() > smsExpiry.get(mobile)) {
                smsCodes.remove(mobile);
                throw new ApiError(BAD_REQUEST, "验证码已过期，请重新获取");
            }
            if (!code.equals(r.bStr("captcha"))) throw new ApiError(BAD_REQUEST, "验证码错误");
            smsCodes.remove(mobile);
            JsonObject parent = findParent(mobile);
            List<Integer> ids = parent == null ? Collections.<Integer>emptyList() : ints(parent.getAsJsonArray("studentIds"));
            Integer wanted = r.bInt("instStudentId");
            Integer last = parent == null ? null : integer(parent, "selectedStudentId");
            Integer child = wanted != null && ids.contains(wanted) ? wanted
                    : last != null && ids.contains(last) ? last
                    : ids.size() == 1 ? ids.get(0) : null;
            if (child != null) parent.addProperty("selectedStudentId", child);
            sessions.values().removeIf(s -> s.mobile.equals(mobile));
            return userEntity(newSession(mobile, child));
        });
        post("user/logout", r -> {
            sessions.values().removeIf(s -> s.mobile.equals(r.session.mobile));
            return true;
        });
        get("user/children", r -> children(r.session));
        get("user/child", r -> child(student(r), true));
        post("user/child/select", r -> {
            int id = r.bIntReq("instStudentId");
            JsonObject parent = findParent(r.session.mobile);
            if (parent == null || !ints(parent.getAsJsonArray("studentIds")).contains(id) || findStudent(id) == null)
                throw new ApiError(BAD_REQUEST, "没有找到这个孩子");
            parent.addProperty("selectedStudentId", id);
            // the earlier child's token stays good: calls the app sent with it before the switch still get their answers
            return userEntity(newSession(r.session.mobile, id));
        });
        post("inst/student/save", r -> {
            JsonObject st = student(r);
            String realName = r.bStr("realName"), englishName = r.bStr("englishName");
            String gender = r.bStr("gender"), grade = r.bStr("grade"), avatar = r.bStr("avatar");
            Long birthday = r.bLong("birthdaySec");
            if (realName == null && englishName == null && gender == null && grade == null && avatar == null && birthday == null)
                throw new ApiError(BAD_REQUEST, "没有要修改的内容");
            if (realName != null && realName.trim().isEmpty()) throw new ApiError(BAD_REQUEST, "姓名不能为空");
            if (gender != null && !gender.equals("1") && !gender.equals("2")) throw new ApiError(BAD_REQUEST, "性别不正确");
            if (grade != null && !GRADES.containsKey(grade)) throw new ApiError(BAD_REQUEST, "年级不正确");
            if (birthday != null && birthday > now()) throw new ApiError(BAD_REQUEST, "生日不能晚于今天");
            JsonObject upload = null;
            if (avatar != null) {
                upload = uploads.get(avatar);
                if (upload == null || !"inst_student_avatar".equals(str(upload, "category")))
                    throw new ApiError(BAD_REQUEST, "头像文件不存在");
            }
            if (realName != null) st.addProperty("realName", realName.trim());
            if (englishName != null) st.addProperty("englishName", englishName.trim());
            if (gender != null) st.addProperty("gender", gender);
            if (grade != null) st.addProperty("grade", grade);
            if (birthday != null) st.addProperty("birthdaySec", birthday);
            if (upload != null) st.addProperty("avatarUrl", "files/uploads/" + avatar);
            return child(st, true);
        });
        post("user/child/completedTaskGuide", r -> {
            student(r).addProperty("taskGuideFlag", true);
            return true;
        });

        // ---- CheckInApi
        get("inst/class/listByPhaseTask", r -> {
            JsonArray list = new JsonArray();
            for (JsonObject c : classesOf(student(r))) if (currentPhase(c) != null) list.add(instClass(c));
            return list;
        });
        get("phase/task/content", r -> {
            JsonObject st = student(r);
            JsonObject c = cls(r, r.qInt("instClassId"));
            JsonObject ph = phase(c, r.qInt("phase"));
            if (r.qLong("gmtPhaseStartSec") != lng(ph, "gmtPhaseStartSec") || r.qLong("gmtPhaseEndSec") != lng(ph, "gmtPhaseEndSec"))
                throw new ApiError(BAD_REQUEST, "阶段时间不符");
            if (lng(ph, "gmtPhaseStartSec") > now()) throw new ApiError(BAD_REQUEST, "阶段测试还未开始");
            JsonArray list = new JsonArray();
            for (Integer id : ints(ph.getAsJsonArray("lessonIds"))) {
                JsonObject l = lesson(c, id);
                if (l == null || !started(l)) continue;
                JsonObject e = new JsonObject();
                e.addProperty("courseLessonId", id);
                e.addProperty("courseId", integer(c, "courseId"));
                e.addProperty("courseName", str(c, "courseName"));
                e.addProperty("courseCoverUrl", abs(str(c, "courseCoverUrl")));
                e.addProperty("courseLessonName", str(l, "courseLessonName"));
                JsonArray videos = new JsonArray();
                for (Integer mid : ints(l.getAsJsonArray("cooperationVideoIds")))
                    videos.add(video(st, c, l, mid, prog(st, "checkIns").has(checkInKey(c, ph, id, mid))));
                e.add("cooperationVideoList", videos);
                list.add(e);
            }
            return list;
        });
        post("inst/student/video/upload", r -> {
            JsonObject st = student(r);
            JsonObject c = cls(r, r.bIntReq("instClassId"));
            Integer phaseNo = r.bInt("phase");
            if (phaseNo == null) throw new ApiError(BAD_REQUEST, "缺少阶段信息");
            JsonObject ph = phase(c, phaseNo);
            if (now() < lng(ph, "gmtPhaseStartSec")) throw new ApiError(BAD_REQUEST, "阶段测试还未开始");
            if (now() > lng(ph, "gmtDeadlineSec")) throw new ApiError(BAD_REQUEST, "阶段测试打卡已截止");
            int lessonId = r.bIntReq("courseLessonId");
            JsonObject l = lesson(c, lessonId);
            if (l == null || !ints(ph.getAsJsonArray("lessonIds")).contains(lessonId)) throw new ApiError(BAD_REQUEST, "课程不在本阶段");
            int mid = r.bIntReq("courseMaterialId");
            if (!ints(l.getAsJsonArray("cooperationVideoIds")).contains(mid)) throw new ApiError(BAD_REQUEST, "打卡视频不存在");
            String original = r.bStr("originalVideoKey");
            if (original != null && !original.equals(videoKey(mid))) throw new ApiError(BAD_REQUEST, "原视频不符");
            String recorded = r.bStr("recordedVideoKey"), synthesized = r.bStr("synthesizedVideoKey");
            for (String key : new String[]{recorded, synthesized})
                if (key != null && (!uploads.containsKey(key) || !"inst_student_video".equals(str(uploads.get(key), "category"))))
                    throw new ApiError(BAD_REQUEST, "视频文件不存在: " + key);
            JsonObject checkIns = prog(st, "checkIns");
            String key = checkInKey(c, ph, lessonId, mid);
            JsonObject rec = checkIns.has(key) ? checkIns.getAsJsonObject(key) : new JsonObject();
            checkIns.add(key, rec);
            rec.addProperty("originalVideoKey", original != null ? original : videoKey(mid));
            if (recorded != null) rec.addProperty("recordedVideoKey", recorded);
            if (synthesized != null) rec.addProperty("synthesizedVideoKey", synthesized);
            boolean completed = phaseCompleted(st, c, ph);
            String rewardKey = integer(c, "id") + "|" + integer(ph, "phase");
            boolean reward = completed && !prog(st, "phaseRewards").has(rewardKey);
            int coins = 0;
            if (reward) {
                coins = integer(c, "checkInCoins", 15);
                prog(st, "phaseRewards").addProperty(rewardKey, now());
                addCoins(st, coins);
            }
            JsonObject res = new JsonObject();
            res.addProperty("coinQuantity", coins);
            res.addProperty("completedFlag", completed);
            res.addProperty("receiveCoinFlag", reward);
            return res;
        });

        // ---- QuestionApi
        get("lesson/task/getByCourseLessonId", r -> {
            int lessonId = r.qInt("courseLessonId");
            JsonObject l = null;
            for (JsonObject c : classesOf(student(r))) if (l == null) l = lesson(c, lessonId);
            if (l == null) throw new ApiError(BAD_REQUEST, "课程不存在");
            if (!started(l)) throw new ApiError(BAD_REQUEST, "课程还未开始");
            JsonArray topics = new JsonArray();
            Set<Integer> ids = new LinkedHashSet<Integer>();
            for (JsonObject t : each(l, "topics")) {
                JsonObject o = new JsonObject();
                o.addProperty("courseLessonTopicId", integer(t, "courseLessonTopicId"));
                o.addProperty("type", str(t, "type"));
                for (String k : new String[]{"questionImageId", "questionAudioId", "correctImageId", "correctAudioId", "wrongPromptAudioId"}) {
                    o.addProperty(k, integer(t, k, 0));
                    if (integer(t, k, 0) > 0) ids.add(integer(t, k, 0));
                }
                for (String k : new String[]{"wrongImageIdList", "wrongAudioIdList"}) {
                    List<Integer> list = t.has(k) ? ints(t.getAsJsonArray(k)) : new ArrayList<Integer>();
                    o.add(k, GSON.toJsonTree(list));
                    ids.addAll(list);
                }
                o.addProperty("answer", str(t, "answer") == null ? "" : str(t, "answer"));
                o.addProperty("trueOrFalse", t.has("trueOrFalse") && t.get("trueOrFalse").getAsBoolean());
                topics.add(o);
            }
            JsonArray materials = new JsonArray();
            for (Integer id : ids) {
                JsonObject m = new JsonObject();
                m.addProperty("courseMaterialId", id);
                m.addProperty("fileUrl", materialUrl(id));
                m.addProperty("fileMd5", Media.md5(materialFile(id)));
                materials.add(m);
            }
            JsonObject q = new JsonObject();
            q.add("courseLessonTopicList", topics);
            q.add("courseMaterialList", materials);
            return q;
        });
        get("lesson/task/report", r -> {
            JsonObject st = student(r);
            JsonObject c = cls(r, r.qInt("instClassId"));
            JsonObject l = lessonOf(c, r.qInt("courseLessonId"), null);
            JsonObject rec = lessonTask(st, c, l);
            if (rec == null || !rec.get("completed").getAsBoolean()) throw new ApiError(BAD_REQUEST, "完成闯关打卡任务才有课程报告");
            JsonObject rep = new JsonObject();
            rep.addProperty("courseLessonId", integer(l, "courseLessonId"));
            rep.addProperty("courseLessonName", str(l, "courseLessonName"));
            rep.addProperty("instStudentRealName", str(st, "realName"));
            rep.addProperty("instStudentAvatarUrl", abs(str(st, "avatarUrl")));
            rep.addProperty("score", integer(rec, "score"));
            rep.addProperty("star", integer(rec, "star"));
            rep.addProperty("topicCount", integer(rec, "topicCount"));
            rep.addProperty("speakCount", integer(rec, "speakCount"));
            rep.addProperty("studyDuration", lng(prog(st, "lessonStudy"), lessonKey(c, l), 0));
            rep.addProperty("knowledge", str(l, "knowledge"));
            rep.addProperty("thinking", str(l, "thinking"));
            rep.addProperty("moralEducation", str(l, "moralEducation"));
            JsonArray moments = new JsonArray();
            Map<Integer, JsonObject> bestVoice = new LinkedHashMap<Integer, JsonObject>();
            for (JsonObject a : each(rec, "answers"))
                if ("voice".equals(str(a, "answerType"))) {
                    JsonObject best = bestVoice.get(integer(a, "courseLessonTopicId"));
                    if (best == null || integer(a, "score", 0) > integer(best, "score", 0)) bestVoice.put(integer(a, "courseLessonTopicId"), a);
                }
            for (JsonObject a : bestVoice.values()) {
                if (integer(a, "score", 0) < 60) continue;
                JsonObject t = topic(l, integer(a, "courseLessonTopicId"));
                JsonObject m = new JsonObject();
                m.addProperty("score", integer(a, "score", 0));
                m.addProperty("questionImageUrl", integer(t, "questionImageId", 0) > 0 ? materialUrl(integer(t, "questionImageId")) : null);
                m.addProperty("questionAudioUrl", integer(t, "questionAudioId", 0) > 0 ? materialUrl(integer(t, "questionAudioId")) : null);
                String key = str(a, "answeredAudioKey");
                m.addProperty("answeredAudioUrl", key != null && uploads.containsKey(key) ? url + "files/uploads/" + key : null);
                moments.add(m);
            }
            rep.add("wonderfulMomentList", moments);
            return rep;
        });
        post("lesson/task/completed", r -> submitAnswers(r, true));
        post("lesson/task/quit", r -> submitAnswers(r, false));

        // ---- CommonApi
        get("app/version/getLatest", r -> {
            JsonObject version = data.getAsJsonObject("appVersion").deepCopy();
            version.addProperty("downloadUrl", url + "files/apk/parent-" + str(version, "versionName") + ".apk");
            return version;
        });
        get("file/qiniu/getAuth", r -> {
            JsonObject st = student(r);
            String category = r.qStr("category"), fullName = r.qStr("fullName");
            if (!UPLOAD_CATEGORIES.contains(category)) throw new ApiError(BAD_REQUEST, "不支持的上传类型: " + category);
            if (fullName == null || fullName.trim().isEmpty()) throw new ApiError(BAD_REQUEST, "文件名不能为空");
            Matcher ext = Pattern.compile("\\.([A-Za-z0-9]{1,8})$").matcher(fullName.trim());
            byte[] b = new byte[4];
            random.nextBytes(b);
            String key = category + "/" + integer(st, "instStudentId") + "/"
                    + DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(java.time.LocalDateTime.now()) + "-" + hex(b)
                    + (ext.find() ? "." + ext.group(1).toLowerCase() : "");
            JsonObject policy = new JsonObject();
            policy.addProperty("scope", BUCKET + ":" + key);
            policy.addProperty("deadline", now() + 3600);
            String encoded = base64Url(GSON.toJson(policy).getBytes(StandardCharsets.UTF_8));
            // The token is built like a Qiniu upload token: an access key, the URL-safe Base64
            // HMAC-SHA1 of the encoded put policy, and that policy. It is signed with this
            // server's random secret under a fixed access key, so Qiniu would not accept it, and
            // this server accepts only tokens it issued itself.
            String token = "stub-access-key:" + base64Url(hmacSha1(encoded)) + ":" + encoded;
            JsonObject meta = new JsonObject();
            meta.addProperty("key", key);
            meta.addProperty("category", category);
            meta.addProperty("deadline", now() + 3600);
            uploadTokens.put(token, meta);
            JsonObject q = new JsonObject();
            q.addProperty("token", token);
            q.addProperty("fileKey", key);
            return q;
        });

        // ---- StudyApi
        get("inst/class/lesson/calendar", r -> {
            long from = r.qLong("gmtEstimatedStartStartSec"), to = r.qLong("gmtEstimatedStartEndSec");
            if (from > to) throw new ApiError(BAD_REQUEST, "时间范围不正确");
            Set<String> dates = new java.util.TreeSet<String>();
            for (JsonObject c : classesOf(student(r)))
                for (JsonObject l : each(c, "lessons")) {
                    long s = lng(l, "gmtEstimatedStartSec");
                    if (s >= from && s <= to) dates.add(Instant.ofEpochSecond(s).atZone(ZONE).toLocalDate().toString());
                }
            JsonObject res = new JsonObject();
            res.add("dateList", GSON.toJsonTree(new ArrayList<String>(dates)));
            return res;
        });
        get("home/lessonTask", r -> {
            JsonObject st = student(r);
            JsonObject best = null;
            for (JsonObject c : classesOf(st))
                for (JsonObject l : each(c, "lessons")) {
                    if (!started(l) || each(l, "topics").isEmpty() || now() > lessonTaskEnd(l)) continue;
                    JsonObject rec = lessonTask(st, c, l);
                    if (rec != null && rec.get("completed").getAsBoolean()) continue;
                    if (best == null || lng(l, "gmtEstimatedStartSec") > best.get("start").getAsLong()) {
                        best = new JsonObject();
                        best.addProperty("instClassId", integer(c, "id"));
                        best.addProperty("courseLessonId", integer(l, "courseLessonId"));
                        best.addProperty("endTime", lessonTaskEnd(l));
                        best.addProperty("start", lng(l, "gmtEstimatedStartSec"));
                    }
                }
            if (best != null) best.remove("start");
            return best;
        });
        get("home/getInstClassLesson", r -> {
            JsonObject bestClass = null, bestLesson = null;
            for (JsonObject c : classesOf(student(r)))
                for (JsonObject l : each(c, "lessons"))
                    if (lng(l, "gmtEstimatedEndSec") >= now()
                            && (bestLesson == null || lng(l, "gmtEstimatedStartSec") < lng(bestLesson, "gmtEstimatedStartSec"))) {
                        bestClass = c;
                        bestLesson = l;
                    }
            return bestLesson == null ? null : coursePlan(bestClass, bestLesson);
        });
        get("home/dailyTask", r -> {
            JsonObject st = student(r);
            JsonArray list = new JsonArray();
            int completed = 0;
            for (JsonObject c : classesOf(st)) {
                if (currentLesson(c) == null) continue;
                JsonObject d = daily(st, c);
                JsonObject t = new JsonObject();
                t.addProperty("classId", integer(c, "id"));
                t.addProperty("className", str(c, "name"));
                t.addProperty("courseName", str(c, "courseName"));
                t.addProperty("listenDuration", integer(d, "listen"));
                t.addProperty("goalListenDuration", integer(d, "goalListen"));
                t.addProperty("isListenCompleted", d.get("listenDone").getAsBoolean());
                t.addProperty("watchedCount", integer(d, "watched"));
                t.addProperty("goalWatchedCount", integer(d, "goalWatch"));
                t.addProperty("isWatchCompleted", d.get("watchDone").getAsBoolean());
                t.addProperty("isReceivedGift", d.get("received").getAsBoolean());
                t.addProperty("coinQuantity", integer(c, "dailyCoins", 20));
                if (d.get("listenDone").getAsBoolean() && d.get("watchDone").getAsBoolean()) completed++;
                list.add(t);
            }
            JsonObject res = new JsonObject();
            res.addProperty("totalTaskCount", list.size());
            res.addProperty("completedTaskCount", completed);
            res.add("instClassTaskList", list);
            return res;
        });
        get("home/phaseTask", r -> {
            JsonObject st = student(r);
            JsonObject bestClass = null, best = null;
            for (JsonObject c : classesOf(st)) {
                JsonObject ph = currentPhase(c);
                if (ph != null && (best == null || lng(ph, "gmtDeadlineSec") < lng(best, "gmtDeadlineSec"))) {
                    best = ph;
                    bestClass = c;
                }
            }
            return best == null ? null : monthTest(st, bestClass, best);
        });
        get("inst/class/lesson/schedule", r -> {
            long from = r.qLong("gmtEstimatedStartStartSec"), to = r.qLong("gmtEstimatedStartEndSec");
            if (from > to) throw new ApiError(BAD_REQUEST, "时间范围不正确");
            List<JsonObject> plans = new ArrayList<JsonObject>();
            for (JsonObject c : classesOf(student(r)))
                for (JsonObject l : each(c, "lessons")) {
                    long s = lng(l, "gmtEstimatedStartSec");
                    if (s >= from && s <= to) plans.add(coursePlan(c, l));
                }
            plans.sort(Comparator.comparingLong(p -> p.get("gmtEstimatedStartSec").getAsLong()));
            return GSON.toJsonTree(plans);
        });
        get("course/lesson/listByStudy", r -> {
            JsonObject st = student(r);
            JsonObject c = cls(r, r.qInt("instClassId"));
            List<JsonObject> lessons = new ArrayList<JsonObject>();
            for (JsonObject l : each(c, "lessons")) if (started(l)) lessons.add(l);
            lessons.sort(Comparator.comparingLong((JsonObject l) -> lng(l, "gmtEstimatedStartSec")).reversed());
            JsonArray list = new JsonArray();
            for (JsonObject l : lessons) list.add(mediaStudy(st, c, l));
            return list;
        });
        get("course/lesson/getByReview", r -> {
            JsonObject st = student(r);
            JsonObject c = cls(r, r.qInt("instClassId"));
            JsonObject l = lessonOf(c, r.qInt("courseLessonId"), r.qStr("formalLessonType"));
            if (!started(l)) throw new ApiError(BAD_REQUEST, "课程还未开始");
            return mediaStudy(st, c, l);
        });
        get("inst/class/listByChild", r -> {
            JsonArray list = new JsonArray();
            for (JsonObject c : classesOf(student(r))) list.add(instClass(c));
            return list;
        });
        get("inst/class/lesson/listByInstClass", r -> {
            JsonObject st = student(r);
            JsonObject c = cls(r, r.qInt("instClassId"));
            JsonObject current = currentLesson(c);
            int goal = integer(c, "goalListenDuration", 600);
            JsonArray list = new JsonArray();
            for (JsonObject l : each(c, "lessons")) {
                String status = !started(l) ? "not_started" : l == current ? "study" : "review";
                JsonObject t = new JsonObject();
                t.addProperty("instClassLessonId", integer(l, "instClassLessonId"));
                t.addProperty("courseLessonId", integer(l, "courseLessonId"));
                t.addProperty("courseLessonName", str(l, "courseLessonName"));
                t.addProperty("formalLessonType", str(l, "formalLessonType"));
                t.addProperty("formalLessonTypeText", lessonTypeText(l));
                t.addProperty("studyStatus", status);
                t.addProperty("studyStatusText", status.equals("study") ? "学习" : status.equals("review") ? "复习" : "未开始");
                t.addProperty("listenTitle", "听课堂录音" + Math.max(1, goal / 60) + "分钟");
                t.addProperty("watchTitle", "看原版动画" + ints(l.getAsJsonArray("videoMaterialIds")).size() + "个");
                t.addProperty("goalListenDuration", goal);
                t.addProperty("listenCompletedFlag", lng(prog(st, "lessonListen"), lessonKey(c, l), 0) >= goal);
                list.add(t);
            }
            return list;
        });
        get("lesson/task/list", r -> courseCheckIns(r, false));
        get("phase/task/list", r -> {
            JsonObject st = student(r);
            JsonObject c = cls(r, r.qInt("instClassId"));
            JsonArray list = new JsonArray();
            for (JsonObject ph : each(c, "phases")) if (lng(ph, "gmtPhaseStartSec") <= now()) list.add(monthTest(st, c, ph));
            return list;
        });
        post("course/lesson/video/watched", r -> {
            JsonObject st = student(r);
            JsonObject c = cls(r, r.bIntReq("instClassId"));
            JsonObject l = lessonOfBody(r, c);
            int mid = r.bIntReq("courseMaterialId");
            if (!ints(l.getAsJsonArray("videoMaterialIds")).contains(mid)) throw new ApiError(BAD_REQUEST, "视频不存在");
            JsonObject watch = prog(st, "videoWatch");
            String key = watchKey(c, l, mid);
            watch.addProperty(key, lng(watch, key, 0) + 1);
            JsonObject today = prog(st, "watchedToday");
            String dayKey = integer(c, "id") + "|" + today();
            JsonArray ids = today.has(dayKey) ? today.getAsJsonArray(dayKey) : new JsonArray();
            if (!ints(ids).contains(mid)) ids.add(mid);
            today.add(dayKey, ids);
            JsonObject res = new JsonObject();
            res.addProperty("watchedCount", lng(watch, key, 0));
            return res;
        });
        post("inst/class/listenWatchTask/completed", r -> {
            JsonObject st = student(r);
            JsonObject c = cls(r, r.bIntReq("instClassId"));
            if (currentLesson(c) == null) throw new ApiError(BAD_REQUEST, "今天没有听看任务");
            JsonObject d = daily(st, c);
            if (d.get("received").getAsBoolean()) throw new ApiError(BAD_REQUEST, "今天已经领过了，明天再来吧");
            if (!d.get("listenDone").getAsBoolean() || !d.get("watchDone").getAsBoolean())
                throw new ApiError(BAD_REQUEST, "完成任务才可以领取金币哦");
            int coins = integer(c, "dailyCoins", 20);
            prog(st, "gifts").addProperty(integer(c, "id") + "|" + today(), coins);
            addCoins(st, coins);
            JsonObject res = new JsonObject();
            res.addProperty("coinQuantity", coins);
            return res;
        });
        post("inst/student/study/record/upload", r -> {
            JsonObject st = student(r);
            JsonObject c = cls(r, r.bIntReq("instClassId"));
            JsonObject l = lessonOfBody(r, c);
            if (!started(l)) throw new ApiError(BAD_REQUEST, "课程还未开始");
            Integer mid = r.bInt("courseMaterialId");
            if (mid != null && !ints(l.getAsJsonArray("videoMaterialIds")).contains(mid)) throw new ApiError(BAD_REQUEST, "视频不存在");
            int seconds = r.bIntReq("studyDuration");
            if (seconds <= 0 || seconds > 24 * 3600) throw new ApiError(BAD_REQUEST, "学习时长不正确");
            String key = lessonKey(c, l);
            JsonObject study = prog(st, "lessonStudy");
            study.addProperty(key, lng(study, key, 0) + seconds);
            if (mid == null) {
                JsonObject lessonListen = prog(st, "lessonListen");
                lessonListen.addProperty(key, lng(lessonListen, key, 0) + seconds);
                JsonObject listen = prog(st, "listen");
                String dayKey = integer(c, "id") + "|" + today();
                listen.addProperty(dayKey, lng(listen, dayKey, 0) + seconds);
            }
            st.addProperty("studyDuration", lng(st, "studyDuration", 0) + seconds);
            JsonArray dates = st.has("studyDates") ? st.getAsJsonArray("studyDates") : new JsonArray();
            if (!dates.contains(new JsonPrimitive(today()))) {
                dates.add(today());
                st.addProperty("studyDays", integer(st, "studyDays", 0) + 1);
            }
            st.add("studyDates", dates);
            JsonObject res = new JsonObject();
            res.addProperty("studyDuration", lng(study, key, 0));
            return res;
        });
        get("inst/student/study/report", r -> {
            JsonObject st = student(r);
            JsonObject inst = data.getAsJsonObject("institution");
            int topics = 0, speaks = 0;
            for (Map.Entry<String, JsonElement> e : prog(st, "lessonTasks").entrySet()) {
                JsonObject rec = e.getValue().getAsJsonObject();
                if (!rec.get("completed").getAsBoolean()) continue;
                topics += integer(rec, "topicCount", 0);
                speaks += integer(rec, "speakCount", 0);
            }
            Set<String> subjects = new LinkedHashSet<String>();
            for (JsonObject c : classesOf(st))
                for (JsonObject l : each(c, "lessons"))
                    if (started(l) && l.has("subjects")) for (JsonElement s : l.getAsJsonArray("subjects")) subjects.add(s.getAsString());
            JsonObject rep = new JsonObject();
            rep.addProperty("instLogoUrl", abs(str(inst, "instLogoUrl")));
            rep.addProperty("instStudentId", integer(st, "instStudentId"));
            rep.addProperty("gender", str(st, "gender"));
            rep.addProperty("avatarUrl", abs(str(st, "avatarUrl")));
            rep.addProperty("realName", str(st, "realName"));
            rep.addProperty("englishName", str(st, "englishName"));
            rep.addProperty("studyDuration", lng(st, "studyDuration", 0));
            rep.addProperty("studyDays", integer(st, "studyDays", 0));
            rep.addProperty("topicCount", topics);
            rep.addProperty("speakCount", speaks);
            rep.addProperty("weChatQrCodeUrl", abs(str(inst, "weChatQrCodeUrl")));
            rep.add("subjectList", GSON.toJsonTree(new ArrayList<String>(subjects)));
            return rep;
        });
        get("lesson/task/listReport", r -> courseCheckIns(r, true));
        get("parent/course/list", r -> {
            JsonArray list = new JsonArray();
            for (JsonObject p : each(data, "parentClasses")) {
                JsonObject o = new JsonObject();
                o.addProperty("title", str(p, "title"));
                o.addProperty("coverUrl", abs(str(p, "coverUrl")));
                o.addProperty("videoUrl", materialUrl(integer(p, "videoMaterialId")));
                list.add(o);
            }
            return list;
        });
        get("inst/class/getListenWatchTask", r -> {
            JsonObject st = student(r);
            JsonObject c = cls(r, r.qInt("instClassId"));
            if (currentLesson(c) == null) throw new ApiError(BAD_REQUEST, "今天没有听看任务");
            JsonObject d = daily(st, c);
            JsonObject s = new JsonObject();
            s.addProperty("listenCompletedFlag", d.get("listenDone").getAsBoolean());
            s.addProperty("listenDuration", integer(d, "listen"));
            s.addProperty("goalListenDuration", integer(d, "goalListen"));
            s.addProperty("watchCompletedFlag", d.get("watchDone").getAsBoolean());
            s.addProperty("watchedCount", String.valueOf(integer(d, "watched")));
            s.addProperty("coinQuantity", integer(c, "dailyCoins", 20));
            s.addProperty("goalWatchedCount", String.valueOf(integer(d, "goalWatch")));
            s.addProperty("completedFlag", d.get("listenDone").getAsBoolean() && d.get("watchDone").getAsBoolean());
            s.addProperty("receivedFlag", d.get("received").getAsBoolean());
            return s;
        });

        // ---- LogApi
        get("aliyun/logger/getToken", r -> {
            byte[] id = new byte[8], secret = new byte[15], token = new byte[48];
            random.nextBytes(id);
            random.nextBytes(secret);
            random.nextBytes(token);
            JsonObject sts = new JsonObject();
            // These are shaped like Aliyun STS credentials, with the STS. prefix and an ISO-8601
            // expiration, but they are made of random bytes, so Aliyun's log service would refuse
            // them.
            sts.addProperty("accessKeyId", "STS." + hex(id));
            sts.addProperty("accessKeySecret", base64Url(secret));
            sts.addProperty("expiration", Instant.ofEpochSecond(now() + 3600).toString());
            sts.addProperty("securityToken", Base64.getEncoder().encodeToString(token));
            return sts;
        });
    }

    // ---------------------------------------------------------------- endpoint helpers

    private String mobile(Req r) {
        String mobile = r.bStr("mobile");
        if (mobile == null || !mobile.matches("1\\d{10}")) throw new ApiError(BAD_REQUEST, "请输入正确的手机号");
        return mobile;
    }

    private JsonObject userEntity(Session s) {
        JsonObject u = new JsonObject();
        u.addProperty("token", s.token);
        u.addProperty("mobile", s.mobile);
        u.add("studentList", children(s));
        return u;
    }

    /** The parent's children, the session's one marked selected. */
    private JsonArray children(Session s) {
        JsonArray list = new JsonArray();
        JsonObject parent = findParent(s.mobile);
        if (parent != null) for (Integer id : ints(parent.getAsJsonArray("studentIds"))) {
            JsonObject st = findStudent(id);
            if (st != null) list.add(child(st, id.equals(s.studentId)));
        }
        return list;
    }

    private JsonObject child(JsonObject st, boolean selected) {
        JsonObject inst = data.getAsJsonObject("institution");
        String gender = str(st, "gender"), grade = str(st, "grade");
        JsonObject c = new JsonObject();
        c.addProperty("instStudentId", integer(st, "instStudentId"));
        c.addProperty("gender", gender);
        c.addProperty("genderText", "1".equals(gender) ? "男" : "2".equals(gender) ? "女" : "");
        c.addProperty("englishName", str(st, "englishName"));
        c.addProperty("avatarUrl", abs(str(st, "avatarUrl")));
        c.add("birthdaySec", st.has("birthdaySec") ? st.get("birthdaySec") : JsonNull.INSTANCE);
        c.addProperty("grade", grade);
        c.addProperty("gradeText", grade == null ? null : GRADES.get(grade));
        c.addProperty("instName", str(inst, "instName"));
        c.addProperty("instCampusName", str(inst, "instCampusName"));
        c.addProperty("realName", str(st, "realName"));
        c.addProperty("selectedFlag", selected);
        c.addProperty("coinQuantity", lng(st, "coinQuantity", 0));
        c.addProperty("studyDays", integer(st, "studyDays", 0));
        c.addProperty("studyDuration", lng(st, "studyDuration", 0));
        c.addProperty("taskGuideFlag", st.has("taskGuideFlag") && st.get("taskGuideFlag").getAsBoolean());
        return c;
    }

    private JsonObject instClass(JsonObject c) {
        JsonObject ph = currentPhase(c);
        if (ph == null) for (JsonObject p : each(c, "phases")) if (lng(p, "gmtPhaseStartSec") <= now()) ph = p;
        JsonObject o = new JsonObject();
        o.addProperty("id", integer(c, "id"));
        o.addProperty("name", str(c, "name"));
        o.addProperty("courseName", str(c, "courseName"));
        o.addProperty("phase", ph == null ? 0 : integer(ph, "phase"));
        o.addProperty("gmtPhaseStartSec", ph == null ? 0 : lng(ph, "gmtPhaseStartSec"));
        o.addProperty("gmtPhaseEndSec", ph == null ? 0 : lng(ph, "gmtPhaseEndSec"));
        return o;
    }

    private JsonObject monthTest(JsonObject st, JsonObject c, JsonObject ph) {
        boolean done = phaseCompleted(st, c, ph);
        boolean current = lng(ph, "gmtPhaseStartSec") <= now() && now() <= lng(ph, "gmtDeadlineSec");
        JsonObject m = new JsonObject();
        m.addProperty("phase", integer(ph, "phase"));
        m.addProperty("instClassId", integer(c, "id"));
        m.addProperty("gmtPhaseStartSec", lng(ph, "gmtPhaseStartSec"));
        m.addProperty("gmtPhaseEndSec", lng(ph, "gmtPhaseEndSec"));
        m.addProperty("gmtDeadlineSec", lng(ph, "gmtDeadlineSec"));
        m.addProperty("completedFlag", done);
        m.addProperty("currentTaskFlag", current);
        m.addProperty("title", "第" + integer(ph, "phase") + "阶段测试");
        m.addProperty("buttonText", done ? "已完成" : current ? "去打卡" : now() < lng(ph, "gmtPhaseStartSec") ? "未开始" : "已过期");
        return m;
    }

    private boolean phaseCompleted(JsonObject st, JsonObject c, JsonObject ph) {
        JsonObject checkIns = prog(st, "checkIns");
        int videos = 0;
        for (Integer id : ints(ph.getAsJsonArray("lessonIds"))) {
            JsonObject l = lesson(c, id);
            if (l == null) continue;
            for (Integer mid : ints(l.getAsJsonArray("cooperationVideoIds"))) {
                videos++;
                if (!checkIns.has(checkInKey(c, ph, id, mid))) return false;
            }
        }
        return videos > 0;
    }

    private JsonObject coursePlan(JsonObject c, JsonObject l) {
        JsonObject p = new JsonObject();
        p.addProperty("courseName", str(c, "courseName"));
        p.addProperty("courseLessonName", str(l, "courseLessonName"));
        p.addProperty("courseCoverUrl", abs(str(c, "courseCoverUrl")));
        p.addProperty("formalLessonTypeText", lessonTypeText(l));
        p.addProperty("instClassroomName", str(c, "instClassroomName"));
        p.addProperty("teacherRealName", str(c, "teacherRealName"));
        p.addProperty("courseForeignTeacher", str(c, "courseForeignTeacher"));
        p.addProperty("gmtEstimatedStartSec", lng(l, "gmtEstimatedStartSec"));
        p.addProperty("gmtEstimatedEndSec", lng(l, "gmtEstimatedEndSec"));
        return p;
    }

    private JsonObject mediaStudy(JsonObject st, JsonObject c, JsonObject l) {
        JsonObject m = new JsonObject();
        m.addProperty("courseId", integer(c, "courseId"));
        m.addProperty("courseName", str(c, "courseName"));
        m.addProperty("courseCoverUrl", abs(str(c, "courseCoverUrl")));
        m.addProperty("courseLessonId", integer(l, "courseLessonId"));
        m.addProperty("courseLessonName", str(l, "courseLessonName"));
        m.addProperty("formalLessonType", str(l, "formalLessonType"));
        m.addProperty("formalLessonTypeText", lessonTypeText(l));
        m.addProperty("studyDuration", lng(prog(st, "lessonStudy"), lessonKey(c, l), 0));
        JsonObject audio = new JsonObject();
        int audioId = integer(l, "audioMaterialId");
        audio.addProperty("audioUrl", materialUrl(audioId));
        audio.addProperty("audioDuration", material(audioId).get("seconds").getAsDouble());
        m.add("coursewareAudio", audio);
        JsonArray videos = new JsonArray();
        for (Integer mid : ints(l.getAsJsonArray("videoMaterialIds"))) {
            videos.add(video(st, c, l, mid, lng(prog(st, "videoWatch"), watchKey(c, l, mid), 0) > 0));
        }
        m.add("courseLessonVideoList", videos);
        JsonArray records = new JsonArray();
        for (JsonObject rec : each(st, "classRecords"))
            if (integer(rec, "classId").equals(integer(c, "id")) && integer(rec, "courseLessonId").equals(integer(l, "courseLessonId"))) {
                JsonObject o = new JsonObject();
                o.addProperty("audioStartTimePoint", rec.get("audioStartTimePoint").getAsDouble());
                o.addProperty("answerAudioUrl", materialUrl(integer(rec, "materialId")));
                records.add(o);
            }
        m.add("instClassLessonAudioList", records);
        return m;
    }

    private JsonObject video(JsonObject st, JsonObject c, JsonObject l, int mid, boolean completed) {
        JsonObject mat = material(mid);
        JsonObject v = new JsonObject();
        v.addProperty("videoKey", videoKey(mid));
        v.addProperty("videoUrl", materialUrl(mid));
        v.addProperty("videoDuration", mat.get("seconds").getAsDouble());
        v.addProperty("courseMaterialId", mid);
        v.addProperty("courseMaterialName", str(mat, "name"));
        v.addProperty("watchedCount", lng(prog(st, "videoWatch"), watchKey(c, l, mid), 0));
        v.addProperty("courseName", str(c, "courseName"));
        v.addProperty("coverUrl", abs(str(c, "courseCoverUrl")));
        v.addProperty("courseLessonName", str(l, "courseLessonName"));
        v.addProperty("courseLessonId", integer(l, "courseLessonId"));
        v.addProperty("formalLessonType", str(l, "formalLessonType"));
        v.addProperty("instClassId", integer(c, "id"));
        v.addProperty("completedFlag", completed);
        return v;
    }

    /** Today's listen/watch task of a class: listened seconds, watched videos, goals, gift. */
    private JsonObject daily(JsonObject st, JsonObject c) {
        String dayKey = integer(c, "id") + "|" + today();
        int listen = (int) lng(prog(st, "listen"), dayKey, 0);
        JsonObject watchedToday = prog(st, "watchedToday");
        int watched = watchedToday.has(dayKey) ? watchedToday.getAsJsonArray(dayKey).size() : 0;
        int goalListen = integer(c, "goalListenDuration", 600), goalWatch = integer(c, "goalWatchedCount", 1);
        JsonObject d = new JsonObject();
        d.addProperty("listen", listen);
        d.addProperty("goalListen", goalListen);
        d.addProperty("listenDone", listen >= goalListen);
        d.addProperty("watched", watched);
        d.addProperty("goalWatch", goalWatch);
        d.addProperty("watchDone", watched >= goalWatch);
        d.addProperty("received", prog(st, "gifts").has(dayKey));
        return d;
    }

    private JsonArray courseCheckIns(Req r, boolean report) {
        JsonObject st = student(r);
        JsonObject c = cls(r, r.qInt("instClassId"));
        JsonArray list = new JsonArray();
        for (JsonObject l : each(c, "lessons")) {
            if (each(l, "topics").isEmpty()) continue;
            JsonObject rec = lessonTask(st, c, l);
            boolean done = rec != null && rec.get("completed").getAsBoolean();
            String status = !started(l) ? "not_started" : done ? "review" : "study";
            JsonObject o = new JsonObject();
            o.addProperty("courseLessonId", integer(l, "courseLessonId"));
            o.addProperty("courseLessonName", str(l, "courseLessonName"));
            o.addProperty("courseCoverUrl", abs(str(c, "courseCoverUrl")));
            o.addProperty("status", status);
            o.addProperty("star", done ? integer(rec, "star", 0) : 0);
            o.addProperty("buttonText", report && done ? "查看报告" : status.equals("review") ? "去复习" : status.equals("study") ? "去打卡" : "未开始");
            o.addProperty("hasReport", done);
            list.add(o);
        }
        return list;
    }

    /** lesson/task/completed and lesson/task/quit: checks the answers, scores them, stores them. */
    private JsonObject submitAnswers(Req r, boolean finished) {
        JsonObject st = student(r);
        JsonObject c = cls(r, r.bIntReq("instClassId"));
        JsonObject l = lessonOf(c, r.bIntReq("courseLessonId"), null);
        if (!started(l)) throw new ApiError(BAD_REQUEST, "课程还未开始");
        JsonElement listEl = r.body.get("topicRecordList");
        if (listEl == null || listEl.isJsonNull()) {
            if (finished) throw new ApiError(BAD_REQUEST, "缺少答题记录");
            listEl = new JsonArray();
        }
        if (!listEl.isJsonArray()) throw new ApiError(BAD_REQUEST, "参数格式错误: topicRecordList");
        Map<Integer, List<JsonObject>> byTopic = new LinkedHashMap<Integer, List<JsonObject>>();
        int speaks = 0;
        for (JsonElement e : listEl.getAsJsonArray()) {
            if (!e.isJsonObject()) throw new ApiError(BAD_REQUEST, "参数格式错误: topicRecordList");
            JsonObject a = e.getAsJsonObject();
            Integer topicId = integer(a, "courseLessonTopicId");
            if (topicId == null || topic(l, topicId) == null) throw new ApiError(BAD_REQUEST, "题目不存在: " + topicId);
            String type = str(a, "answerType");
            if (!"choice".equals(type) && !"voice".equals(type) && !"judgement".equals(type))
                throw new ApiError(BAD_REQUEST, "答题类型不正确: " + type);
            if ("voice".equals(type)) speaks++;
            List<JsonObject> list = byTopic.get(topicId);
            if (list == null) byTopic.put(topicId, list = new ArrayList<JsonObject>());
            list.add(a);
        }
        JsonObject rec = lessonTask(st, c, l);
        if (rec == null) prog(st, "lessonTasks").add(integer(c, "id") + "|" + integer(l, "courseLessonId"), rec = new JsonObject());
        boolean wasCompleted = rec.has("completed") && rec.get("completed").getAsBoolean();
        if (!rec.has("completed")) rec.addProperty("completed", false);
        int coins = 0;
        if (finished) {
            // each topic scores its first choice (right 100, wrong 0) or its best voice score; unanswered topics score 0
            int total = 0;
            for (List<JsonObject> answers : byTopic.values()) {
                JsonObject first = answers.get(0);
                if ("voice".equals(str(first, "answerType"))) {
                    int best = 0;
                    for (JsonObject a : answers) best = Math.max(best, Math.min(100, Math.max(0, integer(a, "score", 0))));
                    total += best;
                } else if (first.has("correctFlag") && !first.get("correctFlag").isJsonNull() && first.get("correctFlag").getAsBoolean()) {
                    total += 100;
                }
            }
            int score = Math.round((float) total / Math.max(1, each(l, "topics").size()));
            int star = score >= 90 ? 3 : score >= 60 ? 2 : 1;
            if (!wasCompleted || score >= integer(rec, "score", 0)) {
                rec.addProperty("score", score);
                rec.addProperty("star", star);
                rec.addProperty("topicCount", byTopic.size());
                rec.addProperty("speakCount", speaks);
                rec.add("answers", listEl.deepCopy());
            }
            rec.addProperty("completed", true);
            rec.remove("quitAnswers");
            if (!wasCompleted) {
                coins = integer(c, "lessonTaskCoins", 10);
                addCoins(st, coins);
            }
        } else {
            rec.add("quitAnswers", listEl.deepCopy());
        }
        JsonObject res = new JsonObject();
        res.addProperty("completedFlag", finished && !wasCompleted);
        res.addProperty("coinQuantity", coins);
        return res;
    }

    private JsonObject lessonOfBody(Req r, JsonObject c) {
        return lessonOf(c, r.bIntReq("courseLessonId"), r.bStr("formalLessonType"));
    }

    /** The class's lesson, of the type when one is given. */
    private static JsonObject lessonOf(JsonObject c, int courseLessonId, String type) {
        JsonObject l = lesson(c, courseLessonId);
        if (l == null) throw new ApiError(BAD_REQUEST, "课程不存在");
        if (type != null && !type.equals(str(l, "formalLessonType"))) throw new ApiError(BAD_REQUEST, "课程类型不符");
        return l;
    }

    // ---------------------------------------------------------------- data access

    private JsonObject student(Req r) {
        if (r.session.studentId == null) throw new ApiError(BAD_REQUEST, "请先选择孩子");
        JsonObject st = findStudent(r.session.studentId);
        if (st == null) throw new ApiError(BAD_REQUEST, "没有找到这个孩子");
        return st;
    }

    private JsonObject cls(Req r, int classId) {
        for (JsonObject c : classesOf(student(r))) if (integer(c, "id") == classId) return c;
        throw new ApiError(BAD_REQUEST, "班级不存在");
    }

    private List<JsonObject> classesOf(JsonObject st) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (Integer id : ints(st.getAsJsonArray("classIds")))
            for (JsonObject c : each(data, "classes")) if (integer(c, "id").equals(id)) list.add(c);
        return list;
    }

    private JsonObject findParent(String mobile) {
        for (JsonObject p : each(data, "parents")) if (mobile.equals(str(p, "mobile"))) return p;
        return null;
    }

    private JsonObject findStudent(int id) {
        for (JsonObject s : each(data, "students")) if (integer(s, "instStudentId") == id) return s;
        return null;
    }

    private static JsonObject lesson(JsonObject c, int courseLessonId) {
        for (JsonObject l : each(c, "lessons")) if (integer(l, "courseLessonId") == courseLessonId) return l;
        return null;
    }

    private static JsonObject topic(JsonObject l, int topicId) {
        for (JsonObject t : each(l, "topics")) if (integer(t, "courseLessonTopicId") == topicId) return t;
        return null;
    }

    private static JsonObject phase(JsonObject c, int phase) {
        for (JsonObject p : each(c, "phases")) if (integer(p, "phase") == phase) return p;
        throw new ApiError(BAD_REQUEST, "阶段不存在");
    }

    /** The phase whose check-in window (start .. deadline) holds now. */
    private static JsonObject currentPhase(JsonObject c) {
        for (JsonObject p : each(c, "phases"))
            if (lng(p, "gmtPhaseStartSec") <= now() && now() <= lng(p, "gmtDeadlineSec")) return p;
        return null;
    }

    /** The lesson that started last (the one to study now), or null before the first lesson. */
    private static JsonObject currentLesson(JsonObject c) {
        JsonObject cur = null;
        for (JsonObject l : each(c, "lessons"))
            if (started(l) && (cur == null || lng(l, "gmtEstimatedStartSec") > lng(cur, "gmtEstimatedStartSec"))) cur = l;
        return cur;
    }

    private JsonObject lessonTask(JsonObject st, JsonObject c, JsonObject l) {
        JsonObject tasks = prog(st, "lessonTasks");
        String key = integer(c, "id") + "|" + integer(l, "courseLessonId");
        return tasks.has(key) ? tasks.getAsJsonObject(key) : null;
    }

    private JsonObject material(int id) {
        for (JsonObject m : each(data, "materials")) if (integer(m, "id") == id) return m;
        throw new ApiError(500, "material missing from data: " + id);
    }

    private String materialUrl(int id) {
        return url + "files/material/" + id + "." + ext(str(material(id), "kind"));
    }

    private File materialFile(int id) throws IOException {
        JsonObject m = material(id);
        String kind = str(m, "kind"), name = "material-" + id + "." + ext(kind);
        double seconds = m.has("seconds") ? m.get("seconds").getAsDouble() : 2;
        if ("image".equals(kind)) return media.png(name, str(m, "name"));
        if ("video".equals(kind)) return media.mp4(name, seconds, str(m, "name"));
        return media.wav(name, seconds, str(m, "name"));
    }

    private static String ext(String kind) {
        return "image".equals(kind) ? "png" : "video".equals(kind) ? "mp4" : "wav";
    }

    private static String videoKey(int mid) {
        return "material/" + mid + ".mp4";
    }

    private static String lessonKey(JsonObject c, JsonObject l) {
        return integer(c, "id") + "|" + integer(l, "courseLessonId") + "|" + str(l, "formalLessonType");
    }

    private static String watchKey(JsonObject c, JsonObject l, int mid) {
        return integer(c, "id") + "|" + integer(l, "courseLessonId") + "|" + mid;
    }

    private static String checkInKey(JsonObject c, JsonObject ph, int lessonId, int mid) {
        return integer(c, "id") + "|" + integer(ph, "phase") + "|" + lessonId + "|" + mid;
    }

    private static String lessonTypeText(JsonObject l) {
        return "review".equals(str(l, "formalLessonType")) ? "复习课" : "正式课";
    }

    private static boolean started(JsonObject l) {
        return lng(l, "gmtEstimatedStartSec") <= now();
    }

    private static long lessonTaskEnd(JsonObject l) {
        return lng(l, "gmtEstimatedStartSec") + LESSON_TASK_DAYS * 86400;
    }

    /** One of the child's progress maps (created when absent). */
    private static JsonObject prog(JsonObject st, String name) {
        if (!st.has("progress") || !st.get("progress").isJsonObject()) st.add("progress", new JsonObject());
        JsonObject p = st.getAsJsonObject("progress");
        if (!p.has(name)) p.add(name, new JsonObject());
        return p.getAsJsonObject(name);
    }

    private static void addCoins(JsonObject st, int coins) {
        st.addProperty("coinQuantity", lng(st, "coinQuantity", 0) + coins);
    }

    private String abs(String path) {
        return path == null || path.isEmpty() || path.startsWith("http://") || path.startsWith("https://") ? path : url + path;
    }

    /** Turns the data's startDay/startTime/minutes (days from today) into the gmt*Sec fields the API answers with. */
    private void prepareTimes() {
        LocalDate day0 = LocalDate.now(ZONE);
        for (JsonObject c : each(data, "classes")) {
            for (JsonObject l : each(c, "lessons")) {
                if (!l.has("startDay")) continue;
                LocalTime t = LocalTime.parse(str(l, "startTime") == null ? "09:00" : str(l, "startTime"));
                long start = day0.plusDays(integer(l, "startDay")).atTime(t).atZone(ZONE).toEpochSecond();
                l.addProperty("gmtEstimatedStartSec", start);
                l.addProperty("gmtEstimatedEndSec", start + 60L * integer(l, "minutes", 60));
            }
            for (JsonObject p : each(c, "phases")) {
                if (!p.has("startDay")) continue;
                p.addProperty("gmtPhaseStartSec", day0.plusDays(integer(p, "startDay")).atStartOfDay(ZONE).toEpochSecond());
                p.addProperty("gmtPhaseEndSec", day0.plusDays(integer(p, "endDay") + 1).atStartOfDay(ZONE).toEpochSecond() - 1);
                p.addProperty("gmtDeadlineSec", day0.plusDays(integer(p, "deadlineDay") + 1).atStartOfDay(ZONE).toEpochSecond() - 1);
            }
        }
    }

    static JsonObject loadData(String path) throws IOException {
        InputStream in;
        if (path != null) {
            in = new FileInputStream(path);
        } else {
            in = StubServer.class.getResourceAsStream("data.json");
            if (in == null) {
                File f = new File("stubs/server/data/stubserver/data.json");
                if (!f.isFile()) throw new FileNotFoundException("stubserver/data.json is neither on the classpath nor at " + f.getAbsolutePath());
                in = new FileInputStream(f);
            }
        }
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    // ---------------------------------------------------------------- files, Qiniu upload

    private void serveFile(HttpExchange ex, String method, String rel) throws IOException {
        File f = null;
        Matcher m;
        if ((m = Pattern.compile("material/(\\d+)\\.(png|wav|mp4)").matcher(rel)).matches()) {
            boolean known;
            synchronized (this) {
                known = false;
                for (JsonObject mat : each(data, "materials"))
                    if (integer(mat, "id") == Integer.parseInt(m.group(1)) && ext(str(mat, "kind")).equals(m.group(2))) known = true;
            }
            if (known) f = materialFile(Integer.parseInt(m.group(1)));
        } else if ((m = Pattern.compile("image/([A-Za-z0-9_.-]+)\\.png").matcher(rel)).matches()) {
            f = media.png("image-" + m.group(1) + ".png", m.group(1).replace('-', ' '));
        } else if ((m = Pattern.compile("apk/parent-([0-9A-Za-z.]+)\\.apk").matcher(rel)).matches()) {
            f = media.apk("parent-" + m.group(1) + ".apk", m.group(1));
        } else if (rel.startsWith("uploads/")) {
            synchronized (this) {
                JsonObject u = uploads.get(rel.substring("uploads/".length()));
                if (u != null) f = new File(str(u, "path"));
            }
        }
        if (f == null || !f.isFile()) {
            byte[] msg = ("not found: /files/" + rel).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(404, msg.length);
            ex.getResponseBody().write(msg);
            return;
        }
        long length = f.length(), from = 0, to = length - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher rm = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        if (rm != null && rm.matches() && !(rm.group(1).isEmpty() && rm.group(2).isEmpty())) {
            if (rm.group(1).isEmpty()) {
                from = Math.max(0, length - Long.parseLong(rm.group(2)));
            } else {
                from = Long.parseLong(rm.group(1));
                if (!rm.group(2).isEmpty()) to = Math.min(to, Long.parseLong(rm.group(2)));
            }
            if (from >= length || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        String name = f.getName().toLowerCase();
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : name.endsWith(".wav") ? "audio/wav"
                : name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : name.endsWith(".m4a") ? "audio/mp4" : "application/octet-stream");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = to - from + 1;
        if ("HEAD".equals(method)) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, count);
        try (InputStream in = new FileInputStream(f); OutputStream os = ex.getResponseBody()) {
            long skipped = 0;
            while (skipped < from) skipped += in.skip(from - skipped);
            byte[] buf = new byte[16384];
            long left = count;
            int n;
            while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                os.write(buf, 0, n);
                left -= n;
            }
        }
    }

    /** The form upload the Qiniu SDK posts (multipart fields token, key, file, crc32): stores the file, answers HttpResult<FileInfo>. */
    private void formUpload(HttpExchange ex, byte[] body) throws IOException {
        ex.getResponseHeaders().set("X-Reqid", "stub-" + Long.toHexString(random.nextLong()));
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher bm = ct == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
        if (ct == null || !ct.toLowerCase().startsWith("multipart/form-data") || !bm.find()) {
            qiniuError(ex, 400, "invalid multipart format");
            return;
        }
        Map<String, byte[]> parts = multipart(body, bm.group(1));
        String token = text(parts.get("token"));
        JsonObject result;
        synchronized (this) {
            JsonObject meta = token == null ? null : uploadTokens.get(token);
            if (meta == null || !validUploadToken(token)) {
                qiniuError(ex, 401, "bad token");
                return;
            }
            if (now() > lng(meta, "deadline")) {
                qiniuError(ex, 401, "expired token");
                return;
            }
            String key = parts.containsKey("key") ? text(parts.get("key")) : str(meta, "key");
            if (!str(meta, "key").equals(key)) {
                qiniuError(ex, 403, "key doesn't match with scope");
                return;
            }
            byte[] file = parts.get("file");
            if (file == null) {
                qiniuError(ex, 400, "file not specified");
                return;
            }
            if (parts.containsKey("crc32")) {
                CRC32 crc = new CRC32();
                crc.update(file);
                if (!String.valueOf(crc.getValue()).equals(text(parts.get("crc32")))) {
                    qiniuError(ex, 406, "crc32 not match");
                    return;
                }
            }
            // Qiniu refuses an existing key with 614 only when the put policy forbids overwriting,
            // as with a bare bucket scope or insertOnly. For the bucket:key scope issued here it
            // would overwrite the file, but this stub always refuses.
            if (uploads.containsKey(key)) {
                qiniuError(ex, 614, "file exists");
                return;
            }
            File dest = new File(new File(media.dir(), "uploads"), key);
            dest.getParentFile().mkdirs();
            Files.write(dest.toPath(), file);
            JsonObject u = meta.deepCopy();
            u.remove("deadline");
            u.addProperty("path", dest.getPath());
            u.addProperty("fileUrl", url + "files/uploads/" + key);
            uploads.put(key, u);
            result = new JsonObject();
            result.addProperty("fileKey", key);
            result.addProperty("fileUrl", url + "files/uploads/" + key);
        }
        // Qiniu answers a form upload with the body that the put policy's returnBody sets, or with
        // hash and key when there is none. This stub sends the app's envelope with fileKey and
        // fileUrl, even though its policy has no returnBody.
        sendEnvelope(ex, 200, OK, "success", result);
    }

    private void qiniuError(HttpExchange ex, int status, String error) throws IOException {
        JsonObject e = new JsonObject();
        e.addProperty("error", error);
        sendJson(ex, status, e);
    }

    private boolean validUploadToken(String token) {
        String[] p = token.split(":");
        return p.length == 3 && p[1].equals(base64Url(hmacSha1(p[2])));
    }

    static Map<String, byte[]> multipart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
        Pattern name = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int he = indexOf(body, headEnd, start);
            if (he < 0) break;
            String headers = new String(body, start, he - start, StandardCharsets.UTF_8);
            int next = indexOf(body, delim, he + 4);
            if (next < 0) break;
            Matcher n = name.matcher(headers);
            if (n.find()) parts.put(n.group(1), Arrays.copyOfRange(body, he + 4, Math.max(he + 4, next - 2)));
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- small helpers

    private byte[] hmacSha1(String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(uploadSecret, "HmacSHA1"));
            return mac.doFinal(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(byte[] b) {
        return Base64.getUrlEncoder().encodeToString(b);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static String text(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    /** Wall-clock seconds. Instant.now(), not System.currentTimeMillis(): Robolectric rewrites the latter in the classes it
     *  loads (this one too, when a test starts the server) to its paused SystemClock. */
    private static long now() {
        return Instant.now().getEpochSecond();
    }

    private static String today() {
        return LocalDate.now(ZONE).toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String decode(String s) throws UnsupportedEncodingException {
        return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
    }

    private static Map<String, String> parseQuery(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    static List<JsonObject> each(JsonObject o, String key) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        JsonElement e = o == null ? null : o.get(key);
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) if (x.isJsonObject()) list.add(x.getAsJsonObject());
        return list;
    }

    static List<Integer> ints(JsonArray a) {
        List<Integer> list = new ArrayList<Integer>();
        if (a != null) for (JsonElement e : a) if (!e.isJsonNull()) list.add(e.getAsInt());
        return list;
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static Integer integer(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsInt();
    }

    static int integer(JsonObject o, String k, int def) {
        Integer v = integer(o, k);
        return v == null ? def : v;
    }

    static long lng(JsonObject o, String k) {
        return o.get(k).getAsLong();
    }

    static long lng(JsonObject o, String k, long def) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? def : e.getAsLong();
    }
}
