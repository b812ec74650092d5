/*
 * Declares a final BaseLayoutHelper subclass that adds no members of its own.
 */
package unnamed;

public final class EmptySection extends BaseLayoutHelper {
	public EmptySection() {
	}
}
