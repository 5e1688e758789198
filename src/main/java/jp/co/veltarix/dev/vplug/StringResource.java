/*
 * Caches, keyed by resource id, every string declared in the platform's android.R.string (R here
 * is android.R, not the app's own). LoadResrouce must run first; otherwise getString logs an error
 * and returns null.
 */
package jp.co.veltarix.dev.vplug;

import android.R;
import android.content.Context;

import java.lang.reflect.Field;
import java.util.HashMap;

public class StringResource {
    private static HashMap<Integer, String> stringResources;

    public static void LoadResrouce(Context context) {
        stringResources = new HashMap<Integer, String>();

        // Reflection lists the public static int fields; each field's value is the resource id
        // passed to context.getString.
        for (Field field : R.string.class.getFields()) {
            try {
                int id = field.getInt(R.string.class);
                String str = context.getString(id);
                stringResources.put(id, str);

                App.Log.d("vplug", field.toString() + ":::::>" + str);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    public static String getString(int id) {
        if (stringResources == null) {
            App.Log.e("stringResources is null. Please call LoadResource");
            return null;
        }
        else {
            // An id that was not cached returns null from the map.
            return stringResources.get(id);
        }
    }

}
