// Stand-in for the PaperCloud server, which can't be had here: JDK HttpServer + fastjson, seeded from data.json beside
// this file, state in memory per instance. Replies {"code":0,"msg":"...","data":...}; code 1 = refused with msg.
// The SMS gateway is stood in for by printing the code; handwriting recognition by counting strokes per cell.
package com.welraria.papercloud.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    static final double UNIT = 80.0 / 3.0; // stroke units per template unit
    private static final Pattern IMAGE = Pattern.compile("/htPaperCloudFile/(templateFile|taskFinishFile)/imgs/([^/]+)/(\\d+)@(height|low)\\.png");

    private final HttpServer server;
    private final JSONObject data;
    private final Map<String, JSONObject> templates = new HashMap<>();
    private final Map<String, JSONObject> files = new LinkedHashMap<>();
    private final Map<String, JSONObject> fileComponent = new HashMap<>();
    private final Map<String, Integer> fileOperation = new HashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> printedCodes = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final Random random = new Random();
    private int pageSeq = 0;

    static class Refused extends Exception {
        Refused(String msg) {
            super(msg);
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(8010);
        System.out.println("PaperCloud stub server on http://127.0.0.1:" + s.getPort());
    }

    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private StubServer(int port) throws Exception {
        System.setProperty("java.awt.headless", "true");
        InputStream in = StubServer.class.getResourceAsStream("data.json");
        if (in == null) {
            in = new FileInputStream(new File("stubs/server/com/welraria/papercloud/server/data.json"));
        }
        data = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
        for (Object t : data.getJSONArray("templates")) {
            templates.put(((JSONObject) t).getString("templateId"), (JSONObject) t);
        }
        for (Object c : data.getJSONArray("components")) {
            JSONArray operations = ((JSONObject) c).getJSONArray("operations");
            for (int i = 0; i < operations.size(); i++) {
                for (Object f : operations.getJSONObject(i).getJSONArray("files")) {
                    JSONObject file = (JSONObject) f;
                    files.put(file.getString("taskId"), file);
                    fileComponent.put(file.getString("taskId"), (JSONObject) c);
                    fileOperation.put(file.getString("taskId"), i);
                    if (!file.containsKey("strokes")) {
                        file.put("strokes", new JSONObject());
                    }
                    file.put("pages", new JSONArray());
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The SMS code last printed for the phone. */
    public String lastCode(String phone) {
        return printedCodes.get(phone);
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher image = IMAGE.matcher(path);
            if (image.matches()) {
                byte[] png = PageImages.png(this, image.group(1).equals("templateFile"), image.group(2), Integer.parseInt(image.group(3)), image.group(4).equals("height") ? 2 : 0.5);
                reply(exchange, png == null ? 404 : 200, "image/png", png == null ? new byte[0] : png);
                return;
            }
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            byte[] body = readAll(exchange.getRequestBody());
            JSONObject request = body.length == 0 ? new JSONObject() : JSON.parseObject(new String(body, StandardCharsets.UTF_8));
            JSONObject envelope = new JSONObject();
            int status = 200;
            try {
                envelope.put("data", route(path, query, request, exchange.getRequestHeaders().getFirst("token")));
                envelope.put("code", 0);
                envelope.put("msg", "成功");
            } catch (Refused e) {
                envelope.put("code", 1);
                envelope.put("msg", e.getMessage());
            } catch (UnsupportedOperationException e) {
                status = 404;
                envelope.put("code", 404);
                envelope.put("msg", "接口不存在");
            }
            reply(exchange, status, "application/json;charset=UTF-8", envelope.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", new byte[0]);
        }
    }

    private Object route(String path, Map<String, String> q, JSONObject body, String token) throws Refused {
        switch (path) {
            case "/user/code": {
                user(body.getString("phone"));
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(body.getString("phone"), code);
                printedCodes.put(body.getString("phone"), code);
                System.out.println("[StubServer] SMS code for " + body.getString("phone") + ": " + code);
                return null;
            }
            case "/user/login": {
                JSONObject user = user(body.getString("phone"));
                if (!body.getString("code").equals(codes.get(body.getString("phone")))) {
                    throw new Refused("验证码错误");
                }
                codes.remove(body.getString("phone"));
                String newToken = UUID.randomUUID().toString();
                tokens.put(newToken, user);
                return new JSONObject().fluentPut("loginName", user.get("loginName")).fluentPut("userName", user.get("userName")).fluentPut("token", newToken);
            }
            case "/task/list": {
                JSONArray list = new JSONArray();
                for (Object o : data.getJSONArray("components")) {
                    JSONObject c = (JSONObject) o;
                    if (!c.getString("structureName").contains(q.get("key"))) {
                        continue;
                    }
                    JSONArray operations = new JSONArray();
                    for (Object op : c.getJSONArray("operations")) {
                        JSONArray fileList = new JSONArray();
                        for (Object f : ((JSONObject) op).getJSONArray("files")) {
                            JSONObject full = taskFile((JSONObject) f);
                            JSONObject item = new JSONObject();
                            for (String k : new String[]{"taskId", "templateId", "fileName", "pageCount", "isFinish", "canDo", "createUsers"}) {
                                item.put(k, full.get(k));
                            }
                            fileList.add(item);
                        }
                        operations.add(new JSONObject().fluentPut("operationName", ((JSONObject) op).get("operationName")).fluentPut("fileList", fileList));
                    }
                    list.add(new JSONObject().fluentPut("uuid", c.get("uuid")).fluentPut("structureName", c.get("structureName"))
                            .fluentPut("structureClassName", c.get("structureClassName")).fluentPut("operationList", operations));
                }
                return list;
            }
            case "/task/files": {
                JSONArray list = new JSONArray();
                for (JSONObject f : files.values()) {
                    if (fileComponent.get(f.getString("taskId")).getString("uuid").equals(q.get("uuid"))) {
                        list.add(taskFile(f));
                    }
                }
                if (list.isEmpty()) {
                    throw new Refused("构件不存在");
                }
                return list;
            }
            case "/task/message":
                return taskFile(file(q.get("taskId")));
            case "/task/page/copy":
                file(body.getString("taskId")).getJSONArray("pages").add(new JSONObject().fluentPut("pageId", "p" + (++pageSeq)).fluentPut("originalPage", body.getIntValue("page")));
                return null;
            case "/task/page/delete":
                deletePage(body.getString("pageId"));
                return null;
            case "/template/metadata":
                return template(q.get("templateId")).getJSONArray("metadata");
            case "/task/sign": {
                JSONObject user = tokens.get(token);
                if (user == null) {
                    throw new Refused("请先登录");
                }
                JSONObject f = file(body.getString("taskId"));
                f.put("isSign", 1);
                f.put("isFinish", 1);
                f.put("signer", user.getString("userName"));
                f.put("values", JSON.parse(body.getString("discernJson")));
                return null;
            }
            case "/stroke/upload": {
                JSONArray strokes = strokes(file(body.getString("taskId")), body.getIntValue("pageNum"));
                for (Object o : body.getJSONArray("strokes")) {
                    if (findStroke(strokes, ((JSONObject) o).getLongValue("st")) == null) {
                        strokes.add(o);
                    }
                }
                return null;
            }
            case "/stroke/delete": {
                JSONArray strokes = strokes(file(body.getString("taskId")), body.getIntValue("pageNum"));
                for (Object st : body.getJSONArray("st")) {
                    JSONObject stroke = findStroke(strokes, ((Number) st).longValue());
                    if (stroke != null) {
                        stroke.put("e", 1);
                    }
                }
                return null;
            }
            case "/stroke/list":
                return strokes(file(q.get("taskId")), Integer.parseInt(q.get("pageNum")));
            case "/stroke/discern":
                return discern(file(q.get("taskId")));
            case "/pen/authorized": {
                JSONArray known = new JSONArray();
                for (Object name : body.getJSONArray("names")) {
                    if (data.getJSONArray("pens").contains(name)) {
                        known.add(name);
                    }
                }
                return known;
            }
            default:
                throw new UnsupportedOperationException(path);
        }
    }

    private JSONObject user(String phone) throws Refused {
        for (Object u : data.getJSONArray("users")) {
            if (((JSONObject) u).getString("phone").equals(phone)) {
                return (JSONObject) u;
            }
        }
        throw new Refused("该手机号未注册");
    }

    JSONObject file(String taskId) throws Refused {
        JSONObject f = files.get(taskId);
        if (f == null) {
            throw new Refused("任务不存在");
        }
        return f;
    }

    JSONObject template(String templateId) throws Refused {
        JSONObject t = templates.get(templateId);
        if (t == null) {
            throw new Refused("模板不存在");
        }
        return t;
    }

    /** The task page's strokes (live and erased), made empty on first use. */
    static JSONArray strokes(JSONObject file, int pageNum) {
        JSONObject byPage = file.getJSONObject("strokes");
        if (!byPage.containsKey("" + pageNum)) {
            byPage.put("" + pageNum, new JSONArray());
        }
        return byPage.getJSONArray("" + pageNum);
    }

    private static JSONObject findStroke(JSONArray strokes, long st) {
        for (Object o : strokes) {
            if (((JSONObject) o).getLongValue("st") == st) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /** The template page that task page n shows: itself, or an extra page's original page; 0 when none. */
    int showPage(JSONObject file, int n) {
        int pageCount = templates.get(file.getString("templateId")).getIntValue("pageCount");
        JSONArray pages = file.getJSONArray("pages");
        if (n >= 1 && n <= pageCount) {
            return n;
        }
        return n > pageCount && n <= pageCount + pages.size() ? pages.getJSONObject(n - pageCount - 1).getIntValue("originalPage") : 0;
    }

    /** Removes an extra page with its strokes; later extra pages move up one page number. */
    private void deletePage(String pageId) throws Refused {
        for (JSONObject f : files.values()) {
            JSONArray pages = f.getJSONArray("pages");
            for (int i = 0; i < pages.size(); i++) {
                if (pages.getJSONObject(i).getString("pageId").equals(pageId)) {
                    int n = templates.get(f.getString("templateId")).getIntValue("pageCount") + i + 1;
                    JSONObject byPage = f.getJSONObject("strokes");
                    byPage.remove("" + n);
                    for (int m = n + 1; m <= n + pages.size() - i - 1; m++) {
                        if (byPage.containsKey("" + m)) {
                            byPage.put("" + (m - 1), byPage.remove("" + m));
                        }
                    }
                    pages.remove(i);
                    return;
                }
            }
        }
        throw new Refused("页面不存在");
    }

    private JSONObject taskFile(JSONObject f) {
        JSONObject t = templates.get(f.getString("templateId"));
        JSONObject c = fileComponent.get(f.getString("taskId"));
        int operation = fileOperation.get(f.getString("taskId"));
        int canDo = 1;
        JSONArray operations = c.getJSONArray("operations");
        for (int i = 0; i < operation; i++) {
            for (Object earlier : operations.getJSONObject(i).getJSONArray("files")) {
                if (((JSONObject) earlier).getIntValue("isFinish") == 0) {
                    canDo = 0;
                }
            }
        }
        JSONObject task = new JSONObject();
        for (String k : new String[]{"taskId", "templateId", "fileName", "createUsers", "startPageAddress", "pages"}) {
            task.put(k, f.get(k));
        }
        for (String k : new String[]{"isFinish", "isSign", "isCheck"}) {
            task.put(k, f.getIntValue(k));
        }
        task.put("structureName", c.get("structureName"));
        task.put("structureClassName", c.get("structureClassName"));
        task.put("operationName", operations.getJSONObject(operation).get("operationName"));
        task.put("canDo", canDo);
        task.put("pageCount", t.get("pageCount"));
        task.put("pageWidth", t.get("pageWidth"));
        task.put("pageHeight", t.get("pageHeight"));
        return task;
    }

    /**
     * Recognition stand-in: for every page n of the task, each check cell of the page it shows gives the count of
     * live strokes on page n whose first point (x1, y1) lies inside the cell (bounds included), or null for none.
     */
    private JSONArray discern(JSONObject f) {
        JSONObject t = templates.get(f.getString("templateId"));
        JSONArray result = new JSONArray();
        int pages = t.getIntValue("pageCount") + f.getJSONArray("pages").size();
        for (int n = 1; n <= pages; n++) {
            for (Object o : t.getJSONArray("cells")) {
                JSONObject cell = (JSONObject) o;
                if (cell.getIntValue("pageNum") != showPage(f, n)) {
                    continue;
                }
                int count = 0;
                for (Object s : strokes(f, n)) {
                    JSONObject stroke = (JSONObject) s;
                    if (stroke.getIntValue("e") == 0 && inside(cell, stroke.getIntValue("x1"), stroke.getIntValue("y1"))) {
                        count++;
                    }
                }
                JSONObject d = new JSONObject();
                for (String k : new String[]{"checkId", "rowNum", "columnNum", "x", "y", "width", "height", "minValue", "maxValue"}) {
                    d.put(k, cell.get(k));
                }
                d.put("pageNum", n);
                d.put("value", count == 0 ? null : (double) count);
                result.add(d);
            }
        }
        return result;
    }

    static boolean inside(JSONObject region, int x, int y) {
        double left = region.getDoubleValue("x") * UNIT;
        double top = region.getDoubleValue("y") * UNIT;
        return x >= left && x <= left + region.getDoubleValue("width") * UNIT && y >= top && y <= top + region.getDoubleValue("height") * UNIT;
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] bytes) {
        try {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
