/*
 * A Gson adapter that reads a JSON string and turns it into a ComponentType through
 * ComponentType.findByName, so component fields can be parsed from their names.
 */
package com.velsano.cloud.system.server.parser.obj;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ComponentTypeDeserializer implements JsonDeserializer<ComponentType> {

    @Override
    public ComponentType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        return ComponentType.findByName(json.getAsString());
    }
}
