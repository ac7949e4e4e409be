/*
 * Turns a Cantonese speech-recognition transcript into Mandarin-style Simplified Chinese using
 * fixed string substitutions. convert is the only public entry. It collapses whitespace, converts
 * Traditional characters to Simplified through ICU or a built-in table, then runs three ordered
 * rule lists over the text. Phrase rules run longest first, single-character rules then replace
 * the Cantonese characters that remain, and cleanup rules collapse doubled words that the earlier
 * passes can create. The object keeps no mutable state: every rule list is built once and only
 * read.
 */
package com.ralrerio.simul.engine

import android.icu.text.Transliterator
import android.os.Build

/**
 * MVP 级规则转换：
 * 1) ASR 文本归一化
 * 2) Cantonese 常见口语词替换
 * 3) 否定句、语序、时间表达的轻量规则调整
 */
object CantoneseToMandarin {
    /**
     * Fallback Traditional-to-Simplified table, used when ICU is unavailable or throws. Pairs are
     * applied in list order, and each pair replaces every occurrence. Its targets are the
     * Simplified forms the later rule lists are written in; for example, 講 becomes 讲 so that the
     * phrase key 讲紧 can match.
     */
    private val tradFallbackPairs: List<Pair<String, String>> = listOf(
        "哋" to "哋",
        "係" to "系",
        "唔" to "唔",
        "冇" to "冇",
        "喺" to "喺",
        "嘅" to "嘅",
        "咗" to "咗",
        "啲" to "啲",
        "嘢" to "嘢",
        "乜" to "乜",
        "畀" to "畀",
        "嚟" to "嚟",
        "嗰" to "嗰",
        "咁" to "咁",
        "睇" to "睇",
        "搵" to "搵",
        "攞" to "攞",
        "瞓" to "瞓",
        "諗" to "谂",
        "傾" to "倾",
        "講" to "讲",
        "聽" to "听",
        "識" to "识",
        "點" to "点",
        "邊" to "边",
        "時間" to "时间",
        "問題" to "问题",
        "辦法" to "办法",
        "電話" to "电话",
        "謝" to "谢",
        "對" to "对",
        "緊" to "紧",
        "記" to "记",
        "夠" to "够",
        "閒" to "闲",
        "謂" to "谓",
        "頂" to "顶",
        "買" to "买",
        "鐘" to "钟",
        "鍾" to "钟",
        "樣" to "样",
        "貴" to "贵",
        "錢" to "钱",
        "錯" to "错",
        "飲" to "饮",
        "開" to "开",
        "學" to "学",
        "過" to "过",
        "發" to "发",
        "夢" to "梦",
        "覺" to "觉",
        "涼" to "凉",
        "幫" to "帮",
        "試" to "试",
        "問" to "问",
        "剛" to "刚",
        "間" to "间",
        "尋" to "寻",
        "細" to "细",
        "爺" to "爷",
        "媽" to "妈",
        "車" to "车",
        "櫃" to "柜",
        "氣" to "气",
        "銀" to "银",
        "鎖" to "锁",
        "靚" to "靓",
        "慘" to "惨",
        "驚" to "惊",
        "凍" to "冻",
        "幾" to "几",
        "時" to "时",
        "樓" to "楼",
        "揸" to "揸",
        "單" to "单",
        "愛" to "爱",
        "書" to "书",
        "糧" to "粮",
        "蝕" to "蚀",
        "算" to "算",
        "遲" to "迟",
        "遠" to "远",
        "膽" to "胆",
        "曬" to "晒"
    )

