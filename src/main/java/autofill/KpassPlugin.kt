/*
 * Connects a Flutter UI to a native password-database manager over one method channel, and runs
 * the matching Android work for it. Calls from Dart arrive in handleMethodCall. Quick requests are
 * answered at once from the single DatabaseManager. Open, save and attachment saving run in
 * coroutines on the activity's lifecycle scope, and they report progress back to Dart through
 * invokeMethod calls that are posted to the main looper. File picks go through an activity-result
 * launcher and come back as pickFileResult messages tagged with pendingPickId. The autofill path
 * puts matching entries into AutofillResponder.windows and finishes the activity with a result
 * intent. attachToEngine must run before any of this, because it sets the engine, the activity,
 * file access and the picker.
 */
package autofill

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.coroutineScope
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import callato.DatabaseManager
import callato.Entry
import callato.Field
import callato.FileInfo
import callato.Group
import callato.Callato

/**
 * The plugin holds one database manager for its whole life, so every channel call works on the
 * same open database until the close call resets it.
 */
class KpassPlugin {
    private val databaseManager: DatabaseManager = Callato.createDatabaseManager()
    private var engine: FlutterEngine? = null
    private var activity: FlutterFragmentActivity? = null
    private var fileAccess: FileUriAccessor? = null
    /**
     * Tag of the most recent pick request. saveSelectedFiles copies it into each result item so
     * Dart can tell which request the URIs answer. A newer pickFile call overwrites it before
     * earlier results arrive.
     */
    private var pendingPickId: String = ""
    private var filePicker: ActivityResultLauncher<Intent>? = null
    /**
     * When set, a successful open tries to match entries automatically, and setAutofill is allowed
     * to finish the activity. Both paths clear it once they hand entries over.
     */
    private var autofillPending: Boolean = false
    /**
     * Set from outside the class and read once by checkAwaitingOpen, which reports it as a
     * "Database" pick and then clears it.
     */
    var awaitingOpenUri: Uri? = null

    fun setAutofillPending(pending: Boolean) {
        autofillPending = pending
    }

