/*
 * Supplies a Gson that turns JSON date strings into Date objects through
 * DateUtils.parseDateFromJson. One instance is built lazily for each thread and reused on later
 * calls from that thread.
 */
package com.zalvirex.app.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

public class GsonParser {
    /**
     * Each thread gets its own Gson here, so no two threads ever share an instance made by this
     * class.
     */
    private static final ThreadLocal<Gson> gsons = new ThreadLocal<>();

    public static Gson getInstance() {
        if (gsons.get() == null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                @Override
                public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                        throws JsonParseException {
                    Date d = null;
                    // A JSON null gives a null Date without any parse attempt.
                    if ((json != null) && (!json.getAsJsonPrimitive().isJsonNull())) {
                        String dateInString = json.getAsJsonPrimitive().getAsString();
                        // An empty string, or text that does not fit the date pattern, comes back
                        // as null rather than throwing.
                        d = DateUtils.parseDateFromJson(dateInString);
                    }
                    return d;
                }
            });
            gsons.set(gsonBuilder.create());
        }

        return gsons.get();
    }
}
