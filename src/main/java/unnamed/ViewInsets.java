package unnamed;

import android.view.View;
import android.view.WindowInsets;

/**
 * Keeps a view's content clear of the system bars: its padding becomes the given padding plus
 * the bars' insets, each time the insets change.
 */
public final class ViewInsets implements View.OnApplyWindowInsetsListener {
    public final Insets padding;

    public ViewInsets(Insets padding) {
        this.padding = padding;
    }

    public static void apply(View view, Insets padding) {
        view.setOnApplyWindowInsetsListener(new ViewInsets(padding));
        view.requestApplyInsets();
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        view.setPadding(padding.left + insets.getSystemWindowInsetLeft(),
                padding.top + insets.getSystemWindowInsetTop(),
                padding.right + insets.getSystemWindowInsetRight(),
                padding.bottom + insets.getSystemWindowInsetBottom());
        return insets;
    }
}
