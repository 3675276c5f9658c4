/*
 * A Gson adapter that reads a JSON string and maps it to a SourceType through
 * SourceType.findByName, so source-type fields can be parsed from their names.
 */
package com.velsano.cloud.system.server.parser.obj.animation.request;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class SourceTypeDeserializer implements JsonDeserializer<SourceType> {
    @Override
    public SourceType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        return SourceType.findByName(json.getAsString());
    }
}
