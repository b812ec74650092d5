package unnamed;

import android.app.Activity;

/**
 * The base of the app's screens; as an AppContextHolder it can open the transcript store.
 */
public class BaseActivity extends Activity implements AppContextHolder {
}
