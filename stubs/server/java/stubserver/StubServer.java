// Stand-in for the app's backend: answers api/<name>.php form POSTs, api/getOrgs.php and image files from data.txt's seed and what requests change.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Every table (seeded ones and sessions, ratings, likes, reads, votes, messages, ...) is a list of
 * rows of text values; answers are built from them on each request.
 */
public class StubServer implements HttpHandler {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    /** The answer to a wrong promo code, which the client words for the user. */
    private static final String BAD_CODE = "Код указан неверно или истек срок его действия.";
    private static final String BAD_RESET_CODE = "Код восстановления пароля указан неверно или уже использован.";
    private static final String[] FLAGS = {"show_email", "show_phone", "show_skype", "show_google", "show_facebook", "show_twitter", "show_vk", "chatNotify"};
    /** What setProfile overwrites besides the e-mail; www and the avatar are not sent with it. */
    private static final String[] PROFILE = {"name", "title", "company", "desc", "phone", "skype", "soc_vk", "soc_fb", "soc_twitter", "soc_google",
            "show_email", "show_phone", "show_skype", "show_google", "show_facebook", "show_twitter", "show_vk", "chatNotify", "android_push"};
    /** Member contact fields, each followed by the flag that lets others see it. */
    private static final String[] SHOWN = {"email", "show_email", "phone", "show_phone", "skype", "show_skype", "soc_vk", "show_vk",
            "soc_fb", "show_facebook", "soc_twitter", "show_twitter", "soc_google", "show_google"};

