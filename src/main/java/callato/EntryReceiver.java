package callato;

/**
 * Callback the engine invokes once per Entry it delivers, for example from getEntries.
 */
public interface EntryReceiver {
    /**
     * Also called once with the new entry after addNewEntry.
     */
    void add(Entry entry);
}
