// Stand-in for the AndroidX data binding runtime (not served by any registry), written from its
// callers in the app's generated binding classes.
package androidx.databinding;

/**
 * Supplies binding adapters that need an instance. The app declares no instance binding adapters,
 * so the component has no members; the bindings only pass it along (usually null).
 */
public interface DataBindingComponent {
}
