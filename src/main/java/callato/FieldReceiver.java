package callato;

/**
 * Callback the engine invokes once per string Field of an entry.
 */
public interface FieldReceiver {
    /**
     * Fields arrive in stored order, standard and custom keys alike.
     */
    void add(Field field);
}
