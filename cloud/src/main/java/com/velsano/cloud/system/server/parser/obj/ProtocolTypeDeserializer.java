/*
 * A Gson adapter that reads a JSON string and maps it to a ProtocolType through
 * ProtocolType.findByName, so protocol fields can be parsed from their names.
 */
package com.velsano.cloud.system.server.parser.obj;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ProtocolTypeDeserializer implements JsonDeserializer<ProtocolType> {
    @Override
    public ProtocolType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        return ProtocolType.findByName(json.getAsString());
    }
}
