package callato;

/**
 * Pulled item by item through next; a Field with an empty key ends the list.
 */
public interface FieldProvider {
    /**
     * Null also ends the list; everything is read before the entry changes.
     */
    Field next();
}
