/*
 * Provides translations for user-facing labels, looked up by their exact English text. The object
 * carries no state and no logic beyond the single table built once on first access. The Swahili,
 * Chinese and French entries in each list follow the same order as the non-English codes in
 * UiLanguages.options. Keys and translations share brace placeholders such as {count}, {done},
 * {total}, {days} and {current}, so the same names must appear in every language for value
 * substitution to work.
 */
package tz.co.julio.replica

/** Translations for Ciao-owned labels, keyed by the English text, in Swahili, Chinese and French order. */
object UiCiaoWords {
    /**
     * A key must match the English text character for character, so "Finishing upload…" with an
     * ellipsis and "Finishing upload" without one are separate entries, and a missing key makes
     * Map.get return null. Every list holds exactly three strings. Plural forms have separate
     * keys: "{done} of {total} step done" and "{done} of {total} steps done" both exist, and the
     * Chinese text is identical for both. For example, with done 1 and total 4 the French singular
     * entry gives "1 étape sur 4 terminée". If mapOf sees a duplicate key, the later pair wins.
     */
    val words: Map<String, List<String>> = mapOf(
        "Retained uploads" to listOf(
            "Vipakiaji vilivyohifadhiwa",
            "保留的上传",
            "Téléversements conservés",
        ),
        "Retry finishes an upload only. It never sends a message or publishes a Moment." to listOf(
            "Kujaribu tena hukamilisha kupakia tu. Hakutumi ujumbe wala kuchapisha Moment.",
            "重试仅完成上传，不会发送消息或发布 Moment。",
            "Réessayer termine seulement le téléversement. Aucun message ni Moment n’est publié.",
        ),
        "Uploading" to listOf(
            "Inapakia",
            "正在上传",
            "Téléversement",
        ),
        "Finishing upload…" to listOf(
            "Inakamilisha upakiaji…",
            "正在完成上传…",
            "Finalisation du téléversement…",
        ),
        "Waiting to upload" to listOf(
            "Inasubiri kupakia",
            "等待上传",
            "En attente de téléversement",
        ),
        "File {current} of {total}" to listOf(
            "Faili {current} kati ya {total}",
            "文件 {current}/{total}",
            "Fichier {current} sur {total}",
        ),
        "Cancel upload" to listOf(
            "Ghairi upakiaji",
            "取消上传",
            "Annuler le téléversement",
        ),
        "{done} of {total} step done" to listOf(
            "Hatua {done} kati ya {total} imekamilika",
            "已完成 {done}/{total} 个步骤",
            "{done} étape sur {total} terminée",
        ),
        "Play preview" to listOf(
            "Cheza mfano",
            "播放示例",
            "Lire l’aperçu",
        ),
        "Quick actions" to listOf(
            "Vitendo vya haraka",
            "快捷操作",
            "Actions rapides",
        ),
        "More actions" to listOf(
            "Vitendo zaidi",
            "更多操作",
            "Autres actions",
        ),
        "More reactions" to listOf(
            "Hisia zaidi",
            "更多回应",
            "Autres réactions",
        ),
        "Step actions" to listOf(
            "Vitendo vya hatua",
            "步骤操作",
            "Actions de l’étape",
        ),
        "Plan options" to listOf(
            "Chaguo za mpango",
            "计划选项",
            "Options du plan",
        ),
        "Open shared plan" to listOf(
            "Fungua mpango wa pamoja",
            "打开共享计划",
            "Ouvrir le plan partagé",
        ),
        "Make progress right here" to listOf(
            "Endelea hapa hapa",
            "直接在这里推进",
            "Avancez ici même",
        ),
        "Finished together" to listOf(
            "Tumemaliza pamoja",
            "一起完成了",
            "Terminé ensemble",
        ),
        "Closed" to listOf(
            "Imefungwa",
            "已关闭",
            "Fermé",
        ),
        "You're in" to listOf(
            "Umejiunga",
            "你已加入",
            "Vous participez",
        ),
        "Join" to listOf(
            "Jiunge",
            "加入",
            "Rejoindre",
        ),
        "Leave" to listOf(
            "Ondoka",
            "退出",
            "Quitter",
        ),
        "{count} participating" to listOf(
            "Washiriki {count}",
            "{count} 人参与",
            "{count} participants",
        ),
        "{done} of {total} steps done" to listOf(
            "Hatua {done} kati ya {total} zimekamilika",
            "已完成 {done}/{total} 个步骤",
            "{done} étapes sur {total} terminées",
        ),
        "It has been {days} days. Start gently—nothing is sent automatically." to listOf(
            "Imepita siku {days}. Anza taratibu—hakuna kinachotumwa moja kwa moja.",
            "已经 {days} 天了。轻轻问候一下，不会自动发送消息。",
            "Cela fait {days} jours. Reprenez doucement : rien n’est envoyé automatiquement.",
        ),
        "Name this contact" to listOf(
            "Ipe anwani hii jina",
            "为此联系人命名",
            "Nommer ce contact",
        ),
        "Set your own name for this contact" to listOf(
            "Weka jina lako kwa anwani hii",
            "为此联系人设置私人称呼",
            "Choisissez votre nom pour ce contact",
        ),
        "My name for this contact" to listOf(
            "Jina langu kwa anwani hii",
            "我对此联系人的称呼",
            "Mon nom pour ce contact",
        ),
        "Only you will see this name. Their registered name will not change." to listOf(
            "Ni wewe tu utakayeona jina hili. Jina lake lililosajiliwa halitabadilika.",
            "只有你能看到此称呼，对方注册的姓名不会改变。",
            "Vous seul verrez ce nom. Son nom enregistré ne changera pas.",
        ),
        "Registered as" to listOf(
            "Amesajiliwa kama",
            "注册姓名",
            "Nom enregistré",
        ),
        "Use registered name" to listOf(
            "Tumia jina lililosajiliwa",
            "使用注册姓名",
            "Utiliser le nom enregistré",
        ),
        "Upload media" to listOf(
            "Pakia maudhui",
            "上传媒体",
            "Téléverser le média",
        ),
        "Media ready" to listOf(
            "Maudhui yako tayari",
            "媒体已就绪",
            "Média prêt",
        ),
        "Reading video…" to listOf(
            "Inasoma video…",
            "正在读取视频…",
            "Lecture de la vidéo…",
        ),
        "Preparing media…" to listOf(
            "Inaandaa maudhui…",
            "正在准备媒体…",
            "Préparation du média…",
        ),
        "Preparing media" to listOf(
            "Inaandaa maudhui",
            "正在准备媒体",
            "Préparation du média",
        ),
        "Waiting for connection" to listOf(
            "Inasubiri muunganisho",
            "等待连接",
            "En attente de connexion",
        ),
        "Uploading media" to listOf(
            "Inapakia maudhui",
            "正在上传媒体",
            "Téléversement du média",
        ),
        "Starting secure upload" to listOf(
            "Inaanza kupakia kwa usalama",
            "正在启动安全上传",
            "Démarrage du téléversement sécurisé",
        ),
        "Upload complete" to listOf(
            "Upakiaji umekamilika",
            "上传完成",
            "Téléversement terminé",
        ),
        "Upload failed" to listOf(
            "Upakiaji umeshindikana",
            "上传失败",
            "Échec du téléversement",
        ),
        "Finishing upload" to listOf(
            "Inakamilisha upakiaji",
            "正在完成上传",
            "Finalisation du téléversement",
        ),
        "You're offline" to listOf(
            "Hujaunganishwa mtandaoni",
            "你已离线",
            "Vous êtes hors ligne",
        ),
        "Can't connect" to listOf(
            "Haiwezi kuunganishwa",
            "无法连接",
            "Connexion impossible",
        ),
        "Back online" to listOf(
            "Umeunganishwa tena",
            "已恢复连接",
            "Connexion rétablie",
        ),
        "Copied" to listOf(
            "Imenakiliwa",
            "已复制",
            "Copié",
        ),
        "Remove here" to listOf(
            "Ondoa hapa",
            "从本机移除",
            "Retirer ici",
        ),
        "Removed from this phone" to listOf(
            "Imeondolewa kwenye simu hii",
            "已从此手机移除",
            "Retiré de ce téléphone",
        ),
        "Removed from saved" to listOf(
            "Imeondolewa kwenye zilizohifadhiwa",
            "已取消收藏",
            "Retiré des éléments enregistrés",
        ),
        "Use attachment" to listOf(
            "Tumia kiambatisho",
            "使用附件",
            "Utiliser la pièce jointe",
        ),
        "{count} retained uploads" to listOf(
            "Vipakiaji {count} vilivyohifadhiwa",
            "{count} 个保留的上传",
            "{count} téléversements conservés",
        ),
        "Delete message?" to listOf(
            "Ufute ujumbe?",
            "删除消息？",
            "Supprimer le message ?",
        ),
        "Delete for everyone" to listOf(
            "Futa kwa wote",
            "为所有人删除",
            "Supprimer pour tout le monde",
        ),
        "Remove this message from this phone. Other participants keep their copy." to listOf(
            "Ondoa ujumbe huu kwenye simu hii. Washiriki wengine wataendelea kuwa na nakala zao.",
            "从此手机移除此消息，其他参与者仍保留他们的副本。",
            "Retirez ce message de ce téléphone. Les autres participants gardent leur copie.",
        ),
        "Accept step" to listOf(
            "Kubali hatua",
            "接受步骤",
            "Accepter l’étape",
        ),
        "I'll handle this" to listOf(
            "Nitashughulikia hii",
            "我来处理",
            "Je m’en charge",
        ),
        "Working" to listOf(
            "Ninafanya",
            "进行中",
            "En cours",
        ),
        "Need help" to listOf(
            "Nahitaji msaada",
            "需要帮助",
            "Besoin d’aide",
        ),
        "Help offered" to listOf(
            "Msaada umetolewa",
            "已提供帮助",
            "Aide proposée",
        ),
        "Offer help" to listOf(
            "Toa msaada",
            "提供帮助",
            "Proposer de l’aide",
        ),
        "Not started" to listOf(
            "Haijaanza",
            "未开始",
            "Pas commencé",
        ),
        "Working on it" to listOf(
            "Inaendelea",
            "正在处理",
            "En cours",
        ),
        "Done" to listOf(
            "Imekamilika",
            "已完成",
            "Terminé",
        ),
        "Plan steps" to listOf(
            "Hatua za mpango",
            "计划步骤",
            "Étapes du plan",
        ),
        "Vote on options" to listOf(
            "Piga kura kwa chaguo",
            "对选项投票",
            "Voter sur les options",
        ),
        "Start with a template" to listOf(
            "Anza na kiolezo",
            "从模板开始",
            "Commencer avec un modèle",
        ),
        "What are we deciding?" to listOf(
            "Tunaamua nini?",
            "我们要决定什么？",
            "Que décidons-nous ?",
        ),
        "Give it a name" to listOf(
            "Ipe jina",
            "给它起个名字",
            "Donnez-lui un nom",
        ),
        "Options · one per line" to listOf(
            "Chaguo · moja kwa mstari",
            "选项 · 每行一个",
            "Options · une par ligne",
        ),
        "Steps · one per line" to listOf(
            "Hatua · moja kwa mstari",
            "步骤 · 每行一个",
            "Étapes · une par ligne",
        ),
        "Plan together" to listOf(
            "Panga pamoja",
            "一起计划",
            "Planifier ensemble",
        ),
        "Create a shared plan or let everyone vote on a choice." to listOf(
            "Unda mpango wa pamoja au ruhusu wote wapigie kura chaguo.",
            "创建共享计划，或让大家投票做出选择。",
            "Créez un plan partagé ou laissez chacun voter sur un choix.",
        ),
        "Details" to listOf(
            "Maelezo",
            "详情",
            "Détails",
        ),
        "Unsave" to listOf(
            "Ondoa hifadhi",
            "取消收藏",
            "Retirer des favoris",
        ),
        "Confirm this outcome" to listOf(
            "Thibitisha matokeo haya",
            "确认此结果",
            "Confirmer ce résultat",
        ),
        "Delete Together" to listOf(
            "Futa Together",
            "删除 Together",
            "Supprimer Together",
        ),
    )
}
