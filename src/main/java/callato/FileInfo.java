package callato;

/**
 * One attachment of an entry: id in the database's file pool, name and size in bytes.
 */
public final class FileInfo {
    /**
     * A negative id ends a FileInfoProvider list; -1 also marks an unreadable reference.
     */
    private long id;
    private java.lang.String name = "";
    /**
     * 0 when the id is outside the pool.
     */
    private long size;

    public FileInfo() {}

    public final long getId() {
        return id;
    }

    public final void setId(long v) {
        id = v;
    }

    public final java.lang.String getName() {
        return name;
    }

    public final void setName(java.lang.String v) {
        name = v;
    }

    public final long getSize() {
        return size;
    }

    public final void setSize(long v) {
        size = v;
    }
}
