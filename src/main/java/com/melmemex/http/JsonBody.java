/*
 * An OkHttp request body that sends a fixed JSON string as UTF-8 with a JSON content type. The
 * nested Builder assembles a Gson JsonObject key by key, or by merging another builder, and
 * serializes it once into the body's string.
 */
package com.melmemex.http;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;

public class JsonBody extends RequestBody {


    public static final MediaType CONTENT_TYPE = MediaType.parse("application/json; charset=utf-8");

    private String json;


    public JsonBody(String json) {
        this.json = json;
    }

    @Override
    public MediaType contentType() {
        return CONTENT_TYPE;
    }

    @Override
    public long contentLength() throws IOException {
        // Counting encodes the whole string into a scratch buffer, so the length is in UTF-8
        // bytes, not chars: "{\"a\":\"é\"}" is 9 chars but 10 bytes.
        return writeOrCountBytes(null, true);
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        writeOrCountBytes(sink, false);
    }

    public String getJson() {
        return json;
    }

    /**
     * In count mode, sink is unused and may be null; in write mode, the bytes go straight into
     * sink's buffer and the return value is always 0.
     */
    private long writeOrCountBytes(BufferedSink sink, boolean countBytes) {

        long byteCount = 0L;

        Buffer buffer;
        if (countBytes) {
            buffer = new Buffer();
        } else {
            buffer = sink.buffer();
        }

        buffer.writeUtf8(json);

        if (countBytes) {
            byteCount = buffer.size();
            // The scratch buffer is cleared so the counted bytes are released; nothing from it
            // reaches the request.
            buffer.clear();
        }

        return byteCount;
    }


    public static class Builder {

        /**
         * Each add writes into this one object, so a repeated key replaces the earlier value
         * rather than adding a second member.
         */
        private JsonObject jsonObject;

        public Builder() {
            jsonObject = new JsonObject();
        }


        public Builder add(String key, String value) {
            jsonObject.addProperty(key, value);
            return this;
        }

        public Builder add(String key, Number value) {
            jsonObject.addProperty(key, value);
            return this;
        }

        public Builder add(String key, boolean value) {
            jsonObject.addProperty(key, value);
            return this;
        }

        /**
         * Copies every member of the other builder into this one; keys already present here take
         * the other builder's values.
         */
        public Builder add(Builder builder) {
            Set<Map.Entry<String, JsonElement>> entrySet = builder.jsonObject.entrySet();
            for (Map.Entry<String, JsonElement> entry : entrySet) {
                jsonObject.add(entry.getKey(), entry.getValue());
            }
            return this;
        }


        public JsonBody build() {
            return new JsonBody(jsonObject.toString());
        }

        /**
         * Merges the other builder into this one before serializing, so this builder keeps the
         * merged members after the call.
         */
        public JsonBody build(Builder builder) {
            Set<Map.Entry<String, JsonElement>> entrySet = builder.jsonObject.entrySet();
            for (Map.Entry<String, JsonElement> entry : entrySet) {
                jsonObject.add(entry.getKey(), entry.getValue());
            }
            return new JsonBody(jsonObject.toString());
        }
    }


}
