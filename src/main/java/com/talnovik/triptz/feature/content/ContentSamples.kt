/*
 * Builds a fixed in-memory list of four content previews that feature code can show without any
 * network source. Each entry is a PublicContentPreview made from literal values: two are of kind
 * Pgc and two of kind Ugc. Each entry also carries a nested author preview, comment previews,
 * display-ready counters and a pair of gradient colors. Nothing here is computed at runtime. The
 * list is created once, when this file's top-level property is first initialized, and being
 * internal it is visible only inside its module.
 */
package com.talnovik.triptz.feature.content

import androidx.compose.ui.graphics.Color

/**
 * Entries keep their list order, so a caller that takes the first item gets fixture-content-1.
 * Counters such as viewCount and likeCount are preformatted strings, for example "1.5k", so they
 * must be parsed before they can be compared or summed. Only entries two and three pass
 * imageCount, 5 and 4; the other two take the constructor's default. Only the first entry supplies
 * contentHtml, and its trimIndent call strips the shared indentation and the blank first and last
 * lines, so the markup starts at the style tag. Comment previews are built with positional
 * arguments, so their order must match the constructor's parameters.
 */
internal val publicContentSamples: List<PublicContentPreview> = listOf(
    PublicContentPreview(
        id = "fixture-content-1",
        kind = PublicContentKind.Pgc,
        title = "西塘骑行：三月最美樱花绿线",
        typeHint = "旅行 · 328喜欢",
        indexTag = "旅行",
        time = "2026年5月8日",
        author = ContentAuthorPreview(name = "旅行者小鱼", fansHint = "自由行记录者", avatarHint = "鱼"),
        summary = "江南水乡慢节奏骑行路线推荐。",
        location = "浙江 杭州",
        tags = listOf("川西徒步", "雪山海子", "小众路线", "户外攻略"),
        bodyParagraphs = listOf(
            "从康定出发后的第一个清晨，山谷里还压着薄雾。沿着牧道向上走，冷杉林会把公路声一点点隔开，只剩风声和脚下碎石的回响。",
            "路线最美的一段在下午三点前后，阳光从山脊侧面斜切下来，海子会呈现很清澈的蓝绿色。建议把补给点放在第二处平台，那里避风，也能看到整条谷线。",
            "这不是一条适合临时起意的轻松散步线。高海拔、天气变化和返程时间都需要提前确认，但只要准备充分，它会给你一段非常安静的川西记忆。",
        ),
        comments = listOf(
            ContentCommentPreview("comment-1", "阿棠", "这条线去年秋天走过，下午风真的很大，冲锋衣一定要带。", "12分钟前", "12"),
            ContentCommentPreview("comment-2", "小七", "收藏了，想问一下新手跟团适不适合？", "36分钟前", "8"),
        ),
        viewCount = "328",
        likeCount = "326",
        commentCount = "28",
        imageTopColor = Color(0xFFDCFCE7),
        imageBottomColor = Color(0xFF7DD3FC),
        featuredLabel = true,
        contentHtml = """
            <style>.highlight { color: #16a36b; font-weight: 700; }</style>
            <p><span class="highlight">样式正文</span>从康定出发后的第一个清晨，山谷里还压着薄雾。</p>
            <p style="color:#ef7d32;">路线最美的一段在下午三点前后，阳光从山脊侧面斜切下来。</p>
        """.trimIndent(),
    ),
    PublicContentPreview(
        id = "fixture-content-2",
        kind = PublicContentKind.Ugc,
        title = "海边落日：温州岛上天亮夜未央",
        typeHint = "旅行 · 356喜欢",
        indexTag = "旅行",
        time = "05-09 18:42",
        author = ContentAuthorPreview(name = "海边少女", fansHint = "自由行记录者", avatarHint = "海"),
        summary = "海风、金色落日与轻松步道。",
        location = "浙江 温州",
        tags = listOf("海边旅行", "日落", "浙江自由行", "旅行日记"),
        bodyParagraphs = listOf(
            "下午四点以后从才村出发最舒服，沿湖路没有那么晒，骑到龙龛码头刚好能等到水面变成粉橘色。",
            "路边的小咖啡车可以短暂停一下，别赶路，洱海的快乐经常藏在慢下来的十分钟里。",
        ),
        comments = listOf(
            ContentCommentPreview("ugc-comment-1", "海盐苏打", "第一张色彩太舒服了，求同款骑行路线。", "刚刚", "42"),
            ContentCommentPreview("ugc-comment-2", "小满", "大理这个季节风大吗？下周也想去。", "8分钟前", "18"),
        ),
        viewCount = "356",
        likeCount = "1.5k",
        commentCount = "186",
        imageTopColor = Color(0xFFFFEDD5),
        imageBottomColor = Color(0xFFF9A8D4),
        featuredLabel = false,
        imageCount = 5,
    ),
    PublicContentPreview(
        id = "fixture-content-3",
        kind = PublicContentKind.Ugc,
        title = "武功山云海：日出绝美攻略",
        typeHint = "户外 · 1.2k喜欢",
        indexTag = "户外",
        time = "05-07 11:20",
        author = ContentAuthorPreview(name = "山野游侠", fansHint = "户外玩家", avatarHint = "山"),
        summary = "一条适合周末出发的高山徒步线。",
        location = "江西 萍乡",
        tags = listOf("云海", "日出", "徒步", "周末"),
        bodyParagraphs = listOf("这三家店都不适合赶时间，但适合把手机放下，慢慢听一条街醒过来。"),
        comments = listOf(ContentCommentPreview("cafe-comment-1", "橙子", "第二家窗边座位超好拍。", "1小时前", "16")),
        viewCount = "1.2k",
        likeCount = "326",
        commentCount = "42",
        imageTopColor = Color(0xFFE0F2FE),
        imageBottomColor = Color(0xFFBBF7D0),
        featuredLabel = false,
        imageCount = 4,
    ),
    PublicContentPreview(
        id = "fixture-content-4",
        kind = PublicContentKind.Pgc,
        title = "成都美食全记录：本地人私藏清单",
        typeHint = "美食 · 672喜欢",
        indexTag = "美食",
        time = "2026年5月5日",
        author = ContentAuthorPreview(name = "吃货日记", fansHint = "城市美食", avatarHint = "吃"),
        summary = "把巷子里的烟火和晚风都写进深夜食单。",
        location = "四川 成都",
        tags = listOf("成都", "美食", "夜宵", "本地清单"),
        bodyParagraphs = listOf(
            "第一次轻徒步最重要的不是走多远，而是学会判断自己的体力和天气窗口。",
            "把必需品减到真正有用：水、能量棒、薄外套、头灯和离线地图，比一堆拍照道具更可靠。",
        ),
        comments = listOf(ContentCommentPreview("hike-comment-1", "木木", "离线地图这条真的救命。", "2小时前", "21")),
        viewCount = "672",
        likeCount = "215",
        commentCount = "17",
        imageTopColor = Color(0xFFDCFCE7),
        imageBottomColor = Color(0xFFA7F3D0),
        featuredLabel = true,
    ),
)