    /**
     * Cantonese-to-Mandarin phrase pairs, keyed in Simplified form because they are matched after
     * toSimplified. Their order in this list only matters among keys of equal length, since
     * sortedPhraseRules reorders them by length.
     */
    private val phraseRules: List<Pair<String, String>> = listOf(
        "可以唔可以" to "可不可以",
        "唔好意思" to "不好意思",
        "怪唔之得" to "难怪",
        "话畀我听" to "告诉我",
        "话畀你听" to "告诉你",
        "话畀佢听" to "告诉他",
        "畀我睇下" to "给我看一下",
        "如果唔系" to "不然",
        "无论点样" to "无论如何",
        "钟唔钟意" to "喜不喜欢",
        "手提电话" to "手机",
        "呢单新闻" to "这起新闻",
        "嗰单新闻" to "那起新闻",
        "喺度睇紧" to "正在看",
        "喺度讲紧" to "正在说",
        "喺度做紧" to "正在做",
        "喺度食紧" to "正在吃",
        "喺度等紧" to "正在等",
        "喺度倾紧" to "正在聊",
        "多谢晒" to "非常感谢",
        "唔该晒" to "非常感谢",
        "对唔住" to "对不起",
        "差唔多" to "差不多",
        "唔怪得" to "难怪",
        "唔系啩" to "不是吧",
        "唔紧要" to "没关系",
        "唔记得" to "不记得",
        "唔够胆" to "不敢",
        "唔得闲" to "没空",
        "唔知点" to "不知怎么",
        "冇所谓" to "无所谓",
        "冇问题" to "没问题",
        "冇办法" to "没办法",
        "冇时间" to "没时间",
        "冇得顶" to "棒极了",
        "冇得倾" to "没得谈",
        "冇得讲" to "没话说",
        "冇得救" to "没救了",
        "冇得输" to "稳赢",
        "话唔定" to "说不定",
        "搞掂晒" to "全搞定了",
        "搞清楚" to "弄清楚",
        "睇唔明" to "看不懂",
        "听唔明" to "听不懂",
        "睇唔到" to "看不到",
        "听唔到" to "听不到",
        "搵唔到" to "找不到",
        "揾唔到" to "找不到",
        "买唔到" to "买不到",
        "去唔到" to "去不了",
        "返唔到" to "回不去",
        "做唔到" to "做不到",
        "讲唔出" to "说不出",
        "谂唔明" to "想不通",
        "谂唔到" to "想不到",
        "记唔起" to "想不起来",
        "瞓唔着" to "睡不着",
        "睇清楚" to "看清楚",
        "系唔系" to "是不是",
        "好唔好" to "好不好",
        "得唔得" to "行不行",
        "知唔知" to "知不知道",
        "明唔明" to "明不明白",
        "识唔识" to "会不会",
        "信唔信" to "信不信",
        "惊唔惊" to "怕不怕",
        "去唔去" to "去不去",
        "食唔食" to "吃不吃",
        "饮唔饮" to "喝不喝",
        "睇唔睇" to "看不看",
        "买唔买" to "买不买",
        "要唔要" to "要不要",
        "想唔想" to "想不想",
        "够唔够" to "够不够",
        "细路仔" to "小孩子",
        "后生仔" to "年轻人",
        "屋企人" to "家人",
        "返屋企" to "回家",
        "返去先" to "先回去了",
        "等阵先" to "先等一下",
        "睇下先" to "先看一下",
        "做乜嘢" to "干什么",
        "讲大话" to "说谎",
        "老实讲" to "老实说",
        "讲到底" to "说到底",
        "之不过" to "只不过",
        "好犀利" to "很厉害",
        "好眼瞓" to "很困",
        "好肚饿" to "很饿",
        "加人工" to "涨工资",
        "炒鱿鱼" to "解雇",
        "倾生意" to "谈生意",
        "签合约" to "签合同",
        "做功课" to "写作业",
        "笑死我" to "笑死我了",
        "嬲死我" to "气死我了",
        "嬲到爆" to "气死了",
        "睇医生" to "看医生",
        "单新闻" to "起新闻",
        "喺度等" to "在这里等",
        "喺度睇" to "正在看",
        "喺度讲" to "正在说",
        "喺度做" to "正在做",
        "喺度食" to "正在吃",
        "喺度倾" to "正在聊",
        "唔系就" to "不然就",
        "好离谱" to "很离谱",
        "搭的士" to "打出租车",
        "唔畀" to "不让",
        "唔俾" to "不让",
        "一齐" to "一起",
        "佢哋" to "他们",
        "我哋" to "我们",
        "你哋" to "你们",
        "人哋" to "人家",
        "边个" to "谁",
        "乜嘢" to "什么",
        "边度" to "哪里",
        "呢度" to "这里",
        "嗰度" to "那里",
        "呢啲" to "这些",
        "嗰啲" to "那些",
        "呢个" to "这个",
        "嗰个" to "那个",
        "呢单" to "这起",
        "嗰单" to "那起",
        "点解" to "为什么",
        "点样" to "怎么样",
        "点算" to "怎么办",
        "点知" to "谁知道",
        "咁样" to "这样",
        "咁多" to "这么多",
        "咁大" to "这么大",
        "咁快" to "这么快",
        "咁好" to "这么好",
        "咁耐" to "这么久",
        "咁贵" to "这么贵",
        "咁平" to "这么便宜",
        "咁劲" to "这么厉害",
        "唔系" to "不是",
        "唔好" to "不要",
        "唔使" to "不用",
        "唔知" to "不知道",
        "唔识" to "不懂",
        "唔同" to "不同",
        "唔够" to "不够",
        "唔准" to "不准",
        "唔得" to "不行",
        "唔该" to "麻烦一下",
        "唔理" to "不管",
        "冇嘢" to "没事",
        "冇人" to "没人",
        "冇用" to "没用",
        "冇钱" to "没钱",
        "冇错" to "没错",
        "冇晒" to "全没了",
        "有冇" to "有没有",
        "喺度" to "正在",
        "睇紧" to "正在看",
        "讲紧" to "正在说",
        "做紧" to "正在做",
        "食紧" to "正在吃",
        "行紧" to "正在走",
        "等紧" to "正在等",
        "谂紧" to "正在想",
        "睇到" to "看到",
        "睇下" to "看一下",
        "睇戏" to "看电影",
        "讲笑" to "开玩笑",
        "讲真" to "说实话",
        "搵到" to "找到",
        "揾到" to "找到",
        "搵钱" to "赚钱",
        "揾钱" to "赚钱",
        "搵工" to "找工作",
        "揾工" to "找工作",
        "食饭" to "吃饭",
        "食嘢" to "吃东西",
        "食药" to "吃药",
        "饮茶" to "喝茶",
        "饮水" to "喝水",
        "饮酒" to "喝酒",
        "行街" to "逛街",
        "行路" to "走路",
        "行开" to "走开",
        "返工" to "上班",
        "放工" to "下班",
        "返学" to "上学",
        "返嚟" to "回来",
        "返去" to "回去",
        "嚟紧" to "即将",
        "出嚟" to "出来",
        "入嚟" to "进来",
        "过嚟" to "过来",
        "落嚟" to "下来",
        "上嚟" to "上来",
        "畀钱" to "付钱",
        "畀面" to "给面子",
        "倾偈" to "聊天",
        "倾计" to "聊天",
        "倾下" to "聊一下",
        "倾完" to "聊完",
        "发梦" to "做梦",
        "瞓觉" to "睡觉",
        "起身" to "起床",
        "冲凉" to "洗澡",
        "着衫" to "穿衣",
        "除鞋" to "脱鞋",
        "买嘢" to "买东西",
        "做乜" to "干什么",
        "做咩" to "干什么",
        "搞掂" to "搞定",
        "钟意" to "喜欢",
        "谂住" to "打算",
        "帮手" to "帮忙",
        "等阵" to "等一下",
        "试下" to "试一下",
        "问下" to "问一下",
        "真系" to "真是",
        "都系" to "都是",
        "仲有" to "还有",
        "仲系" to "还是",
        "仲未" to "还没",
        "梗系" to "当然是",
        "净系" to "只是",
        "但系" to "但是",
        "定系" to "还是",
        "跟住" to "接着",
        "而家" to "现在",
        "依家" to "现在",
        "头先" to "刚才",
        "啱啱" to "刚刚",
        "阵间" to "一会儿",
        "听日" to "明天",
        "寻日" to "昨天",
        "琴日" to "昨天",
        "朝早" to "早上",
        "晏昼" to "下午",
        "成日" to "整天",
        "屋企" to "家里",
        "细路" to "小孩",
        "阿婆" to "老奶奶",
        "阿伯" to "老伯",
        "老窦" to "爸爸",
        "老母" to "妈妈",
        "大佬" to "大哥",
        "细佬" to "弟弟",
        "家姐" to "姐姐",
        "细妹" to "妹妹",
        "嘢食" to "食物",
        "啲嘢" to "东西",
        "嘅话" to "的话",
        "的士" to "出租车",
        "巴士" to "公交车",
        "雪柜" to "冰箱",
        "冷气" to "空调",
        "银包" to "钱包",
        "锁匙" to "钥匙",
        "靓女" to "美女",
        "靓仔" to "帅哥",
        "好靓" to "很漂亮",
        "好抵" to "很划算",
        "好平" to "很便宜",
        "好味" to "好吃",
        "好正" to "很棒",
        "好似" to "好像",
        "好彩" to "幸好",
        "好耐" to "很久",
        "好快" to "很快",
        "好少" to "很少",
        "好多" to "很多",
        "好惨" to "很惨",
        "好惊" to "很害怕",
        "好嬲" to "很生气",
        "好攰" to "很累",
        "好冻" to "很冷",
        "犀利" to "厉害",
        "几好" to "挺好",
        "几多" to "多少",
        "几时" to "什么时候",
        "几耐" to "多久",
        "几贵" to "多贵",
        "落雨" to "下雨",
        "落楼" to "下楼",
        "搭车" to "坐车",
        "揸车" to "开车",
        "泊车" to "停车",
        "埋单" to "结账",
        "冻饮" to "冷饮",
        "走甜" to "去糖",
        "走冰" to "去冰",
        "拍拖" to "谈恋爱",
        "摆酒" to "办婚宴",
        "生仔" to "生孩子",
        "凑仔" to "带孩子",
        "温书" to "复习",
        "出粮" to "发工资",
        "蚀钱" to "亏钱",
        "蚀本" to "亏本",
        "理佢" to "理他",
        "算啦" to "算了吧",
        "由佢" to "随他吧",
        "一早" to "早就",
        "即刻" to "立刻",
        "快啲" to "快点",
        "早啲" to "早点",
        "迟啲" to "晚点",
        "多啲" to "多点",
        "少啲" to "少点",
        "好啲" to "好点",
        "大啲" to "大点",
        "细啲" to "小点",
        "近啲" to "近点",
        "远啲" to "远点",
        "贵啲" to "贵点",
        "平啲" to "便宜点",
        "够胆" to "敢",
        "得闲" to "有空",
        "话晒" to "毕竟",
        "话事" to "做主",
        "行先" to "先走了",
        "走先" to "先走了",
        "食先" to "先吃",
        "讲先" to "先说",
        "做先" to "先做",
        "买先" to "先买",
        "惊死" to "吓死了",
        "攰死" to "累死了",
        "冻死" to "冷死了",
        "把遮" to "把伞",
        "担遮" to "打伞",
        "踢波" to "踢球",
        "打波" to "打球"
    )

