/*
 * Holds a fixed, read-only table that turns an English publishing label into its translation in
 * one of three other languages. The English label is the lookup key, so callers must pass it
 * exactly as written, including case, the "…" ellipsis and the "·" separator. The wanted language
 * is then chosen by its position in the list. None of these strings contain a "{...}" placeholder,
 * so placeholder replacement leaves them unchanged.
 */
package tz.co.julio.replica

/** Publishing vocabulary keyed by its English text, with Swahili, Chinese and French translations in that order. */
object UiPublishingWords {
    /**
     * Every key here is distinct, and every list has exactly three entries, so index 0, 1 or 2
     * always exists for a key that is present. For example, words["Post"]?.get(2) gives "Publier".
     * A label that is not a key gives null from the map instead of a fallback. mapOf keeps
     * insertion order when the entries are iterated. Translations are not unique: "Feed" and
     * "Posts" both map to "Machapisho" at index 0, so the table cannot be used to find the English
     * label from a translation.
     */
    val words = mapOf(
        "Font styles" to listOf("Mitindo ya herufi", "字体样式", "Styles de police"),
        "Insert into chat draft" to listOf("Weka kwenye rasimu ya mazungumzo", "插入聊天草稿", "Insérer dans le brouillon"),
        "Choose a style, then tap a look to use it." to listOf(
            "Chagua mtindo, kisha gusa avatar uitumie.",
            "选择风格，然后点选头像。",
            "Choisissez un style, puis touchez un avatar.",
        ),
        "Faces" to listOf("Nyuso", "人物", "Visages"),
        "Fresh looks" to listOf("Avatar mpya", "新头像", "Nouveaux avatars"),
        "More looks" to listOf("Avatar zaidi", "更多头像", "Plus d’avatars"),
        "Shuffle looks" to listOf("Badilisha avatar", "换一组头像", "Renouveler les avatars"),
        "Latest feeds" to listOf("Machapisho ya hivi karibuni", "最新动态", "Dernières publications"),
        "Open Feed" to listOf("Fungua machapisho", "打开动态", "Ouvrir le fil"),
        "Moments" to listOf("Matukio", "动态", "Moments"),
        "Feed" to listOf("Machapisho", "信息流", "Fil"),
        "Your Feed" to listOf("Machapisho yako", "你的信息流", "Votre fil"),
        "Your moments" to listOf("Matukio yako", "你的动态", "Vos moments"),
        "Create moment" to listOf("Unda tukio", "创建动态", "Créer un moment"),
        "Create post" to listOf("Andika chapisho", "创建帖子", "Créer une publication"),
        "Post" to listOf("Chapisha", "发布", "Publier"),
        "Posts" to listOf("Machapisho", "帖子", "Publications"),
        "Followers" to listOf("Wanaokufuata", "关注者", "Abonnés"),
        "Follow" to listOf("Fuata", "关注", "Suivre"),
        "Following" to listOf("Unafuata", "已关注", "Abonné"),
        "Your Feed is quiet." to listOf("Bado hakuna machapisho hapa.", "你的信息流暂时没有内容。", "Votre fil est calme."),
        "Follow people you want to hear from." to listOf(
            "Fuata watu ambao ungependa kusikia kutoka kwao.",
            "关注你想了解的人。",
            "Suivez les personnes dont vous voulez avoir des nouvelles.",
        ),
        "Moments from people you follow will appear here." to listOf(
            "Matukio ya watu unaowafuata yataonekana hapa.",
            "你关注的人的动态将显示在这里。",
            "Les moments des personnes suivies apparaîtront ici.",
        ),
        "Moment lifespan" to listOf("Muda wa tukio", "动态保留时间", "Durée du moment"),
        "Reply privately…" to listOf("Jibu faraghani…", "私密回复…", "Répondre en privé…"),
        "Moment options" to listOf("Chaguo za tukio", "动态选项", "Options du moment"),
        "View profile" to listOf("Angalia wasifu", "查看资料", "Voir le profil"),
        "Share moment" to listOf("Shiriki tukio", "分享动态", "Partager le moment"),
        "Share post" to listOf("Shiriki chapisho", "分享帖子", "Partager la publication"),
        "Your profile card" to listOf("Kadi yako ya wasifu", "你的资料卡", "Votre carte de profil"),
        "Everything here is optional. Choose which details other people can see." to listOf(
            "Taarifa zote hapa ni hiari. Chagua ambazo watu wengine wanaweza kuona.",
            "这里的所有内容均为可选。选择他人可以查看的信息。",
            "Tout est facultatif. Choisissez les informations visibles par les autres.",
        ),
        "Bio" to listOf("Kuhusu mimi", "简介", "Biographie"),
        "Business type" to listOf("Aina ya biashara", "业务类型", "Type d’activité"),
        "Career" to listOf("Taaluma", "职业", "Profession"),
        "Company" to listOf("Kampuni", "公司", "Entreprise"),
        "Work type" to listOf("Aina ya kazi", "工作类型", "Type d’emploi"),
        "Public email" to listOf("Barua pepe ya kuonyesha", "公开邮箱", "E-mail public"),
        "Social links · one HTTPS link per line" to listOf(
            "Viungo vya kijamii · kiungo cha HTTPS kwa kila mstari",
            "社交链接 · 每行一个 HTTPS 链接",
            "Liens sociaux · un lien HTTPS par ligne",
        ),
        "Up to 3 links · 10 with Sparks" to listOf(
            "Hadi viungo 3 · 10 ukiwa na Sparks",
            "最多 3 个链接 · Sparks 支持 10 个",
            "Jusqu’à 3 liens · 10 avec Sparks",
        ),
        "Upload profile banner" to listOf("Pakia jalada la wasifu", "上传资料封面", "Importer une couverture"),
        "Back to profile" to listOf("Rudi kwenye wasifu", "返回个人资料", "Retour au profil"),
        "Back to moment" to listOf("Rudi kwenye tukio", "返回动态", "Retour au moment"),
        "Content unavailable" to listOf("Maudhui hayapatikani", "内容不可用", "Contenu indisponible"),
        "This content expired, was deleted, or is no longer shared with you." to listOf(
            "Maudhui yameisha muda, yamefutwa au hayashirikishwi nawe tena.",
            "此内容已过期、被删除或不再向你分享。",
            "Ce contenu a expiré, a été supprimé ou n’est plus partagé avec vous.",
        ),
        "Shared post" to listOf("Chapisho lililoshirikiwa", "分享的帖子", "Publication partagée"),
        "Replied to a Moment" to listOf("Alijibu tukio", "回复了一条动态", "Réponse à un moment"),
        "Horizontal moments" to listOf("Matukio kwenye mstari wa mlalo", "横向动态列表", "Moments horizontaux"),
    )
}
