package com.quadenex.app

import java.net.URI
import java.util.Base64

/**
 * 订阅解析：vless:// + hysteria2:// 链接 → ProxyNode，含 Base64 包裹订阅的解码。
 *
 * 解耦自链接格式 — 链接文本进来，ProxyNode 出去，不依赖任何代理内核的 API。
 * 所有方法纯函数、无 Android 依赖。
 */
object VlessParser {

    // ── 单条 VLESS 链接 → ProxyNode ─────────────────────────────────────
    //
    // 支持下列查询参数（缺省视为空或默认值）：
    //   security
    //   sni / fp / pbk / sid / flow / type(传输，缺省 tcp)
    //   security=reality 时 pbk 和 sni 必填——缺失就抛错。
    fun parseVlessLink(link: String): ProxyNode {
        // Any URI syntax error is rethrown as IllegalArgumentException so parseSubscription's
        // per-line catch handles it.
        val uri = try {
            URI(link.trim())
        } catch (e: Exception) {
            throw IllegalArgumentException("VLESS 链接格式错误")
        }
        if (uri.scheme != "vless") throw IllegalArgumentException("不是 VLESS 链接")

        val uuid = percentDecode(uri.rawUserInfo ?: "")
        val addr = uri.host ?: ""
        // URI reports -1 when the link has no port, and the range check below rejects that.
        val port = uri.port
        if (uuid.isEmpty() || addr.isEmpty() || port !in 1..65535) {
            throw IllegalArgumentException("VLESS 链接缺少 uuid/地址/端口")
        }

        val q = parseQuery(uri.rawQuery ?: "")
        val security = q["security"] ?: ""
        val name = percentDecode(uri.rawFragment ?: "").ifEmpty { "未命名节点" }

        if (security == "reality") {
            val pbk = q["pbk"] ?: ""
            val sni = q["sni"] ?: ""
            // require also throws IllegalArgumentException, so inside a subscription a missing pbk
            // or sni drops only this one line.
            require(pbk.isNotEmpty() && sni.isNotEmpty()) {
                "节点 $name 缺少 REALITY 参数（pbk/sni）"
            }
        }

        return ProxyNode(
            protocol = "vless",
            name = name,
            address = addr,
            port = port,
            uuid = uuid,
            flow = q["flow"] ?: "",
            security = security,
            sni = q["sni"] ?: "",
            fp = q["fp"] ?: "",
            pbk = q["pbk"] ?: "",
            sid = q["sid"] ?: "",
            type = q["type"] ?: "tcp",
        )
    }

    // ── 单条 Hysteria2 链接 → ProxyNode ────────────────────────────────
    //
    // 支持下列查询参数：
    //   sni / insecure(1 视为真)
    fun parseHysteria2Link(link: String): ProxyNode {
        val uri = try {
            URI(link.trim())
        } catch (e: Exception) {
            throw IllegalArgumentException("Hysteria2 链接格式错误")
        }
        if (uri.scheme != "hysteria2") throw IllegalArgumentException("不是 Hysteria2 链接")

        val password = percentDecode(uri.rawUserInfo ?: "")
        val addr = uri.host ?: ""
        val port = uri.port
        if (password.isEmpty() || addr.isEmpty() || port !in 1..65535) {
            throw IllegalArgumentException("Hysteria2 链接缺少密码/地址/端口")
        }

        val q = parseQuery(uri.rawQuery ?: "")
        val name = percentDecode(uri.rawFragment ?: "").ifEmpty { "未命名节点" }

        return ProxyNode(
            protocol = "hysteria2",
            name = name,
            address = addr,
            port = port,
            password = password,
            sni = q["sni"] ?: "",
            insecure = q["insecure"] == "1",
        )
    }

