/*
 * Stand-in for WeCare's API server, which can't be had here: a small working replacement that
 * listens on this machine's loopback. Its state lives in memory, seeded from apistub-seed.json
 * (users and their rights, units and areas, risk categories and details); every answer is
 * computed from that state and from what the app posts. Photos and PDFs it received are served
 * back under /files/.
 *
 * Start it by itself with: mvn -q test-compile exec:java -Dexec.mainClass=apistub.ApiStubServer
 * (optional argument: the port, 8080 by default), then point the app at it with -Dwecare.url.
 */
package apistub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.UploadContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ApiStubServer {
    private static final Gson JSON = new GsonBuilder().serializeNulls().create();
    private static final int ROWS_PER_PAGE = 8;
    private static final String[] STATUS_DESC = {"", "Open", "In Progress", "Closed", "Recorded"};

    private int port;
    private HttpServer server;
    private final Map<String, JsonObject> users = new HashMap<>();
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final Map<String, JsonObject> units = new LinkedHashMap<>();
    private final Map<String, JsonObject> areas = new HashMap<>();
    private final Map<String, String> areaUnit = new HashMap<>();
    private final Map<String, JsonObject> riskCats = new LinkedHashMap<>();
    private final Map<String, JsonObject> riskDets = new HashMap<>();
    private final Map<String, String> riskDetCat = new HashMap<>();
    private final Map<String, Report> reports = new LinkedHashMap<>();
    private final Map<String, Action> actions = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();

    private static class Report {
        String id, submitNPK, submitName, submitDt, unitName, areaName, areaDetail, riskCat, riskCatName,
                riskDet, riskDetOth, suggestion, verifyNPK, verifyName, verifyDt, rejectReason,
                recommendation, recomURL, closeNPK, closeName, closeDt;
        long submitted;
        int seq, status = 1;
        boolean needRecom;
        List<String> photos = new ArrayList<>();
        List<Action> actions = new ArrayList<>();
    }

    private static class Action {
        String id, npk, name, dt, detail, unitName, note, validateNPK, validateName, validateDT;
        Report report;
        boolean checked, accepted;
        List<String> photos = new ArrayList<>();
    }

    private ApiStubServer(int port) throws IOException {
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(
                ApiStubServer.class.getResourceAsStream("/apistub-seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement u : seed.getAsJsonArray("users")) users.put(str(u.getAsJsonObject(), "NPK"), u.getAsJsonObject());
        for (JsonElement u : seed.getAsJsonArray("units")) {
            JsonObject unit = u.getAsJsonObject();
            units.put(str(unit, "unitId"), unit);
            for (JsonElement a : unit.getAsJsonArray("areas")) {
                areas.put(str(a.getAsJsonObject(), "areaId"), a.getAsJsonObject());
                areaUnit.put(str(a.getAsJsonObject(), "areaId"), str(unit, "unitId"));
            }
        }
        for (JsonElement c : seed.getAsJsonArray("riskCats")) {
            JsonObject cat = c.getAsJsonObject();
            riskCats.put(str(cat, "riskId"), cat);
            for (JsonElement d : cat.getAsJsonArray("details")) {
                riskDets.put(str(d.getAsJsonObject(), "riskDetId"), d.getAsJsonObject());
                riskDetCat.put(str(d.getAsJsonObject(), "riskDetId"), str(cat, "riskId"));
            }
        }
        this.port = port;
        restart();
    }

    public static ApiStubServer start(int port) throws IOException {
        return new ApiStubServer(port);
    }

    /** Listens again after stop(), on the same port, with the same state, as a server back from an outage. */
    public void restart() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        port = server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    public String getURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ApiStubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API stub server at " + stub.getURL());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = readAll(ex.getRequestBody());
        if (files.containsKey(path)) {
            send(ex, 200, path.endsWith(".pdf") ? "application/pdf" : "image/jpeg", files.get(path));
            return;
        }
        if (!path.endsWith(".php")) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, byte[]> parts = new HashMap<>();
        JsonObject req;
        try {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                FileItemIterator items = new FileUpload().getItemIterator(context(type, body));
                while (items.hasNext()) {
                    FileItemStream item = items.next();
                    parts.put(item.getFieldName(), readAll(item.openStream()));
                }
                req = JsonParser.parseString(new String(parts.get("jsonReq"), StandardCharsets.UTF_8)).getAsJsonObject();
            } else {
                req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (RuntimeException | FileUploadException | IOException e) {
            reply(ex, result("99", "Format permintaan tidak valid"));
            return;
        }
        String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
        if (name.equals("login")) {
            reply(ex, login(req));
            return;
        }
        JsonObject user = tokens.get(str(req, "token"));
        if (user == null) {
            reply(ex, result("98", "Sesi login berakhir, silakan login kembali"));
            return;
        }
        JsonObject res;
        switch (name) {
            case "logout": tokens.remove(str(req, "token")); res = result("00", "Logout berhasil"); break;
            case "get_unit": res = listOf(units.values(), "unitId", "unitName"); break;
            case "get_area": res = getArea(req); break;
            case "get_riskcat": res = listOf(riskCats.values(), "riskId", "riskName"); break;
            case "get_riskdetail": res = getRiskDetail(req); break;
            case "create_report": res = createReport(user, req, parts); break;
            case "get_listreport": res = getListReport(user, req); break;
            case "get_report": res = getReport(user, req); break;
            case "do_verify": res = verify(user, req, false); break;
            case "do_reject": res = verify(user, req, true); break;
            case "create_recom": res = createRecom(user, req, parts); break;
            case "create_action": res = createAction(user, req, parts); break;
            case "do_validate_act": res = validateAction(user, req); break;
            case "get_listaction": res = getListAction(user, req); break;
            default: res = result("99", "Layanan tidak dikenal");
        }
        reply(ex, res);
    }

    private JsonObject login(JsonObject req) {
        JsonObject user = users.get(str(req, "NPK"));
        if (user == null || !str(user, "password").equals(str(req, "pass"))) {
            return result("01", "NPK atau password salah");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        JsonObject res = result("00", "Login berhasil");
        res.addProperty("token", token);
        res.addProperty("name", str(user, "name"));
        for (String right : new String[]{"CREATE", "VERIFY", "ACTION"}) res.addProperty(right, can(user, right));
        return res;
    }

    private JsonObject getArea(JsonObject req) {
        JsonObject unit = units.get(str(req, "unitId"));
        if (unit == null) return result("01", "Unit kerja tidak ditemukan");
        JsonObject res = result("00", "Sukses");
        res.add("data", unit.getAsJsonArray("areas"));
        return res;
    }

    private JsonObject getRiskDetail(JsonObject req) {
        JsonObject cat = riskCats.get(str(req, "riskId"));
        JsonObject res = cat == null ? result("01", "Kategori resiko tidak ditemukan") : result("00", "Sukses");
        JsonArray data = new JsonArray();
        if (cat != null) {
            for (JsonElement d : cat.getAsJsonArray("details")) {
                JsonObject det = d.getAsJsonObject().deepCopy();
                det.remove("needRecom");
                data.add(det);
            }
        }
        res.add("data", data);
        return res;
    }

    private JsonObject createReport(JsonObject user, JsonObject req, Map<String, byte[]> parts) {
        if (!can(user, "CREATE")) return result("01", "Anda tidak berhak membuat laporan");
        JsonObject area = areas.get(str(req, "areaId"));
        JsonObject det = riskDets.get(str(req, "riskdetId"));
        if (area == null) return result("01", "Area kerja tidak ditemukan");
        if (det == null) return result("01", "Detail resiko tidak ditemukan");
        Report r = new Report();
        r.seq = reports.size() + 1;
        r.id = String.format("WC%05d", r.seq);
        r.submitted = System.currentTimeMillis();
        r.submitDt = now();
        r.submitNPK = str(user, "NPK");
        r.submitName = str(user, "name");
        r.unitName = str(units.get(areaUnit.get(str(req, "areaId"))), "unitName");
        r.areaName = str(area, "areaName");
        r.areaDetail = str(req, "areaDetail");
        r.riskCat = riskDetCat.get(str(req, "riskdetId"));
        r.riskCatName = str(riskCats.get(r.riskCat), "riskName");
        r.riskDet = str(det, "riskDetName");
        r.riskDetOth = str(req, "riskdet_addval");
        r.suggestion = str(req, "note");
        r.needRecom = det.has("needRecom") && det.get("needRecom").getAsBoolean();
        if (parts.containsKey("imgData0")) r.photos.add(store("report_" + r.id + "_0.jpg", parts.get("imgData0")));
        reports.put(r.id, r);
        JsonObject res = result("00", "Laporan berhasil dibuat");
        res.addProperty("reportId", r.id);
        return res;
    }

    private JsonObject getListReport(JsonObject user, JsonObject req) {
        JsonArray statusFilter = req.getAsJsonArray("repStsFilter");
        JsonObject catFilter = req.getAsJsonObject("repCatFilter");
        JsonArray dateFilter = req.has("repDateFilter") ? req.getAsJsonArray("repDateFilter") : null;
        List<Report> rows = new ArrayList<>();
        for (Report r : reports.values()) {
            if (!visible(user, r)) continue;
            if (statusFilter == null || r.status >= statusFilter.size() || !statusFilter.get(r.status).getAsBoolean()) continue;
            if (catFilter == null || !catFilter.has(r.riskCat) || !catFilter.get(r.riskCat).getAsBoolean()) continue;
            if (dateFilter != null) {
                String day = r.submitDt.substring(0, 10);
                if (day.compareTo(dateFilter.get(0).getAsString()) < 0 || day.compareTo(dateFilter.get(1).getAsString()) > 0) continue;
            }
            rows.add(r);
        }
        Comparator<Report> bySubmit = Comparator.comparingLong((Report r) -> r.submitted).thenComparingInt(r -> r.seq);
        rows.sort(req.has("isSortDesc") && req.get("isSortDesc").getAsBoolean() ? bySubmit.reversed() : bySubmit);
        int page = req.has("page") ? req.get("page").getAsInt() : 0;
        JsonArray data = new JsonArray();
        for (Report r : rows.subList(Math.min(rows.size(), page * ROWS_PER_PAGE), Math.min(rows.size(), (page + 1) * ROWS_PER_PAGE))) {
            JsonObject row = new JsonObject();
            row.addProperty("reportId", r.id);
            row.addProperty("submitDt", r.submitDt);
            row.addProperty("riskCat", r.riskCatName);
            row.addProperty("statusDesc", STATUS_DESC[r.status]);
            row.addProperty("statusCode", String.valueOf(r.status));
            row.addProperty("needRecom", r.needRecom);
            data.add(row);
        }
        JsonObject res = result("00", "Sukses");
        res.add("data", data);
        return res;
    }

    private JsonObject getReport(JsonObject user, JsonObject req) {
        Report r = reports.get(str(req, "reportId"));
        if (r == null || !visible(user, r)) return result("01", "Laporan tidak ditemukan");
        Action last = r.actions.isEmpty() ? new Action() : r.actions.get(r.actions.size() - 1);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("statusCode", r.status);
        d.put("statusDesc", STATUS_DESC[r.status]);
        d.put("submitDt", r.submitDt);
        d.put("submitNPK", r.submitNPK);
        d.put("submitName", r.submitName);
        d.put("verifyDt", r.verifyDt);
        d.put("verifyNPK", r.verifyNPK);
        d.put("verifyName", r.verifyName);
        d.put("closeDt", r.closeDt);
        d.put("closeNPK", r.closeNPK);
        d.put("closeName", r.closeName);
        d.put("unitName", r.unitName);
        d.put("areaName", r.areaName);
        d.put("areaDetail", r.areaDetail);
        d.put("riskCat", r.riskCatName);
        d.put("riskDet", r.riskDet);
        d.put("riskDetOth", r.riskDetOth);
        d.put("suggestion", r.suggestion);
        d.put("submitPhoto", r.photos.isEmpty() ? null : r.photos);
        d.put("isNeedRecom", r.needRecom);
        d.put("recommendation", r.recommendation);
        d.put("rejectReason", r.rejectReason);
        d.put("isAllowVerify", can(user, "VERIFY") && r.status == 1);
        d.put("isAllowAction", can(user, "ACTION") && r.status == 2);
        d.put("isRecomAttach", r.recomURL != null);
        d.put("recomURL", r.recomURL);
        d.put("ttlAct", r.actions.size());
        d.put("isActionSubmitted", !r.actions.isEmpty());
        d.put("isAllowValidateAct", can(user, "VERIFY") && !r.actions.isEmpty() && !last.checked);
        d.put("lastActID", last.id);
        d.put("lastActSubmitNPK", last.npk);
        d.put("lastActSubmitName", last.name);
        d.put("lastActSubmitDT", last.dt);
        d.put("lastActDetail", last.detail);
        d.put("lastActPhoto", last.photos.isEmpty() ? null : last.photos);
        d.put("lastActIsChecked", last.checked);
        d.put("lastActIsAccepted", last.accepted);
        d.put("lastActNote", last.note);
        d.put("lastActValidateNPK", last.validateNPK);
        d.put("lastActValidateName", last.validateName);
        d.put("lastActValidateDT", last.validateDT);
        d.put("lastActUnitRelated", last.unitName);
        JsonObject res = result("00", "Sukses");
        res.add("data", JSON.toJsonTree(d));
        return res;
    }

    /** do_verify.php and do_reject.php: an open report, checked by a user with the VERIFY right. */
    private JsonObject verify(JsonObject user, JsonObject req, boolean reject) {
        Report r = reports.get(str(req, "reportId"));
        JsonObject refused = checkVerify(user, r);
        if (refused != null) return refused;
        verifiedBy(r, user, reject ? 4 : 2);
        if (reject) r.rejectReason = str(req, "reason");
        return result("00", reject ? "Laporan ditolak" : "Laporan terverifikasi");
    }

    private JsonObject checkVerify(JsonObject user, Report r) {
        if (!can(user, "VERIFY")) return result("01", "Anda tidak berhak memverifikasi laporan");
        if (r == null) return result("01", "Laporan tidak ditemukan");
        if (r.status != 1) return result("02", "Laporan sudah diverifikasi");
        return null;
    }

    private JsonObject createRecom(JsonObject user, JsonObject req, Map<String, byte[]> parts) {
        Report r = reports.get(str(req, "reportId"));
        JsonObject refused = checkVerify(user, r);
        if (refused != null) return refused;
        boolean attach = req.has("attachment") && req.get("attachment").getAsBoolean();
        if (attach && !parts.containsKey("PDF")) return result("01", "Lampiran PDF tidak ditemukan");
        r.recommendation = str(req, "recom");
        if (attach) r.recomURL = store("recom_" + r.id + ".pdf", parts.get("PDF"));
        verifiedBy(r, user, 2);
        return result("00", "Rekomendasi tersimpan");
    }

    private void verifiedBy(Report r, JsonObject user, int status) {
        r.status = status;
        r.verifyNPK = str(user, "NPK");
        r.verifyName = str(user, "name");
        r.verifyDt = now();
    }

    private JsonObject createAction(JsonObject user, JsonObject req, Map<String, byte[]> parts) {
        Report r = reports.get(str(req, "reportId"));
        if (!can(user, "ACTION")) return result("01", "Anda tidak berhak menginput tindak lanjut");
        if (r == null) return result("01", "Laporan tidak ditemukan");
        if (r.status != 2) return result("02", "Laporan tidak dalam proses tindak lanjut");
        Action a = new Action();
        a.id = r.id + "-" + (r.actions.size() + 1);
        a.report = r;
        a.npk = str(user, "NPK");
        a.name = str(user, "name");
        a.dt = now();
        a.detail = str(req, "action");
        if (req.has("relatedUnit")) a.unitName = str(units.get(str(req, "relatedUnit")), "unitName");
        if (parts.containsKey("imgData0")) a.photos.add(store("action_" + a.id + "_0.jpg", parts.get("imgData0")));
        r.actions.add(a);
        actions.put(a.id, a);
        return result("00", "Tindak lanjut tersimpan");
    }

    private JsonObject validateAction(JsonObject user, JsonObject req) {
        Action a = actions.get(str(req, "actId"));
        if (!can(user, "VERIFY")) return result("01", "Anda tidak berhak memvalidasi tindak lanjut");
        if (a == null) return result("01", "Tindak lanjut tidak ditemukan");
        if (a.checked || a.report.status != 2) return result("02", "Tindak lanjut sudah divalidasi");
        a.checked = true;
        a.accepted = req.has("isAccept") && req.get("isAccept").getAsBoolean();
        a.validateNPK = str(user, "NPK");
        a.validateName = str(user, "name");
        a.validateDT = now();
        if (a.accepted) {
            a.report.status = 3;
            a.report.closeNPK = a.validateNPK;
            a.report.closeName = a.validateName;
            a.report.closeDt = a.validateDT;
        } else {
            a.note = str(req, "reason");
        }
        return result("00", a.accepted ? "Laporan ditutup" : "Tindak lanjut ditolak");
    }

    private JsonObject getListAction(JsonObject user, JsonObject req) {
        Report r = reports.get(str(req, "reportId"));
        if (r == null || !visible(user, r)) return result("01", "Laporan tidak ditemukan");
        List<Action> newestFirst = new ArrayList<>(r.actions);
        Collections.reverse(newestFirst);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Action a : newestFirst) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("actionNPK", a.npk);
            row.put("actionName", a.name);
            row.put("actionDT", a.dt);
            row.put("actionDetail", a.detail);
            row.put("unitCC", a.unitName);
            row.put("photo", a.photos.isEmpty() ? null : a.photos);
            row.put("isChecked", a.checked);
            row.put("isAccepted", a.accepted);
            row.put("rejectReason", a.note);
            row.put("validateNPK", a.validateNPK);
            row.put("validateName", a.validateName);
            row.put("validateDT", a.validateDT);
            list.add(row);
        }
        JsonObject res = result("00", "Sukses");
        res.add("actionList", JSON.toJsonTree(list));
        return res;
    }

    /** Reporters see the reports they filed; verifiers and executors see every report. */
    private boolean visible(JsonObject user, Report r) {
        return can(user, "VERIFY") || can(user, "ACTION") || r.submitNPK.equals(str(user, "NPK"));
    }

    private static boolean can(JsonObject user, String right) {
        return user.has(right) && user.get(right).getAsBoolean();
    }

    private String store(String name, byte[] data) {
        String path = "/files/" + name;
        files.put(path, data);
        return path;
    }

    private static JsonObject listOf(Iterable<JsonObject> items, String idKey, String nameKey) {
        JsonArray data = new JsonArray();
        for (JsonObject item : items) {
            JsonObject row = new JsonObject();
            row.add(idKey, item.get(idKey));
            row.add(nameKey, item.get(nameKey));
            data.add(row);
        }
        JsonObject res = result("00", "Sukses");
        res.add("data", data);
        return res;
    }

    private static JsonObject result(String code, String desc) {
        JsonObject res = new JsonObject();
        res.addProperty("resCode", code);
        res.addProperty("resDesc", desc);
        return res;
    }

    private static String str(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? null : o.get(key).getAsString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static UploadContext context(final String type, final byte[] body) {
        return new UploadContext() {
            public String getCharacterEncoding() { return "UTF-8"; }
            public String getContentType() { return type; }
            public int getContentLength() { return body.length; }
            public long contentLength() { return body.length; }
            public InputStream getInputStream() { return new java.io.ByteArrayInputStream(body); }
        };
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, JsonObject res) throws IOException {
        send(ex, 200, "application/json", JSON.toJson(res).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
