// STAND-IN. This file stands in for the outside servers that AudioManager talks to, which cannot be
// had here: the AI provider APIs called by AIEditingService (Ollama /api/generate, OpenAI-style chat
// completions, Anthropic /v1/complete, HuggingFace inference /models/...), a LibreTranslate-style
// translation server (handing the text to Debian's apertium, apertium-en-es), the cloud sync API
// called by CloudSyncManager, the update feed and its installer download, the enterprise licence
// server (always refuses), an OpenID Connect sign-in provider and the alignment model download.
// It is not part of the program. Run: java stubs/StubServer.java [port]   (default 11434, 0 = any)
// Binds 127.0.0.1 only and prints "StubServer listening on http://127.0.0.1:PORT" once ready.
// AI answers are computed from the transcript inside each prompt; nothing is canned.

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class StubServer {
    static String base;
    static final SecureRandom RND = new SecureRandom();
    static final long MODEL_SIZE = 360_000_000L;
    static final Map<String, String> SYNC = new ConcurrentHashMap<>();        // userId + token -> body
    static final Map<String, String[]> CODES = new ConcurrentHashMap<>();     // code -> client, redirect, nonce
    static final Map<String, String> TOKENS = new ConcurrentHashMap<>();      // access token -> client

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 11434;
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(32));
        server.start();
        System.out.println("StubServer listening on " + base);
        System.out.flush();
    }

    // ---------------------------------------------------------------- routing

    static void handle(HttpExchange ex) {
        String m = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        System.err.println("StubServer: " + m + " " + ex.getRequestURI());
        try {
            boolean post = m.equals("POST"), get = m.equals("GET");
            if (post && path.equals("/api/generate")) {
                Map<?, ?> b = (Map<?, ?>) Json.parse(body(ex));
                send(ex, 200, js(map("model", b.get("model"), "response", answer(str(b.get("prompt"))), "done", true)));
            } else if (post && (path.equals("/v1/chat/completions") || path.equals("/openai/v1/chat/completions"))) {
                Map<?, ?> b = (Map<?, ?>) Json.parse(body(ex));
                String prompt = "";
                for (Object o : (List<?>) b.get("messages")) {
                    Map<?, ?> msg = (Map<?, ?>) o;
                    if ("user".equals(msg.get("role"))) prompt = str(msg.get("content"));
                }
                Map<String, Object> message = map("role", "assistant", "content", answer(prompt));
                send(ex, 200, js(map("object", "chat.completion", "model", b.get("model"),
                    "choices", List.of(map("index", 0, "message", message, "finish_reason", "stop")))));
            } else if (post && path.equals("/v1/complete")) {
                Map<?, ?> b = (Map<?, ?>) Json.parse(body(ex));
                String p = str(b.get("prompt"));
                if (p.startsWith("\n\nHuman: ")) p = p.substring(9);
                if (p.endsWith("\n\nAssistant:")) p = p.substring(0, p.length() - 12);
                send(ex, 200, js(map("completion", answer(p), "stop_reason", "stop_sequence")));
            } else if (post && path.startsWith("/models/")) {
                Map<?, ?> b = (Map<?, ?>) Json.parse(body(ex));
                send(ex, 200, js(List.of(map("generated_text", answer(str(b.get("inputs")))))));
            } else if (post && path.equals("/translate")) {
                translate(ex);
            } else if (path.endsWith("/api/sync/sync")) {
                sync(ex, post);
            } else if (get && path.equals("/update/feed.json")) {
                String v = version();
                send(ex, 200, js(map("version", v, "releaseDate", "2026-12-01",
                    "sizeBytes", installer(v).length, "isCritical", false,
                    "releaseNotes", "Version " + v + " offered by the local stand-in update feed.",
                    "downloadUrl", base + "/update/installer.sh")));
            } else if (get && path.equals("/update/installer.sh")) {
                ex.getResponseHeaders().set("Content-Type", "text/x-shellscript");
                byte[] b = installer(version());
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
            } else if (post && (path.equals("/license/validate") || path.equals("/license/activate")
                    || path.equals("/license/deactivate"))) {
                body(ex);
                send(ex, 403, js(map("valid", false, "success", false, "status", "INVALID",
                    "message", "License key not recognized by the license server")));
            } else if (path.startsWith("/oidc/")) {
                oidc(ex, path.substring(5));
            } else if (path.equals("/alignment/model.pth") && (get || m.equals("HEAD"))) {
                model(ex, !get);
            } else {
                send(ex, 404, js(map("error", "no such route: " + m + " " + path)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (ex.getResponseCode() == -1) {
                try { send(ex, 500, js(map("error", String.valueOf(e)))); } catch (IOException ignored) { }
            }
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- translation (apertium)

    static void translate(HttpExchange ex) throws Exception {
        String raw = body(ex);
        Map<String, String> p = new HashMap<>();
        if (raw.trim().startsWith("{")) {
            ((Map<?, ?>) Json.parse(raw)).forEach((k, v) -> p.put(String.valueOf(k), v == null ? null : str(v)));
        } else {
            p.putAll(form(raw));
        }
        String q = p.getOrDefault("q", ""), src = p.getOrDefault("source", "auto"), tgt = p.get("target");
        if ("auto".equals(src)) src = "en".equals(tgt) ? "es" : "es".equals(tgt) ? "en" : src;
        String mode = ("en".equals(src) && "es".equals(tgt)) ? "eng-spa"
                    : ("es".equals(src) && "en".equals(tgt)) ? "spa-eng" : null;
        if (mode == null) {
            send(ex, 400, js(map("error", "Language pair " + src + "-" + tgt + " is not supported (en-es, es-en only)")));
            return;
        }
        Process proc = new ProcessBuilder("apertium", "-u", mode)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        CompletableFuture<Void> writer = CompletableFuture.runAsync(() -> {
            try (OutputStream os = proc.getOutputStream()) {
                os.write(q.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
        String out = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        writer.get(60, TimeUnit.SECONDS);
        if (!proc.waitFor(60, TimeUnit.SECONDS) || proc.exitValue() != 0) {
            proc.destroy();
            send(ex, 500, js(map("error", "apertium " + mode + " failed")));
            return;
        }
        if (!q.endsWith("\n")) out = out.replaceAll("\\n+$", "");
        send(ex, 200, js(map("translatedText", out)));
    }

    // ---------------------------------------------------------------- cloud sync

    static void sync(HttpExchange ex, boolean post) throws IOException {
        String token = bearer(ex);
        String raw = post ? body(ex) : "";
        if (token == null) {
            send(ex, 401, js(map("error", "missing bearer token")));
            return;
        }
        String userId = form(ex.getRequestURI().getRawQuery()).get("userId");
        if (post) {
            try {
                Object id = ((Map<?, ?>) Json.parse(raw)).get("userId");
                if (id != null) userId = str(id);
            } catch (Exception e) {
                send(ex, 400, js(map("error", "body is not a JSON object")));
                return;
            }
            SYNC.put((userId == null ? "" : userId) + "\u0000" + token, raw);   // encrypted bodies carry no userId
            send(ex, 200, js(map("status", "ok", "userId", userId, "storedBytes",
                raw.getBytes(StandardCharsets.UTF_8).length, "serverTime", System.currentTimeMillis())));
        } else if (ex.getRequestMethod().equals("GET")) {
            String stored = SYNC.getOrDefault(userId + "\u0000" + token, SYNC.get("\u0000" + token));
            if (stored == null) send(ex, 404, js(map("error", "no sync data for user " + userId)));
            else send(ex, 200, stored);
        } else {
            send(ex, 405, js(map("error", "method not allowed")));
        }
    }

    // ---------------------------------------------------------------- update feed

    static String version() {
        String v = System.getenv("STUB_UPDATE_VERSION");
        return v == null || v.isBlank() ? "4.1.0" : v.trim();
    }

    static byte[] installer(String v) {
        return ("#!/bin/sh\n"
            + "# STAND-IN installer served by stubs/StubServer.java in place of a real update installer.\n"
            + "# It installs nothing; it only leaves a mark that it ran.\n"
            + "set -e\n"
            + "dir=\"$HOME/.audiomanager/updates\"\n"
            + "mkdir -p \"$dir\"\n"
            + "date > \"$dir/installed-" + v + ".txt\"\n"
            + "echo \"stand-in installer " + v + " ran: $dir/installed-" + v + ".txt\"\n")
            .getBytes(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- OpenID Connect

    static void oidc(HttpExchange ex, String sub) throws IOException {
        String iss = base + "/oidc";
        switch (sub) {
            case "/.well-known/openid-configuration" -> send(ex, 200, js(map("issuer", iss,
                "authorization_endpoint", iss + "/authorize", "token_endpoint", iss + "/token",
                "userinfo_endpoint", iss + "/userinfo", "response_types_supported", List.of("code"),
                "subject_types_supported", List.of("public"),
                "id_token_signing_alg_values_supported", List.of("none"))));
            case "/authorize" -> {
                Map<String, String> q = form(ex.getRequestURI().getRawQuery());
                String redirect = q.get("redirect_uri");
                if (redirect == null || !"code".equals(q.get("response_type"))) {
                    send(ex, 400, js(map("error", "invalid_request",
                        "error_description", "response_type=code and redirect_uri are required")));
                    return;
                }
                String code = random();
                CODES.put(code, new String[] {q.getOrDefault("client_id", ""), redirect, q.get("nonce")});
                String loc = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + enc(code)
                    + (q.get("state") != null ? "&state=" + enc(q.get("state")) : "");
                ex.getResponseHeaders().set("Location", loc);
                ex.sendResponseHeaders(302, -1);
            }
            case "/token" -> {
                Map<String, String> f = form(body(ex));
                if (!"authorization_code".equals(f.get("grant_type"))) {
                    send(ex, 400, js(map("error", "unsupported_grant_type")));
                    return;
                }
                String[] c = f.get("code") == null ? null : CODES.remove(f.get("code"));
                if (c == null || (f.get("redirect_uri") != null && !f.get("redirect_uri").equals(c[1]))) {
                    send(ex, 400, js(map("error", "invalid_grant")));
                    return;
                }
                String client = f.getOrDefault("client_id", c[0]);
                String access = random();
                TOKENS.put(access, client);
                long now = System.currentTimeMillis() / 1000;
                Map<String, Object> claims = map("iss", iss, "sub", "stub-user-1", "aud", client,
                    "iat", now, "exp", now + 3600, "email", "user@example.com", "name", "Stub User",
                    "preferred_username", "stubuser");
                if (c[2] != null) claims.put("nonce", c[2]);
                Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
                String idToken = b64.encodeToString(js(map("alg", "none", "typ", "JWT")).getBytes(StandardCharsets.UTF_8))
                    + "." + b64.encodeToString(js(claims).getBytes(StandardCharsets.UTF_8)) + ".";
                ex.getResponseHeaders().set("Cache-Control", "no-store");
                send(ex, 200, js(map("access_token", access, "token_type", "Bearer", "expires_in", 3600,
                    "id_token", idToken, "refresh_token", random())));
            }
            case "/userinfo" -> {
                String t = bearer(ex);
                if (t == null || !TOKENS.containsKey(t)) {
                    ex.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
                    send(ex, 401, js(map("error", "invalid_token")));
                    return;
                }
                send(ex, 200, js(map("sub", "stub-user-1", "email", "user@example.com", "name", "Stub User",
                    "preferred_username", "stubuser", "groups", List.of("users"))));
            }
            default -> send(ex, 404, js(map("error", "no such OIDC endpoint: " + sub)));
        }
    }

    // ---------------------------------------------------------------- alignment model download

    static void model(HttpExchange ex, boolean head) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", "application/octet-stream");
        h.set("Accept-Ranges", "bytes");
        long start = 0, end = MODEL_SIZE - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null) {
            Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
            if (m.matches()) {
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
                if (start >= MODEL_SIZE || start > end) {
                    h.set("Content-Range", "bytes */" + MODEL_SIZE);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                code = 206;
                h.set("Content-Range", "bytes " + start + "-" + end + "/" + MODEL_SIZE);
            }
        }
        long len = end - start + 1;
        if (head) {
            h.set("Content-Length", String.valueOf(len));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, len);
        byte[] block = new byte[64 * 1024];
        try (OutputStream os = ex.getResponseBody()) {
            for (long left = len; left > 0; left -= block.length) {
                os.write(block, 0, (int) Math.min(block.length, left));
            }
        }
    }

    // ---------------------------------------------------------------- AI answers from the prompt

    static final Pattern TRANSCRIPT = Pattern.compile("(?m)^(?:Transcript[^\\n:]*|Text):\\n");
    static final Pattern WORD = Pattern.compile("\\p{L}[\\p{L}']*");
    static final Set<String> STOP = set("a an the and or but if so of to in on at by for with from as is are was "
        + "were be been being it its this that these those there here i you he she we they me him her us them my "
        + "your his our their what which who whom when where why how all any both each few more most other some "
        + "such no not only own same than too very can will just should now do does did have has had having would "
        + "could about into over after before again then once also well yeah okay like really going know think "
        + "want get got make need must shall may might one two let lets thing things right because "
        + "dont don't i'm it's that's we're you're they're im");
    static final Set<String> POSITIVE = set("good great excellent happy love wonderful amazing glad thanks thank "
        + "nice best awesome pleased success successful agree positive fantastic enjoy enjoyed perfect better "
        + "helpful excited benefit improve improved easy");
    static final Set<String> NEGATIVE = set("bad terrible awful sad hate problem problems issue issues wrong worse "
        + "worst fail failed failure angry unfortunately disappointed poor negative difficult concern concerned "
        + "broken delay delayed risk worried hard crash bug bugs");

    static Set<String> set(String words) {
        return new HashSet<>(Arrays.asList(words.split(" ")));
    }

    /** Works out what the prompt asks for and answers it from the transcript the prompt carries. */
    static String answer(String prompt) {
        String p = prompt.replace("\r\n", "\n");
        Matcher tm = TRANSCRIPT.matcher(p);
        if (!tm.find()) {
            Matcher reply = Pattern.compile("Reply with '([^']+)'").matcher(p);
            return reply.find() ? reply.group(1) : tidy(p);
        }
        String h = p.substring(0, tm.start()).toLowerCase(Locale.ROOT);
        int end = p.lastIndexOf("\n\n");
        String text = (end > tm.end() ? p.substring(tm.end(), end) : p.substring(tm.end())).trim();
        String out;
        if (h.contains("summar")) {
            Matcher n = Pattern.compile("in (\\d+) words").matcher(h);
            out = summary(text, n.find() ? Integer.parseInt(n.group(1)) : 50);
        } else if (h.contains("action item")) out = actionItems(text);
        else if (h.contains("speaker label")) out = speakers(p.substring(0, tm.start()), text);
        else if (h.contains("sentiment")) out = sentiment(text);
        else if (h.contains("topics")) out = topics(text);
        else if (h.contains("questions")) out = questions(text);
        else if (h.contains("key phrases")) out = keyPhrases(text);
        else if (h.contains("compress") || h.contains("condense")) {
            out = tidy(text.replaceAll("(?i)\\b(basically|actually|really|very|just|you know|i mean|kind of|sort of)\\b,?\\s*", ""));
        } else out = tidy(text);
        return out.isBlank() ? tidy(text) : out;
    }

    static List<String> sentences(String t) {
        List<String> out = new ArrayList<>();
        for (String s : t.trim().split("(?<=[.!?])\\s+|\\s*\\n+\\s*")) if (!s.isBlank()) out.add(s.trim());
        return out;
    }

    static String tidySentence(String s) {
        s = s.replaceAll("(?i)\\b(u+m+|u+h+|erm|hmm+)\\b,?\\s*", "");
        s = s.replaceAll("(?i)\\b(\\p{L}+)(\\s+\\1\\b)+", "$1");
        s = s.replaceAll("\\s+([,.;:!?])", "$1").replaceAll("\\s+", " ").trim();
        s = s.replaceAll("\\bi\\b", "I");
        if (s.isEmpty() || s.matches("[,.;:!?]+")) return "";
        s = s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
        return s.matches("(?s).*[.!?]$") ? s : s.replaceAll("[,;:]+$", "") + ".";
    }

    static String tidy(String t) {
        return sentences(t).stream().map(StubServer::tidySentence).filter(s -> !s.isEmpty())
            .collect(Collectors.joining(" "));
    }

    static List<String> words(String t) {
        List<String> out = new ArrayList<>();
        Matcher m = WORD.matcher(t.toLowerCase(Locale.ROOT));
        while (m.find()) out.add(m.group().replaceAll("'s$", ""));
        return out;
    }

    static boolean content(String w) {
        return w.length() >= 4 && !STOP.contains(w);
    }

    /** Counts in first-seen order, sorted by count (stable, so ties keep text order). */
    static List<Map.Entry<String, Integer>> ranked(Map<String, Integer> counts, int n) {
        List<Map.Entry<String, Integer>> l = new ArrayList<>(counts.entrySet());
        l.sort((a, b) -> b.getValue() - a.getValue());
        return l.subList(0, Math.min(n, l.size()));
    }

    static String score(double d) {
        return String.format(Locale.ROOT, "%.2f", d);
    }

    static String cap(String w) {
        return w.isEmpty() ? w : w.substring(0, 1).toUpperCase(Locale.ROOT) + w.substring(1);
    }

    static String summary(String text, int maxWords) {
        StringBuilder sb = new StringBuilder();
        int used = 0;
        for (String s : sentences(text)) {
            String t = tidySentence(s);
            int n = t.split("\\s+").length;
            if (used > 0 && used + n > maxWords) break;
            if (used == 0 && n > maxWords) {
                t = String.join(" ", Arrays.copyOf(t.split("\\s+"), maxWords)).replaceAll("[,.;:!?]+$", "") + "...";
            }
            sb.append(sb.length() > 0 ? " " : "").append(t);
            used += n;
        }
        return sb.toString();
    }

    static String actionItems(String text) {
        Pattern modal = Pattern.compile("(?i)(?:(\\p{L}[\\p{L}']*)\\s+)?\\b(will|should|must|needs?|has to|have to)\\b");
        Pattern deadline = Pattern.compile("(?i)\\b((?:by|before|until|next)\\s+\\p{L}+|tomorrow|tonight|today"
            + "|monday|tuesday|wednesday|thursday|friday|saturday|sunday)\\b");
        StringBuilder sb = new StringBuilder();
        for (String s : sentences(text)) {
            Matcher m = modal.matcher(s);
            if (!m.find() || s.endsWith("?")) continue;
            String line = "TASK: " + tidySentence(s).replaceAll("[.!]$", "");
            String who = m.group(1);
            if (who != null && !Set.of("it", "this", "that", "there", "what", "which").contains(who.toLowerCase(Locale.ROOT))) {
                line += " | WHO: " + cap(who);
            }
            Matcher d = deadline.matcher(s);
            if (d.find()) line += " | BY: " + d.group(1);
            sb.append(line).append('\n');
        }
        return sb.length() > 0 ? sb.toString().trim() : "No action items were found in the transcript.";
    }

    static String speakers(String header, String text) {
        Matcher cur = Pattern.compile("Current speakers: ([^\\n]*)").matcher(header);
        TreeSet<String> ids = new TreeSet<>();
        Matcher id = Pattern.compile("SPEAKER_\\d+").matcher(cur.find() ? cur.group(1) : text);
        while (id.find()) ids.add(id.group());
        Map<String, String> known = new HashMap<>();
        Matcher k = Pattern.compile("(?m)^- (\\S+) → (.+)$").matcher(header);
        while (k.find()) known.put(k.group(1).trim(), k.group(2).trim());
        Matcher r = Pattern.compile("role \\(e\\.g\\., ([^)]*)\\)").matcher(header);
        String[] roles = r.find() ? r.group(1).split(",\\s*") : new String[0];
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String s : ids) {
            String label = known.getOrDefault(s, "Speaker " + (i + 1));
            if (roles.length > 0) label += " (" + roles[Math.min(i, roles.length > 1 ? 1 : 0)].trim() + ")";
            sb.append(s).append(" -> ").append(label).append('\n');
            i++;
        }
        return sb.toString().trim();
    }

    static String topics(String text) {
        Map<String, Integer> c = new LinkedHashMap<>();
        for (String w : words(text)) if (content(w)) c.merge(w, 1, Integer::sum);
        List<Map.Entry<String, Integer>> top = ranked(c, 5);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : top) {
            sb.append("TOPIC: ").append(cap(e.getKey())).append(" | SCORE: ")
              .append(score((double) e.getValue() / top.get(0).getValue())).append('\n');
        }
        return sb.toString().trim();
    }

    static String keyPhrases(String text) {
        Map<String, Integer> c = new LinkedHashMap<>();
        for (String s : sentences(text)) {
            List<String> ws = words(s);
            for (int i = 0; i + 1 < ws.size(); i++) {
                if (content(ws.get(i)) && content(ws.get(i + 1))) c.merge(ws.get(i) + " " + ws.get(i + 1), 1, Integer::sum);
            }
        }
        c.values().removeIf(n -> n < 2);
        for (String w : words(text)) if (content(w)) c.merge(w, 1, Integer::sum);
        List<Map.Entry<String, Integer>> top = ranked(c, 8);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : top) {
            sb.append("PHRASE: ").append(e.getKey()).append(" | SCORE: ")
              .append(score((double) e.getValue() / top.get(0).getValue())).append(" | CATEGORY: General\n");
        }
        return sb.toString().trim();
    }

    static String sentiment(String text) {
        int pos = 0, neg = 0, n = 0;
        Set<String> indicators = new LinkedHashSet<>();
        for (String s : sentences(text)) {
            int p = 0, q = 0;
            for (String w : words(s)) {
                if (POSITIVE.contains(w)) { p++; indicators.add(w); }
                if (NEGATIVE.contains(w)) { q++; indicators.add(w); }
            }
            n++;
            if (p > q) pos++; else if (q > p) neg++;
        }
        n = Math.max(n, 1);
        int pp = Math.round(100f * pos / n), np = Math.round(100f * neg / n), up = Math.max(0, 100 - pp - np);
        String overall = pos > neg ? "Positive" : neg > pos ? "Negative" : pos > 0 ? "Mixed" : "Neutral";
        double conf = overall.equals("Positive") ? (double) pos / n : overall.equals("Negative") ? (double) neg / n
            : overall.equals("Mixed") ? (double) (pos + neg) / n : (double) (n - pos - neg) / n;
        String out = "OVERALL: " + overall + " | CONFIDENCE: " + score(conf) + "\n"
            + "POSITIVE: " + pp + "% | NEGATIVE: " + np + "% | NEUTRAL: " + up + "%";
        return indicators.isEmpty() ? out : out + "\nINDICATORS: " + String.join(", ", indicators);
    }

    static String questions(String text) {
        String q = sentences(text).stream().filter(s -> s.endsWith("?")).map(StubServer::tidySentence)
            .collect(Collectors.joining("\n"));
        return q.isEmpty() ? "No questions were found in the transcript." : q;
    }

    // ---------------------------------------------------------------- HTTP and JSON helpers

    static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }

    static String bearer(HttpExchange ex) {
        String a = ex.getRequestHeaders().getFirst("Authorization");
        if (a == null || !a.regionMatches(true, 0, "Bearer ", 0, 7) || a.substring(7).isBlank()) return null;
        return a.substring(7).trim();
    }

    static Map<String, String> form(String s) {
        Map<String, String> out = new HashMap<>();
        if (s == null || s.isEmpty()) return out;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            out.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String random() {
        byte[] b = new byte[24];
        RND.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String str(Object o) {
        if (o == null) return "";
        if (o instanceof Double d && d == Math.rint(d) && !d.isInfinite()) return String.valueOf(d.longValue());
        return String.valueOf(o);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String js(Object v) {
        if (v == null) return "null";
        if (v instanceof Number || v instanceof Boolean) return String.valueOf(v);
        if (v instanceof Map<?, ?> m) {
            return m.entrySet().stream().map(e -> js(String.valueOf(e.getKey())) + ":" + js(e.getValue()))
                .collect(Collectors.joining(",", "{", "}"));
        }
        if (v instanceof Collection<?> c) return c.stream().map(StubServer::js).collect(Collectors.joining(",", "[", "]"));
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : v.toString().toCharArray()) {
            switch (ch) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> {
                    if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                    else sb.append(ch);
                }
            }
        }
        return sb.append('"').toString();
    }

    /** Minimal JSON reader: objects become LinkedHashMap, arrays ArrayList, numbers Double. */
    static final class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) throw j.err("trailing characters");
            return v;
        }

        IllegalArgumentException err(String what) {
            return new IllegalArgumentException("bad JSON at " + i + ": " + what);
        }

        void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        void expect(char c) {
            ws();
            if (i >= s.length() || s.charAt(i) != c) throw err("expected '" + c + "'");
            i++;
        }

        Object value() {
            ws();
            if (i >= s.length()) throw err("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                do {
                    ws();
                    String k = string();
                    expect(':');
                    m.put(k, value());
                    ws();
                } while (i < s.length() && s.charAt(i) == ',' && ++i > 0);
                expect('}');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                do {
                    l.add(value());
                    ws();
                } while (i < s.length() && s.charAt(i) == ',' && ++i > 0);
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (String lit : new String[] {"true", "false", "null"}) {
                if (s.startsWith(lit, i)) {
                    i += lit.length();
                    return lit.equals("null") ? null : Boolean.valueOf(lit);
                }
            }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (st == i) throw err("unexpected '" + c + "'");
            return Double.parseDouble(s.substring(st, i));
        }

        String string() {
            if (i >= s.length() || s.charAt(i) != '"') throw err("expected string");
            StringBuilder sb = new StringBuilder();
            for (i++; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"') { i++; return sb.toString(); }
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(++i);
                switch (e) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'r' -> sb.append('\r');
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'u' -> { sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                    default -> sb.append(e);
                }
            }
            throw err("unterminated string");
        }
    }
}
