/*
 * Keeps one KDBX database in memory as an XML DOM loaded through KeePassJava2, and answers each
 * DatabaseManager call by walking and editing that DOM directly. openDatabase builds the document,
 * header and credentials in locals and installs them together; saveDatabase serialises the same
 * DOM under a fresh header; reset drops all three. Groups and entries are located by a depth-first
 * walk from the root group that compares UUID child text and never enters History. Every public
 * method is synchronized on the instance, so the DOM, header, credentials and remembered search
 * are touched by one call at a time. Without an open database, calls return NOT_OPEN, an empty or
 * negative value, or do nothing.
 */
package callato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.linguafranca.pwdb.kdbx.Helpers;
import org.linguafranca.pwdb.kdbx.KdbxCreds;
import org.linguafranca.pwdb.kdbx.KdbxHeader;
import org.linguafranca.pwdb.kdbx.KdbxStreamFormat;
import org.linguafranca.pwdb.kdbx.dom.DomSerializableDatabase;
import org.linguafranca.pwdb.security.VariantDictionary;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The database engine: a KDBX file (3.1 or 4) loaded by KeePassJava2 and worked on as its XML
 * document. Groups and entries are found by the base64 text of their UUID element.
 */
public class KdbxDatabaseManager implements DatabaseManager {
    private static final String NOT_OPEN = "Database is not open";
    /**
     * Attribute that addString sets on a protected Value and that isProtected reads, besides the
     * plain Protected attribute.
     */
    private static final String PROTECT = "kpj2-ProtectOnOutput";
    /**
     * The order matters: search builds its flags array in this order, so in collect a key at index
     * i is governed by flags[i], and any key not listed here falls to inOther.
     */
    private static final String[] STANDARD = {"Title", "UserName", "Password", "URL", "Notes"};

    /**
     * Source of the 16 random bytes behind each new UUID and of the 32 fresh bytes each v4 save
     * puts in the KDF parameters.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * db, header and creds are set together by openDatabase and cleared together by reset; db
     * being null is what isLocked and the guards test.
     */
    private DomSerializableDatabase db;
    private KdbxHeader header;
    private KdbxCreds creds;
    /**
     * UUID of the pseudo-group returned by the last search, or "". getEntries given this UUID
     * lists searchResults instead of looking for a real group.
     */
    private String searchUUID = "";
    /**
     * Entry UUIDs in the order collect met them. They are looked up again on each getEntries, so
     * entries deleted since the search simply drop out.
     */
    private List<String> searchResults = new ArrayList<>();

    public KdbxDatabaseManager() {}

    // --- Database ---

    @Override
    public synchronized String openDatabase(byte[] data, byte[] keyData, String password,
            boolean hasPassword) {
        // A failure at any step returns a message and leaves any open database as it was, because
        // the new document, header and credentials are only swapped in at the end.
        if (data == null) {
            return "No database data";
        }
        try {
            // makeCreds gives null only when there is neither key data nor a password.
            KdbxCreds newCreds = makeCreds(keyData, password, hasPassword);
            if (newCreds == null) {
                return "No password or key file";
            }
            DomSerializableDatabase newDb = DomSerializableDatabase.createEmptyDatabase();
            KdbxHeader newHeader = new KdbxHeader();
            // Decrypts and parses data into newDb and fills newHeader, including the binary pool
            // for v4. Anything thrown here ends in the catch below as a Cannot open message.
            new KdbxStreamFormat(newHeader).load(newDb, newCreds, new ByteArrayInputStream(data));
            Element docElement = newDb.getDoc().getDocumentElement();
            // Pretty-printed XML leaves text nodes that the library counts as binaries.
            strip(docElement);
            // Nearly every other method relies on Meta and the root group, so a file without them
            // is refused here rather than failing in later calls.
            if (kid(docElement, "Meta") == null || root(docElement) == null) {
                return "Cannot open database: no Meta or Root group";
            }
            if (newHeader.getVersion() == 4) {
                // Load appended the inner header's binaries to any left in the XML: keep its own.
                Element meta = kid(docElement, "Meta");
                Element binaries = kid(meta, "Binaries");
                if (binaries != null) {
                    meta.removeChild(binaries);
                }
                List<byte[]> pool = newHeader.getBinaries();
                for (int i = 0; i < pool.size(); i++) {
                    byte[] b = pool.get(i);
                    // Each stored item has one byte in front of the file data, so copying from
                    // index 1 keeps only the data. For example, a 5-byte item becomes 4 bytes at
                    // pool id i; saveDatabase puts the byte back.
                    newDb.addBinary(i, Arrays.copyOfRange(b, 1, b.length));
                }
            }
            // reset also clears the remembered search, so a pseudo-group UUID from the previous
            // database cannot match.
            reset();
            db = newDb;
            header = newHeader;
            creds = newCreds;
            return "";
        } catch (Exception e) {
            return "Cannot open database: " + message(e);
        }
    }

