/*
 * Holds the UI state of a remote file explorer and of the phone's local storage as Compose
 * snapshot state, and turns user actions into coroutines on viewModelScope. Most remote actions
 * follow one pattern: call a helper on Dispatchers.IO that returns a JSON string, parse it, treat
 * status "ok" as success, and otherwise show its "message" in statusMessage. Password sign-in,
 * vault auto-login and trust enrollment all end in handleAuthJson, which on success sets connected
 * and calls navigateTo; navigateTo loads entries, saves the last path and refreshes disk usage.
 * Transfers take ids from an atomic counter, are put at the front of transfers and are updated by
 * a poller every 150 ms. The manual sync and restore entry points return early while syncingRuleId
 * is set.
 */
package com.prirerio.explorer

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ExplorerViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Private preferences file holding the theme flag, the saved profile list as a JSON string and
     * the one-time biometric_offered flag; it must be declared before savedProfiles, whose
     * initializer reads it.
     */
    private val prefs = application.getSharedPreferences("prirerio_prefs", Context.MODE_PRIVATE)
    /**
     * getAndIncrement gives every transfer a distinct id starting at 1, and that id keys both the
     * transfers list and the progress lookups.
     */
    private val nextTransferId = AtomicLong(1)

    /**
     * Defaults to dark when the preference was never written; toggleTheme writes it back.
     */
    var darkTheme by mutableStateOf(prefs.getBoolean("dark_theme", true))
        private set

    /**
     * Initializers run top to bottom, so this list is loaded before serverInput and username read
     * its first element below.
     */
    var savedProfiles by mutableStateOf(loadProfiles())
        private set

    /**
     * Read once at construction; afterwards only updateKeepLoggedIn and updateBiometricEnabled
     * change it, and both also persist the new value.
     */
    var keepLoggedIn by mutableStateOf(PrirerioVault.isKeepLoggedIn(application))
        private set
    var biometricEnabled by mutableStateOf(PrirerioVault.isBiometricEnabled(application))
        private set
    /**
     * Evaluated once when the view model is created and not rechecked on resume.
     */
    val biometricAvailable: Boolean = PrirerioVault.canUseBiometrics(application)
    var hasSavedVault by mutableStateOf(PrirerioVault.hasSavedCredentials(application))
        private set

    /** True while a saved session is waiting for biometric prompt to start auto-login. */
    var awaitingBiometricUnlock by mutableStateOf(false)
    /** After first successful password login, offer biometric quick-unlock once. */
    var showBiometricEnableOffer by mutableStateOf(false)

    var activeTab by mutableStateOf(AppTab.REMOTE)

    /**
     * Rechecked in onAppResumed, because access can be granted or revoked in system settings while
     * the app is in the background.
     */
    var hasAllFilesAccess by mutableStateOf(PrirerioVault.hasAllFilesAccess())
        private set

    /**
     * Chooses the default backup subfolder used by addSyncRule when a rule has no remote path.
     */
    val isSecureFolderMode: Boolean = PrirerioVault.isRunningInSecureFolder()

    var hasBackupPassphrase by mutableStateOf(
        !PrirerioVault.loadBackupPassphrase(application).isNullOrEmpty(),
    )
        /**
         * True only for a stored passphrase that is neither null nor empty; setBackupPassphrase
         * keeps it in step.
         */
        private set

    /**
     * The setter is internal so module-level helpers that receive this view model can update the
     * rule list.
     */
    var syncRules by mutableStateOf(PrirerioVault.loadSyncRules(application))
        internal set

    /**
     * Non-null while a folder upload, sync or restore runs; holds the rule id, a oneshot id or
     * "custom_restore".
     */
    var syncingRuleId by mutableStateOf<String?>(null)
        internal set

    var syncingStatusText by mutableStateOf<String?>(null)
        internal set

    // Local phone storage
    var localCurrentDir by mutableStateOf(PrirerioVault.deviceStorageRoot())
        private set
    /**
     * Starts empty and is filled asynchronously by refreshLocalFiles, so an empty list can also
     * mean the first load has not finished yet.
     */
    var localFiles by mutableStateOf<List<File>>(emptyList())
        private set

    /**
     * Selection is kept by remote path; navigateTo and every batch action clear it.
     */
    var selectedRemotePaths by mutableStateOf<Set<String>>(emptySet())
        private set

    var protocol by mutableStateOf("quic://")
    /**
     * rememberProfile puts the newest profile first, so the fields are prefilled from the last
     * successful login.
     */
    var serverInput by mutableStateOf(savedProfiles.firstOrNull()?.server ?: "")
    var username by mutableStateOf(savedProfiles.firstOrNull()?.username ?: "")
    /**
     * Kept only until a login succeeds; handleAuthJson clears it once the credentials have been
     * stored.
     */
    var password by mutableStateOf("")

    var connecting by mutableStateOf(false)
    var loginError by mutableStateOf<String?>(null)
    /** Server TLS cert changed vs enrolled cert — show reset-trust / re-enroll UI. */
    var certMismatch by mutableStateOf(false)
    /**
     * Set when the engine answers "trust_required"; confirmTrustAndEnroll consumes it and
     * dismissTrustPrompt drops it.
     */
    var trustPrompt by mutableStateOf<TrustPrompt?>(null)
    var connected by mutableStateOf(false)
    var remoteHostname by mutableStateOf("")
    var remoteUser by mutableStateOf("")
    /**
     * Both values come from the auth response and fall back to "/" when the response lacks them.
     */
    var remoteHome by mutableStateOf("/")
    var remoteRoot by mutableStateOf("/")
    var mounts by mutableStateOf<List<MountEntry>>(emptyList())
    var diskSpace by mutableStateOf<DiskSpace?>(null)

    /**
     * Changes only after a listing succeeds, and then to the server's canonical path, so a failed
     * navigation leaves it where it was.
     */
    var currentPath by mutableStateOf("/")
    var entries by mutableStateOf<List<RemoteEntry>>(emptyList())
    var loadingDir by mutableStateOf(false)
    var showHidden by mutableStateOf(false)
    /**
     * Together with sortAsc, read by sortEntries for every listing and search result.
     */
    var sortField by mutableStateOf(SortField.NAME)
    var sortAsc by mutableStateOf(true)

    var searchActive by mutableStateOf(false)
    var searchQuery by mutableStateOf("")
    var searchResults by mutableStateOf<List<RemoteEntry>>(emptyList())
    var searching by mutableStateOf(false)

    var clipboard by mutableStateOf<ClipboardState?>(null)
    var propertiesState by mutableStateOf<PropertiesState?>(null)
    var ruleDetail by mutableStateOf<SyncRule?>(null)
    var editorState by mutableStateOf<EditorState?>(null)

    /**
     * Newest transfer first, because each new item is prepended.
     */
    var transfers by mutableStateOf<List<TransferItem>>(emptyList())

    var statusMessage by mutableStateOf<String?>(null)

    /**
     * History of visited remote paths for goBack; navigateTo caps it at 50 entries.
     */
    private val backStack = ArrayDeque<String>()

    /**
     * The storage directory is handed to the bridge before any other work; auto-login is
     * considered only with keep-logged-in and a saved vault, and with biometrics only the waiting
     * flag is set, so no login starts until autoLoginFromVault is called.
     */
    init {
        PrirerioBridge.initStorageDir(application.filesDir.absolutePath)
        SyncScheduler.rescheduleAll(application)
        refreshLocalFiles()
        if (keepLoggedIn && hasSavedVault) {
            if (biometricEnabled && biometricAvailable) {
                awaitingBiometricUnlock = true
            } else {
                autoLoginFromVault()
            }
        }
    }

    // ---- Lifecycle / session restore ----

    /** Call when app returns to foreground — re-check All Files Access & session. */
    fun onAppResumed() {
        val previousAllFiles = hasAllFilesAccess
        hasAllFilesAccess = PrirerioVault.hasAllFilesAccess()
        // Background sync runs record their last run in the vault, so the rule list is reread.
        syncRules = PrirerioVault.loadSyncRules(getApplication())
        // Reloads the local list when access was just granted or nothing is listed yet; if access
        // was already held and files are shown, nothing is reloaded.
        if (hasAllFilesAccess && (!previousAllFiles || localFiles.isEmpty())) refreshLocalFiles()
        if (connected) {
            viewModelScope.launch {
                val statusJson = withContext(Dispatchers.IO) { ensureConnected() }
                // Any answer that fails to parse or lacks status "ok" counts as a lost session.
                val running = runCatching { JSONObject(statusJson).optString("status") == "ok" }
                    .getOrDefault(false)
                // Reconnects only when the user opted to stay logged in and credentials exist; a
                // null credential load does nothing.
                if (!running && keepLoggedIn && hasSavedVault) {
                    val creds = PrirerioVault.loadCredentials(getApplication())
                    if (creds != null) {
                        withContext(Dispatchers.IO) { connectOnResume(creds) }
                    }
                }
            }
        } else if (!connecting && !awaitingBiometricUnlock && keepLoggedIn && hasSavedVault) {
            if (biometricEnabled && biometricAvailable) {
                awaitingBiometricUnlock = true
            } else {
                autoLoginFromVault()
            }
        }
    }

    /**
     * An empty passphrase is still passed to the vault and turns hasBackupPassphrase off, which
     * blocks encrypted restores until a new one is set.
     */
    fun setBackupPassphrase(passphrase: String) {
        PrirerioVault.saveBackupPassphrase(getApplication(), passphrase)
        hasBackupPassphrase = passphrase.isNotEmpty()
        statusMessage = if (passphrase.isNotEmpty()) {
            "Backup encryption passphrase saved in Keystore"
        } else {
            "Cleared encryption passphrase"
        }
    }

    fun refreshLocalFiles() {
        viewModelScope.launch {
            // Each call starts its own coroutine, so when calls overlap the one that finishes last
            // decides localFiles.
            localFiles = withContext(Dispatchers.IO) { listLocalFiles(localCurrentDir) }
        }
    }

    fun navigateLocal(dir: File) {
        // Missing paths and plain files are ignored without any message.
        if (!dir.exists() || !dir.isDirectory) return
        localCurrentDir = dir
        refreshLocalFiles()
    }

    /**
     * Returns false at the device storage root or when there is no parent, so the caller can
     * handle back itself; true means a navigation was started.
     */
    fun localGoUp(): Boolean {
        val root = PrirerioVault.deviceStorageRoot()
        if (localCurrentDir.absolutePath == root.absolutePath) return false
        val parent = localCurrentDir.parentFile ?: return false
        navigateLocal(parent)
        return true
    }

    fun uploadLocalFileOrFolder(localFile: File) {
        if (!connected) {
            statusMessage = "Not connected to server"
            return
        }
        // Captured now so the upload goes to the folder shown at tap time even if the user
        // navigates away before it runs.
        val remoteTargetDir = currentPath
        // Single file: the transfer is registered with its known size and the poller is started
        // before the task, which receives the poller job and the transfer id.
        if (localFile.isFile) {
            val tid = nextTransferId.getAndIncrement()
            transfers = listOf(
                TransferItem(tid, localFile.name, isUpload = true, totalBytes = localFile.length()),
            ) + transfers
            val progressJob = launchProgressPoller(tid)
            viewModelScope.launch {
                uploadLocalFileOrFolderJob(
                    remoteTargetDir,
                    localFile,
                    progressJob,
                    tid,
                )
            }
        } else if (localFile.isDirectory) {
            // Folders go through FolderSyncEngine as a one-off one-way backup rule that is never
            // added to syncRules or saved; its remote prefix is the target folder joined with the
            // folder's name.
            val rule = SyncRule(
                id = "oneshot_${System.currentTimeMillis()}",
                name = localFile.name,
                localPathOrUri = localFile.absolutePath,
                isDirectPath = true,
                localFolderLabel = localFile.name,
                remotePath = joinRemotePath(remoteTargetDir, localFile.name),
                syncMode = SyncMode.BACKUP_ONE_WAY
            )
            // Marks the job as running so the guarded sync and restore actions refuse to start;
            // this method itself does not check the flag.
            syncingRuleId = rule.id
            syncingStatusText = "Uploading folder '${localFile.name}'..."
            viewModelScope.launch {
                val summary = FolderSyncEngine.runSyncRule(
                    getApplication(),
                    rule,
                    true,
                    onProgress = { text -> syncingStatusText = text },
                )
                // Cleared only after runSyncRule returns, then the listing is reloaded so the new
                // folder appears.
                syncingRuleId = null
                syncingStatusText = null
                statusMessage = "Folder '${localFile.name}': ${summary.message}"
                refresh()
            }
        }
    }

    fun toggleRemoteSelection(path: String) {
        selectedRemotePaths = if (path in selectedRemotePaths) selectedRemotePaths - path else selectedRemotePaths + path
    }

    fun clearRemoteSelection() {
        selectedRemotePaths = emptySet()
    }

    fun selectAllRemote() {
        // Selects what is on screen: search results while search is active, otherwise the
        // directory listing.
        selectedRemotePaths = (if (searchActive) searchResults else entries).map { it.path }.toSet()
    }

    fun batchCopyOrCutSelected(isCut: Boolean) {
        // The paths are copied out before the selection is cleared, because clearRemoteSelection
        // replaces the set.
        val paths = selectedRemotePaths.toList()
        if (paths.isEmpty()) return
        clipboard = ClipboardState(paths, isCut)
        clearRemoteSelection()
        statusMessage = if (isCut) "Cut ${paths.size} item(s)" else "Copied ${paths.size} item(s)"
    }

    fun batchDeleteSelected(trash: Boolean) {
        val paths = selectedRemotePaths.toList()
        if (paths.isEmpty()) return
        // The selection is cleared before the result is known, so it is gone even if the delete
        // fails.
        clearRemoteSelection()
        val successMsg = if (trash) "Moved ${paths.size} item(s) to Trash" else "Deleted ${paths.size} item(s)"
        runOp(successMsg) { PrirerioBridge.deletePaths(toJsonArray(paths), trash) }
    }

    fun batchCompressSelected(archiveName: String) {
        val paths = selectedRemotePaths.toList()
        if (paths.isEmpty()) return
        clearRemoteSelection()
        // Names ending in ".tar.gz" or ".tgz" are kept; anything else gets ".tar.gz" appended, so
        // "logs" becomes "logs.tar.gz".
        val name = if (archiveName.endsWith(".tar.gz") || archiveName.endsWith(".tgz")) {
            archiveName
        } else {
            "$archiveName.tar.gz"
        }
        // The archive is always written into the current directory, even when the selection came
        // from search results.
        val outPath = joinRemotePath(currentPath, name)
        runOp("Created '$name'") { PrirerioBridge.compress(toJsonArray(paths), outPath) }
    }

    fun batchDownloadSelected() {
        val pool = if (searchActive) searchResults else entries
        // Only selected items present in the visible pool are used and directories are dropped, so
        // selecting only folders leads to the message below.
        val files = pool.filter { it.path in selectedRemotePaths && !it.isDir }
        clearRemoteSelection()
        if (files.isEmpty()) {
            statusMessage = "Select at least one file to download"
            return
        }
        // Each file becomes its own download transfer, and the Transfers tab is shown so progress
        // is visible.
        files.forEach { downloadEntry(it) }
        activeTab = AppTab.TRANSFERS
    }

    fun updateKeepLoggedIn(enabled: Boolean) {
        val app = getApplication<Application>()
        keepLoggedIn = enabled
        PrirerioVault.setKeepLoggedIn(app, enabled)
        // Reread from the vault because changing the keep-logged-in flag can change whether
        // credentials are stored.
        hasSavedVault = PrirerioVault.hasSavedCredentials(app)
        // Biometric unlock depends on a saved session, so turning keep-logged-in off also turns
        // biometrics off.
        if (!enabled) {
            biometricEnabled = false
            PrirerioVault.setBiometricEnabled(app, false)
        }
    }

    fun updateBiometricEnabled(enabled: Boolean) {
        val app = getApplication<Application>()
        biometricEnabled = enabled
        PrirerioVault.setBiometricEnabled(app, enabled)
        // Enabling biometrics forces keep-logged-in on; disabling biometrics leaves keep-logged-in
        // unchanged.
        if (enabled && !keepLoggedIn) {
            keepLoggedIn = true
            PrirerioVault.setKeepLoggedIn(app, true)
        }
    }

    fun autoLoginFromVault() {
        val app = getApplication<Application>()
        val creds = PrirerioVault.loadCredentials(app)
        // No stored credentials: the wait is cleared and hasSavedVault set false so the normal
        // login form is used.
        if (creds == null) {
            awaitingBiometricUnlock = false
            hasSavedVault = false
            return
        }
        awaitingBiometricUnlock = false
        // The form fields are filled from the vault except the password, which is passed straight
        // to handleAuthJson so it can be saved again.
        protocol = creds.protocol
        serverInput = creds.server
        username = creds.username
        connecting = true
        loginError = null
        certMismatch = false

        viewModelScope.launch {
            val authJson = withContext(Dispatchers.IO) { connectFromVault(creds) }
            // fromVault=true lets handleAuthJson fall back to the last saved remote path and
            // suppresses the biometric offer.
            handleAuthJson(authJson, creds.protocol, creds.server, creds.username, creds.password, fromVault = true)
        }
    }

    fun skipBiometricToPasswordLogin() {
        awaitingBiometricUnlock = false
    }

    fun toggleTheme() {
        darkTheme = !darkTheme
        // apply() writes the preference asynchronously; the state has already changed.
        prefs.edit().putBoolean("dark_theme", darkTheme).apply()
    }

    fun clearStatus() {
        statusMessage = null
    }

    /**
     * Copies only protocol, server and username; the password field is left as it is.
     */
    fun applyProfile(p: SavedServerProfile) {
        protocol = p.protocol
        serverInput = p.server
        username = p.username
        loginError = null
        certMismatch = false
    }

    fun removeProfile(index: Int) {
        val mutable = savedProfiles.toMutableList()
        // An index outside the list is ignored and nothing is written.
        if (index !in mutable.indices) return
        mutable.removeAt(index)
        savedProfiles = mutable
        saveProfiles(savedProfiles)
    }

    fun signIn() {
        // All three fields must be non-blank; server and username are trimmed below, while the
        // password is used exactly as typed.
        if (serverInput.isBlank() || username.isBlank() || password.isBlank()) {
            loginError = "Please enter server address, username, and password."
            return
        }
        connecting = true
        loginError = null
        certMismatch = false
        val proto = protocol.trim().ifEmpty { "quic://" }
        val server = serverInput.trim()
        val user = username.trim()
        val pass = password

        viewModelScope.launch {
            val authJson = withContext(Dispatchers.IO) { signInRaw(proto, server, user, pass) }
            handleAuthJson(authJson, proto, server, user, pass, fromVault = false)
        }
    }

    /**
     * The prompt is consumed before the request, so a failed enrollment needs a new trust_required
     * answer to show it again.
     */
    fun confirmTrustAndEnroll() {
        val prompt = trustPrompt ?: return
        trustPrompt = null
        connecting = true
        loginError = null

        val proto = protocol.trim().ifEmpty { "quic://" }
        val server = serverInput.trim()
        val user = username.trim()
        val pass = password
        // Device name from manufacturer and model with spaces turned into underscores, e.g.
        // "Maker" and "Model 5" give "Maker-Model_5".
        val machineName = "${Build.MANUFACTURER}-${Build.MODEL}".replace(" ", "_")

        viewModelScope.launch {
            val enrollJson = withContext(Dispatchers.IO) {
                // The accepted prompt is passed along with the credentials so the engine can
                // enroll with the fingerprint the user confirmed.
                enrollTrusted(proto, server, prompt, user, pass, machineName)
            }
            handleAuthJson(enrollJson, proto, server, user, pass, fromVault = false)
        }
    }

    fun dismissTrustPrompt() {
        trustPrompt = null
    }

    fun resetServerCerts() {
        val proto = protocol.trim().ifEmpty { "quic://" }
        val server = serverInput.trim()
        viewModelScope.launch {
            // The flags are reset and the hint shown after the call returns, whatever its result.
            withContext(Dispatchers.IO) { resetServerCertsRaw(proto, server) }
            certMismatch = false
            loginError = null
            statusMessage = "Cleared cached certificates — tap Sign In to re-enroll."
        }
    }

    private fun handleAuthJson(
        json: String,
        proto: String,
        server: String,
        user: String,
        pass: String,
        fromVault: Boolean,
    ) {
        // Cleared first so every outcome, including an unparseable reply, ends the connecting
        // state.
        connecting = false
        val authObj = runCatching { JSONObject(json) }.getOrNull()
        if (authObj == null) {
            loginError = "Unexpected response from engine."
            return
        }
        // "trust_required" shows the fingerprint prompt, "ok" opens the session, and any other
        // status is treated as a failed login.
        when (authObj.optString("status")) {
            "trust_required" -> {
                // Kept in the field so confirmTrustAndEnroll sends it, also after a vault login.
                password = pass
                trustPrompt = TrustPrompt(
                    displayAddr = authObj.optString("display_addr"),
                    host = authObj.optString("host"),
                    fingerprint = authObj.optString("fingerprint"),
                )
            }
            "ok" -> {
                val app = getApplication<Application>()
                connected = true
                remoteHostname = authObj.optString("hostname")
                remoteUser = authObj.optString("username")
                remoteHome = authObj.optString("home_dir", "/")
                remoteRoot = authObj.optString("root_dir", "/")
                // Precedence: a non-null initial_path from the server, then the saved last path
                // for vault logins, then the home directory. For example, a vault login with
                // "/data/x" saved and no initial_path opens "/data/x".
                var initialPath: String? = if (fromVault) PrirerioVault.loadLastRemotePath(app) else null
                if (!authObj.isNull("initial_path")) {
                    initialPath = authObj.optString("initial_path", remoteHome)
                } else if (initialPath.isNullOrBlank()) {
                    initialPath = remoteHome
                }
                // A missing mounts array gives an empty mount list.
                val mountsArr = authObj.optJSONArray("mounts") ?: JSONArray()
                mounts = (0 until mountsArr.length()).map { i ->
                    val m = mountsArr.getJSONObject(i)
                    MountEntry(
                        mountPoint = m.optString("mount_point"),
                        fsType = m.optString("fs_type"),
                        label = m.optString("label"),
                    )
                }

                // The password is persisted only when keep-logged-in is on; otherwise nothing is
                // written to the vault.
                if (keepLoggedIn) {
                    PrirerioVault.saveCredentials(
                        app,
                        VaultCredentials(
                            protocol = proto,
                            server = server,
                            username = user,
                            password = pass,
                            hostname = remoteHostname,
                        ),
                    )
                    hasSavedVault = true
                }
                // Cleared after the vault save above, which used the pass parameter rather than
                // this field.
                password = ""
                rememberProfile(
                    SavedServerProfile(
                        protocol = proto,
                        server = server,
                        username = user,
                        label = "$user@$remoteHostname",
                    ),
                )
                // The engine sets enrolled_now when this login also enrolled the device
                // certificate.
                if (authObj.optBoolean("enrolled_now")) {
                    statusMessage = "Device enrolled with mTLS certificate!"
                }
                // Offered at most once per install, because biometric_offered is written before
                // the offer is shown, and never after a vault login.
                if (!fromVault && keepLoggedIn && biometricAvailable && !biometricEnabled &&
                    !prefs.getBoolean("biometric_offered", false)
                ) {
                    prefs.edit().putBoolean("biometric_offered", true).apply()
                    showBiometricEnableOffer = true
                }
                // Cleared so back navigation cannot return into a previous session's paths; the
                // first path is not pushed either.
                backStack.clear()
                navigateTo(initialPath!!, pushHistory = false)
            }
            else -> {
                val msg = authObj.optString("message", "Login failed")
                // Only a positive count is shown, so "Bad password" with 2 left becomes "Bad
                // password (2 attempt(s) left)", while 0 or a missing value shows the message
                // alone.
                val remaining = if (authObj.isNull("attempts_remaining")) null else authObj.optInt("attempts_remaining")
                // Drives the reset-trust UI; any reply without the flag resets it to false.
                certMismatch = authObj.optBoolean("cert_mismatch", false)
                loginError = if (remaining != null && remaining > 0) {
                    "$msg ($remaining attempt(s) left)"
                } else {
                    msg
                }
            }
        }
    }

    fun disconnect(forgetSavedSession: Boolean = false) {
        val app = getApplication<Application>()
        // Forgetting clears the vault and biometrics at once; the rest of the UI state is reset
        // only after the remote disconnect returns.
        if (forgetSavedSession) {
            PrirerioVault.clearCredentials(app)
            hasSavedVault = false
            biometricEnabled = false
            PrirerioVault.setBiometricEnabled(app, false)
        }
        viewModelScope.launch {
            withContext(Dispatchers.IO) { disconnectBridge() }
            connected = false
            activeTab = AppTab.REMOTE
            selectedRemotePaths = emptySet()
            entries = emptyList()
            diskSpace = null
            searchActive = false
            editorState = null
            propertiesState = null
            clipboard = null
            backStack.clear()
        }
    }

    fun addSyncRule(
        name: String,
        localPathOrUri: String,
        isDirectPath: Boolean,
        localFolderLabel: String,
        remotePath: String,
        syncMode: SyncMode,
        encryptBackup: Boolean,
        wifiOnly: Boolean,
        chargingOnly: Boolean,
        includeSubfolders: Boolean,
        intervalMinutes: Long,
    ) {
        val app = getApplication<Application>()
        // Default remote location depends on the storage mode detected at startup.
        val subfolder = if (isSecureFolderMode) "PrirerioBackups/Samsung-SecureFolder" else "PhoneBackups"
        // The id comes from the current time in milliseconds; a blank name falls back to the
        // folder label.
        val rule = SyncRule(
            id = "sync_${System.currentTimeMillis()}",
            name = name.trim().ifEmpty { localFolderLabel },
            localPathOrUri = localPathOrUri,
            isDirectPath = isDirectPath,
            localFolderLabel = localFolderLabel,
            remotePath = remotePath.trim().ifEmpty {
                // With no remote path given, a rule for folder label "DCIM" outside Secure Folder
                // goes to the home directory joined with "PhoneBackups/DCIM".
                joinRemotePath(remoteHome, "$subfolder/$localFolderLabel")
            },
            syncMode = syncMode,
            encryptBackup = encryptBackup,
            enabled = true,
            wifiOnly = wifiOnly,
            chargingOnly = chargingOnly,
            includeSubfolders = includeSubfolders,
            intervalMinutes = intervalMinutes.coerceAtLeast(15),
        )
        // The new rule goes to the front, then the list is persisted and the rule scheduled, in
        // that order.
        syncRules = listOf(rule) + syncRules
        PrirerioVault.saveSyncRules(app, syncRules)
        SyncScheduler.rescheduleRule(app, rule)
        statusMessage = "Auto Backup enabled for '${rule.name}'"
    }

    fun restoreSyncRule(rule: SyncRule, overwriteExisting: Boolean = false) {
        if (syncingRuleId != null) return
        // Only direct-path rules can be restored; the check runs before the passphrase check, so
        // such rules never reach it.
        if (!rule.isDirectPath) {
            statusMessage = "Grant All-Files Access & use a direct folder rule for 1-Tap Restore"
            return
        }
        val app = getApplication<Application>()
        val passphrase = if (rule.encryptBackup) PrirerioVault.loadBackupPassphrase(app) else null
        // Encrypted rules need a stored passphrase, which is loaded here and handed to
        // restoreSyncRule.
        if (rule.encryptBackup && passphrase.isNullOrEmpty()) {
            statusMessage = "Set your Backup Encryption Passphrase first to decrypt restored files"
            return
        }

        // Both status fields are set before launching so the UI shows the job at once and the
        // guards block a second start.
        syncingRuleId = rule.id
        syncingStatusText = "Restoring ${rule.name} from server..."
        viewModelScope.launch {
            restoreSyncRule(app, rule, passphrase, overwriteExisting, this@ExplorerViewModel)
        }
    }

    fun restoreCustomBackupFolder(remoteBackupPath: String, localTargetDir: File, decrypt: Boolean) {
        if (syncingRuleId != null) return
        val app = getApplication<Application>()
        // The passphrase is loaded only when decryption was requested; a missing one stops the
        // restore before any state changes.
        val passphrase = if (decrypt) PrirerioVault.loadBackupPassphrase(app) else null
        if (decrypt && passphrase.isNullOrEmpty()) {
            statusMessage = "Set your Encryption Passphrase first to decrypt .kenc files"
            return
        }
        syncingRuleId = "custom_restore"
        syncingStatusText = "Restoring $remoteBackupPath → ${localTargetDir.name}..."
        viewModelScope.launch {
            restoreCustomBackupFolder(
                app,
                remoteBackupPath,
                localTargetDir,
                passphrase,
                this@ExplorerViewModel,
            )
        }
    }

    fun openRuleDetail(rule: SyncRule) {
        ruleDetail = rule
    }

    fun toggleSyncRule(rule: SyncRule, enabled: Boolean) {
        val app = getApplication<Application>()
        // Rules are matched by id, the list replaced, saved, and the updated rule rescheduled.
        val updated = rule.copy(enabled = enabled)
        syncRules = syncRules.map { if (it.id == rule.id) updated else it }
        PrirerioVault.saveSyncRules(app, syncRules)
        SyncScheduler.rescheduleRule(app, updated)
    }

    fun deleteSyncRule(rule: SyncRule) {
        val app = getApplication<Application>()
        // Scheduled work is cancelled before the rule is removed from the list and storage.
        SyncScheduler.cancelRule(app, rule.id)
        syncRules = syncRules.filterNot { it.id == rule.id }
        PrirerioVault.saveSyncRules(app, syncRules)
        statusMessage = "Removed sync rule '${rule.name}'"
    }

    fun runSyncNow(rule: SyncRule) {
        if (syncingRuleId != null) return
        val app = getApplication<Application>()
        syncingRuleId = rule.id
        syncingStatusText = "Starting foreground backup for ${rule.name}..."
        // The work is enqueued immediately with the current connection flag, and its id is passed
        // to runSyncNow.
        val workId = SyncScheduler.enqueueImmediateForegroundSync(app, rule.id, connected)
        viewModelScope.launch {
            runSyncNow(app, this@ExplorerViewModel, rule, workId)
        }
    }

    fun runAllSyncNow() {
        if (syncingRuleId != null) return
        // Only enabled rules are run; this method does not set syncingRuleId before launching.
        val rules = syncRules.filter { it.enabled }
        if (rules.isEmpty()) {
            statusMessage = "No enabled sync folders yet"
            return
        }
        val app = getApplication<Application>()
        viewModelScope.launch {
            runAllSyncNow(rules, this@ExplorerViewModel, app)
        }
    }

    fun navigateTo(path: String, pushHistory: Boolean = true) {
        // The current path is pushed only when navigating somewhere else; over 50 entries the
        // oldest is dropped, so the 51st push removes the first one.
        if (pushHistory && currentPath.isNotEmpty() && currentPath != path) {
            backStack.addLast(currentPath)
            if (backStack.size > 50) backStack.removeFirst()
        }
        // Any navigation closes search and shows the loading indicator until the listing returns.
        searchActive = false
        loadingDir = true
        viewModelScope.launch {
            val raw = withContext(Dispatchers.IO) { listDirRaw(path, this@ExplorerViewModel) }
            loadingDir = false
            val json = runCatching { JSONObject(raw) }.getOrNull()
            // On failure the old path and entries stay as they were and only the message changes.
            if (json == null || json.optString("status") != "ok") {
                statusMessage = json?.optString("message", null) ?: "Failed to open directory"
                return@launch
            }
            currentPath = json.optString("canonical_path", path)
            // Saved so the next vault login can reopen this folder.
            PrirerioVault.saveLastRemotePath(getApplication(), currentPath)
            selectedRemotePaths = emptySet()
            val arr = json.optJSONArray("entries") ?: JSONArray()
            val list = (0 until arr.length()).map { parseEntry(arr.getJSONObject(it)) }
            entries = sortEntries(list)
            refreshDiskUsage(currentPath)
        }
    }

    /**
     * True at the root if history exists, and true anywhere below "/" because goBack can go to the
     * parent.
     */
    fun canGoBack(): Boolean = backStack.isNotEmpty() || currentPath != "/"

    /**
     * Back closes the editor first, then search, then follows history, then goes to the parent;
     * false only at "/" with empty history.
     */
    fun goBack(): Boolean {
        if (editorState != null) {
            editorState = null
            return true
        }
        if (searchActive) {
            searchActive = false
            searchQuery = ""
            return true
        }
        if (backStack.isNotEmpty()) {
            navigateTo(backStack.removeLast(), pushHistory = false)
            return true
        }
        if (currentPath != "/") {
            navigateTo(parentRemotePath(currentPath), pushHistory = false)
            return true
        }
        return false
    }

    /**
     * Reloads without adding history, which also closes any active search.
     */
    fun refresh() {
        navigateTo(currentPath, pushHistory = false)
    }

    fun toggleHidden() {
        showHidden = !showHidden
        // Visibility of hidden files takes effect through a full reload rather than filtering in
        // memory.
        refresh()
    }

    fun setSort(field: SortField) {
        // Tapping the active field flips the direction; a new field always starts ascending.
        if (sortField == field) sortAsc = !sortAsc else {
            sortField = field
            sortAsc = true
        }
        // Only the directory listing is resorted in memory; search results keep their order until
        // the next search.
        entries = sortEntries(entries)
    }

    /**
     * Directories always come first, since that result is returned before the direction is
     * applied: for a folder a and file b, false.compareTo(true) is -1, so a sorts first in both
     * directions.
     */
    private fun sortEntries(list: List<RemoteEntry>): List<RemoteEntry> {
        val cmp = Comparator<RemoteEntry> { a, b ->
            val dirOrder = b.isDir.compareTo(a.isDir)
            if (dirOrder != 0) return@Comparator dirOrder
            val result = when (sortField) {
                // Names compare lowercased so case does not affect order; a missing modification
                // time counts as 0 and sorts as oldest.
                SortField.NAME -> a.name.lowercase().compareTo(b.name.lowercase())
                SortField.SIZE -> a.size.compareTo(b.size)
                SortField.DATE -> (a.modifiedUnix ?: 0L).compareTo(b.modifiedUnix ?: 0L)
            }
            if (sortAsc) result else -result
        }
        return list.sortedWith(cmp)
    }

    /**
     * Failures are ignored and the previous disk figures stay visible.
     */
    private fun refreshDiskUsage(path: String) {
        viewModelScope.launch {
            val diskJson = withContext(Dispatchers.IO) { refreshDiskUsageRaw(path) }
            val diskObj = runCatching { JSONObject(diskJson) }.getOrNull()
            if (diskObj?.optString("status") == "ok") {
                diskSpace = parseDiskSpace(diskObj.optJSONObject("disk"))
            }
        }
    }

    fun runSearch(query: String) {
        searchQuery = query
        // A blank query clears the results without calling the server.
        if (query.isBlank()) {
            searchResults = emptyList()
            return
        }
        searching = true
        viewModelScope.launch {
            val raw = withContext(Dispatchers.IO) { runSearchRaw(this@ExplorerViewModel, query) }
            searching = false
            val json = runCatching { JSONObject(raw) }.getOrNull()
            if (json?.optString("status") == "ok") {
                val arr = json.optJSONArray("entries") ?: JSONArray()
                searchResults = sortEntries((0 until arr.length()).map { parseEntry(arr.getJSONObject(it)) })
            } else {
                statusMessage = json?.optString("message", null) ?: "Search failed"
            }
        }
    }

    fun openProperties(path: String) {
        // The dialog opens at once in a loading state; results are applied with ?.copy, so they
        // are dropped if the dialog was closed meanwhile.
        propertiesState = PropertiesState(path = path, loading = true)
        viewModelScope.launch {
            val raw = withContext(Dispatchers.IO) { openPropertiesRaw(path) }
            val json = runCatching { JSONObject(raw) }.getOrNull()
            if (json?.optString("status") == "ok") {
                propertiesState = propertiesState?.copy(
                    loading = false,
                    props = parseProperties(json.getJSONObject("properties")),
                    error = null,
                )
            } else {
                propertiesState = propertiesState?.copy(
                    loading = false,
                    error = json?.optString("message", null) ?: "Failed to load properties",
                )
            }
        }
    }

    fun closeProperties() {
        propertiesState = null
    }

    fun computeSha256(path: String) {
        // Does nothing if no properties dialog is open, and its result is dropped the same way if
        // the dialog closes while hashing.
        propertiesState = propertiesState?.copy(checksumLoading = true, checksumError = null)
        viewModelScope.launch {
            val raw = withContext(Dispatchers.IO) { computeChecksum(path) }
            val json = runCatching { JSONObject(raw) }.getOrNull()
            if (json?.optString("status") == "ok") {
                propertiesState = propertiesState?.copy(
                    checksumLoading = false,
                    sha256 = json.optString("sha256"),
                    checksumBytes = json.optLong("bytes_hashed"),
                )
            } else {
                propertiesState = propertiesState?.copy(
                    checksumLoading = false,
                    checksumError = json?.optString("message", null) ?: "Checksum failed",
                )
            }
        }
    }

    fun applyChmod(path: String, mode: Int, recursive: Boolean) {
        viewModelScope.launch {
            val raw = withContext(Dispatchers.IO) { chmodRaw(path, mode, recursive) }
            val json = runCatching { JSONObject(raw) }.getOrNull()
            if (json?.optString("status") == "ok") {
                // Only the low twelve permission bits are shown in octal, so 493 prints as "0755";
                // the properties and the listing are then reloaded.
                statusMessage = "Permissions updated to ${"%04o".format(mode and 0xFFF)}"
                openProperties(path)
                refresh()
            } else {
                statusMessage = json?.optString("message", null) ?: "chmod failed"
            }
        }
    }

    fun createFolder(name: String) {
        // Blank names are ignored; the name is trimmed and created in the current directory.
        if (name.isBlank()) return
        val path = joinRemotePath(currentPath, name.trim())
        runOp("Created folder '${name.trim()}'") { PrirerioBridge.createDir(path) }
    }

    fun createFile(name: String) {
        if (name.isBlank()) return
        val path = joinRemotePath(currentPath, name.trim())
        runOp("Created file '${name.trim()}'") { PrirerioBridge.createFile(path) }
    }

    fun renameEntry(entry: RemoteEntry, newName: String) {
        if (newName.isBlank() || newName == entry.name) return
        // The new name stays in the entry's own parent, so renaming never moves the item.
        val dest = joinRemotePath(parentRemotePath(entry.path), newName.trim())
        runOp("Renamed to '${newName.trim()}'") { PrirerioBridge.rename(entry.path, dest) }
    }

    fun copyToClipboard(entry: RemoteEntry, isCut: Boolean) {
        // Replaces any earlier clipboard content with this single path.
        clipboard = ClipboardState(listOf(entry.path), isCut)
        statusMessage = if (isCut) "Cut '${entry.name}'" else "Copied '${entry.name}'"
    }

    fun pasteClipboard() {
        val clip = clipboard ?: return
        // The destination is captured now so later navigation does not change where pasteClipboard puts
        // the items.
        val dest = currentPath
        viewModelScope.launch {
            pasteClipboard(clip, this@ExplorerViewModel, dest)
        }
    }

    fun deleteEntry(entry: RemoteEntry, trash: Boolean) {
        val successMsg = if (trash) "Moved '${entry.name}' to Trash" else "Deleted '${entry.name}'"
        runOp(successMsg) { PrirerioBridge.deletePaths(toJsonArray(listOf(entry.path)), trash) }
    }

    fun compressEntry(entry: RemoteEntry, archiveName: String) {
        // Same archive naming rule as batchCompressSelected, with output in the current directory.
        val name = if (archiveName.endsWith(".tar.gz") || archiveName.endsWith(".tgz")) {
            archiveName
        } else {
            "$archiveName.tar.gz"
        }
        val outPath = joinRemotePath(currentPath, name)
        runOp("Created '$name'") { PrirerioBridge.compress(toJsonArray(listOf(entry.path)), outPath) }
    }

    fun extractArchive(entry: RemoteEntry) {
        // Extracts into the directory being viewed, not the archive's own folder.
        runOp("Extracted '${entry.name}'") { PrirerioBridge.extract(entry.path, currentPath) }
    }

    /**
     * Shared runner for simple remote actions: the block is passed to runOpRaw on the IO
     * dispatcher, and success shows successMsg and reloads the listing while failure only shows
     * the engine's message.
     */
    private fun runOp(successMsg: String, block: () -> String) {
        viewModelScope.launch {
            val raw = withContext(Dispatchers.IO) { runOpRaw(block) }
            val json = runCatching { JSONObject(raw) }.getOrNull()
            if (json?.optString("status") == "ok") {
                statusMessage = successMsg
                refresh()
            } else {
                statusMessage = json?.optString("message", null) ?: "Operation failed"
            }
        }
    }

    fun openTextEditor(entry: RemoteEntry) {
        // The editor opens at once in a loading state with empty text.
        editorState = EditorState(entry.path, entry.name, "", "", loading = true)
        viewModelScope.launch {
            val raw = withContext(Dispatchers.IO) { openTextEditorRaw(entry) }
            val json = runCatching { JSONObject(raw) }.getOrNull()
            if (json?.optString("status") == "ok") {
                val text = json.optString("content")
                // Both text fields receive the loaded text, so the editor starts with no unsaved
                // changes.
                editorState = EditorState(entry.path, entry.name, text, text, loading = false)
            } else {
                editorState = editorState?.copy(
                    loading = false,
                    error = json?.optString("message", null) ?: "Cannot open file as text",
                )
            }
        }
    }

    fun updateEditorContent(newContent: String) {
        // No effect when the editor is closed.
        editorState = editorState?.copy(content = newContent)
    }

    fun saveEditor() {
        val ed = editorState ?: return
        // ed is the snapshot sent to the server, and both outcomes are built from it, so
        // originalContent becomes exactly the text that was written.
        editorState = ed.copy(saving = true)
        viewModelScope.launch {
            val raw = withContext(Dispatchers.IO) { saveEditorRaw(ed) }
            val json = runCatching { JSONObject(raw) }.getOrNull()
            if (json?.optString("status") == "ok") {
                editorState = ed.copy(saving = false, originalContent = ed.content)
                statusMessage = "Saved '${ed.name}'"
                refresh()
            } else {
                editorState = ed.copy(saving = false)
                statusMessage = json?.optString("message", null) ?: "Save failed"
            }
        }
    }

    fun closeEditor() {
        editorState = null
    }

    /** Downloads a single file into the app's Prirerio download folder and reports the local file. */
    fun downloadEntry(entry: RemoteEntry, onDownloaded: ((File) -> Unit)? = null) {
        val app = getApplication<Application>()
        // Uses the app's external downloads directory, or internal storage when that is
        // unavailable, under a "Prirerio" subfolder.
        val dir = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: app.filesDir, "Prirerio").apply {
            mkdirs()
        }
        // Only the last name part of entry.name is used, and the canonical check rejects names
        // that still resolve outside the folder; for "..", the canonical path is the parent, so
        // the download is refused.
        val localFile = File(dir, File(entry.name).name)
        if (!localFile.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
            statusMessage = "Cannot download '${entry.name}': invalid file name"
            return
        }
        val tid = nextTransferId.getAndIncrement()
        transfers = listOf(
            TransferItem(
                tid,
                entry.name,
                isUpload = false,
                totalBytes = entry.size,
                localPath = localFile.absolutePath,
            ),
        ) + transfers
        // The poller is started before the task and handed to it with the transfer id and target
        // file.
        val progressJob = launchProgressPoller(tid)
        viewModelScope.launch {
            downloadEntry(progressJob, this@ExplorerViewModel, tid, entry, onDownloaded, localFile)
        }
    }

    fun uploadUris(uris: List<Uri>) {
        if (uris.isEmpty()) return
        val app = getApplication<Application>()
        val dest = currentPath

        uris.forEach { uri ->
            val displayName = resolveDisplayName(app, uri) ?: "upload_${System.currentTimeMillis()}"
            val tid = nextTransferId.getAndIncrement()
            // Added without a size; the first progress update from the bridge fills in the total.
            transfers = listOf(TransferItem(tid, displayName, isUpload = true)) + transfers

            viewModelScope.launch {
                val tmpFile = withContext(Dispatchers.IO) {
                    copyUriToCache(app, tid, displayName, uri)
                }
                // The poller starts only after the temp copy is done, so the copy phase shows no
                // progress.
                val progressJob = launchProgressPoller(tid)
                val remoteDest = joinRemotePath(dest, displayName)
                val raw = withContext(Dispatchers.IO) { uploadTempFile(tmpFile, remoteDest, tid) }
                // After stopping the poller, one last read records the final status and bytes.
                progressJob.cancel()
                updateProgressFromBridge(tid)
                val json = runCatching { JSONObject(raw) }.getOrNull()
                if (json?.optString("status") == "ok") {
                    statusMessage = "Uploaded '$displayName'"
                    refresh()
                } else {
                    statusMessage = json?.optString("message", null) ?: "Upload failed"
                }
            }
        }
    }

    fun cancelTransfer(id: Long) {
        // Runs on the IO dispatcher; the list changes through the next progress update.
        viewModelScope.launch(Dispatchers.IO) { com.prirerio.explorer.cancelTransfer(id) }
    }

    fun clearFinishedTransfers() {
        // Keeps only items whose status is exactly "running".
        transfers = transfers.filter { it.status == "running" }
    }

    /**
     * Loops until cancelled, which happens at delay, so every caller has to cancel the returned
     * job or polling goes on.
     */
    private fun launchProgressPoller(tid: Long): Job = viewModelScope.launch {
        while (true) {
            delay(150)
            updateProgressFromBridge(tid)
        }
    }

    internal suspend fun updateProgressFromBridge(tid: Long) {
        val raw = withContext(Dispatchers.IO) { updateProgressRaw(tid) }
        // Replies that fail to parse or carry no status are ignored and the item is left
        // unchanged.
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return
        if (!json.has("status")) return
        transfers = transfers.map {
            if (it.id != tid) return@map it
            // Each missing field keeps its current value, but error is cleared when the key is
            // absent, because isNull is true for missing keys.
            it.copy(
                bytesDone = json.optLong("bytes_done", it.bytesDone),
                totalBytes = json.optLong("total_bytes", it.totalBytes),
                speedBps = json.optDouble("speed_bps", it.speedBps),
                status = json.optString("status", it.status),
                error = if (json.isNull("error")) null else json.optString("error"),
            )
        }
    }

    private fun resolveDisplayName(ctx: Context, uri: Uri): String? {
        // Asks the provider for the display name column; a missing column or empty cursor falls
        // through to the URI's last path segment, which can be null.
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (idx >= 0) return cursor.getString(idx)
            }
        }
        return uri.lastPathSegment?.substringAfterLast('/')
    }

    private fun loadProfiles(): List<SavedServerProfile> {
        val raw = prefs.getString("profiles", null) ?: return emptyList()
        // Any parse error yields an empty list, so damaged stored data just loses the profiles.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val obj = arr.getJSONObject(i)
                SavedServerProfile(
                    protocol = obj.optString("protocol", "quic://"),
                    server = obj.optString("server"),
                    username = obj.optString("username"),
                    label = obj.optString("label"),
                )
            }
        }.getOrDefault(emptyList())
    }

    private fun rememberProfile(profile: SavedServerProfile) {
        // Drops an existing profile with the same server ignoring case and the same username, puts
        // the new one first and keeps 8; a ninth new login removes the oldest.
        val updated = savedProfiles
            .filterNot {
                it.server.equals(profile.server, ignoreCase = true) && it.username == profile.username
            }
            .toMutableList()
            .apply { add(0, profile) }
            .take(8)
        savedProfiles = updated
        saveProfiles(savedProfiles)
    }

    /**
     * Writes the full list as one JSON array string under "profiles", the format loadProfiles
     * reads back.
     */
    private fun saveProfiles(items: List<SavedServerProfile>) {
        val arr = JSONArray()
        items.forEach { p ->
            arr.put(
                JSONObject().apply {
                    put("protocol", p.protocol)
                    put("server", p.server)
                    put("username", p.username)
                    put("label", p.label)
                },
            )
        }
        prefs.edit().putString("profiles", arr.toString()).apply()
    }
}
