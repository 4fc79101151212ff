/*
 * Retrofit converter that reads an HTTP response body as JSON into T through the given
 * TypeAdapter, using a JsonReader configured by gson.
 */
package com.talridex.usbaudioplayershared;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

import okhttp3.ResponseBody;

/**
 * Gson response converter
 */
final class GsonResponseConverter<T> implements retrofit2.Converter<ResponseBody, T> {
    private final Gson gson;
    private final TypeAdapter<T> typeAdapter;

    GsonResponseConverter(Gson gson, TypeAdapter<T> typeAdapter) {
        this.gson = gson;
        this.typeAdapter = typeAdapter;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        JsonReader jsonReader = gson.newJsonReader(value.charStream());
        try {
            return typeAdapter.read(jsonReader);
        } finally {
            // The body is closed whether reading succeeds or throws, which releases the underlying
            // connection.
            value.close();
        }
    }
}
