package unnamed;

import android.content.Context;

/**
 * Anything that can hand out the application context.
 */
public interface AppContextHolder {
    Context getApplicationContext();
}
