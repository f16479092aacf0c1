package callato;

/**
 * Callback the engine invokes once per named block of bytes, such as a saved database or a custom
 * icon.
 */
public interface DataReceiver {
    /**
     * The name is the database name for a save and the icon UUID for custom icons.
     */
    void add(java.lang.String name, byte[] data);
}
