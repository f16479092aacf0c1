/*
 * Tests KdbxDatabaseManager against database files read from test resources, mostly through
 * helpers that turn its callback-style API into lists. getGroups, getEntries and the other getters
 * hand each item to a consumer, and the helpers collect those items, or their names and UUIDs, so
 * the tests can look things up by name. Most operations return an empty string on success and a
 * message on failure, so the tests compare results with "". JUnit makes a new instance for each
 * test, so every test starts from a fresh, locked manager and opens its own file.
 */
package callato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class KdbxDatabaseManagerTest {
    private static final String V4 = "/kdbx41-argon2d-fast-pw.kdbx";
    private final KdbxDatabaseManager db = new KdbxDatabaseManager();

    /**
     * getResourceAsStream gives null for a missing resource, so a wrong name fails here with a
     * NullPointerException rather than a clear message.
     */
    private byte[] res(String name) throws Exception {
        try (InputStream in = getClass().getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    /**
     * Opens with no key file and the password "Pass-4-pw", and fails the test at once if the
     * manager reports any error.
     */
    private void open(byte[] data) {
        assertEquals("", db.openDatabase(data, null, "Pass-4-pw", true));
    }

    /**
     * The tests pass null for the top level: group(null, "Email") finds the top-level Email group
     * this way.
     */
    private List<Group> groups(String uuid) {
        List<Group> list = new ArrayList<>();
        db.getGroups(uuid, list::add);
        return list;
    }

    private List<Entry> entries(String uuid) {
        List<Entry> list = new ArrayList<>();
        db.getEntries(uuid, list::add);
        return list;
    }

    /**
     * Returns the UUID of the first child group with that name in callback order, or null when
     * none matches, which later calls then treat as the top level.
     */
    private String group(String parent, String name) {
        for (Group g : groups(parent)) {
            if (g.getName().equals(name)) {
                return g.getUUID();
            }
        }
        return null;
    }

    /**
     * Gives the first matching entry's UUID, or null when the group has no entry with that title.
     */
    private String entry(String group, String title) {
        for (Entry e : entries(group)) {
            if (e.getTitle().equals(title)) {
                return e.getUUID();
            }
        }
        return null;
    }

    private List<String> titles(String group) {
        List<String> list = new ArrayList<>();
        db.getEntries(group, e -> list.add(e.getTitle()));
        return list;
    }

    private static Field field(String key, String value, boolean protect) {
        Field f = new Field();
        f.setKey(key);
        f.setValue(value);
        f.setProtected(protect);
        return f;
    }

    private static FileInfo file(long id, String name) {
        FileInfo f = new FileInfo();
        f.setId(id);
        f.setName(name);
        return f;
    }

    /**
     * Each supplier gives null once its list runs out, so saveEntry reads the lists one item at a
     * time until it gets null.
     */
    private String save(String uuid, Entry entry, List<Field> fields, List<FileInfo> files) {
        entry.setUUID(uuid);
        Iterator<Field> f = fields.iterator();
        Iterator<FileInfo> i = files.iterator();
        return db.saveEntry(entry, () -> f.hasNext() ? f.next() : null,
                () -> i.hasNext() ? i.next() : null);
    }

    /**
     * Only the title, user, expired and case flags vary; the other flags keep the fixed values
     * shown. The helper reads result.get(0), so search must hand over one result group even when
     * nothing matches, and that group's child count must equal the number of entries it lists.
     */
    private List<String> search(String text, boolean title, boolean user, boolean expired,
            boolean caseSensitive) {
        List<Group> result = new ArrayList<>();
        assertEquals("", db.search(null, text, title, user, false, false, false, false, true,
                expired, caseSensitive, result::add));
        List<String> found = titles(result.get(0).getUUID());
        assertEquals(found.size(), result.get(0).getChildrenCount());
        return found;
    }

    /**
     * A wrong password, bytes that are not a database, and a null password with the last flag
     * false each give an error and leave the manager locked. While it is locked, the name reads as
     * "" and delete fails.
     */
    @Test
    public void badOpensGiveErrorsAndStayLocked() throws Exception {
        assertNotEquals("", db.openDatabase(res(V4), null, "wrong", true));
        assertTrue(db.isLocked());
        assertNotEquals("", db.openDatabase("not a database".getBytes(), null, "x", true));
        assertTrue(db.isLocked());
        assertNotEquals("", db.openDatabase(res(V4), null, null, false));
        assertTrue(db.isLocked());
        assertEquals("", db.getDatabaseName());
        assertNotEquals("", db.delete("x"));
    }

    @Test
    public void opensKdbx31WithPasswordAndKeyFile() throws Exception {
        assertEquals("", db.openDatabase(res("/kdbx31-aeskdf-pw-keyfile.kdbx"),
                res("/kdbx31-aeskdf-pw-keyfile.keyx"), "Pass-31-kf", true));
        String gmail = entry(group(null, "Email"), "Gmail");
        List<FileInfo> files = new ArrayList<>();
        db.getEntryFiles(gmail, files::add);
        assertEquals("hello.txt", files.get(0).getName());
        assertArrayEquals(res("/hello.txt"), db.getFileData(files.get(0).getId()));
    }

    /**
     * Two separate reads of the first top-level group, with its custom icon bytes, must be equal
     * and have equal hashes.
     */
    @Test
    public void groupReadTwiceEqualsItselfWithItsIconBytes() throws Exception {
        open(res(V4));
        Group first = groups(null).get(0);
        Group again = groups(null).get(0);
        assertNotNull(first.getCustomIconData());
        assertEquals(first, again);
        assertEquals(first.hashCode(), again.hashCode());
    }

    /**
     * Five fields go in, but only Title, Password and Extra come back: the empty key stops the
     * read, so After is never stored. Of the files, a.txt is kept and the entry with id -1 and an
     * empty name stops the list before b. Password was sent unprotected yet comes back protected.
     */
    @Test
    public void saveEntryStopsAtEndMarkersAndKeepsProtection() throws Exception {
        open(res(V4));
        String gmail = entry(group(null, "Email"), "Gmail");
        assertEquals("", save(gmail, new Entry(), Arrays.asList(field("Title", "New", false),
                field("Password", "p", false), field("Extra", "x", true), field("", "", false),
                field("After", "y", false)), Arrays.asList(file(0, "a.txt"), file(-1, ""),
                file(1, "b"))));
        List<Field> fields = new ArrayList<>();
        db.getEntryFields(gmail, fields::add);
        assertEquals(3, fields.size());
        assertEquals("Title", fields.get(0).getKey());
        assertTrue(!fields.get(0).getProtected() && fields.get(1).getProtected());
        assertTrue(fields.get(2).getProtected());
        List<FileInfo> files = new ArrayList<>();
        db.getEntryFiles(gmail, files::add);
        assertEquals(1, files.size());
        assertEquals("a.txt", files.get(0).getName());
    }

    /**
     * The first delete moves Gmail into the recycle bin. Deleting it again from the bin removes
     * it, so it has no breadcrumbs. With the bin turned off, MyBank is removed at once. Trash-me
     * was already in the bin in the file, and emptying the bin clears both its entries and its
     * subgroups.
     */
    @Test
    public void deleteUsesRecycleBinWhenOnAndEmptyRecycleBinClearsIt() throws Exception {
        open(res(V4));
        String bin = group(null, "Recycle Bin");
        String gmail = entry(group(null, "Email"), "Gmail");
        assertEquals("", db.delete(gmail));
        assertTrue(titles(bin).contains("Gmail"));
        assertEquals("", db.delete(gmail));
        assertEquals("", db.getBreadcrumbs(gmail));
        db.setRecycleBinEnabled(false);
        String bank = entry(group(null, "Banking"), "MyBank");
        assertEquals("", db.delete(bank));
        assertEquals("", db.getBreadcrumbs(bank));
        assertTrue(titles(bin).contains("Trash-me"));
        db.emptyRecycleBin();
        assertTrue(titles(bin).isEmpty() && groups(bin).isEmpty());
        assertNotEquals("", db.delete("unknown"));
    }

    /**
     * Email can be moved neither into itself nor into its own new child, but it can go under
     * Banking, which its breadcrumbs then show.
     */
    @Test
    public void moveRefusesGroupIntoItselfOrBelow() throws Exception {
        open(res(V4));
        String email = group(null, "Email");
        List<Group> child = new ArrayList<>();
        assertEquals("", db.addNewGroup(email, child::add));
        assertNotEquals("", db.move(email, email));
        assertNotEquals("", db.move(email, child.get(0).getUUID()));
        assertEquals("", db.move(email, group(null, "Banking")));
        assertEquals("Root / Banking / Email", db.getBreadcrumbs(email));
    }

    /**
     * The copy is found by name under Banking. It and its Gmail entry have UUIDs different from
     * the originals, and the original still holds its Gmail.
     */
    @Test
    public void copyGivesNewUuids() throws Exception {
        open(res(V4));
        String email = group(null, "Email");
        String banking = group(null, "Banking");
        assertEquals("", db.copy(email, banking));
        String copy = group(banking, "Email");
        assertNotNull(copy);
        assertNotEquals(email, copy);
        assertNotEquals(entry(email, "Gmail"), entry(copy, "Gmail"));
        assertNotNull(entry(email, "Gmail"));
    }

    /**
     * Matching ignores case unless caseSensitive is set. The user filter finds two entries for
     * "alice", which titles alone miss, and Trash-me in the recycle bin is not found. An entry
     * saved with Expires and expiry time 1000 shows up only when the expired flag is on.
     */
    @Test
    public void searchFiltersByFieldCaseExpiryAndRecycleBin() throws Exception {
        open(res(V4));
        assertEquals(Arrays.asList("Gmail"), search("GMAIL", true, false, false, false));
        assertTrue(search("gmail", true, false, false, true).isEmpty());
        assertEquals(2, search("alice", false, true, false, false).size());
        assertTrue(search("alice", true, false, false, false).isEmpty());
        assertTrue(search("Trash", true, false, false, false).isEmpty());
        List<Entry> added = new ArrayList<>();
        assertEquals("", db.addNewEntry(null, added::add));
        Entry old = new Entry();
        old.setExpires(true);
        old.setExpiryTime(1000);
        assertEquals("", save(added.get(0).getUUID(), old,
                Arrays.asList(field("Title", "Old", false)), new ArrayList<>()));
        assertTrue(search("Old", true, false, false, false).isEmpty());
        assertEquals(Arrays.asList("Old"), search("Old", true, false, true, false));
    }

    /**
     * Each round saves twice and reopens the second output, so the last file opened is a save of a
     * save of a reopened save. The name and both attachments survive this, including MyBank's
     * 3000-byte file. Gmail's files are collected first, so index 0 is hello.txt.
     */
    @Test
    public void savedTwiceReopensWithChangesAndAttachments() throws Exception {
        open(res(V4));
        db.setDatabaseName("Renamed");
        for (int i = 0; i < 2; i++) {
            List<byte[]> out = new ArrayList<>();
            assertEquals("", db.saveDatabase((name, data) -> out.add(data)));
            assertEquals("", db.saveDatabase((name, data) -> out.add(data)));
            open(out.get(1));
        }
        assertEquals("Renamed", db.getDatabaseName());
        List<FileInfo> files = new ArrayList<>();
        db.getEntryFiles(entry(group(null, "Email"), "Gmail"), files::add);
        db.getEntryFiles(entry(group(null, "Banking"), "MyBank"), files::add);
        assertEquals(2, files.size());
        assertArrayEquals(res("/hello.txt"), db.getFileData(files.get(0).getId()));
        assertEquals(3000, db.getFileData(files.get(1).getId()).length);
    }
}
