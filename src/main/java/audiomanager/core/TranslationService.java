package audiomanager.core;

import audiomanager.model.TranscriptionConfig;
import audiomanager.model.TranscriptionResult;
import audiomanager.model.TranscriptionSegment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translates transcripts through a LibreTranslate-style service ({@code POST /translate} with
 * q, source, target and api_key; the reply carries {@code translatedText}), at the endpoint and
 * with the key that the transcription settings carry.
 */
public class TranslationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(TranslationService.class);
    private static final Gson GSON = new Gson();

    private final String endpoint;
    private final String apiKey;
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /**
     * @param config the transcription settings holding the translation endpoint and key
     */
    public TranslationService(TranscriptionConfig config) {
        this.endpoint = config.getTranslationEndpoint();
        this.apiKey = config.getTranslationApiKey();
    }

    /**
     * Translates every segment and the whole text.
     *
     * @param result the transcript
     * @param targetLanguage the language to translate into
     * @return a new, translated transcript
     * @throws IOException when the service is not configured, cannot be reached or refuses
     * @throws InterruptedException when the thread is interrupted
     */
    public TranscriptionResult translateSegments(TranscriptionResult result, String targetLanguage)
            throws IOException, InterruptedException {
        if (endpoint == null || endpoint.isBlank()) {
            throw new IOException("Translation endpoint not configured");
        }
        String source = result.getLanguage() != null ? result.getLanguage() : "auto";
        List<TranscriptionSegment> segments = new ArrayList<>();
        for (TranscriptionSegment seg : result.getSegments()) {
            segments.add(new TranscriptionSegment(seg.getStart(), seg.getEnd(),
                    translate(seg.getText(), source, targetLanguage), seg.getConfidence(), seg.getSpeaker()));
        }
        String text = translate(result.getText(), source, targetLanguage);
        LOGGER.info("🌐 Translated {} segment(s) from {} to {}", segments.size(), source, targetLanguage);
        return new TranscriptionResult(text, targetLanguage, result.getDuration(), segments);
    }

    private String translate(String text, String source, String target) throws IOException, InterruptedException {
        if (text == null || text.isBlank()) {
            return text;
        }
        JsonObject body = new JsonObject();
        body.addProperty("q", text);
        body.addProperty("source", source);
        body.addProperty("target", target);
        if (apiKey != null && !apiKey.isBlank()) {
            body.addProperty("api_key", apiKey);
        }
        String url = endpoint.endsWith("/translate") ? endpoint : endpoint.replaceAll("/+$", "") + "/translate";
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IOException("Translation failed (HTTP " + response.statusCode() + "): " + response.body());
        }
        JsonObject reply = GSON.fromJson(response.body(), JsonObject.class);
        if (reply == null || !reply.has("translatedText")) {
            throw new IOException("Translation reply has no translatedText: " + response.body());
        }
        return reply.get("translatedText").getAsString();
    }
}
