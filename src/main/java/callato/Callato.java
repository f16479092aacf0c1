/*
 * Entry class for a Go binding. Loading it runs go.Seq.touch and then _init, and
 * createDatabaseManager returns a new KdbxDatabaseManager on each call. The nested private classes
 * implement the package's manager, receiver and provider interfaces with native methods. Each
 * holds one reference number, registers itself with go.Seq.trackGoRef when built, and returns that
 * same number from incRefnum after calling go.Seq.incGoRef. Other classes, such as Group, call
 * touch so that this class is loaded before their own work runs.
 */
package callato;

/**
 * Entry point of the binding; createDatabaseManager makes the engine, and the proxies below are the
 * Java faces of interfaces that a Go side would implement.
 */
public abstract class Callato {
    /**
     * With the class abstract and this constructor private, no instance can be made, so every
     * member used from outside is static.
     */
    private Callato() {} // uninstantiable

    /**
     * Has no body; calling it only forces this class to load, which runs the static block below
     * once.
     */
    public static void touch() {}

    private static void _init() {}

    /**
     * Builds the manager in Java rather than as a proxyDatabaseManager, and each call returns a
     * separate instance.
     */
    public static DatabaseManager createDatabaseManager() {
        return new KdbxDatabaseManager();
    }

    static {
        // Loads go.Seq before _init runs; both happen once, when Callato is first initialized.
        go.Seq.touch();
        _init();
    }

    /**
     * Wraps a manager held across the binding. refnum is its only Java state and every method is
     * native, so all results come from native code.
     */
    private static final class proxyDatabaseManager implements go.Seq.Proxy, DatabaseManager {
        private final int refnum;

        /**
         * Raises the go.Seq count for refnum and returns refnum unchanged.
         */
        @Override public final int incRefnum() {
            go.Seq.incGoRef(refnum, this);
            return refnum;
        }

        /**
         * Registers this object with go.Seq under refnum as soon as it is built, so each proxy is
         * tracked from construction on.
         */
        proxyDatabaseManager(int refnum) {
            this.refnum = refnum;
            go.Seq.trackGoRef(refnum, this);
        }

        @Override
        public native java.lang.String getDatabaseName();

        @Override
        public native void setDatabaseName(java.lang.String name);

        @Override
        public native java.lang.String getDatabaseDescription();

        @Override
        public native void setDatabaseDescription(java.lang.String desc);

        @Override
        public native java.lang.String getDatabaseColor();

        @Override
        public native void setDatabaseColor(java.lang.String color);

        @Override
        public native java.lang.String setCredentials(byte[] keyData, java.lang.String password, boolean hasPassword);

        @Override
        public native Group getRoot();

        @Override
        public native java.lang.String getBreadcrumbs(java.lang.String entryOrGroupUUID);

        /**
         * Returns nothing; groups reach the caller only through receiver.add.
         */
        @Override
        public native void getGroups(java.lang.String groupUUID, GroupReceiver receiver);

        @Override
        public native void getEntryFields(java.lang.String entryUUID, FieldReceiver receiver);

        @Override
        public native void getEntryFiles(java.lang.String entryUUID, FileInfoReceiver receiver);

        @Override
        public native void getEntries(java.lang.String groupUUID, EntryReceiver receiver);

        /**
         * Takes twelve arguments in a fixed order. The nine booleans share one type, so swapping
         * two still compiles, and callers must keep exactly this sequence.
         */
        @Override
        public native java.lang.String search(java.lang.String groupUUID, java.lang.String text, boolean inTitle, boolean inUserName, boolean inPassword, boolean inURL, boolean inNotes, boolean inOther, boolean expiredGroups, boolean expiredEntries, boolean caseSensitive, GroupReceiver receiver);

        @Override
        public native boolean isLocked();

        @Override
        public native boolean isRecycleBinEnabled();

        @Override
        public native void setRecycleBinEnabled(boolean enabled);

        @Override
        public native java.lang.String openDatabase(byte[] data, byte[] keyData, java.lang.String password, boolean hasPassword);