    /**
     * Longest keys come first so that a whole phrase wins over its pieces. 喺度睇紧 (4 chars) becomes
     * 正在看 before 喺度 (2 chars) could turn it into 正在睇紧. sortedByDescending is stable, so keys of
     * equal length keep their listed order.
     */
    private val sortedPhraseRules = phraseRules.sortedByDescending { it.first.length }

    /**
     * Per-character fallbacks for Cantonese words that no phrase rule consumed. They run after all
     * phrase rules, so any character inside a matched phrase has already been rewritten. Some map
     * to two characters; for example, 冇 becomes 没有 and 嘢 becomes 东西.
     */
    private val singleCharRules: List<Pair<String, String>> = listOf(
        "佢" to "他",
        "喺" to "在",
        "唔" to "不",
        "冇" to "没有",
        "嘅" to "的",
        "咗" to "了",
        "啲" to "些",
        "嘢" to "东西",
        "乜" to "什么",
        "咩" to "什么",
        "畀" to "给",
        "嚟" to "来",
        "嗰" to "那",
        "咁" to "这么",
        "睇" to "看",
        "搵" to "找",
        "揾" to "找",
        "攞" to "拿",
        "拎" to "拿",
        "瞓" to "睡",
        "嬲" to "生气",
        "攰" to "累",
        "啩" to "吧",
        "喎" to "啊",
        "\u359e" to "啊",
        "\u35ce" to "呀",
        "囉" to "咯",
        "嘞" to "了",
        "喇" to "了",
        "啱" to "对",
        "谂" to "想"
    )

