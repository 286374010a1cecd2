package app.tauri.plugin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.function.BiConsumer;

/**
 * Stand-in for Tauri's Android runtime class Invoke, which no registry here serves: one call's
 * JSON arguments, read through Jackson, and where its answer goes (the resolved object, or null
 * and the rejection message).
 */
public class Invoke {
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final String args;
    private final BiConsumer<JSObject, String> answer;

    public Invoke(String args, BiConsumer<JSObject, String> answer) {
        this.args = args;
        this.answer = answer;
    }

    public <T> T parseArgs(Class<T> type) {
        try {
            return MAPPER.readValue(args, type);
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid arguments for " + type.getSimpleName(), e);
        }
    }

    public void resolve(JSObject data) {
        answer.accept(data, null);
    }

    public void reject(String message) {
        answer.accept(null, message);
    }
}
