/*
 * Tracks cloud sync state for observers and runs one sync attempt against a local store. run
 * checks that the store belongs to the expected or current profile identity. If the application
 * exposes profiles and an identity is known, it calls execute inside withActive; otherwise it
 * calls execute directly. execute keeps the review flag in step with the store, drives CloudSync,
 * and writes progress and outcome text into message. While the attempt runs it holds busy, then
 * bumps changes when done. reason turns error codes into user-facing text.
 */
package com.jalvovia.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

object CloudStatus {
    // Incremented after every sync attempt so observers can refresh.
    val changes = MutableStateFlow(0L)
    /**
     * Holds the latest user-facing status text, which CloudSync's progress callback overwrites
     * during a run.
     */
    val message = MutableStateFlow("尚未连接 GitHub 私仓")
    val busy = MutableStateFlow(false)
    /**
     * Mirrors the store's review flag; it is set by a github_ref_changed CloudException and
     * cleared only after a run with allowRepositoryAdoption returns from CloudSync without
     * throwing.
     */
    val repositoryReviewRequired = MutableStateFlow(false)

    /**
     * Several codes share one text; for example, all six vault_capacity_* codes give the same
     * capacity message. An unrecognised code such as "abc" is returned unchanged.
     */
    internal fun reason(code: String): String = when (code) {
        "github_vault_attachment_missing" ->
            "GitHub 私仓缺少附件块，已停止同步，不会使用中转副本冒充"
        "github_vault_attachment_corrupt" ->
            "GitHub 私仓的附件校验失败，已停止同步并保留本机内容"
        "github_migration_required" ->
            "该资料库还需要完成 GitHub 私仓迁移，当前未写入新内容"
        "vault_capacity_memos" ->
            "GitHub 私仓资料库的容量达到限制；本机输入和兼容历史保留，不会自动删除内容"
        "vault_capacity_revisions" ->
            "GitHub 私仓资料库的容量达到限制；本机输入和兼容历史保留，不会自动删除内容"
        "vault_capacity_assets" ->
            "GitHub 私仓资料库的容量达到限制；本机输入和兼容历史保留，不会自动删除内容"
        "vault_capacity_tags" ->
            "GitHub 私仓资料库的容量达到限制；本机输入和兼容历史保留，不会自动删除内容"
        "vault_capacity_contentBytes" ->
            "GitHub 私仓资料库的容量达到限制；本机输入和兼容历史保留，不会自动删除内容"
        "vault_capacity_mediaBytes" ->
            "GitHub 私仓资料库的容量达到限制；本机输入和兼容历史保留，不会自动删除内容"
        "vault_capacity_accounting_invalid",
        "vault_capacity_preparation_required" ->
            "远端资料库正在准备或核验容量，稍后重试；本机内容保留"
        "github_note_directory_in_use" ->
            "GitHub 的 notes 文件夹有其他内容或外部改动，请核对该文件夹；本机笔记仍已保存"
        "authority_origin_requires_archive_restore" ->
            "旧版冲突副本无法自动接入当前仓库，请联系 support@app.example"
        "authority_cutover_in_progress" ->
            "正在将远端事实源切换到 GitHub 私仓；本机可继续保存"
        "github_repository_required" ->
            "这个账号尚未只授权一个 GitHub 私有仓库；本机内容和待发操作已保留"
        "github_permission_required" ->
            "GitHub 私仓授权已失效或权限不足；请在网页重新授权，本机内容不会丢失"
        "github_access_unavailable" ->
            "暂时无法访问已授权的 GitHub 私仓；本机内容和待发操作已保留"
        "github_ref_changed" ->
            "GitHub 私仓已在别处产生新提交，自动同步已暂停；请在网页的「连接」页核对后处理"
        "github_rate_limited" ->
            "GitHub 暂时限制了同步频率；本机内容和待发队列已保留，将按退避策略重试"
        "github_upstream_unavailable" ->
            "GitHub 暂时不可用；本机内容和待发队列已保留，将自动重试"
        "pending_local_conflict" ->
            "冲突副本有本机编辑，等待副本同步后继续；两份输入均已保留"
        "image_exceeds_cloud_pixel_limit" ->
            "有图片超过远端资料库的 8 MP 上限，原图仍在本机"
        "asset_metadata_unsupported" ->
            "远端资料库有旧附件信息需要处理，暂缓写入；原数据和本机输入保留"
        "unsupported_media_local_only" ->
            "有附件类型仅支持本机阅读；远端资料库支持 PNG/JPEG/MP3/WAV"
        "stale_destructive_operation" -> "另一设备已修改这条记录，未执行过期删除"
        "stale_tag_operation" -> "标签已被另一设备修改，请检查后重试"
        else -> code
    }

