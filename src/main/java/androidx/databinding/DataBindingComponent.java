package androidx.databinding;

/**
 * The app's binding component, which the data-binding compiler generates. No layout uses an
 * instance binding adapter, so it declares no getters.
 */
public interface DataBindingComponent {
}
