package json;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;

/** Converts instances of type T into equivalent {@link JsonElement} instances. */
public interface JsonSerializer<T> {
    /**
     * Receives the source object, its declared type, and the context passed through serialization.
     */
    JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