    /**
     * Returns true only when the sync ended with nothing pending and no errors. It returns false
     * on a profile mismatch, a review pause, a missing session, a thrown exception, or withActive
     * rejecting the identity.
     */
    internal suspend fun run(
        context: Context,
        store: LocalStore,
        expected: StoreProfiles.Identity? = null,
        allowRepositoryAdoption: Boolean = false
    ): Boolean = withContext(Dispatchers.IO) {
        // Runs under the profile lock when an identity is known.
        val profiles = (context.applicationContext as? JalvoViaApplication)?.profiles
        // An explicitly passed identity takes precedence over the application's current one.
        val identity = expected ?: profiles?.identity()
        // Refuses to sync a store whose profileId differs from the identity, before any state flow
        // is touched.
        if (identity != null && store.profileId != identity.id) return@withContext false
        if (profiles != null && identity != null) {
            try {
                // An IllegalStateException from withActive counts as a failed attempt instead of
                // being propagated.
                profiles.withActive(identity) { execute(allowRepositoryAdoption, context, it) }
            } catch (_: IllegalStateException) {
                false
            }
        } else execute(allowRepositoryAdoption, context, store)
    }

    private fun execute(
        allowRepositoryAdoption: Boolean,
        context: Context,
        store: LocalStore
    ): Boolean {
        // Sync stays paused while the repository needs review, unless adoption is allowed.
        repositoryReviewRequired.value = store.repositoryReviewRequired()
        // The pause returns before busy is set or the try block starts, so changes is not
        // incremented for a paused attempt.
        if (repositoryReviewRequired.value && !allowRepositoryAdoption) {
            message.value = "GitHub 私仓在外部发生了变化；自动同步已暂停。请在网页的「数据与设备」核对后处理"
            return false
        }
        // With no saved session, the method returns false before the try block, so the finally
        // step does not run and changes stays unchanged.
        val session = SessionStore(context, store.profileId).load() ?: return false
        busy.value = true
        message.value = "正在同步；本机编辑可继续"
        try {
            val report = CloudSync(context, store, session, progress = { message.value = it }).run()
            // This is reached only when CloudSync.run returned normally, so an adoption attempt
            // that throws leaves the review flag in place.
            if (allowRepositoryAdoption) {
                store.clearRepositoryReview()
                repositoryReviewRequired.value = false
            }
            // Example: pending 2 with errors ["github_rate_limited", "x"] gives "2 项待处理：" followed
            // by the rate-limit text and "x", joined by "；".
            message.value = when {
                report.errors.isNotEmpty() ->
                    "${report.pending} 项待处理：${report.errors.joinToString("；") { reason(it) }}"
                report.pending > 0 -> "${report.pending} 项待同步，正在等待依赖或下一轮重试"
                else -> "已写入并校验 GitHub 私仓"
            }
            return report.pending == 0 && report.errors.isEmpty()
        } catch (exception: CloudException) {
            // Persisting the flag in the store makes the next run without adoption pause at the
            // review check.
            if (exception.code == "github_ref_changed") {
                store.requireRepositoryReview()
                repositoryReviewRequired.value = true
            }
            // A 401 status takes priority over the code's own text.
            message.value = if (exception.status == 401) {
                "登录已过期，请重新登录；本机记录已保留"
            } else "GitHub 私仓尚未确认：${reason(exception.code)}"
            return false
        } catch (exception: Exception) {
            // Only short code-like messages are shown; anything else becomes a generic text.
            val code = exception.message?.takeIf { Regex("[A-Za-z0-9_]{1,80}").matches(it) }
                ?: "网络或保存失败"
            // Codes are matched case-sensitively. A null message, or one with spaces or more than
            // 80 characters, becomes the generic fallback and then lands in the else branch.
            message.value = when (code) {
                "snapshot_outdated" -> "GitHub 私仓返回了较旧的数据，已保留本机内容"
                "SNAPSHOT_CONTINUING" -> "首次同步已保存进度，下轮继续；本机记录已保留"
                "snapshot_missing_confirmed_object" ->
                    "GitHub 私仓缺少已确认的内容，已停止本次切换；本机资料保留"
                "snapshot_validation_stale" -> "本机内容有新的修改，本轮未切换；稍后继续同步"
                "pending_local_conflict" -> "冲突副本有本机编辑，正在保留两份输入并等待副本同步"
                "cloud_revision_changed" -> "GitHub 私仓返回的内容互相矛盾，本轮已停止；本机输入和待发操作保留"
                "CLOUD_UPDATE_REQUIRED" -> "中转服务需要更新以支持分页同步；本机记录已保留"
                else -> "GitHub 私仓尚未确认：$code；本机记录已保留"
            }
            return false
        } finally {
            // The finally step runs after success and after either catch, so busy always resets
            // once the try block has started.
            busy.value = false
            // Always notify observers once the attempt ends.
            changes.value += 1
        }
    }
}
