/*
 * Validates a cloud capacity response and turns it into user-facing status lines. Any malformed or
 * unexpected field fails through require or the long conversion instead of yielding partial
 * output. The engineering profile yields one notice, a controlled profile still preparing yields
 * only limits, and a ready one yields usage/limit pairs plus an optional over-limit line and a
 * fixed trailing note.
 */
package com.jalvovia.app

import java.util.Locale
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

object CloudCapacity {
    private val quantities = listOf(
        "memos", "tags", "revisions", "assets",
        "mediaBytes", "viewerBytes", "dataBytes", "readableBytes",
    )

    fun describe(response: JsonObject): List<String> {
        val profile = response.getValue("profile").jsonPrimitive.content
        val state = response.getValue("state").jsonPrimitive.content
        // This branch returns before limits or usage are read, so those fields may be absent for
        // the engineering profile.
        if (profile == "unrestricted-engineering") {
            require(state == "not-enforced")
            return listOf("工程验证环境；这里的配额设置不代表正式服务容量。")
        }

        require(profile == "controlled-v1" && state in setOf("ready", "preparation-required"))
        val limits = response.getValue("limits").jsonObject
        // Each listed quantity must have a limit strictly above zero; a zero limit is rejected.
        for (name in quantities) require(number(limits, name) > 0)

        if (state == "preparation-required") {
            return listOf(
                "远端资料库正在准备容量统计；本机仍可保存，新写入可能暂缓。",
                "笔记上限 ${number(limits, "memos")} 条，历史上限 ${number(limits, "revisions")} 条。",
            )
        }

        val usage = response.getValue("usage").jsonObject
        // escapedBytes and jsonBytes are validated here but appear in no line.
        for (name in quantities + listOf("escapedBytes", "jsonBytes")) number(usage, name)
        val lines = mutableListOf(
            "笔记 ${count(usage, limits, "memos")} · 标签 ${count(usage, limits, "tags")} · 历史 ${count(usage, limits, "revisions")}",
            "附件 ${count(usage, limits, "assets")} · 原媒体 ${space(usage, limits, "mediaBytes")}",
            "离线查看内容 ${space(usage, limits, "viewerBytes")} · 数据 ${space(usage, limits, "dataBytes")} · 可读文本 ${space(usage, limits, "readableBytes")}",
        )
        // Any present non-null value, even false, adds the over-limit line.
        if (response["exceeded"] != null && response["exceeded"] !is JsonNull) {
            lines += "GitHub 私仓资料库的容量已达到限制；本机输入和独立导出仍保留。"
        }
        lines += "统计包含未完成上传的预留。回收站和旧历史仍占用容量，删除不会自动释放。"
        return lines
    }

    // Non-string integer within the JSON-safe range [0, 2^53).
    private fun number(value: JsonObject, name: String): Long {
        val result = value.getValue(name).jsonPrimitive
        // A quoted number fails require without being converted; a fractional or non-numeric value
        // throws inside the long conversion, and a negative or too-large one fails require.
        require(!result.isString && result.long in 0 until 9_007_199_254_740_992)
        return result.long
    }

    private fun count(usage: JsonObject, limits: JsonObject, name: String) =
        "${number(usage, name)}/${number(limits, name)}"

    private fun space(usage: JsonObject, limits: JsonObject, name: String) =
        String.format(Locale.ROOT, "%.1f/%.1f MiB", number(usage, name) / 1_048_576.0, number(limits, name) / 1_048_576.0)
}
