/*
 * Callback for item selection and preparation events from a MenuBuilder.
 */
package unnamed;

import android.view.MenuItem;

public interface MenuCallback {

    void onMenuItemSelected(MenuBuilder builder, MenuItem item);

    void onMenuPrepared(MenuBuilder builder, MenuItemImpl item);
}
