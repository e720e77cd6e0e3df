package com.parse;

import android.content.Context;

/**
 * Parse keeps its set-up in static fields, which outlive one test's Application; this clears it,
 * or points Parse at another server, through the library's own package-private destroy().
 */
public final class ParseReset {

    public static void destroy() {
        try {
            // Its command cache can't be destroyed under Robolectric, where it has no connectivity
            // notifier; the app never uses it. Parse makes it on a background thread after
            // initialize, under this lock, so the lock is held until Parse is destroyed.
            java.lang.reflect.Field mutex = Parse.class.getDeclaredField("MUTEX");
            mutex.setAccessible(true);
            synchronized (mutex.get(null)) {
                Parse.eventuallyQueue = null;
                Parse.destroy();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void initialize(Context context, String server) {
        destroy();
        // Parse retries a failed request four times from a delay of a second, doubling it each
        // time; a test of an unreachable server need not wait that long.
        ParseRequest.setDefaultInitialRetryDelay(20);
        Parse.initialize(new Parse.Configuration.Builder(context)
                .applicationId(context.getString(pro.mivivel.scarletsails.R.string.parse_application_id))
                .clientKey(context.getString(pro.mivivel.scarletsails.R.string.parse_client_key))
                .server(server)
                .build());
    }
}
