/*
 * Plays the databasemanager method channel from the Dart side. DartSide wraps a MainActivity,
 * sends method calls with argument maps, and collects what the activity sends back, read through
 * status and take. Each test first opens a KDBX fixture copied from test resources into a
 * temporary folder, then walks or changes the tree by uuid. The helpers rely on the channel
 * returning parallel lists, such as names and uuids, so a name's index selects its uuid. The
 * shared activity is set up only on first use, so a test that builds its own MainActivity never
 * starts it.
 */
package autofill

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.pelsafen.kpass.MainActivity
import example.DartSide
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The fixture opened by most tests here and by the autofill tests; its password is Pass-4-pw.
 */
const val V4 = "kdbx41-argon2d-fast-pw.kdbx"
/**
 * Status text that both test files treat as success, after an open and after a save.
 */
const val READY = "Database is ready"

/** A copy of a test resource in a new folder, as a file URI. */
fun copy(tmp: TemporaryFolder, name: String): String = File(tmp.newFolder(), name).let { f ->
    f.writeBytes(KpassPluginTest::class.java.getResourceAsStream("/$name")!!.readBytes())
    // newFolder gives a fresh folder on each call, so copying the same name twice, as happens with
    // hello.txt, never overwrites an earlier copy.
    Uri.fromFile(f).toString()
}

