package com.talridex.usbaudioplayershared;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Serialize a mutation, which will be represented as an envelope with a key for the attribute
 * that the mutation should be applied to
 */
public class MutationSerializer implements JsonSerializer<Mutation> {

    /**
     * The inner value goes through this separate static Gson, not through the context passed to
     * serialize.
     */
    private static final Gson gson = new Gson();

    /**
     * The type and context arguments are not used.
     */
    @Override
    public JsonElement serialize(Mutation src, Type type, JsonSerializationContext context) {
        String jsonField = src.getSerializedAttributeName();
        JsonObject result = new JsonObject();
        Object mutation = src.getMutation();
        result.add(jsonField, gson.toJsonTree(mutation));
        return result;
    }
}