    @Override
    public synchronized String setCredentials(byte[] keyData, String password,
            boolean hasPassword) {
        // Only the credentials change: the document stays as it is, and the next save encrypts
        // with the new ones. Reading key data can throw, and then the old credentials are kept.
        if (db == null) {
            return NOT_OPEN;
        }
        try {
            KdbxCreds newCreds = makeCreds(keyData, password, hasPassword);
            if (newCreds == null) {
                return "No password or key file";
            }
            creds = newCreds;
            return "";
        } catch (Exception e) {
            return "Cannot use the key file: " + message(e);
        }
    }

    @Override
    public synchronized String saveDatabase(DataReceiver dataReceiver) {
        // Works on the live DOM. On the v4 path, Meta/Binaries is lifted out for the save and put
        // back in the finally block, appended at the end of Meta, so the document keeps it whether
        // the save succeeds or throws.
        if (db == null) {
            return NOT_OPEN;
        }
        // A new header with the loaded version, cipher and KDF parameters, and new seeds.
        KdbxHeader out = new KdbxHeader(header.getVersion());
        // The cipher is carried over, and so are the KDF parameters (v4) or the transform rounds
        // (3.1), so reopening costs the same key derivation as before.
        out.setCipherAlgorithm(header.getCipherAlgorithm());
        Element meta = meta();
        Element binaries = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            if (header.getVersion() == 4) {
                // A copy of the loaded dictionary, so the loaded header stays unchanged; only the
                // value under "S" is replaced by 32 new random bytes.
                VariantDictionary kdf = header.getKdfParameters().copy();
                kdf.putByteArray("S", randomBytes(32));
                out.setKdfParameters(kdf);
                // v4 attachments go in the inner header only, not in the XML as well.
                for (int i = 0; i < db.getBinaryCount(); i++) {
                    byte[] b = db.getBinary(i);
                    // The new array starts zeroed, so each item gets one zero byte in front, the
                    // shape openDatabase strips off. For example, 3 bytes of data go out as 4
                    // bytes.
                    byte[] flagged = new byte[b.length + 1];
                    System.arraycopy(b, 0, flagged, 1, b.length);
                    out.addBinary(flagged);
                }
                binaries = kid(meta, "Binaries");
                if (binaries != null) {
                    meta.removeChild(binaries);
                }
            } else {
                out.setTransformRounds(header.getTransformRounds());
            }
            // Writes the whole encrypted file into the memory buffer. The receiver is only called
            // after this succeeds, so a failed save delivers nothing.
            new KdbxStreamFormat(out).save(db, creds, bytes);
        } catch (Exception e) {
            return "Cannot save database: " + message(e);
        } finally {
            if (binaries != null) {
                meta.appendChild(binaries);
            }
        }
        // The item name handed over is the database name, which may be "".
        dataReceiver.add(text(meta, "DatabaseName"), bytes.toByteArray());
        return "";
    }

    @Override
    public synchronized boolean isLocked() {
        return db == null;
    }

    /**
     * Forgets the database without saving it. Afterwards saveDatabase and every edit return
     * NOT_OPEN until openDatabase succeeds again.
     */
    @Override
    public synchronized void reset() {
        db = null;
        header = null;
        creds = null;
        searchUUID = "";
        searchResults = new ArrayList<>();
    }

    @Override
    public synchronized String getDatabaseName() {
        return metaText("DatabaseName");
    }

    @Override
    public synchronized void setDatabaseName(String name) {
        setMeta("DatabaseName", name);
    }

    @Override
    public synchronized String getDatabaseDescription() {
        return metaText("DatabaseDescription");
    }

    @Override
    public synchronized void setDatabaseDescription(String desc) {
        setMeta("DatabaseDescription", desc);
    }

    @Override
    public synchronized String getDatabaseColor() {
        return metaText("Color");
    }

    @Override
    public synchronized void setDatabaseColor(String color) {
        setMeta("Color", color);
    }

    @Override
    public synchronized boolean isRecycleBinEnabled() {
        // A missing element, or any text other than True in some letter case, counts as disabled.
        return "True".equalsIgnoreCase(metaText("RecycleBinEnabled"));
    }

    @Override
    public synchronized void setRecycleBinEnabled(boolean enabled) {
        setMeta("RecycleBinEnabled", enabled ? "True" : "False");
    }

    /**
     * Returns "" rather than failing when nothing is open.
     */
    private String metaText(String tag) {
        return db == null ? "" : text(meta(), tag);
    }

    /**
     * Does nothing without an open database; set creates the child under Meta when it is missing.
     */
    private void setMeta(String tag, String value) {
        if (db != null) {
            set(meta(), tag, value);
        }
    }

    @Override
    public synchronized void getCustomIcons(DataReceiver dataReceiver) {
        if (db == null) {
            return;
        }
        // Icons are delivered in file order as UUID text with decoded bytes; base64 that fails to
        // decode gives an empty array.
        Element icons = kid(meta(), "CustomIcons");
        for (Element icon : kids(icons, "Icon")) {
            dataReceiver.add(text(icon, "UUID"), decode(text(icon, "Data")));
        }
    }

    // --- Reading ---

    @Override
    public synchronized Group getRoot() {
        // Returns an empty Group, not null, when nothing is open.
        return db == null ? new Group() : toGroup(root(docElement()));
    }

    @Override
    public synchronized void getGroups(String groupUUID, GroupReceiver receiver) {
        // A null or empty UUID lists the root's subgroups, while an unknown UUID or an entry's
        // UUID delivers nothing.
        Element group = group(groupUUID);
        if (group != null) {
            for (Element g : kids(group, "Group")) {
                receiver.add(toGroup(g));
            }
        }
    }

    @Override
    public synchronized void getEntries(String groupUUID, EntryReceiver receiver) {
        if (db == null) {
            return;
        }
        // The pseudo-group is not in the document, so its UUID is checked first. The isEmpty test
        // stops a root request (an empty UUID) from matching when no search has run yet.
        if (!searchUUID.isEmpty() && searchUUID.equals(groupUUID)) {
            for (String uuid : searchResults) {
                Element entry = entry(uuid);
                if (entry != null) {
                    receiver.add(toEntry(entry));
                }
            }
            return;
        }
        // Only the group's direct entries are listed, not those in its subgroups.
        Element group = group(groupUUID);
        if (group != null) {
            for (Element e : kids(group, "Entry")) {
                receiver.add(toEntry(e));
            }
        }
    }

    @Override
    public synchronized void getEntryFields(String entryUUID, FieldReceiver receiver) {
        Element entry = entry(entryUUID);
        if (entry == null) {
            return;
        }
        for (Element s : kids(entry, "String")) {
            Field field = new Field();
            field.setKey(text(s, "Key"));
            field.setValue(text(s, "Value"));
            // Protection is read from either attribute name, so strings loaded from the file and
            // strings written by addString both report it.
            field.setProtected(isProtected(kid(s, "Value")));
            receiver.add(field);
        }
    }

    @Override
    public synchronized void getEntryFiles(String entryUUID, FileInfoReceiver receiver) {
        Element entry = entry(entryUUID);
        if (entry == null) {
            return;
        }
        for (Element b : kids(entry, "Binary")) {
            FileInfo info = new FileInfo();
            // The id is the Ref attribute of the Value child. When that is missing or not a
            // number, ref gives -1, binary gives null and the size becomes 0.
            info.setId(ref(b));
            info.setName(text(b, "Key"));
            byte[] data = binary(ref(b));
            info.setSize(data == null ? 0 : data.length);
            receiver.add(info);
        }
    }

    @Override
    public synchronized byte[] getFileData(long fileId) {
        return db == null ? null : binary(fileId);
    }

    @Override
    public synchronized long addFileData(byte[] fileData) {
        if (db == null || fileData == null) {
            return -1;
        }
        // Ids are positions in the pool, so the new data takes the next index: with files 0, 1 and
        // 2 present, it gets id 3. No entry refers to it until saveEntry lists it.
        int id = db.getBinaryCount();
        db.addBinary(id, fileData);
        return id;
    }

    @Override
    public synchronized String getBreadcrumbs(String entryOrGroupUUID) {
        // The path runs from the outermost group down, joined by " / ". A group includes its own
        // name, while an entry stops at its parent: an entry in group Mail under root Root gives
        // "Root / Mail". An unknown UUID gives "".
        Element item = find(entryOrGroupUUID);
        if (item == null) {
            return "";
        }
        Node n = item.getTagName().equals("Entry") ? item.getParentNode() : item;
        String path = "";
        while (n instanceof Element && ((Element) n).getTagName().equals("Group")) {
            String name = text((Element) n, "Name");
            path = path.isEmpty() ? name : name + " / " + path;
            n = n.getParentNode();
        }
        return path;
    }

    // --- Search ---

    @Override
    public synchronized String search(String groupUUID, String text, boolean inTitle,
            boolean inUserName, boolean inPassword, boolean inURL, boolean inNotes,
            boolean inOther, boolean expiredGroups, boolean expiredEntries, boolean caseSensitive,
            GroupReceiver receiver) {
        // Searches the given group and all below it. The matches are not returned directly; they
        // are kept as a new pseudo-group UUID plus entry list, replacing any earlier search.
        if (db == null) {
            return NOT_OPEN;
        }
        Element group = group(groupUUID);
        if (group == null) {
            return "Unknown group";
        }
        // Must stay in the order of STANDARD, since collect indexes it by a key's position there.
        boolean[] flags = {inTitle, inUserName, inPassword, inURL, inNotes};
        // A null text becomes "", which every value contains, so each entry in scope that has at
        // least one string in an enabled field matches.
        String needle = text == null ? "" : text;
        if (!caseSensitive) {
            // Both sides are lowercased with the root locale, so the results do not depend on the
            // device language.
            needle = needle.toLowerCase(Locale.ROOT);
        }
        List<String> found = new ArrayList<>();
        collect(group, needle, flags, inOther, expiredGroups, expiredEntries, caseSensitive,
                found);
        searchUUID = newUUID();
        searchResults = found;
        Group result = new Group();
        result.setUUID(searchUUID);
        result.setName("Search results");
        result.setIcon(40);
        // The count is of matched entries only; the pseudo-group has no subgroups.
        result.setChildrenCount(found.size());
        receiver.add(result);
        return "";
    }

    private void collect(Element group, String needle, boolean[] flags, boolean inOther,
            boolean expiredGroups, boolean expiredEntries, boolean caseSensitive,
            List<String> found) {
        // The recycle bin, and expired groups unless expiredGroups is set, are skipped together
        // with everything inside them.
        if (isRecycleBin(group) || (!expiredGroups && isExpired(group))) {
            return;
        }
        for (Element e : kids(group, "Entry")) {
            if (!expiredEntries && isExpired(e)) {
                continue;
            }
            for (Element s : kids(e, "String")) {
                int i = Arrays.asList(STANDARD).indexOf(text(s, "Key"));
                String value = text(s, "Value");
                if (!caseSensitive) {
                    value = value.toLowerCase(Locale.ROOT);
                }
                // An entry is added at its first string that is enabled and contains the needle,
                // and break keeps it from being added twice. For example, with only inURL set, an
                // entry titled Mail whose URL is x does not match "mail".
                if ((i < 0 ? inOther : flags[i]) && value.contains(needle)) {
                    found.add(text(e, "UUID"));
                    break;
                }
            }
        }
        // Subgroups come after the group's own entries, so the results follow depth-first document
        // order.
        for (Element g : kids(group, "Group")) {
            collect(g, needle, flags, inOther, expiredGroups, expiredEntries, caseSensitive,
                    found);
        }
    }

    // --- Adding and saving ---

    @Override
    public synchronized String addNewGroup(String parentUUID, GroupReceiver receiver) {
        if (db == null) {
            return NOT_OPEN;
        }
        Element parent = group(parentUUID);
        if (parent == null) {
            return "Unknown group";
        }
        // The new group has an empty name and icon 48, and place appends it after the parent's
        // existing subgroups. The receiver gets it with its new UUID.
        Element group = newGroup("", "48");
        place(parent, group);
        receiver.add(toGroup(group));
        return "";
    }

    @Override
    public synchronized String addNewEntry(String parentUUID, EntryReceiver receiver) {
        if (db == null) {
            return NOT_OPEN;
        }
        Element parent = group(parentUUID);
        if (parent == null) {
            return "Unknown group";
        }
        // Children are built in a fixed order: UUID, icon, colours, Times, the five standard
        // strings with only Password protected, then an empty History.
        Element entry = newItem("Entry");
        add(entry, "IconID", "0");
        add(entry, "ForegroundColor", "");
        add(entry, "BackgroundColor", "");
        entry.appendChild(newTimes());
        for (String key : STANDARD) {
            addString(entry, key, "", key.equals("Password"));
        }
        add(entry, "History", null);
        // Goes before the parent's first subgroup, keeping entries ahead of groups.
        place(parent, entry);
        receiver.add(toEntry(entry));
        return "";
    }

    @Override
    public synchronized String saveGroup(Group group) {
        if (db == null) {
            return NOT_OPEN;
        }
        // An empty UUID edits the root group, while an unknown UUID or an entry's UUID is refused
        // before anything changes. Only name, notes, icon, custom icon and expiry are written.
        Element g = group(group.getUUID());
        if (g == null) {
            return "Unknown group";
        }
        set(g, "Name", group.getName());
        set(g, "Notes", group.getNotes());
        set(g, "IconID", Long.toString(group.getIcon()));
        setCustomIcon(g, group.getCustomIconUUID());
        // setExpiry also stamps LastModificationTime with the current time.
        setExpiry(g, group.getExpires(), group.getExpiryTime());
        return "";
    }

    @Override
    public synchronized String saveEntry(Entry entry, FieldProvider fieldProvider,
            FileInfoProvider fileInfoProvider) {
        if (db == null) {
            return NOT_OPEN;
        }
        Element e = entry(entry.getUUID());
        if (e == null) {
            return "Unknown entry";
        }
        // Everything is read and checked before the entry changes.
        List<Field> fields = new ArrayList<>();
        // Reading stops at null or an empty key, so the end marker is never stored; an empty key
        // in the middle ends the list as well.
        for (Field f = fieldProvider.next(); f != null && f.getKey() != null
                && !f.getKey().isEmpty(); f = fieldProvider.next()) {
            fields.add(f);
        }
        List<FileInfo> files = new ArrayList<>();
        for (FileInfo f = fileInfoProvider.next(); f != null && f.getId() >= 0;
                f = fileInfoProvider.next()) {
            // An id outside the pool aborts the whole save with nothing changed; for example, id 5
            // when the pool holds 5 files (ids 0 to 4).
            if (f.getId() >= db.getBinaryCount()) {
                return "Unknown file id " + f.getId();
            }
            files.add(f);
        }
        set(e, "IconID", Long.toString(entry.getIcon()));
        setCustomIcon(e, entry.getCustomIconUUID());
        set(e, "ForegroundColor", entry.getForegroundColor());
        set(e, "BackgroundColor", entry.getBackgroundColor());
        setExpiry(e, entry.getExpires(), entry.getExpiryTime());
        // Every String and Binary is removed, remembering which keys were protected, so the entry
        // ends up holding exactly the provided lists. A key that was protected stays protected
        // even when the caller's flag is false.
        Set<String> wasProtected = new HashSet<>();
        for (Element s : kids(e, "String")) {
            if (isProtected(kid(s, "Value"))) {
                wasProtected.add(text(s, "Key"));
            }
            e.removeChild(s);
        }
        for (Element b : kids(e, "Binary")) {
            e.removeChild(b);
        }
        for (Field f : fields) {
            addString(e, f.getKey(), f.getValue(),
                    f.getProtected() || wasProtected.contains(f.getKey()));
        }
        for (FileInfo f : files) {
            // Each attachment becomes a Binary with its name as Key and its pool id in the Ref
            // attribute of an empty Value, the form ref reads.
            Element b = add(e, "Binary", null);
            add(b, "Key", f.getName());
            add(b, "Value", null).setAttribute("Ref", Long.toString(f.getId()));
        }
        // Strings and attachments go before AutoType and History, as KeePass writes them.
        for (String tag : new String[] {"AutoType", "History"}) {
            Element after = kid(e, tag);
            if (after != null) {
                // appendChild on a child that already exists moves it to the end, so AutoType and
                // then History end up after the new strings and attachments.
                e.appendChild(after);
            }
        }
        return "";
    }

    // --- Removing, moving, copying ---

    @Override
    public synchronized String delete(String uuid) {
        if (db == null) {
            return NOT_OPEN;
        }
        Element item = find(uuid);
        if (item == null) {
            return "Unknown item";
        }
        // The root group is recognised by element identity.
        if (item == root(docElement())) {
            return "The root group cannot be deleted";
        }
        // The item is removed for good when the bin is disabled, or when the item is the bin
        // itself or already inside it; otherwise it moves into the bin.
        if (!isRecycleBinEnabled() || isRecycleBin(item) || inRecycleBin(item)) {
            item.getParentNode().removeChild(item);
            return "";
        }
        Element bin = recycleBin();
        if (bin == null) {
            // A bin is made under the root the first time one is needed, with auto-type and
            // searching off. Its UUID is recorded in Meta so that recycleBin finds it in later
            // calls.
            bin = newGroup("Recycle Bin", "43");
            add(bin, "EnableAutoType", "false");
            add(bin, "EnableSearching", "false");
            place(root(docElement()), bin);
            set(meta(), "RecycleBinUUID", text(bin, "UUID"));
            set(meta(), "RecycleBinChanged", date(System.currentTimeMillis()));
        }
        moveTo(item, bin);
        return "";
    }

    @Override
    public synchronized void emptyRecycleBin() {
        // Removes the bin's direct entries and subgroups, with everything under them; the bin
        // group itself stays.
        Element bin = db == null ? null : recycleBin();
        if (bin == null) {
            return;
        }
        for (Element e : kids(bin, "Entry")) {
            bin.removeChild(e);
        }
        for (Element g : kids(bin, "Group")) {
            bin.removeChild(g);
        }
    }

    @Override
    public synchronized String move(String fromUUID, String toUUID) {
        if (db == null) {
            return NOT_OPEN;
        }
        // Both lookups run before either check, so an unknown item is reported ahead of an unknown
        // target.
        Element item = find(fromUUID);
        Element target = group(toUUID);
        if (item == null) {
            return "Unknown item";
        }
        if (target == null) {
            return "Unknown group";
        }
        // Walks up from the target to the document. Meeting the item means the target is the item
        // or lies inside it: moving group A into its own child B is refused.
        for (Node n = target; n != null; n = n.getParentNode()) {
            if (n == item) {
                return "A group cannot be moved into itself or below itself";
            }
        }
        moveTo(item, target);
        return "";
    }

    @Override
    public synchronized String copy(String fromUUID, String toUUID) {
        if (db == null) {
            return NOT_OPEN;
        }
        Element item = find(fromUUID);
        Element target = group(toUUID);
        if (item == null) {
            return "Unknown item";
        }
        if (target == null) {
            return "Unknown group";
        }
        // Deep copy including Times and History. renew then gives the copy and all it contains new
        // UUIDs, so find cannot confuse copy and original.
        Element clone = (Element) item.cloneNode(true);
        renew(clone);
        place(target, clone);
        return "";
    }

    /** Gives the item and every group and entry in it a new UUID; history follows its entry. */
    private void renew(Element item) {
        // For a group, kid returns null for History and kids of null is empty, so the history loop
        // does nothing there.
        String uuid = newUUID();
        set(item, "UUID", uuid);
        for (Element old : kids(kid(item, "History"), "Entry")) {
            set(old, "UUID", uuid);
        }
        for (Element e : kids(item, "Entry")) {
            renew(e);
        }
        for (Element g : kids(item, "Group")) {
            renew(g);
        }
    }

    private void moveTo(Element item, Element target) {
        // Detached first, then placed by the same rule as new items. LocationChanged is stamped
        // only when the item has Times.
        item.getParentNode().removeChild(item);
        place(target, item);
        Element times = kid(item, "Times");
        if (times != null) {
            set(times, "LocationChanged", date(System.currentTimeMillis()));
        }
    }

    /** Entries go before the subgroups of a group, groups after them. */
    private static void place(Element parent, Element item) {
        // Into children [Entry A, Group G], an entry is inserted between A and G; without any
        // subgroup it is appended.
        Element firstGroup = kid(parent, "Group");
        if (item.getTagName().equals("Entry") && firstGroup != null) {
            parent.insertBefore(item, firstGroup);
        } else {
            parent.appendChild(item);
        }
    }

    // --- Value objects ---

    private Group toGroup(Element g) {
        Group group = new Group();
        group.setUUID(text(g, "UUID"));
        group.setName(text(g, "Name"));
        group.setNotes(text(g, "Notes"));
        group.setIcon(icon(g));
        group.setCustomIconUUID(text(g, "CustomIconUUID"));
        // Icon bytes are looked up in Meta each time, and are null when the UUID is empty or has
        // no match.
        group.setCustomIconData(customIcon(text(g, "CustomIconUUID")));
        // Counts only direct subgroups and entries, not deeper ones.
        group.setChildrenCount(kids(g, "Group").size() + kids(g, "Entry").size());
        group.setIsRecycleBin(isRecycleBin(g));
        group.setExpires(expires(g));
        group.setExpiryTime(expiryTime(g));
        return group;
    }

    private Entry toEntry(Element e) {
        Entry entry = new Entry();
        entry.setUUID(text(e, "UUID"));
        // Standard strings are read by key, and a missing one reads as "".
        entry.setTitle(string(e, "Title"));
        entry.setUsername(string(e, "UserName"));
        entry.setPassword(string(e, "Password"));
        entry.setURL(string(e, "URL"));
        entry.setNotes(string(e, "Notes"));
        entry.setIcon(icon(e));
        entry.setCustomIconUUID(text(e, "CustomIconUUID"));
        entry.setCustomIconData(customIcon(text(e, "CustomIconUUID")));
        entry.setForegroundColor(text(e, "ForegroundColor"));
        entry.setBackgroundColor(text(e, "BackgroundColor"));
        entry.setExpires(expires(e));
        entry.setExpiryTime(expiryTime(e));
        return entry;
    }

    /**
     * The first String whose key is exactly equal wins; "" when there is none.
     */
    private static String string(Element entry, String key) {
        for (Element s : kids(entry, "String")) {
            if (key.equals(text(s, "Key"))) {
                return text(s, "Value");
            }
        }
        return "";
    }

    private static long icon(Element item) {
        try {
            // A missing or non-numeric IconID reads as 0.
            return Long.parseLong(text(item, "IconID").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Linear scan of Meta/CustomIcons; null for an empty UUID or when no icon matches.
     */
    private byte[] customIcon(String uuid) {
        if (uuid.isEmpty()) {
            return null;
        }
        for (Element icon : kids(kid(meta(), "CustomIcons"), "Icon")) {
            if (uuid.equals(text(icon, "UUID"))) {
                return decode(text(icon, "Data"));
            }
        }
        return null;
    }

    private static boolean expires(Element item) {
        return "True".equalsIgnoreCase(text(kid(item, "Times"), "Expires"));
    }

    private static long expiryTime(Element item) {
        String s = text(kid(item, "Times"), "ExpiryTime");
        try {
            // An empty or unparsable ExpiryTime reads as 0.
            return s.isEmpty() ? 0 : Helpers.toDate(s).getTime();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static boolean isExpired(Element item) {
        // Compared with the current clock on each call, so an item can become expired between two
        // searches.
        return expires(item) && expiryTime(item) < System.currentTimeMillis();
    }

    private static boolean isProtected(Element value) {
        return value != null && ("True".equalsIgnoreCase(value.getAttribute(PROTECT))
                || "True".equalsIgnoreCase(value.getAttribute("Protected")));
    }

    private void setCustomIcon(Element item, String uuid) {
        // Null or empty removes the element so the icon number applies; any other value is written
        // as given, without checking Meta for it.
        if (uuid == null || uuid.isEmpty()) {
            Element old = kid(item, "CustomIconUUID");
            if (old != null) {
                item.removeChild(old);
            }
        } else {
            set(item, "CustomIconUUID", uuid);
        }
    }

    private void setExpiry(Element item, boolean expires, long expiryTime) {
        Element times = kid(item, "Times");
        // An item without Times gets a new one appended. The expiry time is written even when
        // expires is false.
        if (times == null) {
            times = (Element) item.appendChild(newTimes());
        }
        set(times, "Expires", expires ? "True" : "False");
        set(times, "ExpiryTime", date(expiryTime));
        set(times, "LastModificationTime", date(System.currentTimeMillis()));
    }

    // --- Finding ---

    private Element docElement() {
        return db.getDoc().getDocumentElement();
    }

    private Element meta() {
        return kid(docElement(), "Meta");
    }

    private static Element root(Element docElement) {
        // The first Group under Root; null when either is missing.
        return kid(kid(docElement, "Root"), "Group");
    }

    /** The group or entry (never a history entry) with this UUID, or null. */
    private Element find(String uuid) {
        // A null or empty UUID never matches, so items without a UUID element cannot be found.
        if (db == null || uuid == null || uuid.isEmpty()) {
            return null;
        }
        return find(root(docElement()), uuid);
    }

    /**
     * Checks the group, then its direct entries, then recurses into subgroups in document order;
     * the first match wins.
     */
    private static Element find(Element group, String uuid) {
        if (uuid.equals(text(group, "UUID"))) {
            return group;
        }
        for (Element e : kids(group, "Entry")) {
            if (uuid.equals(text(e, "UUID"))) {
                return e;
            }
        }
        for (Element g : kids(group, "Group")) {
            Element found = find(g, uuid);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The group with this UUID, the root group for null or "", or null when there is none. */
    private Element group(String uuid) {
        if (db == null) {
            return null;
        }
        if (uuid == null || uuid.isEmpty()) {
            return root(docElement());
        }
        return ofTag(find(uuid), "Group");
    }

    private Element entry(String uuid) {
        return ofTag(find(uuid), "Entry");
    }

    /**
     * Goes through the UUID recorded in Meta, so when that no longer names a group the result is
     * null and delete makes a new bin.
     */
    private Element recycleBin() {
        return ofTag(find(text(meta(), "RecycleBinUUID")), "Group");
    }

    private static Element ofTag(Element item, String tag) {
        return item != null && item.getTagName().equals(tag) ? item : null;
    }

    private boolean isRecycleBin(Element item) {
        return item.getTagName().equals("Group")
                && text(item, "UUID").equals(text(meta(), "RecycleBinUUID"));
    }

    private boolean inRecycleBin(Element item) {
        // Walks every ancestor up to the document, so an item at any depth under the bin counts.
        for (Node n = item.getParentNode(); n instanceof Element; n = n.getParentNode()) {
            if (isRecycleBin((Element) n)) {
                return true;
            }
        }
        return false;
    }

    // --- Attachments ---

    private byte[] binary(long id) {
        try {
            // Out-of-range ids, and failures in the library, give null, which getEntryFiles
            // reports as size 0.
            return id < 0 || id >= db.getBinaryCount() ? null : db.getBinary((int) id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static long ref(Element binary) {
        try {
            // A missing Value or Ref, or text that is not a number, gives -1.
            return Long.parseLong(kid(binary, "Value").getAttribute("Ref").trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    // --- New items ---

    private Element newItem(String tag) {
        Element item = db.getDoc().createElement(tag);
        // Every new group or entry starts with a UUID child, which find needs to locate it.
        add(item, "UUID", newUUID());
        return item;
    }

    private Element newGroup(String name, String icon) {
        Element group = newItem("Group");
        add(group, "Name", name);
        add(group, "Notes", "");
        add(group, "IconID", icon);
        group.appendChild(newTimes());
        add(group, "IsExpanded", "True");
        return group;
    }

    private Element newTimes() {
        Element times = db.getDoc().createElement("Times");
        // Every time field is set to the current moment in the version's date form; ExpiryTime
        // starts at now, but with Expires False it has no effect.
        String now = date(System.currentTimeMillis());
        add(times, "LastModificationTime", now);
        add(times, "CreationTime", now);
        add(times, "LastAccessTime", now);
        add(times, "ExpiryTime", now);
        add(times, "Expires", "False");
        add(times, "UsageCount", "0");
        add(times, "LocationChanged", now);
        return times;
    }

    private static void addString(Element entry, String key, String value, boolean protect) {
        Element s = add(entry, "String", null);
        add(s, "Key", key);
        // An empty value leaves the Value element without text, since add skips empty strings.
        Element v = add(s, "Value", value);
        if (protect) {
            v.setAttribute(PROTECT, "True");
        }
    }

    private String newUUID() {
        // 16 random bytes in base64, always 24 characters ending in "==".
        return Base64.getEncoder().encodeToString(randomBytes(16));
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    /** Times in the form the file uses: base64 seconds for KDBX 4, ISO-8601 UTC for 3.1. */
    private String date(long millis) {
        Date d = new Date(millis);
        // Needs the header, so it is only used while a database is open.
        return header.getVersion() == 4 ? Helpers.fromDateV4(d) : Helpers.fromDateV3(d);
    }

    // --- DOM ---

    private static Element kid(Element parent, String tag) {
        // A null parent gives null, so lookups such as kid(kid(a, b), c) chain without checks.
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * Returns a new list, which is why callers can remove the listed children while looping over
     * it.
     */
    private static List<Element> kids(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        if (parent == null) {
            return list;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /** The text of the child element, "" when there is none. */
    private static String text(Element parent, String tag) {
        Element e = kid(parent, tag);
        // getTextContent joins the text of all descendants, not only direct text nodes.
        return e == null ? "" : e.getTextContent();
    }

    /** Sets the text of the child element, made when missing. */
    private static Element set(Element parent, String tag, String value) {
        Element e = kid(parent, tag);
        if (e == null) {
            return add(parent, tag, value);
        }
        // A null value becomes "", leaving an existing element empty rather than removing it.
        e.setTextContent(value == null ? "" : value);
        return e;
    }

    private static Element add(Element parent, String tag, String value) {
        Document doc = parent.getOwnerDocument();
        Element e = doc.createElement(tag);
        // A null or empty value creates the element without any text node.
        if (value != null && !value.isEmpty()) {
            e.setTextContent(value);
        }
        parent.appendChild(e);
        return e;
    }

    /** Drops whitespace-only text between elements. */
    private static void strip(Element e) {
        // Children are handled first. Whitespace text is removed only from elements that also have
        // element children, so a leaf value made of spaces is kept.
        boolean hasElements = false;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                hasElements = true;
                strip((Element) n);
            }
        }
        for (Node n = e.getFirstChild(); hasElements && n != null; ) {
            // The next sibling is taken before removal, since removeChild detaches n from its
            // siblings.
            Node next = n.getNextSibling();
            if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().isEmpty()) {
                e.removeChild(n);
            }
            n = next;
        }
    }

    // --- Misc ---

    private static KdbxCreds makeCreds(byte[] keyData, String password, boolean hasPassword) {
        // hasPassword false means no password part at all, while true with a null password uses an
        // empty one. The cases are password only, key only, both, or null when there is neither.
        byte[] pw = hasPassword
                ? (password == null ? "" : password).getBytes(StandardCharsets.UTF_8) : null;
        if (keyData == null) {
            return pw == null ? null : new KdbxCreds(pw);
        }
        InputStream key = new ByteArrayInputStream(keyData);
        return pw == null ? new KdbxCreds(key) : new KdbxCreds(pw, key);
    }

    private static byte[] decode(String base64) {
        try {
            // The MIME decoder accepts line breaks in the base64 text; malformed text gives an
            // empty array.
            return Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    private static String message(Exception e) {
        // Falls back to the exception's simple class name when it carries no message.
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }
}
