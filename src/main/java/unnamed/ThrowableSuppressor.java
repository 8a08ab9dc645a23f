/*
 * Abstracts attaching a suppressed throwable to another, leaving how to subclasses.
 */
package unnamed;

public abstract class ThrowableSuppressor {

    public abstract void addSuppressed(Throwable t, Throwable suppressed);

}
