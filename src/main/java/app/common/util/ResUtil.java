package app.common.util;

import android.content.Context;

/** Looks up the application's resources by name. */
public final class ResUtil {
    /** @return the resource id, or 0 when there is no such resource */
    public static int getIdentifier(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
