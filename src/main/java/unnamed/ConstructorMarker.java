package unnamed;

/**
 * Marks a constructor that takes default-argument flags; it has no members and no instance is
 * ever passed.
 */
public final class ConstructorMarker {
    private ConstructorMarker() {
    }
}