    /**
     * Collapses repeats that two independent substitutions can place side by side. For example,
     * 食咗嘞 becomes 食了了 once 咗 and 嘞 both turn into 了, and this list reduces it to 食了.
     */
    private val postCleanupRules: List<Pair<String, String>> = listOf(
        "了了" to "了",
        "没有没有" to "没有",
        "正在正在" to "正在",
        "呀呀" to "呀",
        "啊啊" to "啊"
    )

    fun convert(raw: String): String {
        // Newlines become spaces first. Then any run of whitespace is squeezed to one space and
        // both ends are trimmed, so "  你好\n\n 佢 " becomes "你好 佢" before any rule sees it.
        var text = raw.replace("\n", " ")
        text = text.replace(Regex("\\s+"), " ").trim()
        // Blank or whitespace-only input returns an empty string without reaching the converters.
        if (text.isEmpty()) return ""

        // 简体输出统一：繁体 ASR -> 简体，再执行粤语口语转换。
        text = toSimplified(text)

        // Each rule replaces every occurrence in the current text, and later rules see the output
        // of earlier ones rather than the original input. A rule whose key is absent is skipped.
        sortedPhraseRules.forEach { (src, dst) ->
            if (text.contains(src)) {
                text = text.replace(src, dst)
            }
        }

        // Worked example: 佢喺度睇紧 became 佢正在看 in the phrase pass, and here the 佢 rule turns it into
        // 他正在看.
        singleCharRules.forEach { (src, dst) ->
            if (text.contains(src)) {
                text = text.replace(src, dst)
            }
        }

        // Runs last so that it sees the combined output of the phrase and single-character passes.
        postCleanupRules.forEach { (src, dst) ->
            if (text.contains(src)) {
                text = text.replace(src, dst)
            }
        }

        // The result keeps the single spaces left by normalization, since no rule key contains a
        // space.
        return text
    }

    /**
     * Picks the converter by platform level. android.icu.text.Transliterator exists from API 29
     * (Q), so older devices go straight to the table.
     */
    private fun toSimplified(input: String): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Any exception thrown while creating or running the ICU transliterator is caught and
            // answered with the table result instead of propagating to the caller.
            runCatching {
                Transliterator.getInstance("Traditional-Simplified").transliterate(input)
            }.getOrElse { fallbackTradToSimp(input) }
        } else {
            fallbackTradToSimp(input)
        }
    }

    /**
     * Plain sequential replacement over tradFallbackPairs. Traditional characters missing from the
     * table pass through unchanged. Multi-character keys such as 時間 appear before 時 in the list,
     * so they are matched first.
     */
    private fun fallbackTradToSimp(input: String): String {
        var out = input
        tradFallbackPairs.forEach { (src, dst) ->
            if (out.contains(src)) {
                out = out.replace(src, dst)
            }
        }
        return out
    }
}
