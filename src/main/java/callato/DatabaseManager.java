/*
 * Declares the calls through which a caller drives the database engine: opening and saving a whole
 * file, reading and changing its metadata, and walking, searching, adding, moving and editing
 * groups and entries. Values come back either as return values or through receiver callbacks. An
 * entry's new strings and attachments are pulled from provider objects until their end marker.
 */
package callato;

/**
 * The database engine as KpassPlugin calls it. Operations that can fail return an error message,
 * "" meaning success; a null or empty group UUID means the root group.
 */
public interface DatabaseManager {
    java.lang.String getDatabaseName();

    void setDatabaseName(java.lang.String name);

    java.lang.String getDatabaseDescription();

    void setDatabaseDescription(java.lang.String desc);

    java.lang.String getDatabaseColor();

    void setDatabaseColor(java.lang.String color);

    /**
     * Replaces only the keys used by the next save. In KdbxDatabaseManager, hasPassword false
     * means no password part at all, and null keyData means no key file.
     */
    java.lang.String setCredentials(byte[] keyData, java.lang.String password, boolean hasPassword);

    Group getRoot();

    java.lang.String getBreadcrumbs(java.lang.String entryOrGroupUUID);

    void getGroups(java.lang.String groupUUID, GroupReceiver receiver);

    void getEntryFields(java.lang.String entryUUID, FieldReceiver receiver);

    void getEntryFiles(java.lang.String entryUUID, FileInfoReceiver receiver);

    void getEntries(java.lang.String groupUUID, EntryReceiver receiver);

    /**
     * On success the receiver gets a single pseudo-group; passing its UUID to getEntries lists the
     * entries that matched.
     */
    java.lang.String search(java.lang.String groupUUID, java.lang.String text, boolean inTitle, boolean inUserName, boolean inPassword, boolean inURL, boolean inNotes, boolean inOther, boolean expiredGroups, boolean expiredEntries, boolean caseSensitive, GroupReceiver receiver);

    boolean isLocked();

    boolean isRecycleBinEnabled();

    void setRecycleBinEnabled(boolean enabled);

    java.lang.String openDatabase(byte[] data, byte[] keyData, java.lang.String password, boolean hasPassword);

    java.lang.String saveDatabase(DataReceiver dataReceiver);

    void getCustomIcons(DataReceiver dataReceiver);

    java.lang.String addNewGroup(java.lang.String parentUUID, GroupReceiver receiver);

    java.lang.String addNewEntry(java.lang.String parentUUID, EntryReceiver receiver);

    void emptyRecycleBin();

    java.lang.String delete(java.lang.String uuid);

    java.lang.String move(java.lang.String fromUUID, java.lang.String toUUID);

    java.lang.String copy(java.lang.String fromUUID, java.lang.String toUUID);

    java.lang.String saveGroup(Group group);

    java.lang.String saveEntry(Entry entry, FieldProvider fieldProvider, FileInfoProvider fileInfoProvider);

    byte[] getFileData(long fileId);

    /**
     * Returns the id to put in a FileInfo for saveEntry, or a negative value when nothing was
     * added.
     */
    long addFileData(byte[] fileData);

    void reset();
}
