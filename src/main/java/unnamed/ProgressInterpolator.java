/*
 * An Interpolator whose subclasses also report their current progress.
 */
package unnamed;

import android.view.animation.Interpolator;

public abstract class ProgressInterpolator implements Interpolator {

    /**
     * Returns the current progress.
     */
    public abstract float getProgress();
}