    fun attachToEngine(engine: FlutterEngine, activity: FlutterFragmentActivity) {
        // File access needs the activity's content resolver, so it is created here rather than in
        // a field initializer.
        this.fileAccess = FileUriAccessor(activity.contentResolver)
        this.engine = engine
        this.activity = activity
        // AndroidX requires registerForActivityResult to run before the activity reaches STARTED,
        // so this method must be called early in the activity's setup. Results always come back
        // through onPickResult.
        filePicker = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onPickResult(it) }
        val messenger = engine.dartExecutor.binaryMessenger
        // This channel name is reused by the send methods below, so Dart receives both replies and
        // pushed status messages on the same channel.
        MethodChannel(
            messenger,
            "databasemanager.kpass.example"
        ).setMethodCallHandler { call, result -> handleMethodCall(activity, call, result) }
    }

    /**
     * Each branch reads named arguments, calls the database manager and replies through result.
     * Open, save and pickFile reply at once and deliver their real outcome later as channel
     * messages. saveEntry replies only after its coroutine ends.
     */
    private fun handleMethodCall(activity: FlutterFragmentActivity, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getDatabaseDescription" -> {
                val text: String? = databaseManager.getDatabaseDescription()
                result.success(text)
            }
            "getDatabaseName" -> {
                val text: String? = databaseManager.getDatabaseName()
                result.success(text)
            }
            "getDatabaseColor" -> {
                val text: String? = databaseManager.getDatabaseColor()
                result.success(text)
            }
            "setDatabaseDescription" -> {
                // The nullable argument is passed through unchanged, so an absent key reaches the
                // manager as null.
                val text: String? = call.argument<String>("description")
                databaseManager.setDatabaseDescription(text)
                result.success(true)
            }
            "setDatabaseName" -> {
                val text: String? = call.argument<String>("name")
                databaseManager.setDatabaseName(text)
                result.success(true)
            }
            "setDatabaseColor" -> {
                val text: String? = call.argument<String>("color")
                databaseManager.setDatabaseColor(text)
                result.success(true)
            }
            "isRecycleBinEnabled" -> {
                val res: Boolean = databaseManager.isRecycleBinEnabled()
                result.success(res)
            }
            "setRecycleBinEnabled" -> {
                // An absent or null "enable" argument counts as false, which turns the recycle bin
                // off.
                val enable: Boolean = call.argument<Boolean>("enable") ?: false
                databaseManager.setRecycleBinEnabled(enable)
                result.success(true)
            }
            "getCustomIcons" -> {
                // The callback fills two parallel lists, so index i of "uuids" belongs to index i
                // of "icons".
                val uuids: MutableList<Any?> = ArrayList()
                val icons: MutableList<Any?> = ArrayList()
                databaseManager.getCustomIcons { uuid, icon ->
                    uuids.add(uuid)
                    icons.add(icon)
                }
                val data: MutableMap<String, Any?> = hashMapOf(
                    "uuids" to uuids,
                    "icons" to icons
                )
                result.success(data)
            }
            "getFilePath" -> {
                val id: Number? = call.argument<Number>("id")
                // An absent id becomes -1 before it reaches getFileData.
                val idLong: Long = id?.toLong() ?: -1
                val name: String? = call.argument<String>("name")
                val fullName: String = name ?: ""
                val data: ByteArray? = databaseManager.getFileData(idLong)
                // The name comes from Dart. For example, "../x" resolves outside cacheDir, and an
                // empty name resolves to cacheDir itself, and isInsideFolder rejects both before
                // anything is written.
                val f = File(activity.cacheDir, fullName)
                try {
                    if (!isInsideFolder(activity.cacheDir, f)) {
                        result.error("Can not write in temporary file.", null, null)
                        return
                    }
                    // An error message from writeBytes is thrown, so Dart gets it as an error.
                    fileAccess?.writeBytes(Uri.fromFile(f), data)?.also { if (it.isNotEmpty()) throw Exception(it) }
                } catch (ex: Throwable) {
                    result.error(ex.message ?: "Can not write in temporary file.", null, null)
                    return
                }
                // The reply is the local cache path of the written copy, not a content URI.
                result.success(f.path)
            }
            "refreshFile" -> {
                // This branch takes the whole arguments object as the URI string, not a named
                // argument.
                val uriString: String? = call.arguments as String?
                if (uriString == null) {
                    result.error("Can not refresh", "Incorrect parameter", null)
                } else {
                    val uri: Uri = Uri.parse(uriString)
                    // The reply is null when fileAccess has not been set by attachToEngine.
                    result.success(fileAccess?.refreshUri(uri))
                }
            }
            "deleteItem" -> {
                val uuid: String? = call.argument<String>("uuid")
                // The manager's error string is sent as a success value, so Dart has to inspect
                // the string instead of catching an error. The same holds for move and copy.
                val error: String = databaseManager.delete(uuid)
                result.success(error)
            }
            "emptyRecycleBin" -> {
                databaseManager.emptyRecycleBin()
                result.success(true)
            }
            "moveItem" -> {
                val uuid: String? = call.argument<String>("uuid")
                val target: String? = call.argument<String>("target")
                val error: String = databaseManager.move(uuid, target)
                result.success(error)
            }
            "copyItem" -> {
                val uuid: String? = call.argument<String>("uuid")
                val target: String? = call.argument<String>("target")
                val error: String = databaseManager.copy(uuid, target)
                result.success(error)
            }
            "checkAwaitingOpen" -> {
                val openUri: Uri? = awaitingOpenUri
                if (openUri != null) {
                    // The URI is reported exactly like a user pick under the fixed id "Database",
                    // so Dart handles it through its normal pickFileResult path.
                    pendingPickId = "Database"
                    saveSelectedFiles(listOf(openUri))
                    awaitingOpenUri = null
                    result.success(true)
                } else {
                    result.success(false)
                }
            }
            "pickFile" -> {
                val pickId: String? = call.argument<String>("id")
                val createFile: Boolean = call.argument<Boolean>("createFile") ?: false
                val multiple: Boolean = call.argument<Boolean>("multiple") ?: false
                val persistable: Boolean = call.argument<Boolean>("persistable") ?: false
                // With createFile set, the current database name becomes the suggested document
                // title, which makes launchFilePicker use ACTION_CREATE_DOCUMENT.
                val fileName: String? = if (createFile) databaseManager.getDatabaseName() else null
                launchFilePicker(pickId, fileName, multiple, persistable)
                // This only confirms the launch. The chosen URIs arrive later as a pickFileResult
                // message, and a cancelled pick sends nothing.
                result.success(true)
            }
            "setAutofill" -> {
                // Outside a pending autofill request the call only returns true and changes
                // nothing.
                if (autofillPending) {
                    val uuid: String? = call.argument<String>("uuid")
                    addAutofillEntry(uuid ?: "")
                }
                result.success(true)
            }
            "addNewEntry" -> {
                val uuid: String? = call.argument<String>("uuid")
                val data: HashMap<String, Any?> = hashMapOf()
                // The callback copies the new entry into data. data is sent only when the error
                // string is empty.
                val error: String = databaseManager.addNewEntry(uuid) { entry -> entryToMap(data, entry) }
                if (error.isEmpty()) result.success(data) else result.error(error, null, null)
            }
            "addNewGroup" -> {
                val uuid: String? = call.argument<String>("uuid")
                val data: HashMap<String, Any?> = hashMapOf()
                val error: String = databaseManager.addNewGroup(uuid) { group -> groupToMap(data, group) }
                if (error.isEmpty()) result.success(data) else result.error(error, null, null)
            }
            "search" -> {
                val uuid: String? = call.argument<String>("uuid")
                val text: String? = call.argument<String>("text")
                // Each search flag defaults to true when Dart leaves it out, so a bare call
                // searches every field case-sensitively and includes expired items.
                val title: Boolean = call.argument<Boolean>("title") ?: true
                val username: Boolean = call.argument<Boolean>("username") ?: true
                val password: Boolean = call.argument<Boolean>("password") ?: true
                val url: Boolean = call.argument<Boolean>("url") ?: true
                val notes: Boolean = call.argument<Boolean>("notes") ?: true
                val other: Boolean = call.argument<Boolean>("other") ?: true
                val expiredGroups: Boolean = call.argument<Boolean>("expiredGroups") ?: true
                val expiredEntries: Boolean = call.argument<Boolean>("expiredEntries") ?: true
                val caseSensitive: Boolean = call.argument<Boolean>("caseSensitive") ?: true
                val groups: HashMap<String, Any?> = hashMapOf()
                // addGroupIdCount writes into the same two keys on every callback, so the reply
                // holds the uuid and childrenCount of the last group reported.
                val error: String = databaseManager.search(
                    uuid, text,
                    title, username, password, url, notes, other,
                    expiredGroups, expiredEntries, caseSensitive
                ) { group -> addGroupIdCount(groups, group) }
                if (error.isEmpty()) result.success(groups) else result.error(error, null, null)
            }
            "getRoot" -> {
                val root: Group = databaseManager.getRoot()
                // Unlike the getGroups rows, the root map carries no expiry fields.
                val data: HashMap<String, Any?> = hashMapOf(
                    "uuid" to root.getUUID(),
                    "name" to root.getName(),
                    "notes" to root.getNotes(),
                    "icon" to root.getIcon(),
                    "customIconUUID" to root.getCustomIconUUID(),
                    "customIconData" to root.getCustomIconData(),
                    "childrenCount" to root.getChildrenCount(),
                    "isRecycleBin" to root.getIsRecycleBin()
                )
                result.success(data)
            }
            "getBreadcrumbs" -> {
                val uuid: String? = call.argument<String>("uuid")
                // A null uuid is sent to getBreadcrumbs as an empty string.
                val value: String = uuid ?: ""
                result.success(databaseManager.getBreadcrumbs(value))
            }
            "getGroups" -> {
                val uuid: String? = call.argument<String>("uuid")
                val uuids: MutableList<Any?> = ArrayList()
                val names: MutableList<Any?> = ArrayList()
                val note: MutableList<Any?> = ArrayList()
                val icon: MutableList<Any?> = ArrayList()
                val customIconUUID: MutableList<Any?> = ArrayList()
                val customIconData: MutableList<Any?> = ArrayList()
                val childrenCount: MutableList<Any?> = ArrayList()
                val isRecycleBin: MutableList<Any?> = ArrayList()
                val expires: MutableList<Any?> = ArrayList()
                val expiryTime: MutableList<Any?> = ArrayList()
                // Every callback appends one value to each of the ten lists, so all lists keep the
                // same length and index i describes the same group.
                databaseManager.getGroups(uuid) { group ->
                    addGroupToLists(
                        uuids, names, note, icon, customIconUUID, customIconData,
                        childrenCount, isRecycleBin, expires, expiryTime, group
                    )
                }
                val data: MutableMap<String, Any?> = hashMapOf(
                    "uuids" to uuids,
                    "names" to names,
                    "notes" to note,
                    "icons" to icon,
                    "customIconUUIDs" to customIconUUID,
                    "customIconDatas" to customIconData,
                    "childrenCounts" to childrenCount,
                    "isRecycleBins" to isRecycleBin,
                    "expires" to expires,
                    "expiryTimes" to expiryTime
                )
                result.success(data)
            }
            "open" -> {
                val databaseUri: String? = call.argument<String>("databaseUri")
                val keyUri: String? = call.argument<String>("keyFileUri")
                val password: String? = call.argument<String>("password")
                val data: ByteArray? = call.argument<ByteArray>("data")
                // An absent manualAutofill counts as false, which lets a pending autofill match
                // entries automatically once the open succeeds.
                val manualAutofill: Boolean = call.argument<Boolean>("manualAutofill") ?: false
                val credentials: Credentials = Credentials(
                    databaseUri?.let { Uri.parse(it) },
                    keyUri?.let { Uri.parse(it) },
                    password
                )
                // The open runs in the background. Success or failure reaches Dart only through
                // openDatabaseStatus messages, and the true sent below only means the open has
                // started.
                openDatabase(credentials, data, manualAutofill)
                result.success(true)
            }
            "save" -> {
                val databaseUri: String? = call.argument<String>("databaseUri")
                val keyUri: String? = call.argument<String>("keyFileUri")
                val password: String? = call.argument<String>("password")
                val updateCredentials: Boolean = call.argument<Boolean>("updateCredentials") ?: false
                // A database URI is required for saving. The key file and password stay optional,
                // as in open.
                if (databaseUri == null) {
                    result.error("Incorrect database URI", null, null)
                } else {
                    val credentials: Credentials = Credentials(
                        Uri.parse(databaseUri),
                        keyUri?.let { Uri.parse(it) },
                        password
                    )
                    saveDatabase(credentials, updateCredentials)
                    result.success(true)
                }
            }
            "close" -> {
                // Resets the shared manager, after which the other calls act on whatever state
                // reset leaves.
                databaseManager.reset()
                result.success(true)
            }
            "getEntryFields" -> {
                val uuid: String? = call.argument<String>("uuid")
                val keys: MutableList<Any?> = ArrayList()
                val values: MutableList<Any?> = ArrayList()
                val protected: MutableList<Any?> = ArrayList()
                // Produces parallel lists, with one key, value and protected flag per field at the
                // same index.
                databaseManager.getEntryFields(uuid) { field ->
                    addFieldToLists(keys, values, protected, field)
                }
                val data: MutableMap<String, Any?> = hashMapOf(
                    "keys" to keys,
                    "values" to values,
                    "protected" to protected
                )
                result.success(data)
            }
            "getEntryFiles" -> {
                val uuid: String? = call.argument<String>("uuid")
                val ids: MutableList<Any?> = ArrayList()
                val names: MutableList<Any?> = ArrayList()
                val sizes: MutableList<Any?> = ArrayList()
                databaseManager.getEntryFiles(uuid) { file ->
                    addFileInfo(ids, names, sizes, file)
                }
                val data: MutableMap<String, Any?> = hashMapOf(
                    "ids" to ids,
                    "names" to names,
                    "sizes" to sizes
                )
                result.success(data)
            }
            "getEntries" -> {
                val uuid: String? = call.argument<String>("uuid")
                val uuids: MutableList<Any?> = ArrayList()
                val titles: MutableList<Any?> = ArrayList()
                val usernames: MutableList<Any?> = ArrayList()
                val passwords: MutableList<Any?> = ArrayList()
                val urls: MutableList<Any?> = ArrayList()
                val notes: MutableList<Any?> = ArrayList()
                val icons: MutableList<Any?> = ArrayList()
                val customIconUUIDs: MutableList<Any?> = ArrayList()
                val customIconDatas: MutableList<Any?> = ArrayList()
                val foregroundColors: MutableList<Any?> = ArrayList()
                val backgroundColors: MutableList<Any?> = ArrayList()
                val expires: MutableList<Any?> = ArrayList()
                val expiryTimes: MutableList<Any?> = ArrayList()
                // All thirteen lists grow by one per entry, so Dart can zip them by index.
                databaseManager.getEntries(uuid) { entry ->
                    addEntryToLists(
                        uuids, titles, usernames, passwords, urls, notes, icons,
                        customIconUUIDs, customIconDatas,
                        foregroundColors, backgroundColors, expires, expiryTimes,
                        entry
                    )
                }
                val data: MutableMap<String, Any?> = hashMapOf(
                    "uuids" to uuids,
                    "titles" to titles,
                    "usernames" to usernames,
                    "passwords" to passwords,
                    "urls" to urls,
                    "notes" to notes,
                    "icons" to icons,
                    "customIconUUIDs" to customIconUUIDs,
                    "customIconDatas" to customIconDatas,
                    "foregroundColors" to foregroundColors,
                    "backgroundColors" to backgroundColors,
                    "expires" to expires,
                    "expiryTimes" to expiryTimes
                )
                result.success(data)
            }
            "saveGroup" -> {
                // Absent numbers fall back to 0 and absent expires to false. The string fields
                // pass through as null.
                val group: Group = Group().also {
                    it.setUUID(call.argument<String>("uuid"))
                    it.setName(call.argument<String>("name"))
                    it.setNotes(call.argument<String>("notes"))
                    it.setIcon(call.argument<Number>("icon")?.toLong() ?: 0)
                    it.setCustomIconUUID(call.argument<String>("customIconUUID"))
                    it.setExpires(call.argument<Boolean>("expires") ?: false)
                    it.setExpiryTime(call.argument<Number>("expiryTime")?.toLong() ?: 0)
                }
                val error: String = databaseManager.saveGroup(group)
                if (error.isNotEmpty()) result.error(error, null, null)
                else result.success(true)
            }
            "saveEntry" -> {
                val entry: Entry = Entry().also {
                    it.setUUID(call.argument<String>("uuid"))
                    it.setIcon(call.argument<Number>("icon")?.toLong() ?: 0)
                    it.setCustomIconUUID(call.argument<String>("customIconUUID"))
                    it.setForegroundColor(call.argument<String>("foregroundColor"))
                    it.setBackgroundColor(call.argument<String>("backgroundColor"))
                    it.setExpires(call.argument<Boolean>("expires") ?: false)
                    it.setExpiryTime(call.argument<Number>("expiryTime")?.toLong() ?: 0)
                }
                // These parallel lists are consumed later, front to back, by buildField while
                // saveEntry runs.
                val stringKeys: MutableList<String>? = call.argument<MutableList<String>>("stringKeys")
                val stringValues: MutableList<String>? = call.argument<MutableList<String>>("stringValues")
                val stringProtected: MutableList<Boolean>? = call.argument<MutableList<Boolean>>("stringProtected")
                // Attachments already stored in the database are listed here by id. New uploads
                // from pendingUris are appended after them.
                val fileIds: MutableList<Int>? = call.argument<MutableList<Int>>("fileIds")
                val fileNames: MutableList<String>? = call.argument<MutableList<String>>("fileNames")
                val pendingUris: List<String>? = call.argument<List<String>>("pendingUris")
                val pendingNames: List<String>? = call.argument<List<String>>("pendingNames")
                // Number of new attachments, used to scale the progress between 0.1 and 0.6.
                val total: Int = pendingUris?.size ?: 0

                // Reading attachments can be slow, so the whole save runs on the activity's
                // lifecycle scope on the IO dispatcher. The channel reply is posted back to the
                // main thread when it ends.
                activity?.let { boundActivity ->
                    boundActivity.lifecycle.coroutineScope.launch(Dispatchers.IO) {
                        postProgress(0.1, "Reading attachments…")

                        pendingUris?.forEachIndexed { i, uriStr ->
                            val fileId: Long = addFileFromUri(uriStr)
                            val fileIndex: Int = fileId.toInt()

                            // pendingNames is indexed in step with pendingUris, so both lists must
                            // have the same order and length.
                            val fileName: String = pendingNames?.let { it[i] } ?: ""
                            // Progress grows by half a step per file. With total 4 and i 2 it is
                            // 0.1 + 2/8 = 0.35, so it stays below the 0.6 posted after the loop.
                            postProgress(0.1 + (i.toDouble() / (total * 2)), "Reading $fileName…")

                            if (fileIndex < 0) {
                                postProgress(0.0, "Entry save error: can not read \"$fileName\"")
                                // Returning here keeps the entry unsaved; result is answered
                                // exactly once on every path out of this coroutine, on the main
                                // thread, after the progress posted before it.
                                Handler(Looper.getMainLooper()).post { result.success(false) }
                                return@launch
                            }
                            // An id is appended only once, and its name is appended with it, so
                            // fileIds and fileNames stay paired for buildFileInfo.
                            if (fileIds != null && !fileIds.contains(fileIndex)) {
                                fileIds.add(fileIndex)
                                fileNames?.add(fileName)
                            }
                        }

                        postProgress(0.6, "Almost ready…")
                        // The manager calls the two lambdas to pull fields and files one at a
                        // time. Each call removes the head of the lists captured above.
                        val error: String = databaseManager.saveEntry(
                            entry,
                            { buildField(stringKeys, stringValues, stringProtected) },
                            { buildFileInfo(fileIds, fileNames) }
                        )

                        if (error.isEmpty()) {
                            postProgress(0.9, "Entry is ready")
                            Handler(Looper.getMainLooper()).post { result.success(true) }
                        } else {
                            postProgress(0.0, "Entry save error: $error")
                            Handler(Looper.getMainLooper()).post { result.success(false) }
                        }
                    }
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Bundles the URIs and password that open and save pass to their coroutines. Both URIs may be
     * null, and a null password is told apart from an empty one further on.
     */
    class Credentials(
        val databaseUri: Uri?,
        val keyFileUri: Uri?,
        val password: String?
    ) {
        /**
         * Two Credentials are equal whenever their database URIs match, whatever key file or
         * password they hold.
         */
        override fun equals(other: Any?): Boolean {
            if (other is Credentials)
                return databaseUri == other.databaseUri
            return false
        }

        override fun hashCode(): Int {
            // Uses the same single property as equals, so equal objects hash alike.
            return databaseUri?.hashCode() ?: 0
        }
    }

    /**
     * Fills the caller's map in place, with the same keys that the getEntries lists use in
     * singular form.
     */
    private fun entryToMap(res: HashMap<String, Any?>, entry: Entry) {
        res["uuid"] = entry.getUUID()
        res["title"] = entry.getTitle()
        res["username"] = entry.getUsername()
        res["password"] = entry.getPassword()
        res["url"] = entry.getURL()
        res["notes"] = entry.getNotes()
        res["icon"] = entry.getIcon()
        res["customIconUUID"] = entry.getCustomIconUUID()
        res["customIconData"] = entry.getCustomIconData()
        res["foregroundColor"] = entry.getForegroundColor()
        res["backgroundColor"] = entry.getBackgroundColor()
        res["expires"] = entry.getExpires()
        res["expiryTime"] = entry.getExpiryTime()
    }

    /**
     * Fills the caller's map in place. Unlike getGroups, it leaves out childrenCount.
     */
    private fun groupToMap(res: HashMap<String, Any?>, group: Group) {
        res["uuid"] = group.getUUID()
        res["name"] = group.getName()
        res["notes"] = group.getNotes()
        res["icon"] = group.getIcon()
        res["customIconUUID"] = group.getCustomIconUUID()
        res["customIconData"] = group.getCustomIconData()
        res["isRecycleBin"] = group.getIsRecycleBin()
        res["expires"] = group.getExpires()
        res["expiryTime"] = group.getExpiryTime()
    }

    /**
     * Each call overwrites the same two keys instead of adding a new group.
     */
    private fun addGroupIdCount(groups: HashMap<String, Any?>, g: Group) {
        groups["uuid"] = g.getUUID()
        groups["childrenCount"] = g.getChildrenCount()
    }

    /**
     * Appends one value of the group to each list, keeping every list the same length.
     */
    private fun addGroupToLists(
        uuids: MutableList<Any?>,
        names: MutableList<Any?>,
        note: MutableList<Any?>,
        icon: MutableList<Any?>,
        customIconUUID: MutableList<Any?>,
        customIconData: MutableList<Any?>,
        childrenCount: MutableList<Any?>,
        isRecycleBin: MutableList<Any?>,
        expires: MutableList<Any?>,
        expiryTime: MutableList<Any?>,
        g: Group
    ) {
        uuids.add(g.getUUID())
        names.add(g.getName())
        note.add(g.getNotes())
        icon.add(g.getIcon())
        customIconUUID.add(g.getCustomIconUUID())
        customIconData.add(g.getCustomIconData())
        childrenCount.add(g.getChildrenCount())
        isRecycleBin.add(g.getIsRecycleBin())
        expires.add(g.getExpires())
        expiryTime.add(g.getExpiryTime())
    }

    /**
     * Appends one value of the entry to each of the thirteen lists, in the same order the
     * getEntries map exposes them.
     */
    private fun addEntryToLists(
        uuids: MutableList<Any?>,
        titles: MutableList<Any?>,
        usernames: MutableList<Any?>,
        passwords: MutableList<Any?>,
        urls: MutableList<Any?>,
        notes: MutableList<Any?>,
        icons: MutableList<Any?>,
        customIconUUIDs: MutableList<Any?>,
        customIconDatas: MutableList<Any?>,
        foregroundColors: MutableList<Any?>,
        backgroundColors: MutableList<Any?>,
        expires: MutableList<Any?>,
        expiryTimes: MutableList<Any?>,
        e: Entry
    ) {
        uuids.add(e.getUUID())
        titles.add(e.getTitle())
        usernames.add(e.getUsername())
        passwords.add(e.getPassword())
        urls.add(e.getURL())
        notes.add(e.getNotes())
        icons.add(e.getIcon())
        customIconUUIDs.add(e.getCustomIconUUID())
        customIconDatas.add(e.getCustomIconData())
        foregroundColors.add(e.getForegroundColor())
        backgroundColors.add(e.getBackgroundColor())
        expires.add(e.getExpires())
        expiryTimes.add(e.getExpiryTime())
    }

    /**
     * Keeps the three field lists parallel by adding to each of them once.
     */
    private fun addFieldToLists(
        keys: MutableList<Any?>,
        values: MutableList<Any?>,
        protected: MutableList<Any?>,
        field: Field
    ) {
        keys.add(field.getKey())
        values.add(field.getValue())
        protected.add(field.getProtected())
    }

    /**
     * Keeps ids, names and sizes parallel by adding to each of them once.
     */
    private fun addFileInfo(
        ids: MutableList<Any?>,
        names: MutableList<Any?>,
        sizes: MutableList<Any?>,
        file: FileInfo
    ) {
        ids.add(file.getId())
        names.add(file.getName())
        sizes.add(file.getSize())
    }

    private fun launchFilePicker(id: String?, fileName: String?, allowMultiple: Boolean, persistable: Boolean) {
        // pendingPickId is set before the launcher check, so the tag changes even when no picker
        // is registered and nothing is launched.
        if (id == null) return
        pendingPickId = id
        val picker = filePicker ?: return
        val intent = Intent().apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            // A file name means creating a new document titled "<name>.kdbx". Otherwise the user
            // picks existing files.
            when {
                fileName != null -> {
                    putExtra(Intent.EXTRA_TITLE, "$fileName.kdbx")
                    action = Intent.ACTION_CREATE_DOCUMENT
                }
                else -> {
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
                    // ACTION_OPEN_DOCUMENT is used when persistable is set. onPickResult tries to
                    // take persistable permission on every URI that comes back.
                    action = if (persistable) Intent.ACTION_OPEN_DOCUMENT else Intent.ACTION_GET_CONTENT
                }
            }
        }
        picker.launch(intent)
    }

    /**
     * Gathers the URIs of a multiple selection from clipData first, then adds the single data URI.
     * Any result other than RESULT_OK sends nothing to Dart.
     */
    private fun onPickResult(pickResult: ActivityResult) {
        if (pickResult.resultCode != Activity.RESULT_OK) return
        val uris = mutableListOf<Uri>()
        val clip = pickResult.data?.clipData
        if (clip != null) {
            for (idx in 0 until clip.itemCount) {
                clip.getItemAt(idx)?.uri?.let { picked ->
                    fileAccess?.takePersistablePermission(picked)
                    uris.add(picked)
                }
            }
        }
        pickResult.data?.data?.let { picked ->
            fileAccess?.takePersistablePermission(picked)
            uris.add(picked)
        }
        saveSelectedFiles(uris)
    }

    /**
     * Reads the database and optional key file, decrypts them off the main thread and reports each
     * stage through openDatabaseStatus. Any failure posts progress 0.0 with a message and stops
     * the coroutine.
     */
    private fun openDatabase(credentials: Credentials, preloadedData: ByteArray?, manualAutofill: Boolean) {
        activity?.let {
            it.lifecycle.coroutineScope.launch(Dispatchers.IO) {
                postOpenProgress(0.1, "Loading database file…")
                // Bytes already supplied by Dart skip the file read. A null result, whether from
                // an exception or from a null fileAccess, ends the open.
                val data: ByteArray = preloadedData ?: withContext(Dispatchers.IO) {
                    try {
                        fileAccess?.readBytes(credentials.databaseUri)
                    } catch (ex: Throwable) {
                        postOpenProgress(0.0, "Cannot read database file: ${ex.message}")
                        null
                    }
                } ?: return@launch
                // The key file is read only when a key URI was given. A read that yields null ends
                // the open, just as for the database file.
                var keyData: ByteArray? = null
                if (credentials.keyFileUri != null) {
                    postOpenProgress(0.3, "Reading key file…")
                    keyData = withContext(Dispatchers.IO) {
                        try {
                            fileAccess?.readBytes(credentials.keyFileUri)
                        } catch (ex: Throwable) {
                            postOpenProgress(0.0, "Cannot read key file: ${ex.message}")
                            null
                        }
                    } ?: return@launch
                }
                postOpenProgress(0.4, "Decryption database…")
                // Decryption runs on the Default dispatcher. A null password becomes an empty
                // string together with a false flag, so the manager can tell "no password" from an
                // empty one.
                val error: String = withContext(Dispatchers.Default) {
                    databaseManager.openDatabase(
                        data,
                        keyData,
                        credentials.password ?: "",
                        credentials.password != null
                    )
                }
                if (error.isNotEmpty()) {
                    postOpenProgress(0.0, error)
                    return@launch
                }
                // Automatic matching happens only for a pending autofill that the caller did not
                // mark as manual.
                if (autofillPending && !manualAutofill) {
                    matchAutofillEntries()
                }
                // The final status is 1.0 after reading from a URI and 2.0 when the bytes were
                // preloaded, so Dart can tell the two cases apart.
                postOpenProgress(
                    if (preloadedData == null) 1.0 else 2.0,
                    "Database is ready"
                )
            }
        }
    }

    /**
     * Optionally replaces the credentials, encrypts the database, then writes the bytes back to
     * the database URI. Progress goes through progressStatus, and every failure posts 0.0 and
     * stops before the final 1.0.
     */
    private fun saveDatabase(credentials: Credentials, updateCredentials: Boolean) {
        val dbUri: Uri? = credentials.databaseUri
        activity?.let {
            it.lifecycle.coroutineScope.launch(Dispatchers.IO) {
                if (dbUri == null) {
                    postProgress(0.0, "Incorrect database URI")
                    return@launch
                }
                var keyData: ByteArray? = null
                if (credentials.keyFileUri != null) {
                    postProgress(0.1, "Reading key file…")
                    keyData = withContext(Dispatchers.IO) {
                        try {
                            fileAccess?.readBytes(credentials.keyFileUri)
                        } catch (ex: Throwable) {
                            postProgress(0.0, "Cannot read key file: ${ex.message}")
                            null
                        }
                    } ?: return@launch
                }
                // Only with updateCredentials are the new key data and password stored before
                // encrypting. Otherwise the key file read above does not change what is saved.
                if (updateCredentials)
                    databaseManager.setCredentials(keyData, credentials.password ?: "", credentials.password != null)
                postProgress(0.3, "Encryption database…")
                var result: ByteArray? = null
                val error: String = withContext(Dispatchers.Default) {
                    // The encrypted bytes arrive through the callback, not as the return value, so
                    // they are captured in result.
                    databaseManager.saveDatabase { _, r -> result = r }
                }
                if (error.isNotEmpty()) {
                    postProgress(0.0, error)
                    return@launch
                }
                val data: ByteArray? = result
                // A missing or empty buffer is treated as a failed save, even when no error string
                // came back.
                if (data == null || data.isEmpty()) {
                    postProgress(0.0, "Can not build database")
                    return@launch
                }
                postProgress(0.7, "Writing database file…")
                // An error message from writeBytes, or a caught exception, turns into null and ends
                // the save before the final progress report.
                withContext(Dispatchers.IO) {
                    try {
                        fileAccess?.writeBytes(dbUri, data)?.also { if (it.isNotEmpty()) throw Exception(it) }
                    } catch (ex: Throwable) {
                        postProgress(0.0, "Cannot write database file: ${ex.message}")
                        null
                    }
                } ?: return@launch
                // Reached only when the write produced an empty message or a non-null result.
                postProgress(1.0, "Database is ready")
            }
        }
    }

    // The search reports its results as a single group, whose entries are then listed.
    private fun searchEntries(gid: String, pattern: String, field: SearchField): MutableList<Entry> {
        // After the pattern, the search flags run in this order: title, username, password, url,
        // notes, other, expiredGroups, expiredEntries, caseSensitive. Here only one of title or
        // url is on, expiredEntries is true, and expiredGroups and caseSensitive are false.
        val list: MutableList<Entry> = ArrayList()
        var foundGroup: Group? = null
        // Only title or URL matching is switched on, depending on field; the last flags include
        // expired groups and entries, and the search ignores case.
        val error: String = databaseManager.search(
            gid, pattern, field == SearchField.Title,
            false, false, field == SearchField.URL, false,
            false, false, true, false
        ) { g -> foundGroup = g }
        // Only the last group reported by the callback is used, and its entries are listed only
        // when the search returned no error.
        foundGroup?.let {
            if (error.isEmpty())
                databaseManager.getEntries(it.getUUID()) { e -> list.add(e) }
        }
        return list
    }

    /**
     * For each autofill window the method tries the web domain first and then the app name. For
     * each, it searches URLs before titles and stops at the first non-empty result. Matched
     * entries are added to the window, and any match finishes the activity.
     */
    private fun matchAutofillEntries() {
        val root: Group = databaseManager.getRoot()
        var anyFill = false
        for (window: WindowFillState in AutofillResponder.windows) {
            var list: List<Entry> = emptyList()
            if (window.webDomain.isNotEmpty()) {
                // The last two labels form the searched domain. For example,
                // "accounts.example.com" searches URLs for "example.com" and then titles for
                // "example".
                val parts = window.webDomain.split(".")
                if (parts.isNotEmpty()) {
                    val url = if (parts.size >= 2)
                        "${parts[parts.size - 2]}.${parts[parts.size - 1]}"
                    else
                        window.webDomain
                    list = searchEntries(root.getUUID(), url, SearchField.URL)
                    if (list.isEmpty()) {
                        val name = if (parts.size >= 2) parts[parts.size - 2] else window.webDomain
                        list = searchEntries(root.getUUID(), name, SearchField.Title)
                    }
                }
            }
            if (list.isEmpty() && window.appName.isNotEmpty()) {
                // The first two package parts are swapped into a domain. For example,
                // "com.example.app" searches URLs for "example.com" and then titles for "example".
                // Names without a dot are skipped.
                val parts = window.appName.split(".")
                if (parts.size > 1) {
                    val url = "${parts[1]}.${parts[0]}"
                    list = searchEntries(root.getUUID(), url, SearchField.URL)
                    if (list.isEmpty()) {
                        list = searchEntries(root.getUUID(), parts[1], SearchField.Title)
                    }
                }
            }
            list.forEach {
                val uuid: String = it.getUUID()
                // loadEntry reads the fields by key, but the label, username and password are then
                // replaced by the values from the search result.
                val e = loadEntry(uuid)
                e.label = it.getTitle()
                e.username = it.getUsername()
                e.password = it.getPassword()
                window.entries.add(e)
                anyFill = true
            }
        }
        // Without any match the activity stays open and autofillPending stays set, leaving
        // setAutofill as the manual route.
        if (anyFill) {
            autofillPending = false
            finishWithResult()
        }
    }

    /**
     * The one chosen entry is added to every window, and the activity is finished even when the
     * uuid yields empty fields.
     */
    private fun addAutofillEntry(uuid: String) {
        val e: FillEntry = loadEntry(uuid)

        for (window: WindowFillState in AutofillResponder.windows) {
            window.entries.add(e)
        }

        autofillPending = false
        finishWithResult()
    }

    /**
     * Runs inside the saveEntry coroutine. It returns the id that addFileData gives, or -1 after
     * posting a progress message when the data is empty or an exception occurs.
     */
    private suspend fun addFileFromUri(uriString: String): Long {
        return try {
            val data: ByteArray? = withContext(Dispatchers.IO) {
                fileAccess?.readBytes(Uri.parse(uriString))
            }
            if (data == null || data.isEmpty()) {
                postProgress(0.0, "Cannot read attached file")
                return -1
            }
            withContext(Dispatchers.Default) { databaseManager.addFileData(data) }
        } catch (ex: Throwable) {
            postProgress(0.0, "Cannot attach file: ${ex.message}")
            -1L
        }
    }

    /**
     * Channel calls are posted to the main looper, as Flutter expects, because the callers run on
     * background dispatchers. Nothing is sent before attachToEngine sets the engine.
     */
    private fun postProgress(progress: Double, status: String) {
        val boundEngine = engine ?: return
        Handler(Looper.getMainLooper()).post { sendProgress(progress, status, boundEngine) }
    }

    /**
     * Same as postProgress, but Dart receives the message as openDatabaseStatus, so open progress
     * stays separate from save progress.
     */
    private fun postOpenProgress(progress: Double, status: String) {
        val boundEngine = engine ?: return
        Handler(Looper.getMainLooper()).post { sendOpenProgress(progress, status, boundEngine) }
    }

    /**
     * A new MethodChannel is built on each call. It shares its name with the handler channel, so
     * the messages reach the same Dart listener.
     */
    private fun sendProgress(progress: Double, status: String, engine: FlutterEngine) {
        val data: Map<String, Any> = hashMapOf(
            "progress" to progress,
            "title" to status
        )
        val messenger = engine.dartExecutor.binaryMessenger
        MethodChannel(
            messenger,
            "databasemanager.kpass.example"
        ).invokeMethod("progressStatus", data)
    }

    private fun sendOpenProgress(progress: Double, status: String, engine: FlutterEngine) {
        val data: Map<String, Any> = hashMapOf(
            "progress" to progress,
            "title" to status
        )
        val messenger = engine.dartExecutor.binaryMessenger
        MethodChannel(
            messenger,
            "databasemanager.kpass.example"
        ).invokeMethod("openDatabaseStatus", data)
    }

    /**
     * Each URI becomes an id/name/uri map tagged with the current pendingPickId. An empty list is
     * still sent, as an empty pickFileResult.
     */
    private fun saveSelectedFiles(files: List<Uri>) {
        val boundEngine = engine ?: return
        val info: MutableList<Any?> = ArrayList()
        files.forEach {
            val data: Map<String, String> = hashMapOf(
                "id" to pendingPickId,
                "name" to (fileAccess?.getDisplayName(it) ?: ""),
                "uri" to it.toString()
            )
            info.add(data)
        }
        Handler(Looper.getMainLooper()).post { sendPickFileResult(boundEngine, info) }
    }

    private fun sendPickFileResult(engine: FlutterEngine, info: List<Any?>) {
        val messenger = engine.dartExecutor.binaryMessenger
        MethodChannel(
            messenger,
            "databasemanager.kpass.example"
        ).invokeMethod("pickFileResult", info)
    }

    /**
     * The result intent is built from the current autofill windows. The activity finishes whether
     * or not the intent was set.
     */
    private fun finishWithResult() {
        val act = activity
        if (act != null) {
            val intent = AutofillResponder.buildResultIntent(act)
            act.setResult(Activity.RESULT_OK, intent)
        }
        activity?.finish()
    }

    // Each call hands over the next pending field, taking it off the lists.
    private fun buildField(keys: MutableList<String>?, values: MutableList<String>?, protected: MutableList<Boolean>?): Field {
        return Field().also {
            it.setKey(keys?.removeFirstOrNull() ?: "")
            it.setValue(values?.removeFirstOrNull() ?: "")
            it.setProtected(protected?.removeFirstOrNull() ?: false)
        }
    }

    // Each call hands over the next attached file, taking it off the lists.
    private fun buildFileInfo(ids: MutableList<Int>?, names: MutableList<String>?): FileInfo {
        // Once the ids run out, the id is -1 and the name is empty.
        val idLong = ids?.removeFirstOrNull()?.toLong() ?: -1
        return FileInfo().also {
            it.setId(idLong)
            it.setName(names?.removeFirstOrNull() ?: "")
        }
    }

    /**
     * Collects the fields into a map keyed by field name. Title, UserName and Password become the
     * fill values, and absent keys become empty strings.
     */
    private fun loadEntry(uuid: String): FillEntry {
        val fields: MutableMap<String, String> = hashMapOf()
        databaseManager.getEntryFields(uuid) { f -> putField(fields, f) }
        return FillEntry().also {
            it.label = fields["Title"] ?: ""
            it.username = fields["UserName"] ?: ""
            it.password = fields["Password"] ?: ""
        }
    }

    private fun putField(fields: MutableMap<String, String>, f: Field) {
        // When a key repeats, the later field's value replaces the earlier one.
        fields[f.getKey()] = f.getValue()
    }

    /**
     * Compares canonical paths, so "..", "." and symlinks are resolved first. The separator suffix
     * means the folder itself and siblings such as "cache2" are rejected, and only paths below
     * base pass.
     */
    private fun isInsideFolder(base: File, target: File): Boolean {
        val basePath: String = base.canonicalPath
        return target.canonicalPath.startsWith(basePath + File.separator)
    }
}
