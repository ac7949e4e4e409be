/*
 * Rewrites Shanghainese-dialect Chinese text into Mandarin wording by plain string replacement.
 * convert collapses whitespace and, on API 29 and later, turns Traditional characters into
 * Simplified through ICU. It then applies the multi-character phrase table longest-first and
 * finally the single-character table. Both tables are built once, on first use of the object, and
 * are never changed, so calls share no mutable state.
 */
package com.ralrerio.simul.engine

import android.icu.text.Transliterator
import android.os.Build

object ShanghaineseToMandarin {

    /**
     * Sorted by source length, longest first, so a longer phrase is replaced before a shorter one
     * inside it: 侬好伐 becomes 你好吗 before 侬好 could turn it into 你好伐. The sort is stable, so entries
     * of equal length keep their listed order.
     */
    private val phraseRules: List<Pair<String, String>> = listOf(
        "侬好伐" to "你好吗",
        "侬好" to "你好",
        "好伐啦" to "好不好",
        "好伐" to "好吗",
        "是伐啦" to "是不是啊",
        "是伐" to "是吗",
        "对伐" to "对吗",
        "有伐" to "有吗",
        "会伐" to "会吗",
        "晓得伐" to "知道吗",
        "勿晓得" to "不知道",
        "呒没啥" to "没什么",
        "勿客气" to "不客气",
        "勿好意思" to "不好意思",
        "对勿起" to "对不起",
        "谢谢侬" to "谢谢你",
        "阿拉屋里厢" to "我们家里",
        "屋里厢" to "家里",
        "里厢" to "里面",
        "外头" to "外面",
        "上头" to "上面",
        "下头" to "下面",
        "前头" to "前面",
        "后头" to "后面",
        "伊拉" to "他们",
        "阿拉" to "我们",
        "搿搭" to "这里",
        "埃搭" to "那里",
        "阿里搭" to "哪里",
        "啥地方" to "什么地方",
        "搿个" to "这个",
        "搿只" to "这只",
        "搿桩事体" to "这件事情",
        "埃个" to "那个",
        "啥辰光" to "什么时候",
        "几化辰光" to "多少时间",
        "几钿" to "多少钱",
        "几化钞票" to "多少钱",
        "几化" to "多少",
        "啥物事" to "什么东西",
        "啥事体" to "什么事情",
        "啥人" to "谁",
        "哪能办" to "怎么办",
        "哪能介" to "怎么这么",
        "哪能" to "怎么",
        "做啥" to "干什么",
        "为啥" to "为什么",
        "今朝" to "今天",
        "明朝" to "明天",
        "昨日子" to "昨天",
        "前日子" to "前天",
        "后日子" to "后天",
        "上半日" to "上午",
        "下半日" to "下午",
        "夜里厢" to "晚上",
        "夜快头" to "傍晚",
        "老早子" to "以前",
        "辰光" to "时候",
        "勿要紧" to "不要紧",
        "勿要" to "不要",
        "勿会得" to "不会的",
        "勿会" to "不会",
        "勿能" to "不能",
        "勿是" to "不是",
        "勿好" to "不好",
        "勿大好" to "不太好",
        "勿灵光" to "不好用",
        "勿灵" to "不行",
        "勿曾" to "没有",
        "呒曾" to "没有",
        "呒没" to "没有",
        "呒不" to "没有",
        "还呒没" to "还没有",
        "老灵光额" to "非常好",
        "老灵额" to "非常好",
        "老结棍额" to "很厉害",
        "老结棍" to "很厉害",
        "结棍" to "厉害",
        "灵光" to "好用",
        "欢喜" to "喜欢",
        "勿欢喜" to "不喜欢",
        "晓得" to "知道",
        "白相相" to "玩一玩",
        "白相" to "玩",
        "讲张" to "聊天",
        "嘎讪胡" to "聊天",
        "寻开心" to "开玩笑",
        "做生活" to "干活",
        "吃茶" to "喝茶",
        "吃咖啡" to "喝咖啡",
        "钞票" to "钱",
        "事体" to "事情",
        "物事" to "东西",
        "小囡" to "小孩",
        "老法师" to "资深专家",
        "推板" to "差劲",
        "交关" to "非常多",
        "一眼眼" to "一点点",
        "一歇歇" to "一会儿",
        "慢慢叫" to "慢慢来",
        "快点子" to "快一点",
        "特为" to "特意",
        "适意" to "舒服",
        "帮帮忙" to "拜托",
        "清爽伐" to "清楚吗",
        "来塞伐" to "行不行",
        "勿来塞" to "不行",
        "来塞" to "可以",
        "拎勿清" to "搞不清楚",
        "拎得清" to "明白事理",
    ).sortedByDescending { it.first.length }

    /**
     * Applied only after every phrase rule, so a lone character such as 勿 is mapped only where no
     * phrase already consumed it; 覅 expands to two characters.
     */
    private val singleRules: List<Pair<String, String>> = listOf(
        "侬" to "你",
        "覅" to "不要",
        "勿" to "不",
        "搿" to "这",
        "啥" to "什么",
    )

    fun convert(raw: String): String {
        // Newlines become spaces and every whitespace run shrinks to one space before trimming, so
        // whitespace-only input returns an empty string.
        val text = raw.replace("\n", " ")
            .replace("\\s+".toRegex(), " ")
            .trim()
        if (text.isEmpty()) return ""

        var out = text
        // android.icu Transliterator exists only from API 29; on older devices Traditional
        // characters pass through unchanged and Simplified-only rules will not match them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // On failure out keeps the whitespace-normalized text and conversion continues
                // with the rule tables alone.
                out = Transliterator.getInstance("Traditional-Simplified").transliterate(out)
            } catch (_: Exception) {
                // keep original text if transliterator unavailable
            }
        }

        // Each rule replaces every occurrence in the running result, so later rules see earlier
        // output: after 勿晓得 becomes 不知道, the shorter 晓得 rule finds nothing left to change.
        for ((from, to) in phraseRules) {
            if (out.contains(from)) {
                out = out.replace(from, to)
            }
        }

        // Example: 侬讲啥 matches no phrase, then 侬 becomes 你 and 啥 becomes 什么, giving 你讲什么.
        for ((from, to) in singleRules) {
            if (out.contains(from)) {
                out = out.replace(from, to)
            }
        }

        return out
    }
}
