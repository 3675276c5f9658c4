/*
 * A Gson adapter that turns the JSON string for an animation curve into an InterpolatorType
 * through InterpolatorType.findByName. Data's "curve" field has this type, so it goes through this
 * adapter when the adapter is registered with Gson.
 */
package com.velsano.cloud.system.server.parser.obj.animation.request;

import com.velsano.cloud.system.server.parser.obj.animation.request.animation.InterpolatorType;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class InterpolatorTypeDeserializer implements JsonDeserializer<InterpolatorType> {
    @Override
    public InterpolatorType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        return InterpolatorType.findByName(json.getAsString());
    }
}