        /**
         * The saved output arrives through dataReceiver.add as named byte arrays, while the return
         * value is a separate String.
         */
        @Override
        public native java.lang.String saveDatabase(DataReceiver dataReceiver);

        @Override
        public native void getCustomIcons(DataReceiver dataReceiver);

        @Override
        public native java.lang.String addNewGroup(java.lang.String parentUUID, GroupReceiver receiver);

        @Override
        public native java.lang.String addNewEntry(java.lang.String parentUUID, EntryReceiver receiver);

        @Override
        public native void emptyRecycleBin();

        @Override
        public native java.lang.String delete(java.lang.String uuid);

        @Override
        public native java.lang.String move(java.lang.String fromUUID, java.lang.String toUUID);

        @Override
        public native java.lang.String copy(java.lang.String fromUUID, java.lang.String toUUID);

        @Override
        public native java.lang.String saveGroup(Group group);

        /**
         * Pulls fields and file infos one at a time from the two providers through their next
         * methods, rather than taking lists.
         */
        @Override
        public native java.lang.String saveEntry(Entry entry, FieldProvider fieldProvider, FileInfoProvider fileInfoProvider);

        /**
         * Takes the long id that addFileData returns.
         */
        @Override
        public native byte[] getFileData(long fileId);

        @Override
        public native long addFileData(byte[] fileData);

        @Override
        public native void reset();

    }

    /**
     * Each receiver and provider class below follows the proxyDatabaseManager pattern: one refnum,
     * tracked on construction, and one native callback method.
     */
    private static final class proxyDataReceiver implements go.Seq.Proxy, DataReceiver {
        private final int refnum;

        @Override public final int incRefnum() {
            go.Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyDataReceiver(int refnum) {
            this.refnum = refnum;
            go.Seq.trackGoRef(refnum, this);
        }

        @Override
        public native void add(java.lang.String name, byte[] data);

    }

    private static final class proxyGroupReceiver implements go.Seq.Proxy, GroupReceiver {
        private final int refnum;

        @Override public final int incRefnum() {
            go.Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyGroupReceiver(int refnum) {
            this.refnum = refnum;
            go.Seq.trackGoRef(refnum, this);
        }

        @Override
        public native void add(Group group);

    }

    private static final class proxyEntryReceiver implements go.Seq.Proxy, EntryReceiver {
        private final int refnum;

        @Override public final int incRefnum() {
            go.Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyEntryReceiver(int refnum) {
            this.refnum = refnum;
            go.Seq.trackGoRef(refnum, this);
        }

        @Override
        public native void add(Entry entry);

    }

    private static final class proxyFieldReceiver implements go.Seq.Proxy, FieldReceiver {
        private final int refnum;

        @Override public final int incRefnum() {
            go.Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyFieldReceiver(int refnum) {
            this.refnum = refnum;
            go.Seq.trackGoRef(refnum, this);
        }

        @Override
        public native void add(Field field);

    }

    private static final class proxyFileInfoReceiver implements go.Seq.Proxy, FileInfoReceiver {
        private final int refnum;

        @Override public final int incRefnum() {
            go.Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyFileInfoReceiver(int refnum) {
            this.refnum = refnum;
            go.Seq.trackGoRef(refnum, this);
        }

        @Override
        public native void add(FileInfo fileInfo);

    }

    /**
     * Providers run the other way from receivers: Java code calls next to pull the following item
     * from native code.
     */
    private static final class proxyFieldProvider implements go.Seq.Proxy, FieldProvider {
        private final int refnum;

        @Override public final int incRefnum() {
            go.Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyFieldProvider(int refnum) {
            this.refnum = refnum;
            go.Seq.trackGoRef(refnum, this);
        }

        @Override
        public native Field next();

    }

    private static final class proxyFileInfoProvider implements go.Seq.Proxy, FileInfoProvider {
        private final int refnum;

        @Override public final int incRefnum() {
            go.Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyFileInfoProvider(int refnum) {
            this.refnum = refnum;
            go.Seq.trackGoRef(refnum, this);
        }

        @Override
        public native FileInfo next();

    }

}
