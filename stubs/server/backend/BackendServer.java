/*
 * Stand-in for the app's backend, which cannot be had here. It serves, on 127.0.0.1:
 * - port 80: the member, door and visitor-pass API under /qpi/ (server.example and
 *   door.service.example), the Tinker patch files and the APK (updates.example) and the static
 *   pages of app.example and download.example, told apart by the Host header;
 * - port 5006: the version check;
 * - port 5903: the push-binding proxy (MQTTProxy), the file server (/filemanager/: pass QR codes,
 *   ad pictures, app logos, H5 app zips) and three hooks for tests: /test/push publishes one message
 *   to a member through the MQTT broker on 127.0.0.1:1883, /test/sms shows a phone's SMS code,
 *   /test/doorlogs lists the door-open logs saved so far.
 * Its data lives in memory, seeded from stubs/backend-data.json; the H5 apps are the folders
 * stubs/h5apps/<appId>. SMS codes are printed instead of sent. The stubs folder is taken from
 * -Dbackend.stubs, else ./stubs. Start: main (blocks) or start() from a test.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.IntBinaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class BackendServer {

    static final String FILES = "http://server.example:5903/filemanager/";
    static final String[] MEMBER = {"memberId", "phoneNumber", "nickname", "fullName", "isAssociation", "projectName", "avatar"};
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final SecureRandom RANDOM = new SecureRandom();

    /** The seed file's shape; every record is a map of strings. */
    static class Data {
        Map<String, String> project, version, pages;
        List<Map<String, String>> houses, owners, members, devices, ads, apps;
        Map<String, List<String>> dicts;
    }

    static boolean started, serving;
    static File dir;
    static Data data;
    static int seq = 10000;
    static final Map<String, Map<String, String>> members = new LinkedHashMap<>();
    static final Map<String, String> codes = new HashMap<>();
    static final Map<String, String> tokens = new HashMap<>();
    static final Map<String, Map<String, String>> passes = new LinkedHashMap<>();
    static final Map<String, Map<String, Object>> bindings = new HashMap<>();
    static final List<String> doorLogs = new ArrayList<>();
    static final Map<String, byte[]> files = new HashMap<>();

    public static void main(String[] args) throws Exception {
        start();
        if (serving) {
            Thread.currentThread().join();
        }
    }

    /** Starts the server once per JVM; returns at once if it runs already, here or elsewhere. */
    public static synchronized void start() {
        ClassLoader system = ClassLoader.getSystemClassLoader();
        if (BackendServer.class.getClassLoader() != system) {
            // Inside Robolectric's sandbox: run the JVM-wide copy, outside the sandbox.
            try {
                system.loadClass(BackendServer.class.getName()).getMethod("start").invoke(null);
                return;
            } catch (ClassNotFoundException e) {
                // not on the system class path: run this copy
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (started) {
            return;
        }
        dir = new File(System.getProperty("backend.stubs", "stubs"));
        try (FileReader reader = new FileReader(new File(dir, "backend-data.json"), StandardCharsets.UTF_8)) {
            data = GSON.fromJson(reader, Data.class);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + dir + "/backend-data.json", e);
        }
        for (Map<String, String> m : data.members) {
            members.put(m.get("memberId"), new LinkedHashMap<>(m));
        }
        List<HttpServer> servers = new ArrayList<>();
        try {
            for (int port : new int[]{80, 5006, 5903}) {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                server.createContext("/", BackendServer::handle);
                server.setExecutor(Executors.newCachedThreadPool());
                servers.add(server);
            }
        } catch (BindException e) {
            System.out.println("[backend] ports taken, the backend runs already");
            started = true;
            return;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        servers.forEach(HttpServer::start);
        started = serving = true;
        System.out.println("[backend] listening on 127.0.0.1:80, 5006, 5903");
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":.*", "");
            Map<String, String> p = params(ex);
            String token = ex.getRequestHeaders().getFirst("token");
            Object reply;
            synchronized (BackendServer.class) {
                reply = route(ex.getLocalAddress().getPort(), host, path, p, token);
            }
            if (reply == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (reply instanceof byte[] || reply instanceof String) {
                byte[] body = reply instanceof String ? ((String) reply).getBytes(StandardCharsets.UTF_8) : (byte[]) reply;
                send(ex, 200, type(path), body);
            } else {
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static Object route(int port, String host, String path, Map<String, String> p, String token) throws Exception {
        if (port == 5006) {
            return path.equals("/version/rest/version/check") ? checkVersion(p) : null;
        }
        if (port == 5903) {
            if (path.equals("/MQTTProxy/redis_Redis_device.do")) {
                return bindPush(p.get("message"));
            } else if (path.startsWith("/filemanager/")) {
                return file(path.substring("/filemanager/".length()));
            } else if (path.equals("/test/push")) {
                return push(p);
            } else if (path.equals("/test/sms")) {
                String code = codes.get(p.get("phone"));
                return code == null ? fail("没有验证码") : ok(map("code", code));
            } else if (path.equals("/test/doorlogs")) {
                return ok(new ArrayList<>(doorLogs));
            }
            return null;
        }
        if (host.equals("app.example") || host.equals("download.example")) {
            return data.pages.get(host + path);
        }
        if (host.equals("updates.example")) {
            Map<String, String> v = data.version;
            String tinker = "/ios/appowner/" + v.get("tinkerId") + "/";
            if (path.equals(tinker + "versionInfo.txt")) {
                return GSON.toJson(map("patchVersion", v.get("patchVersion")));
            } else if (path.equals(tinker + "patch_signed_7zip.apk") && !v.get("patchFile").isEmpty()) {
                return Files.readAllBytes(new File(dir, v.get("patchFile")).toPath());
            } else if (path.equals(apkPath())) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(out)) {
                    zip.putNextEntry(new ZipEntry("version.txt"));
                    zip.write(v.get("version").getBytes(StandardCharsets.UTF_8));
                }
                return out.toByteArray();
            }
            return null;
        }
        return path.startsWith("/qpi/") ? api(path.substring(5), p, token) : null;
    }

    static Object api(String call, Map<String, String> p, String token) throws Exception {
        Map<String, String> m;
        switch (call) {
            case "ownerAuthInfo/getSmsCode": {
                String phone = p.get("mobiles");
                if (empty(phone)) {
                    return fail("手机号不能为空");
                }
                String code = String.format("%06d", RANDOM.nextInt(1000000));
                codes.put(phone, code);
                System.out.println("[backend] SMS code for " + phone + ": " + code);
                return ok(null);
            }
            case "tboMemberInfo/registerMember": {
                String phone = p.get("phoneNumber");
                if (!useCode(phone, p.get("code"))) {
                    return fail("验证码错误");
                }
                if (memberByPhone(phone) != null) {
                    return fail("该手机号已注册");
                }
                List<Map<String, Object>> owners = owners(phone);
                m = new LinkedHashMap<>();
                m.put("memberId", id());
                m.put("phoneNumber", phone);
                m.put("nickname", "");
                m.put("fullName", "");
                m.put("isAssociation", owners.isEmpty() ? "0" : "1");
                m.put("projectName", owners.isEmpty() ? "" : data.project.get("projectName"));
                m.put("avatar", "");
                members.put(m.get("memberId"), m);
                return ok(map("member", pick(m, MEMBER), "token", newToken(m), "owner", owners));
            }
            case "tboMemberInfo/editTboMemberInfo":
                if ((m = members.get(p.get("memberId"))) == null) {
                    return fail("用户不存在");
                }
                for (String key : new String[]{"nickname", "fullName", "password", "isAssociation"}) {
                    if (p.containsKey(key)) {
                        m.put(key, p.get(key));
                    }
                }
                return ok(null);
            case "tboMemberInfo/loginMember":
                if ((m = memberByPhone(p.get("username"))) == null) {
                    return fail("账号不存在");
                }
                if (!samePassword(m, p.get("password"))) {
                    return fail("密码错误");
                }
                Map<String, Object> user = pick(m, MEMBER);
                user.put("token", newToken(m));
                return ok(user);
            case "tboMemberInfo/changPwd":
                if ((m = members.get(p.get("memberId"))) == null) {
                    return fail("用户不存在");
                }
                if (!samePassword(m, p.get("oldPassword"))) {
                    return fail("原密码错误");
                }
                m.put("password", p.get("newPassword"));
                return ok(null);
            case "tboMemberInfo/changPwdByCode":
                if (!useCode(p.get("phoneNumber"), p.get("code"))) {
                    return fail("验证码错误");
                }
                if ((m = memberByPhone(p.get("phoneNumber"))) == null) {
                    return fail("账号不存在");
                }
                m.put("password", p.get("newPassword"));
                return ok(null);
            case "platform/user/info":
                m = token == null ? null : members.get(tokens.get(token));
                return m == null ? fail("未登录") : ok(pick(m, MEMBER));
            case "gbSlideInfo/getListByMap": {
                List<Map<String, Object>> ads = new ArrayList<>();
                for (Map<String, String> ad : data.ads) {
                    if (matches(p.get("projectId"), ad.get("projectId")) && matches(p.get("recommendType"), ad.get("recommendType"))) {
                        Map<String, Object> item = pick(ad, "gmId", "title", "projectId", "recommendType");
                        item.put("picture", FILES + "ad/" + ad.get("gmId") + ".gif");
                        ads.add(item);
                    }
                }
                return ok(ads);
            }
            case "accessDevice/getPassDetailForBluetooth": {
                if ((m = members.get(p.get("memberId"))) == null) {
                    return fail("用户不存在");
                }
                List<Map<String, Object>> devices = new ArrayList<>();
                for (Map<String, String> device : data.devices) {
                    for (Map<String, Object> owner : owners(m.get("phoneNumber"))) {
                        if ("1".equals(owner.get("authType")) && Arrays.asList(device.get("houses").split(",")).contains(owner.get("houseId"))) {
                            devices.add(pick(device, "deviceId", "name", "mac", "key", "address"));
                            break;
                        }
                    }
                }
                return ok(devices.isEmpty() ? map("msg", "未获取到钥匙，请先认证房屋") : map("devices", devices));
            }
            case "accessDevice/saveLogForNuopudun":
                if (empty(p.get("noticeMsg"))) {
                    return fail("日志为空");
                }
                doorLogs.add(p.get("noticeMsg"));
                System.out.println("[backend] door log: " + p.get("noticeMsg"));
                return ok(null);
            case "ownerAuthInfo/findBuildLocation/1":
                if ((m = members.get(p.get("memberId"))) == null) {
                    return fail("用户不存在");
                }
                return ok(map("authBuildings", owners(m.get("phoneNumber"))));
            case "tsDictDetail/getListByMap": {
                List<Map<String, Object>> details = new ArrayList<>();
                for (String name : data.dicts.getOrDefault(String.valueOf(p.get("dictCode")), List.of())) {
                    details.add(map("dictCode", p.get("dictCode"), "detail_name", name));
                }
                return ok(details);
            }
            case "crmVisitPass/saveCrmVisitPassForBluetooth": {
                Map<String, String> owner = find(data.owners, "ownerId", p.get("ownerId"));
                if (owner == null || empty(p.get("visitor")) || empty(p.get("telephone"))) {
                    return fail(owner == null ? "业主不存在" : "访客信息不完整");
                }
                Map<String, String> pass = new LinkedHashMap<>();
                pass.put("visitId", id());
                pass.put("scene", UUID.randomUUID().toString().replace("-", "").substring(0, 16));
                pass.put("ownerId", owner.get("ownerId"));
                pass.put("houseId", owner.get("houseId"));
                pass.put("location", find(data.houses, "houseId", owner.get("houseId")).get("address"));
                for (String key : new String[]{"visitor", "telephone", "visitReason", "availNumber", "availDate", "limitDay"}) {
                    pass.put(key, String.valueOf(p.getOrDefault(key, "")));
                }
                pass.put("createDate", now());
                passes.put(pass.get("scene"), pass);
                return ok(map("result", 1, "scene", pass.get("scene")));
            }
            case "crmVisitPass/getCrmVisitPassDetailForBluetooth": {
                Map<String, String> pass = passes.get(p.get("scene"));
                if (pass == null) {
                    return fail("通行证不存在");
                }
                String text = GSON.toJson(pick(pass, "scene", "houseId", "availDate", "availNumber"));
                BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
                String name = "qrcode/" + pass.get("scene") + ".png";
                files.put(name, image(300, 300, (x, y) -> qr.get(x, y) ? 0x000000 : 0xffffff, "png"));
                Map<String, Object> detail = pick(pass, "visitor", "telephone", "visitReason", "availNumber", "availDate", "createDate", "location");
                detail.put("codePath", FILES + name);
                return ok(detail);
            }
            case "crmVisitPass/getVisitors": {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, String> pass : passes.values()) {
                    if (pass.get("ownerId").equals(p.get("ownerId"))) {
                        list.add(0, pick(pass, "visitId", "visitor", "visitReason", "telephone", "availDate", "availNumber", "createDate"));
                    }
                }
                return ok(list);
            }
            case "platform/app/list": {
                List<Map<String, Object>> apps = new ArrayList<>();
                File[] folders = new File(dir, "h5apps").listFiles(File::isDirectory);
                Arrays.sort(folders);
                for (File folder : folders) {
                    String appId = folder.getName();
                    Map<String, String> meta = find(data.apps, "appId", appId);
                    Map<String, Object> app = pick(meta == null ? Map.of("appName", appId) : meta,
                            "appId", "appName", "appDesc", "companyName", "groupId", "groupName", "version");
                    app.put("appId", appId);
                    app.put("appType", "1");
                    app.put("appUrl", FILES + "h5app/" + appId + ".zip");
                    app.put("appLogo", FILES + "logo/" + appId + ".png");
                    app.put("updateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(newest(folder))));
                    apps.add(app);
                }
                for (Map<String, String> link : data.apps) {
                    if ("0".equals(link.get("appType"))) {
                        Map<String, Object> app = pick(link, "appId", "appName", "appType", "appUrl", "appDesc", "companyName", "groupId", "groupName", "updateTime", "version");
                        app.put("appLogo", FILES + "logo/" + link.get("appId") + ".png");
                        apps.add(app);
                    }
                }
                return map("status", "200", "retData", apps);
            }
            default:
                return null;
        }
    }

    /** data."1" holds the newer version, data is empty when the asked one is the latest. */
    static Object checkVersion(Map<String, String> p) {
        Map<String, String> v = data.version;
        if (!v.get("appNameCode").equals(p.get("appNameCode"))) {
            return fail("未知应用");
        }
        if (compareVersions(v.get("version"), String.valueOf(p.get("version"))) <= 0) {
            return ok(map());
        }
        return ok(map("1", map("url", "http://updates.example" + apkPath(), "version", v.get("version"), "updateDesc", v.get("updateDesc"))));
    }

    static String apkPath() {
        return "/android/" + data.version.get("appNameCode") + "-" + data.version.get("version") + ".apk";
    }

    /** bind "1" records the member's push channel, any other value drops it. */
    static Object bindPush(String message) {
        if (empty(message)) {
            return fail("message为空");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> binding = GSON.fromJson(message, Map.class);
        String userId = String.valueOf(binding.get("userid"));
        if ("1".equals(binding.get("bind"))) {
            bindings.put(userId, binding);
        } else {
            bindings.remove(userId);
        }
        System.out.println("[backend] push binding " + message);
        return ok(null);
    }

    /** Publishes one EMessage to the member's topic on the MQTT broker. */
    static Object push(Map<String, String> p) {
        String memberId = p.get("memberId");
        if (empty(memberId)) {
            return fail("memberId为空");
        }
        Map<String, Object> message = map("messageId", UUID.randomUUID().toString(), "typeId", "3", "fromId", "", "fromName", "",
                "fromLogo", "", "content", "", "time", now(), "messageType", "3", "invokeUrl", "");
        for (String key : message.keySet()) {
            if (p.containsKey(key)) {
                message.put(key, p.get(key));
            }
        }
        try {
            MqttClient client = new MqttClient("tcp://127.0.0.1:1883", "backend-" + id(), new MemoryPersistence());
            try {
                client.connect();
                client.publish("1:" + memberId, GSON.toJson(message).getBytes(StandardCharsets.UTF_8), 1, false);
                client.disconnect();
            } finally {
                client.close();
            }
        } catch (Exception e) {
            return fail("推送失败: " + e);
        }
        return ok(message);
    }

    /** Files under /filemanager/: pass QR codes, ad pictures, app logos and H5 app zips. */
    static Object file(String name) throws IOException {
        if (files.containsKey(name)) {
            return files.get(name);
        }
        String id = name.replaceFirst("^\\w+/", "").replaceFirst("\\.\\w+$", "");
        File folder = new File(new File(dir, "h5apps"), id);
        if (name.equals("h5app/" + id + ".zip") && folder.isDirectory()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                addToZip(zip, folder, id);
            }
            return out.toByteArray();
        }
        Map<String, String> ad = find(data.ads, "gmId", id);
        if (name.equals("ad/" + id + ".gif") && ad != null) {
            return image(90, 160, color(ad), "gif");
        }
        Map<String, String> app = find(data.apps, "appId", id);
        if (name.equals("logo/" + id + ".png") && (app != null || folder.isDirectory())) {
            return image(96, 96, color(app), "png");
        }
        return null;
    }

    static void addToZip(ZipOutputStream zip, File file, String name) throws IOException {
        File[] children = file.listFiles();
        if (children == null) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(Files.readAllBytes(file.toPath()));
            zip.closeEntry();
            return;
        }
        for (File child : children) {
            addToZip(zip, child, name + "/" + child.getName());
        }
    }

    static long newest(File file) {
        long time = file.lastModified();
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            time = Math.max(time, newest(child));
        }
        return time;
    }

    static IntBinaryOperator color(Map<String, String> item) {
        int rgb = Integer.decode(item == null || item.get("color") == null ? "#2f80ed" : item.get("color"));
        return (x, y) -> rgb;
    }

    static byte[] image(int width, int height, IntBinaryOperator rgb, String format) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, rgb.applyAsInt(x, y));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** The owner records of a phone, with their house address and project. */
    static List<Map<String, Object>> owners(String phone) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, String> owner : data.owners) {
            if (owner.get("phoneNumber").equals(phone)) {
                Map<String, Object> item = pick(owner, "ownerId", "houseId", "contactName", "phoneNumber", "authType", "isDefault");
                item.put("address", find(data.houses, "houseId", owner.get("houseId")).get("address"));
                item.putAll(data.project);
                list.add(item);
            }
        }
        return list;
    }

    static Map<String, String> memberByPhone(String phone) {
        return find(new ArrayList<>(members.values()), "phoneNumber", phone);
    }

    static Map<String, String> find(List<Map<String, String>> list, String key, String value) {
        for (Map<String, String> item : list) {
            if (item.get(key) != null && item.get(key).equals(value)) {
                return item;
            }
        }
        return null;
    }

    static boolean useCode(String phone, String code) {
        return phone != null && code != null && codes.remove(phone, code);
    }

    static boolean samePassword(Map<String, String> member, String md5) {
        return member.get("password") != null && member.get("password").equalsIgnoreCase(md5);
    }

    static String newToken(Map<String, String> member) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, member.get("memberId"));
        return token;
    }

    static boolean matches(String asked, String value) {
        return empty(asked) || asked.equals(value);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0,
                    i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    static String id() {
        return String.valueOf(++seq);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    static Map<String, Object> ok(Object data) {
        return data == null ? map("status", "200") : map("status", "200", "data", data);
    }

    static Map<String, Object> fail(String message) {
        return map("status", "400", "message", message);
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The given fields of a record, "" for those it lacks. */
    static Map<String, Object> pick(Map<String, String> record, String... keys) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String key : keys) {
            map.put(key, record.getOrDefault(key, ""));
        }
        return map;
    }

    /** Query and body parameters: form fields or a JSON object, scalars as strings. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                if (!e.getValue().isJsonNull()) {
                    p.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
                }
            }
        } else {
            form(body, p);
        }
        return p;
    }

    static void form(String s, Map<String, String> p) {
        if (empty(s)) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    static String type(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1);
        switch (ext) {
            case "png":
            case "gif":
                return "image/" + ext;
            case "zip":
                return "application/zip";
            case "apk":
                return "application/vnd.android.package-archive";
            case "html":
                return "text/html; charset=utf-8";
            default:
                return "text/plain; charset=utf-8";
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
