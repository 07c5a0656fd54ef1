/*
 * Written by hand in place of what the data-binding compiler generates (it is not run in this
 * build). The layouts use no binding adapters, so the interface has no members.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
