/*
 * Immutable int progression from first toward last by step, iterated by ProgressionIterator. The
 * constructor rejects a step of 0 or Integer.MIN_VALUE and moves last to the final value actually
 * reached, so equals and hashCode compare these adjusted bounds.
 */
package unnamed;

import java.util.Iterator;

public final class IntProgression implements Iterable<Integer> {
    public final int first;
    
    public final int last;
    
    public final int step;
    
    static {
        new IntProgression(1, 0, 1);
    }
    
    public IntProgression(int first, int last, int step) {
        if (step != 0) {
            if (step != Integer.MIN_VALUE) {
                this.first = first;
                if (step > 0) {
                    if (first < last) {
                        // align last so that (last - first) is a multiple of step
                        int lastMod = last % step;
                        // Java's % keeps the sign of the left operand, so adding step moves the
                        // remainder into 0..step-1.
                        if (lastMod < 0) {
                            lastMod += step;
                        }
                        int firstMod = first % step;
                        if (firstMod < 0) {
                            firstMod += step;
                        }
                        int diff = (lastMod - firstMod) % step;
                        last -= diff < 0 ? diff + step : diff;
                    }
                }
                else {
                    if (step >= 0) {
                        Failures.fail("Step is zero.");
                        throw null;
                    }
                    // Example: first=10, last=1, step=-4 gives n=4, firstMod=2, lastMod=1, diff=1,
                    // so last becomes 2 and the values are 10, 6, 2.
                    if (first > last) {
                        int n = -step;
                        int firstMod = first % n;
                        if (firstMod < 0) {
                            firstMod += n;
                        }
                        int lastMod = last % n;
                        if (lastMod < 0) {
                            lastMod += n;
                        }
                        int diff = (firstMod - lastMod) % n;
                        last += diff < 0 ? diff + n : diff;
                    }
                }
                this.last = last;
                this.step = step;
                return;
            }
            // Negating Integer.MIN_VALUE overflows back to itself.
            Failures.fail("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
            throw null;
        }
        Failures.fail("Step must be non-zero.");
        throw null;
    }
    
    @Override
    public final boolean equals(final Object o) {
        if (o instanceof IntProgression) {
            // Every empty progression equals every other one. Otherwise first, last and step are
            // compared.
            if (this.isEmpty() && ((IntProgression)o).isEmpty()) {
                return true;
            }
            final IntProgression intProgression = (IntProgression)o;
            return this.first == intProgression.first && this.last == intProgression.last
                    && this.step == intProgression.step;
        }
        return false;
    }
    
    @Override
    public final int hashCode() {
        // Every empty progression hashes to -1, matching equals, which treats all empty
        // progressions as equal.
        if (this.isEmpty()) {
            return -1;
        }
        return (this.first * 31 + this.last) * 31 + this.step;
    }
    
    public final boolean isEmpty() {
        // Step is never 0 here, so a negative step is empty exactly when first < last.
        return this.step > 0 ? this.first > this.last : this.first < this.last;
    }
    
    @Override
    public final Iterator<Integer> iterator() {
        return new ProgressionIterator(this.first, this.last, this.step);
    }
    
    @Override
    public final String toString() {
        // Only the bounds are shown; the step is left out.
        return this.first + ".." + this.last;
    }
}