    // ── 订阅内容（可能是 Base64 包裹）→ ProxyNode 列表 ──────────────────
    fun parseSubscription(text: String): List<ProxyNode> {
        if (text.isBlank()) throw IllegalArgumentException("订阅内容为空")
        var content = text.trim()

        // 已经是原始链接就不动；否则当作 Base64 解码（去掉空白）
        val hasVless = content.startsWith("vless://")
        // A body that already starts with a link is treated as plain text, and the Base64 attempt
        // runs only otherwise.
        val hasHysteria2 = content.startsWith("hysteria2://")
        if (!hasVless && !hasHysteria2) {
            try {
                // All whitespace is stripped first because line-wrapped Base64 would otherwise
                // fail the basic decoder, and the URL-safe alphabet is mapped onto the basic one.
                val cleaned = content.replace(Regex("\\s"), "").replace('-', '+').replace('_', '/')
                val decoded = String(Base64.getDecoder().decode(cleaned), Charsets.UTF_8)
                // 解码成功且含 vless/hysteria2 链接 → 用解码后的；否则保持原文（按多行原始文本兜底）
                if (decoded.contains("vless://") || decoded.contains("hysteria2://")) content = decoded
            } catch (e: Exception) { /* 不是 Base64，按原文处理 */ }
        }

        val nodes = mutableListOf<ProxyNode>()
        var firstError: String? = null
        // Lines ending in \r\n still parse because trim drops the \r. Lines with any other scheme
        // match no branch in the when and are skipped silently.
        for (line in content.split("\n")) {
            val trimmed = line.trim()
            if (trimmed.isEmpty()) continue
            try {
                when {
                    trimmed.startsWith("vless://") -> nodes.add(parseVlessLink(trimmed))
                    trimmed.startsWith("hysteria2://") -> nodes.add(parseHysteria2Link(trimmed))
                }
            } catch (e: IllegalArgumentException) {
                // Only the first failure message is kept, and it is used only to explain an empty
                // result.
                if (firstError == null) firstError = e.message
            }
        }
        if (nodes.isEmpty()) {
            throw IllegalArgumentException(firstError?.let { "订阅里没有可用节点：$it" } ?: "订阅里没有可用节点")
        }
        return nodes
    }

    // ── 内部：a=1&b= 形式解析到 Map（保留空值键）─────────────────────────
    private fun parseQuery(rawQuery: String): Map<String, String> {
        val result = linkedMapOf<String, String>()
        if (rawQuery.isEmpty()) return result
        for (pair in rawQuery.split("&")) {
            if (pair.isEmpty()) continue
            val eq = pair.indexOf('=')
            // A bare key such as "b" in "a=1&b" maps to "", giving {a=1, b=}. A repeated key keeps
            // its last value.
            if (eq < 0) { result[percentDecode(pair)] = ""; continue }
            val k = percentDecode(pair.substring(0, eq))
            val v = percentDecode(pair.substring(eq + 1))
            result[k] = v
        }
        return result
    }

    // percent 解码（'+' 不做处理）。
    //
    // 解码后的字节按 UTF-8 还原成字符串，这样 % 编码的中文节点名能正确还原；
    // 无法解析的 % 序列按原字符保留。
    fun percentDecode(s: String): String {
        if ('%' !in s) return s   // 快路径：不含 % 时原样返回
        val out = mutableListOf<Byte>()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                // Two characters must follow the '%', so for "%4" at the end of the string the '%'
                // is copied literally.
                c == '%' && i + 2 < s.length -> {
                    val hex = s.substring(i + 1, i + 3)
                    val code = hex.toIntOrNull(16)
                    // Bytes are collected first so that multi-byte sequences decode together:
                    // "%E4%B8%AD" gives bytes E4 B8 AD, which become one CJK character.
                    if (code != null) { out.add(code.toByte()); i += 3 }
                    else { for (b in s.substring(i, i + 1).toByteArray(Charsets.UTF_8)) out.add(b); i++ }
                }
                else -> { val n = Character.charCount(s.codePointAt(i)); for (b in s.substring(i, i + n).toByteArray(Charsets.UTF_8)) out.add(b); i += n }
            }
        }
        // Byte runs that are not valid UTF-8 come out as replacement characters here.
        return String(out.toByteArray(), Charsets.UTF_8)
    }
}
