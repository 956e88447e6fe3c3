package com.dortevo.googlecommon.common.converters.jsonpath;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.spi.json.GsonJsonProvider;
import com.jayway.jsonpath.spi.mapper.GsonMappingProvider;

import java.lang.reflect.Field;

/**
 * Fills the {@link JsonPath} fields of a model from a JSON element (Jayway JsonPath over Gson).
 */
public final class JsonPathConverter {
    private static final Gson sGson = new Gson();
    private static final Configuration sConfig = Configuration.builder()
            .jsonProvider(new GsonJsonProvider(sGson))
            .mappingProvider(new GsonMappingProvider(sGson))
            .options(Option.SUPPRESS_EXCEPTIONS)
            .build();

    private JsonPathConverter() {
    }

    public static <T> T convert(JsonElement json, Class<T> type) {
        if (json == null || json.isJsonNull()) {
            return null;
        }

        try {
            T result = type.getDeclaredConstructor().newInstance();
            DocumentContext document = com.jayway.jsonpath.JsonPath.using(sConfig).parse(json);
            for (Class<?> current = type; current != null; current = current.getSuperclass()) {
                for (Field field : current.getDeclaredFields()) {
                    JsonPath paths = field.getAnnotation(JsonPath.class);
                    if (paths != null) {
                        fill(result, field, document, paths.value());
                    }
                }
            }
            return result;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void fill(Object target, Field field, DocumentContext document, String[] paths) throws IllegalAccessException {
        for (String path : paths) {
            Object value = document.read(path);
            if (value != null && !(value instanceof JsonNull)) {
                field.setAccessible(true);
                field.set(target, sGson.fromJson(sGson.toJsonTree(value), field.getGenericType()));
                return;
            }
        }
    }
}
