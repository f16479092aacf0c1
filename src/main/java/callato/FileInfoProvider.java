package callato;

/**
 * Pulled item by item through next; a FileInfo with a negative id ends the list.
 */
public interface FileInfoProvider {
    /**
     * Null ends it too; an id past the pool fails the whole save.
     */
    FileInfo next();
}