/** Every database job of the databasemanager channel, played from the Dart side of a started MainActivity. */
@RunWith(RobolectricTestRunner::class)
class KpassPluginTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * Setup is deferred to first use, so a test that never touches activity or dart never starts
     * this MainActivity.
     */
    private val activity: MainActivity by lazy { controller.setup().get() }
    private val dart by lazy { DartSide(activity) }

    private fun copy(name: String) = copy(tmp, name)

    /**
     * The call itself must answer true even for a wrong password; the outcome is read from the
     * status that follows.
     */
    private fun open(args: Map<String, Any?> = mapOf("databaseUri" to copy(V4), "password" to "Pass-4-pw")): String {
        assertEquals(true, dart.call("open", args))
        return dart.status()
    }

    private fun map(method: String, uuid: Any? = null) = dart.call(method, mapOf("uuid" to uuid)) as Map<*, *>
    private fun list(method: String, key: String, uuid: Any? = null) = map(method, uuid)[key] as List<*>
    /**
     * Both lookups come from getGroups with the same parent, so their indexes line up; a missing
     * name gives index -1 and the lookup throws.
     */
    private fun group(name: String, parent: Any? = null) = list("getGroups", "uuids", parent)[list("getGroups", "names", parent).indexOf(name)]
    private fun entry(group: Any?, title: String) = list("getEntries", "uuids", group)[list("getEntries", "titles", group).indexOf(title)]

    @Test
    fun opensWithPasswordKeyFileOrDataAndReportsWrongPassword() {
        assertEquals(READY, open())
        assertEquals(READY, open(mapOf("databaseUri" to copy("kdbx31-aeskdf-pw-keyfile.kdbx"),
            "keyFileUri" to copy("kdbx31-aeskdf-pw-keyfile.keyx"), "password" to "Pass-31-kf")))
        // Besides a URI with an optional key file, the database can come as raw bytes under data.
        assertEquals(READY, open(mapOf("data" to javaClass.getResourceAsStream("/$V4")!!.readBytes(), "password" to "Pass-4-pw")))
        val status = open(mapOf("databaseUri" to copy(V4), "password" to "wrong"))
        assertNotEquals(READY, status)
        // A wrong password still produces a status, just not the ready one.
        assertNotEquals(DartSide.NO_ANSWER, status)
    }

    @Test
    fun readsTreeEntriesFieldsFilesAndIcons() {
        open()
        // Counts arrive as Long, so the comparison uses 5L, not 5.
        assertEquals(5L, map("getRoot")["childrenCount"])
        assertEquals(listOf("Email", "Banking", "Recycle Bin"), list("getGroups", "names"))
        val email = group("Email")
        assertEquals(listOf("Gmail"), list("getEntries", "titles", email))
        val gmail = entry(email, "Gmail")
        val fields = map("getEntryFields", gmail)
        // protected runs parallel to keys, so the Password field's flag sits at that key's index.
        assertEquals(true, (fields["protected"] as List<*>)[(fields["keys"] as List<*>).indexOf("Password")])
        assertEquals(listOf("hello.txt"), list("getEntryFiles", "names", gmail))
        assertEquals(listOf(42L), list("getEntryFiles", "sizes", gmail))
        assertEquals("Root / Email", dart.call("getBreadcrumbs", mapOf("uuid" to gmail)))
        // The first group's custom icon id is also the first id that getCustomIcons lists.
        assertEquals(list("getGroups", "customIconUUIDs")[0], list("getCustomIcons", "uuids")[0])
    }

    @Test
    fun changesNameDescriptionColourAndRecycleBin() {
        open()
        for ((key, value) in listOf("name" to "Vault", "description" to "Mine", "color" to "#FF0000")) {
            // name becomes setDatabaseName and, with set swapped for get, getDatabaseName;
            // description and color follow the same pattern.
            val setter = "setDatabase" + key.replaceFirstChar { it.uppercase() }
            assertEquals(true, dart.call(setter, mapOf(key to value)))
            assertEquals(value, dart.call(setter.replace("set", "get")))
        }
        dart.call("setRecycleBinEnabled", mapOf("enable" to false))
        assertEquals(false, dart.call("isRecycleBinEnabled"))
    }

    @Test
    fun addsGroupsAndEntries() {
        open()
        // A null uuid adds the group under the root, so the three root groups become four.
        val added = dart.call("addNewGroup", mapOf("uuid" to null)) as Map<*, *>
        assertEquals(4, list("getGroups", "uuids").size)
        val entry = dart.call("addNewEntry", mapOf("uuid" to added["uuid"])) as Map<*, *>
        assertEquals(listOf(entry["uuid"]), list("getEntries", "uuids", added["uuid"]))
        // An unknown parent uuid gives an error string instead of a map.
        assertTrue((dart.call("addNewEntry", mapOf("uuid" to "nope")) as String).startsWith("error"))
    }

    @Test
    fun savesGroupAndEntryWithAnAttachmentFromAUri() {
        open()
        val email = group("Email")
        assertEquals(true, dart.call("saveGroup", mapOf("uuid" to email, "name" to "Mail", "notes" to "n", "icon" to 1)))
        assertEquals(listOf("Mail", "Banking", "Recycle Bin"), list("getGroups", "names"))
        val gmail = entry(email, "Gmail")
        // Keys, values and protected flags are parallel lists. fileIds keeps the existing
        // attachment by its id, turned into an Int from whatever number type the channel returned.
        // pendingUris with pendingNames adds a copy of hello.txt named copy.txt.
        val args = mapOf("uuid" to gmail, "stringKeys" to arrayListOf("Title", "Password", "PIN"),
            "stringValues" to arrayListOf("Gmail", "new", "1234"), "stringProtected" to arrayListOf(false, true, false),
            "fileIds" to arrayListOf(list("getEntryFiles", "ids", gmail)[0].toString().toInt()), "fileNames" to arrayListOf("hello.txt"),
            "pendingUris" to listOf(copy("hello.txt")), "pendingNames" to listOf("copy.txt"))
        assertEquals(true, dart.call("saveEntry", args))
        // Among the progressStatus messages, the one at progress 0.9 carries the title Entry is
        // ready.
        assertEquals("Entry is ready", (dart.take("progressStatus") { (it as Map<*, *>)["progress"] == 0.9 } as Map<*, *>)["title"])
        assertEquals(listOf("Title", "Password", "PIN"), list("getEntryFields", "keys", gmail))
        assertEquals(listOf("hello.txt", "copy.txt"), list("getEntryFiles", "names", gmail))
        // Both attachments hold the same 42-byte content.
        assertEquals(listOf(42L, 42L), list("getEntryFiles", "sizes", gmail))
    }

    @Test
    fun deletesToTheRecycleBinEmptiesItMovesAndCopies() {
        open()
        val bin = group("Recycle Bin")
        val gmail = entry(group("Email"), "Gmail")
        // An empty string is the success answer for delete, move and copy.
        assertEquals("", dart.call("deleteItem", mapOf("uuid" to gmail)))
        assertTrue(gmail in list("getEntries", "uuids", bin))
        assertEquals(true, dart.call("emptyRecycleBin"))
        // The Recycle Bin is the third root group, index 2, and holds nothing after emptying.
        assertEquals(0L, list("getGroups", "childrenCounts")[2])
        val banking = group("Banking")
        // A null target moves MyBank to the root, where its title then appears.
        assertEquals("", dart.call("moveItem", mapOf("uuid" to entry(banking, "MyBank"), "target" to null)))
        assertTrue("MyBank" in list("getEntries", "titles"))
        assertEquals("", dart.call("copyItem", mapOf("uuid" to banking, "target" to group("Email"))))
        assertEquals(listOf("Banking"), list("getGroups", "names", group("Email")))
        // The copied Banking group under Email gets a uuid of its own.
        assertNotEquals(banking, group("Banking", group("Email")))
    }

    @Test
    fun searchesAndListsTheResultGroup() {
        open()
        val found = dart.call("search", mapOf("text" to "secret", "caseSensitive" to false)) as Map<*, *>
        // A case-insensitive search for secret matches three entries, gathered into one result
        // group whose uuid lists them.
        assertEquals(3L, found["childrenCount"])
        assertEquals(setOf("Root Entry", "Gmail", "MyBank"), list("getEntries", "titles", found["uuid"]).toSet())
    }

    @Test
    fun writesAnAttachmentIntoTheCacheFolderOnly() {
        open()
        // Id 0 writes that attachment into the activity's cache folder and returns the path.
        val path = dart.call("getFilePath", mapOf("id" to 0, "name" to "out.txt")) as String
        assertEquals(File(activity.cacheDir, "out.txt").path, path)
        assertTrue(File(path).length() > 0)
        // No data for the id: an error, not the path of the file written before.
        assertEquals("error: Data is empty", dart.call("getFilePath", mapOf("id" to 99, "name" to "out.txt")))
        // A name that climbs out of the cache folder with ../ is refused with an error.
        assertEquals("error: Can not write in temporary file.", dart.call("getFilePath", mapOf("id" to 0, "name" to "../out.txt")))
    }

    @Test
    fun savesToAFileAndReopensWithTheChanges() {
        open()
        dart.call("setDatabaseName", mapOf("name" to "Saved"))
        // A path under a folder that does not exist cannot be written, and the failure is reported
        // through progressStatus.
        dart.call("save", mapOf("databaseUri" to Uri.fromFile(File(tmp.root, "no/dir.kdbx")).toString(), "password" to "Pass-4-pw"))
        assertTrue(dart.status("progressStatus").startsWith("Cannot write database file"))
        val target = Uri.fromFile(tmp.newFile("saved.kdbx")).toString()
        // updateCredentials makes the new password the one needed to reopen, as the reopen below
        // shows.
        assertEquals(true, dart.call("save", mapOf("databaseUri" to target, "password" to "new", "updateCredentials" to true)))
        assertEquals(READY, dart.status("progressStatus"))
        assertEquals(true, dart.call("close"))
        assertEquals(READY, open(mapOf("databaseUri" to target, "password" to "new")))
        assertEquals("Saved", dart.call("getDatabaseName"))
        // The attachment survives the save, close and reopen.
        assertEquals(listOf("hello.txt"), list("getEntryFiles", "names", entry(group("Email"), "Gmail")))
    }

    @Test
    fun picksFilesAndHandsTheResultToDart() {
        open()
        dart.call("setDatabaseName", mapOf("name" to "Vault"))
        // createFile asks for ACTION_CREATE_DOCUMENT titled with the database name plus .kdbx,
        // which gives Vault.kdbx here.
        dart.call("pickFile", mapOf("id" to "New", "createFile" to true))
        val create = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.action)
        assertEquals("Vault.kdbx", create.getStringExtra(Intent.EXTRA_TITLE))
        // The create is cancelled before the next pick is made.
        shadowOf(activity).receiveResult(create, Activity.RESULT_CANCELED, null)
        dart.call("pickFile", mapOf("id" to "Key", "persistable" to true))
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        val uri = copy("hello.txt")
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse(uri)))
        // An OK result hands Dart the id given to pickFile, an empty name and the picked URI.
        assertEquals(listOf(mapOf("id" to "Key", "name" to "", "uri" to uri)), dart.take("pickFileResult"))
        // No other pickFileResult is waiting besides the one taken, so the cancelled create added
        // none.
        assertTrue(dart.received.none { it.second == "pickFileResult" })
        // Without an argument refreshFile answers with an error; with the picked URI it answers
        // false.
        assertEquals("error: Can not refresh", dart.call("refreshFile"))
        assertEquals(false, dart.call("refreshFile", uri))
    }

    @Test
    fun viewIntentsAreHandedOverOnce() {
        val uri = Uri.parse("content://files/db.kdbx")
        // This test starts its own MainActivity from an ACTION_VIEW intent and leaves the lazy one
        // untouched.
        val started = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, uri)).setup()
        val dart = DartSide(started.get())
        assertEquals(true, dart.call("checkAwaitingOpen"))
        // The viewed URI reaches Dart as a pickFileResult with id Database.
        assertEquals(listOf(mapOf("id" to "Database", "name" to "", "uri" to uri.toString())), dart.take("pickFileResult"))
        // A second check finds nothing waiting until a new VIEW intent arrives.
        assertEquals(false, dart.call("checkAwaitingOpen"))
        started.newIntent(Intent(Intent.ACTION_VIEW, uri))
        assertEquals(true, dart.call("checkAwaitingOpen"))
    }
}
