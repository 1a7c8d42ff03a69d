package com.jalvovia.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditorModel(application: Application) : AndroidViewModel(application) {
    internal var store = LocalStore(application)
    internal val profiles = StoreProfiles(application)
    internal var sessions = SessionStore(application)
    private val mutable = MutableStateFlow(ScreenState())
    private var pairingJob: Job? = null

    // QR pairing flow: reads the scanned payload, claims the pairing, polls until the web page
    // approves it, then starts sync, or reports the failure to the screen state.
    fun pairWithQr(raw: String) {
        // Returns without a message while another cloud operation holds the busy flag, so two
        // pairings never run at once.
        if (CloudStatus.busy.value) return
        val payload = try {
            PairingPayload.parse(raw, false)
        } catch (e: Exception) {
            mutable.update { state -> state.copy(confirmCode = null, message = "这不是有效的 JalvoVia 登录二维码。") }
            return
        }
        // Owner and session store are captured before launching, so a profile switch cannot change
        // where the session is saved.
        val owner = profiles.identity()
        val sessionStore = sessions
        CloudStatus.busy.value = true
        mutable.update { it.copy(confirmCode = null, message = "正在连接网页…") }
        pairingJob = viewModelScope.launch {
            try {
                val pending = withContext(Dispatchers.IO) { claimPairing(owner, payload, sessionStore) }
                // The active profile changed while claiming; drop the result.
                if (profiles.identity() != owner) return@launch
                mutable.update {
                    it.copy(
                        confirmCode = pending.confirmCode,
                        message = "请核对网页上的数字，然后在网页确认这台手机。",
                    )
                }
                var cloudSession: CloudSession? = null
                // Polling stops after 185 s; with a 900 ms pause per refusal that is about 200
                // attempts.
                val deadline = System.currentTimeMillis() + 185_000L
                // Poll until the web page approves this phone or the deadline passes.
                while (cloudSession == null && System.currentTimeMillis() < deadline) {
                    try {
                        cloudSession = withContext(Dispatchers.IO) { pollSession(payload, pending) }
                    } catch (error: CloudException) {
                        // Only a 409 "pairing_not_approved" means keep waiting; any other error
                        // ends pairing.
                        if (error.status != 409 || error.code != "pairing_not_approved") throw error
                        delay(900)
                    }
                }
                // A passed deadline becomes pairing_expired, so the screen asks for a new code.
                val session = cloudSession ?: throw CloudException(410, "pairing_expired")
                withContext(Dispatchers.IO) { saveSession(owner, session, sessionStore) }
                // The session is already saved for owner, so only the screen update and the start
                // of sync are skipped here.
                if (profiles.identity() != owner) return@launch
                mutable.update {
                    it.copy(
                        username = session.identity.username,
                        confirmCode = null,
                        message = "手机已登录，正在同步。",
                    )
                }
                SyncWorker.periodic(getApplication<Application>())
                CloudStatus.run(getApplication<Application>(), store, owner)
            } catch (cancelled: CancellationException) {
                // Clears the prompt, then rethrows so the coroutine still ends as cancelled.
                mutable.update { it.copy(confirmCode = null, message = null) }
                throw cancelled
            } catch (error: Exception) {
                val reason = when ((error as? CloudException)?.code) {
                    "pairing_already_claimed" -> "这个二维码已被另一台设备扫描。"
                    "invalid_pairing", "pairing_expired", "pairing_not_found" -> "二维码已失效，请在网页重新生成。"
                    else -> "扫码登录未完成；本机内容仍保留。"
                }
                mutable.update { it.copy(confirmCode = null, message = reason) }
            } finally {
                // Runs on every exit, including the early returns above, so the busy flag is
                // always cleared and a later scan can start.
                CloudStatus.busy.value = false
                pairingJob = null
            }
        }
    }
}
