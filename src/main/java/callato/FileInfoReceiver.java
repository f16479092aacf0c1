package callato;

/**
 * Callback the engine invokes once per attachment of an entry.
 */
public interface FileInfoReceiver {
    /**
     * Called once per attachment, in stored order.
     */
    void add(FileInfo fileInfo);
}