    private final Map<String, List<Map<String, String>>> db = new HashMap<>();
    private final LocalDateTime started = LocalDateTime.now();
    private final SecureRandom random = new SecureRandom();
    private final Path dataDir;
    private final Path uploads;
    private final HttpServer server;

    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    public static StubServer start(int port, Path dataDir) throws IOException {
        return new StubServer(port, dataDir);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, Paths.get(args.length > 1 ? args[1] : "stubs/server"));
        System.out.println("Stub server serves http://127.0.0.1:" + server.getPort() + "/");
    }

    private StubServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        load(dataDir.resolve("data.txt"));
        uploads = Files.createTempDirectory("stubserver-uploads");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        for (File file : uploads.toFile().listFiles()) file.delete();
        uploads.toFile().delete();
    }

    private void load(Path file) throws IOException {
        List<Map<String, String>> table = null;
        String[] cols = {};
        for (String line : Files.readAllLines(file, UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] fields = line.split("\\|", -1);
            if (line.startsWith("@")) {
                String[] head = line.substring(1).split(" ", 2);
                db.put(head[0], table = new ArrayList<>());
                cols = head[1].split("\\|");
            } else if (fields.length != cols.length) {
                throw new IOException(file + ": " + cols.length + " fields expected in: " + line);
            } else {
                Map<String, String> row = new HashMap<>();
                for (int k = 0; k < cols.length; k++) row.put(cols[k], fields[k].trim());
                table.add(row);
            }
        }
        for (Map<String, String> user : rows("users")) defaults(user);
        for (Map<String, String> message : rows("messages")) message.put("time", TIME.format(started.minusMinutes(i(message, "ago"))));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            // "//images/a.png" parses as authority "images" plus path "/a.png": join them again.
            String path = ((uri.getScheme() == null && uri.getAuthority() != null ? "/" + uri.getAuthority() : "") + uri.getPath()).replaceAll("/+", "/");
            String method = ex.getRequestMethod();
            if (path.equals("/api/getOrgs.php") && method.equals("GET")) {
                send(ex, 200, "text/html; charset=utf-8", orgsPage(form(uri.getRawQuery())).getBytes(UTF_8));
            } else if (path.startsWith("/api/") && path.endsWith(".php") && method.equals("POST")) {
                Map<String, byte[]> files = new HashMap<>();
                Object answer = answer(path.substring(5, path.length() - 4), params(ex, files), files);
                if (answer == null) send(ex, 404, "text/plain", "No such endpoint".getBytes(UTF_8));
                else send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(UTF_8));
            } else if (method.equals("GET") && path.matches("/(images|uploads)/[\\w.-]+") && !path.contains("..")) {
                Path file = path.startsWith("/images/") ? dataDir.resolve(path.substring(1)) : uploads.resolve(path.substring(9));
                if (Files.isRegularFile(file)) send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(file));
                else send(ex, 404, "text/plain", "Not found".getBytes(UTF_8));
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            throw e;
        } finally {
            ex.close();
        }
    }

    private synchronized Object answer(String name, Map<String, String> p, Map<String, byte[]> files) throws IOException {
        try {
            return api(name, p, files);
        } catch (Fail fail) {
            return obj("error", obj("code", fail.code, "description", fail.getMessage()));
        }
    }

    private Object api(String name, Map<String, String> p, Map<String, byte[]> files) throws IOException {
        Map<String, String> me = v(p, "sessionId").isEmpty() ? null : one("users", "id", v(one("sessions", "id", p.get("sessionId")), "userId"));
        switch (name) {
            case "registerUser": {
                String email = v(p, "email").trim().toLowerCase();
                if (!email.matches("[^@\\s]+@[^@\\s]+")) throw new Fail(2, "Укажите правильный e-mail.");
                if (one("users", "email", email) != null) throw new Fail(3, "Этот e-mail уже зарегистрирован.");
                if (v(p, "pass").isEmpty()) throw new Fail(2, "Укажите пароль.");
                return ok("userInfo", login(newUser(email, p.get("pass"), v(p, "name"))));
            }
            case "getAuthentication": {
                Map<String, String> user = user(p, "login");
                if (v(user, "pass").isEmpty() || !user.get("pass").equals(v(p, "pass"))) throw new Fail(5, "Неверный пароль.");
                return ok("userInfo", login(user));
            }
            case "getAuthenticationSoc": {
                String login = v(p, "login"), email = login.trim().toLowerCase();
                if (!email.matches("[^@\\s]+@[^@\\s]+")) throw new Fail(2, "Укажите правильный e-mail.");
                if (!p.containsKey("secret")) {
                    del("nonces", "login", email);
                    return ok("secret", add("nonces", "login", email, "nonce", token()).get("nonce"));
                }
                Map<String, String> nonce = one("nonces", "login", email);
                del("nonces", "login", email);
                if (nonce == null || !p.get("secret").equalsIgnoreCase(md5(login + "81" + nonce.get("nonce")) + "29")) throw new Fail(6, "Вход через соцсеть не подтверждён.");
                Map<String, String> user = one("users", "email", email);
                return ok("userInfo", login(user != null ? user : newUser(email, "", email.replaceAll("@.*", ""))));
            }
            case "getAuthenticationByPromo": {
                Map<String, String> promo = one("promos", "code", v(p, "promo").trim().toUpperCase());
                String eventId = id(p, "brendingEventId");
                if (promo == null || !(eventId.equals("0") || eventId.equals(promo.get("eventId")))) throw new Fail(7, BAD_CODE);
                Map<String, String> user = one("users", "id", promo.get("userId"));
                join(user, promo.get("eventId"));
                return ok("userInfo", login(user));
            }
            case "resetPass": {
                Map<String, String> user = user(p, "email");
                String code = String.format("%06d", random.nextInt(1000000));
                del("resetCodes", "userId", user.get("id"));
                add("resetCodes", "code", code, "userId", user.get("id"));
                System.out.println("[stub server] password reset code for " + user.get("email") + ": " + code);
                return ok();
            }
            case "getAuthenticationByCode": {
                Map<String, String> code = one("resetCodes", "code", v(p, "code").trim());
                if (code == null) throw new Fail(7, BAD_RESET_CODE);
                if (v(p, "pass").isEmpty()) throw new Fail(2, "Укажите пароль.");
                del("resetCodes", "code", code.get("code"));
                Map<String, String> user = one("users", "id", code.get("userId"));
                user.put("pass", p.get("pass"));
                return ok("userInfo", login(user));
            }
            case "changePassword": {
                Map<String, String> user = need(me);
                if (!v(user, "pass").isEmpty() && !user.get("pass").equals(v(p, "old"))) throw new Fail(5, "Старый пароль указан неверно.");
                if (v(p, "pass").isEmpty()) throw new Fail(2, "Укажите пароль.");
                user.put("pass", p.get("pass"));
                return ok();
            }
            case "getProfile": {
                Map<String, Object> data = pick(need(me), "email", "name", "title", "company", "desc", "avatarUrl", "phone", "www", "skype", "soc_vk", "soc_fb", "soc_twitter", "soc_google",
                        "show_email#", "show_phone#", "show_skype#", "show_google#", "show_facebook#", "show_twitter#", "show_vk#", "chatNotify#");
                data.put("passIsSet", v(me, "pass").isEmpty() ? 0 : 1);
                return ok("data", data);
            }
            case "setProfile": {
                Map<String, String> user = need(me);
                String email = v(p, "email").trim().toLowerCase();
                if (!email.isEmpty() && !email.equals(user.get("email"))) {
                    if (one("users", "email", email) != null) throw new Fail(3, "Этот e-mail уже зарегистрирован.");
                    user.put("email", email);
                }
                for (String key : PROFILE) if (p.containsKey(key)) user.put(key, p.get(key));
                return ok();
            }
            case "changeAvatar": {
                Map<String, String> user = need(me);
                if (v(user, "avatarUrl").startsWith("uploads/")) Files.deleteIfExists(uploads.resolve(user.get("avatarUrl").substring(8)));
                byte[] file = files.get("avatar");
                String url = file == null ? "" : "uploads/avatar" + user.get("id") + "-" + token() + (file.length > 0 && file[0] == (byte) 0x89 ? ".png" : ".jpg");
                if (file != null) Files.write(uploads.resolve(url.substring(8)), file);
                user.put("avatarUrl", url);
                return ok("newAvatarUrl", url);
            }
            case "updateAndroidPushToken":
                need(me).put("android_push", v(p, "android_push"));
                return ok();
            case "getEvents": {
                List<Object> events = new ArrayList<>();
                for (Map<String, String> event : rows("events")) events.add(eventJson(event, me));
                return data("events", events);
            }
            case "addMyShedule": {
                Map<String, String> user = need(me), event = find("events", id(p, "eventId"));
                if (i(event, "isPrivate") == 1 && one("members", "userId", user.get("id"), "eventId", event.get("id")) == null
                        && one("promos", "code", v(p, "promo").trim().toUpperCase(), "eventId", event.get("id")) == null) throw new Fail(7, BAD_CODE);
                join(user, event.get("id"));
                return ok();
            }
            case "removeFromMyShedule":
                del("members", "userId", need(me).get("id"), "eventId", find("events", id(p, "eventId")).get("id"));
                return ok();
            case "getSpeeches": {
                Map<String, String> event = find("events", id(p, "eventId"));
                String eventId = event.get("id");
                List<Object> speakers = new ArrayList<>(), speeches = new ArrayList<>();
                for (Map<String, String> row : rows("speakers", "eventId", eventId)) {
                    Map<String, Object> speaker = pick(row, "id#", "name", "title", "company", "email", "phone", "skype", "photo", "soc_vk", "soc_fb", "soc_twitter", "soc_google", "additionalInfo");
                    speaker.put("rating", "0");
                    speaker.put("ratingYour", 0);
                    speakers.add(speaker);
                }
                for (Map<String, String> row : rows("speeches", "eventId", eventId)) {
                    Map<String, Object> speech = pick(row, "id#", "name", "description", "parentSpeach#", "placeId#", "hallId#", "sectionId#");
                    String day = DAY.format(started.toLocalDate().plusDays(i(row, "day"))) + " ";
                    speech.put("startDateTime", at(day, row.get("start")));
                    speech.put("finishDateTime", at(day, row.get("end")));
                    List<Object> ids = new ArrayList<>();
                    for (String id : row.get("speakersIds").split(",")) if (!id.isEmpty()) ids.add(Integer.valueOf(id));
                    speech.put("speakersIds", ids);
                    speech.put("rating", rating(row.get("id")));
                    speech.put("ratingYour", i(one("ratings", "speechId", row.get("id"), "userId", v(me, "id")), "rate"));
                    speeches.add(speech);
                }
                return data("places", picks(rows("places", "eventId", eventId), "id#", "name", "nameShort"), "halls", picks(rows("halls", "eventId", eventId), "id#", "name", "placeId#"),
                        "sections", picks(rows("sections", "eventId", eventId), "id#", "name"), "speakers", speakers, "speeches", speeches, "eventInfo", eventJson(event, me));
            }
            case "rateSpeech": {
                String userId = need(me).get("id"), speechId = find("speeches", id(p, "speechId")).get("id");
                int rate = Integer.parseInt(id(p, "rate"));
                if (rate < 0 || rate > 5) throw new Fail(2, "Оценка должна быть от 0 до 5.");
                del("ratings", "speechId", speechId, "userId", userId);
                if (rate > 0) add("ratings", "speechId", speechId, "userId", userId, "rate", String.valueOf(rate));
                return ok();
            }
            case "getSpeechRate": {
                String speechId = find("speeches", id(p, "speechId")).get("id");
                return data("rating", rating(speechId), "yourRate", String.valueOf(i(one("ratings", "speechId", speechId, "userId", v(me, "id")), "rate")));
            }
            case "getQuestions": {
                List<Object> questions = new ArrayList<>();
                for (Map<String, String> q : rows("questions", "speechId", find("speeches", id(p, "speechId")).get("id"))) {
                    questions.add(obj("id", i(q, "id"), "from", v(one("users", "id", q.get("userId")), "name"), "question", q.get("question"),
                            "likes", rows("likes", "questionId", q.get("id")).size(), "ratingYour", one("likes", "questionId", q.get("id"), "userId", v(me, "id")) == null ? 0 : 1));
                }
                return ok("data", questions);
            }
            case "addQuestion": {
                String speechId = find("speeches", id(p, "speechId")).get("id");
                if (v(p, "question").trim().isEmpty()) throw new Fail(2, "Напишите вопрос.");
                add("questions", "id", nextId("questions"), "speechId", speechId, "userId", me == null ? "0" : me.get("id"), "question", p.get("question"));
                return ok();
            }
            case "likeQuestion": {
                String userId = need(me).get("id"), questionId = find("questions", id(p, "questionId")).get("id");
                del("likes", "questionId", questionId, "userId", userId);
                if (id(p, "like").equals("1")) add("likes", "questionId", questionId, "userId", userId);
                return ok();
            }
            case "getEventUsers": {
                need(me);
                List<Object> users = new ArrayList<>();
                for (Map<String, String> member : rows("members", "eventId", find("events", id(p, "eventId")).get("id"))) {
                    Map<String, String> user = one("users", "id", member.get("userId"));
                    Map<String, Object> json = pick(user, "id#", "name", "title", "company", "desc", "avatarUrl");
                    for (int k = 0; k < SHOWN.length; k += 2) json.put(SHOWN[k], i(user, SHOWN[k + 1]) == 1 ? v(user, SHOWN[k]) : "");
                    users.add(json);
                }
                return data("users", users);
            }
            case "getPartners": {
                List<Object> partners = new ArrayList<>();
                for (Map<String, String> group : rows("partnerGroups", "eventId", find("events", id(p, "eventId")).get("id"))) {
                    partners.add(partnerJson(group, group, 1));
                    for (Map<String, String> partner : rows("partners", "groupId", group.get("id"))) partners.add(partnerJson(partner, group, 0));
                }
                return data("partners", partners);
            }
            case "getMaps": {
                List<Object> maps = new ArrayList<>();
                for (Map<String, String> row : rows("maps", "eventId", find("events", id(p, "eventId")).get("id"))) {
                    Map<String, Object> map = pick(row, "id#", "placeId#", "name", "image");
                    map.put("records", picks(rows("stands", "mapId", row.get("id")), "id#", "name", "standNum", "partnerId#", "x#", "y#", "w#", "h#"));
                    maps.add(map);
                }
                return data("maps", maps);
            }
            case "getReferences": {
                List<Object> references = new ArrayList<>();
                for (Map<String, String> row : rows("references", "eventId", id(p, "eventId"))) {
                    Map<String, Object> reference = pick(row, "id#", "name");
                    reference.put("records", picks(rows("records", "referenceId", row.get("id")), "name", "addr", "phone", "description"));
                    references.add(reference);
                }
                return data("references", references);
            }
            case "orgsIsSet":
                return data("orgsIsSet", rows("organisers", "eventId", id(p, "eventId")).isEmpty() ? 0 : 1);
            case "getAdverts": {
                List<Map<String, String>> rows = rows("adverts", "eventId", find("events", id(p, "eventId")).get("id"));
                rows.sort((a, b) -> i(a, "ago") - i(b, "ago"));
                List<Object> adverts = new ArrayList<>();
                for (Map<String, String> row : rows) {
                    Map<String, Object> advert = pick(row, "id#", "eventId#", "name", "text");
                    advert.put("createdOn", TIME.format(started.minusMinutes(i(row, "ago"))));
                    advert.put("readed", one("reads", "advertId", row.get("id"), "userId", v(me, "id")) == null ? 0 : 1);
                    adverts.add(advert);
                }
                return data("adverts", adverts);
            }
            case "advertReaded": {
                String userId = need(me).get("id"), advertId = find("adverts", id(p, "advertId")).get("id");
                del("reads", "advertId", advertId, "userId", userId);
                add("reads", "advertId", advertId, "userId", userId);
                return ok();
            }
            case "getChats": {
                String my = need(me).get("id");
                Map<String, Map<String, String>> latest = new LinkedHashMap<>();
                for (Map<String, String> m : rows("messages", "eventId", find("events", id(p, "eventId")).get("id"))) {
                    if (!m.get("receiverId").equals("0") && (my.equals(m.get("senderId")) || my.equals(m.get("receiverId"))))
                        latest.put(my.equals(m.get("senderId")) ? m.get("receiverId") : m.get("senderId"), m);
                }
                List<Object> chats = new ArrayList<>();
                for (Map<String, String> m : latest.values())
                    chats.add(obj("senderId", i(m, "senderId"), "receiver", i(m, "receiverId"), "latestMessage", m.get("message"), "messageId", i(m, "id")));
                return data("chats", chats);
            }
            case "chatGet": {
                String my = need(me).get("id"), mate = p.containsKey("chatmateId") ? id(p, "chatmateId") : "0";
                int from = Integer.parseInt(id(p, "latestMessageIdIHave"));
                List<Object> messages = new ArrayList<>();
                for (Map<String, String> m : rows("messages", "eventId", find("events", id(p, "eventId")).get("id"))) {
                    String sender = m.get("senderId"), receiver = m.get("receiverId");
                    boolean inChat = mate.equals("0") ? receiver.equals("0") : my.equals(sender) && mate.equals(receiver) || mate.equals(sender) && my.equals(receiver);
                    if (inChat && i(m, "id") > from) messages.add(pick(m, "id#", "senderId#", "receiverId#", "message", "time"));
                }
                return data("messages", messages, "deleted", new ArrayList<>());
            }
            case "chatPost": {
                String my = need(me).get("id"), eventId = find("events", id(p, "eventId")).get("id"), mate = id(p, "chatmateId");
                if (!mate.equals("0")) find("users", mate);
                if (v(p, "message").trim().isEmpty()) throw new Fail(2, "Напишите сообщение.");
                String id = nextId("messages");
                add("messages", "id", id, "eventId", eventId, "senderId", my, "receiverId", mate, "message", p.get("message"), "time", TIME.format(LocalDateTime.now()));
                return data("messageId", Integer.valueOf(id));
            }
            case "getQuestionnaires":
                return data("questionnaires", picks(rows("questionnaires", "eventId", find("events", id(p, "eventId")).get("id")), "id#", "name"));
            case "getSurveys": {
                List<Map<String, String>> rows = p.containsKey("questionnaryId") ? rows("surveys", "questionnaireId", id(p, "questionnaryId"))
                        : rows("surveys", "eventId", find("events", id(p, "eventId")).get("id"), "questionnaireId", "0");
                List<Object> surveys = new ArrayList<>();
                for (Map<String, String> row : rows) {
                    Map<String, Object> survey = pick(row, "id#", "name", "quest", "state", "customAnswerAllowed#");
                    survey.put("answersVariantsCount", rows("options", "surveyId", row.get("id")).size());
                    survey.put("voted", one("votes", "surveyId", row.get("id"), "userId", v(me, "id")) == null ? 0 : 1);
                    surveys.add(survey);
                }
                return data("surveys", surveys);
            }
            case "getSurvey":
                return data("answers", picks(rows("options", "surveyId", find("surveys", id(p, "questionId")).get("id")), "id#", "quest"));
            case "vote": {
                String userId = need(me).get("id");
                Map<String, String> survey = find("surveys", id(p, "questionId"));
                String answerId = p.containsKey("answerId") ? id(p, "answerId") : "0", custom = v(p, "customAnswer").trim();
                if (!survey.get("state").equals("going")) throw new Fail(9, "Опрос сейчас не проводится.");
                if (!answerId.equals("0") && one("options", "id", answerId, "surveyId", survey.get("id")) == null) throw new Fail(8, "Такого варианта ответа нет.");
                if (!custom.isEmpty() && i(survey, "customAnswerAllowed") != 1) throw new Fail(2, "В этом опросе нельзя дать свой ответ.");
                del("votes", "surveyId", survey.get("id"), "userId", userId);
                add("votes", "surveyId", survey.get("id"), "userId", userId, "answerId", answerId, "customAnswer", custom);
                return ok();
            }
            case "getSurveyResults": {
                Map<String, String> survey = find("surveys", id(p, "questionId"));
                List<Map<String, String>> buckets = rows("options", "surveyId", survey.get("id")), votes = new ArrayList<>();
                if (i(survey, "customAnswerAllowed") == 1) buckets.add(Collections.singletonMap("id", "0"));
                // A vote counts under its option, or under id 0 when it is a custom text alone.
                for (Map<String, String> vote : rows("votes", "surveyId", survey.get("id")))
                    if (!vote.get("answerId").equals("0") || !vote.get("customAnswer").isEmpty()) votes.add(vote);
                List<Object> results = new ArrayList<>();
                for (Map<String, String> bucket : buckets) {
                    int rate = 0;
                    for (Map<String, String> vote : votes) if (vote.get("answerId").equals(bucket.get("id"))) rate++;
                    results.add(obj("id", i(bucket, "id"), "rate", rate, "perc", votes.isEmpty() ? 0.0 : Math.round(rate * 1000.0 / votes.size()) / 10.0));
                }
                return data("results", results);
            }
            default:
                return null;
        }
    }

    private synchronized String orgsPage(Map<String, String> query) {
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"></head><body>");
        String eventId = v(query, "eventId").trim();
        page.append("<h3>").append(html(v(one("events", "id", eventId), "name"))).append("</h3>");
        List<Map<String, String>> organisers = rows("organisers", "eventId", eventId);
        if (organisers.isEmpty()) page.append("<p>Сведения об организаторах пока не опубликованы.</p>");
        for (Map<String, String> o : organisers) {
            page.append("<p><b>").append(html(o.get("name"))).append("</b>");
            for (String key : new String[]{"role", "phone", "email"}) if (!o.get(key).isEmpty()) page.append("<br>").append(html(o.get(key)));
            page.append("</p>");
        }
        return page.append("</body></html>").toString();
    }

    // ---- JSON shapes shared by several endpoints

    private Map<String, Object> eventJson(Map<String, String> event, Map<String, String> me) {
        Map<String, Object> json = pick(event, "id#", "name", "city", "address", "place", "icon", "isPrivate#");
        json.put("startDate", DAY.format(started.toLocalDate().plusDays(i(event, "firstDay"))));
        json.put("endDate", DAY.format(started.toLocalDate().plusDays(i(event, "lastDay"))));
        json.put("isMyEvent", one("members", "userId", v(me, "id"), "eventId", event.get("id")) == null ? 0 : 1);
        return json;
    }

    /** A partner row, or a group's header row (isGroup 1, the group's own id and name). */
    private static Map<String, Object> partnerJson(Map<String, String> row, Map<String, String> group, int isGroup) {
        Map<String, Object> json = pick(row, "id#", "name", "logo", "phone", "email", "www", "desc");
        json.put("groupName", group.get("name"));
        json.put("isGroup", isGroup);
        return json;
    }

    /** The average rating as text with at most one decimal, "0" when nobody rated. */
    private String rating(String speechId) {
        List<Map<String, String>> rates = rows("ratings", "speechId", speechId);
        double sum = 0;
        for (Map<String, String> r : rates) sum += i(r, "rate");
        String text = String.format(Locale.US, "%.1f", rates.isEmpty() ? 0 : sum / rates.size());
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }

    // ---- users and sessions

    private Map<String, String> newUser(String email, String pass, String name) {
        return defaults(add("users", "id", nextId("users"), "email", email, "pass", pass, "name", name));
    }

    private static Map<String, String> defaults(Map<String, String> user) {
        for (String flag : FLAGS) user.putIfAbsent(flag, "1");
        return user;
    }

    private Map<String, Object> login(Map<String, String> user) {
        String session = token() + token();
        add("sessions", "id", session, "userId", user.get("id"));
        return obj("id", i(user, "id"), "sessionId", session, "email", user.get("email"));
    }

    private void join(Map<String, String> user, String eventId) {
        if (one("members", "userId", user.get("id"), "eventId", eventId) == null) add("members", "userId", user.get("id"), "eventId", eventId);
    }

    private Map<String, String> user(Map<String, String> p, String key) {
        Map<String, String> user = one("users", "email", v(p, key).trim().toLowerCase());
        if (user == null) throw new Fail(4, "Пользователь с таким e-mail не найден.");
        return user;
    }

    private static Map<String, String> need(Map<String, String> me) {
        if (me == null) throw new Fail(1, "Войдите в приложение: сессия не найдена.");
        return me;
    }

    private String token() {
        return String.format("%016x", random.nextLong());
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- the store: tables of rows, matched by key/value pairs

    private List<Map<String, String>> rows(String table, String... match) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> row : db.computeIfAbsent(table, t -> new ArrayList<>())) if (matches(row, match)) found.add(row);
        return found;
    }

    private Map<String, String> one(String table, String... match) {
        List<Map<String, String>> found = rows(table, match);
        return found.isEmpty() ? null : found.get(0);
    }

    private Map<String, String> find(String table, String id) {
        Map<String, String> row = one(table, "id", id);
        if (row == null) throw new Fail(8, "Запись не найдена (" + table + " " + id + ").");
        return row;
    }

    private Map<String, String> add(String table, String... values) {
        Map<String, String> row = new HashMap<>();
        for (int k = 0; k < values.length; k += 2) row.put(values[k], values[k + 1]);
        db.computeIfAbsent(table, t -> new ArrayList<>()).add(row);
        return row;
    }

    private void del(String table, String... match) {
        db.computeIfAbsent(table, t -> new ArrayList<>()).removeIf(row -> matches(row, match));
    }

    private String nextId(String table) {
        int max = 0;
        for (Map<String, String> row : rows(table)) max = Math.max(max, i(row, "id"));
        return String.valueOf(max + 1);
    }

    private static boolean matches(Map<String, String> row, String... match) {
        for (int k = 0; k < match.length; k += 2) if (!v(row, match[k]).equals(match[k + 1])) return false;
        return true;
    }

    /** A speech time: "HH:mm" on the given day, or "+n"/"-n" minutes from the server's start. */
    private String at(String day, String time) {
        return time.matches("[+-]\\d+") ? TIME.format(started.plusMinutes(Integer.parseInt(time))) : day + time;
    }

    private static String v(Map<String, String> row, String key) {
        String value = row == null ? null : row.get(key);
        return value == null ? "" : value;
    }

    private static int i(Map<String, String> row, String key) {
        try {
            return Integer.parseInt(v(row, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A required integer parameter, in its plain decimal form. */
    private static String id(Map<String, String> p, String key) {
        try {
            return String.valueOf(Integer.parseInt(v(p, key).trim()));
        } catch (NumberFormatException e) {
            throw new Fail(2, "Параметр " + key + " не указан или не число.");
        }
    }

    /** The given columns of a row; a name ending in # is sent as a number. */
    private static Map<String, Object> pick(Map<String, String> row, String... keys) {
        Map<String, Object> json = new LinkedHashMap<>();
        for (String key : keys) {
            if (key.endsWith("#")) json.put(key.substring(0, key.length() - 1), i(row, key.substring(0, key.length() - 1)));
            else json.put(key, v(row, key));
        }
        return json;
    }

    private static List<Object> picks(List<Map<String, String>> rows, String... keys) {
        List<Object> list = new ArrayList<>();
        for (Map<String, String> row : rows) list.add(pick(row, keys));
        return list;
    }

    private static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> json = new LinkedHashMap<>();
        for (int k = 0; k < pairs.length; k += 2) json.put((String) pairs[k], pairs[k + 1]);
        return json;
    }

    private static Map<String, Object> ok(Object... pairs) {
        Map<String, Object> json = obj("error", "0");
        json.putAll(obj(pairs));
        return json;
    }

    private static Map<String, Object> data(Object... pairs) {
        return ok("data", obj(pairs));
    }

    // ---- HTTP

    /** Form fields of a urlencoded body, or of a multipart one (its file parts go to files). */
    private static Map<String, String> params(HttpExchange ex, Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        Matcher boundary = Pattern.compile("multipart/form-data;.*boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (!boundary.find()) return form(new String(body.toByteArray(), UTF_8));
        Map<String, String> p = new HashMap<>();
        for (String part : new String(body.toByteArray(), ISO_8859_1).split(Pattern.quote("--" + boundary.group(1)))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(end < 0 ? "" : part.substring(0, end));
            if (!name.find()) continue;
            byte[] content = part.substring(end + 4, Math.max(end + 4, part.length() - 2)).getBytes(ISO_8859_1);
            if (part.substring(0, end).contains("filename=")) files.put(name.group(1), content);
            else p.put(name.group(1), new String(content, UTF_8));
        }
        return p;
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> p = new HashMap<>();
        if (text != null) for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return p;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
