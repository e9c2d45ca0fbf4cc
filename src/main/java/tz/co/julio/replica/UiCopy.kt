/*
 * Translates English UI labels into Swahili, Chinese or French by exact-string lookup, and falls
 * back to the English label when no translation applies. The private map holds one group of
 * labels. text() chains that map with seven other tables, so a label is resolved from whichever
 * table first contains it, and keys() reports the union of the same eight tables. Each value is a
 * three-entry list whose position encodes the language, so every table must share one ordering.
 * Nothing here changes after initialization, so calls need no particular order.
 */
package tz.co.julio.replica

/** UI strings translated into Swahili, Chinese and French, looked up by their English label. */
object UiCopy {
    /**
     * Maps each English label to its translations in the fixed order Swahili, Chinese, French,
     * which matches the indices 0, 1 and 2 chosen in text(). Every list needs all three entries,
     * because text() does not fall back when a position is missing. Keys must match the caller's
     * string exactly, including typographic apostrophes and ellipsis characters as in "Let’s
     * begin" and "Add a comment…". Placeholders like {size} are kept verbatim in every translation
     * and nothing here replaces them. Because mapOf keeps only the last pair for a repeated key,
     * adding a label twice silently drops the earlier translation.
     */
    private val words = mapOf(
        // Updates, comments, app updates and onboarding
        "Text, photos and 15-second videos · 6 hours" to listOf("Maandishi, picha na video za sekunde 15 · saa 6", "文字、照片和15秒视频 · 6小时", "Textes, photos et vidéos de 15 secondes · 6 heures"),
        "Text" to listOf("Maandishi", "文字", "Texte"), "Photo / video" to listOf("Picha / video", "照片 / 视频", "Photo / vidéo"), "Your update" to listOf("Tukio lako", "你的动态", "Votre actualité"),
        "Preview unavailable" to listOf("Hakikisho halipatikani", "预览不可用", "Aperçu indisponible"), "Loading preview…" to listOf("Inapakia hakikisho…", "正在加载预览…", "Chargement de l’aperçu…"),
        "Tap to retry preview" to listOf("Gusa kujaribu hakikisho tena", "点按重试预览", "Touchez pour réessayer l’aperçu"), "Tap to load preview" to listOf("Gusa kupakia hakikisho", "点按加载预览", "Touchez pour charger l’aperçu"),
        "Retry preview" to listOf("Jaribu hakikisho tena", "重试预览", "Réessayer l’aperçu"), "Newest" to listOf("Mpya kwanza", "最新", "Plus récents"), "Saved" to listOf("Imehifadhiwa", "已收藏", "Enregistré"),
        "Add a comment…" to listOf("Andika maoni…", "添加评论…", "Ajouter un commentaire…"), "Comment options" to listOf("Chaguo za maoni", "评论选项", "Options du commentaire"), "Back to comments" to listOf("Rudi kwenye maoni", "返回评论", "Retour aux commentaires"),
        "Smaller download · {size} MB" to listOf("Upakuaji mdogo · {size} MB", "较小下载 · {size} MB", "Téléchargement réduit · {size} Mo"), "Full package · {size} MB" to listOf("Programu kamili · {size} MB", "完整安装包 · {size} MB", "Paquet complet · {size} Mo"),
        "Rebuilding and verifying your update." to listOf("Kuunda na kuhakiki sasisho lako.", "正在重建并验证更新。", "Reconstruction et vérification de votre mise à jour."),
        "Ciao checks for a smaller download first. Your chats stay. Android asks before installation." to listOf("Ciao hukagua kwanza kama kuna upakuaji mdogo. Mazungumzo yako hubaki. Android itaomba uthibitishe usakinishaji.", "Ciao 会先检查是否有较小更新包。聊天记录保留，安装前 Android 会征求确认。", "Ciao cherche d’abord un téléchargement réduit. Vos discussions restent. Android demande confirmation avant installation."),
        "The smaller update is unavailable. You can download the full update instead." to listOf("Sasisho dogo halipatikani. Unaweza kupakua sasisho kamili badala yake.", "较小更新包不可用。您可以选择下载完整更新。", "La mise à jour réduite est indisponible. Vous pouvez télécharger la mise à jour complète."),
        "Download full update" to listOf("Pakua sasisho kamili", "下载完整更新", "Télécharger la mise à jour complète"), "Getting started" to listOf("Jinsi ya kuanza", "入门指南", "Bien démarrer"),
        "Post options" to listOf("Chaguo za chapisho", "帖子选项", "Options de la publication"), "View photo" to listOf("Tazama picha", "查看照片", "Voir la photo"),
        "Start with someone you know" to listOf("Anza na mtu unayemjua", "从熟悉的人开始", "Commencez avec quelqu’un que vous connaissez"),
        "After sign-in, connect in either of these ways." to listOf("Baada ya kuingia, ungana kwa mojawapo ya njia hizi.", "登录后，选择以下任一方式联系好友。", "Après connexion, choisissez l’une de ces façons de retrouver vos proches."),
        "Keep the conversation close" to listOf("Endeleza mazungumzo yenu", "随时保持联系", "Gardez le contact"), "Meet with voice or video" to listOf("Ungana kwa sauti au video", "通过语音或视频相聚", "Retrouvez-vous en audio ou vidéo"),
        "Share with your group" to listOf("Shiriki na kikundi chako", "与群组分享", "Partagez avec votre groupe"), "Show me how" to listOf("Nionyeshe jinsi", "看看如何使用", "Montrez-moi comment"), "Let’s begin" to listOf("Tuanze", "开始使用", "C’est parti"),
        "You can change these in Availability & privacy." to listOf("Unaweza kubadili haya kwenye Upatikanaji na faragha.", "您可以在在线状态和隐私设置中更改这些选项。", "Vous pouvez modifier ces options dans Disponibilité et confidentialité."),

        // First launch and sign in
        "New to Ciao?" to listOf("Mpya kwenye Ciao?", "初次使用 Ciao？", "Nouveau sur Ciao ?"),
        "Connect with a Ciao ID" to listOf("Unganisha kwa Ciao ID", "使用 Ciao ID 联系好友", "Connectez-vous avec un Ciao ID"),
        "Tap + in Inbox. Ask your friend for their Ciao ID, paste it and tap Connect." to listOf("Gusa + kwenye Kikasha. Mwombe rafiki yako Ciao ID yake, ibandike kisha gusa Unganisha.", "点击收件箱中的 +。向好友索取 Ciao ID，粘贴后点击连接。", "Touchez + dans la boîte de réception. Demandez son Ciao ID à votre ami, collez-le et touchez Connecter."),
        "Find your phone contacts" to listOf("Tafuta watu kwenye anwani za simu", "查找手机联系人", "Retrouvez vos contacts téléphoniques"),
        "Tap the Contacts icon and allow contact access. Find discoverable friends on Ciao, or invite someone who has not joined." to listOf("Gusa alama ya Anwani na ruhusu kuzifikia. Tafuta marafiki wanaopatikana kwenye Ciao, au mwalike ambaye hajajiunga.", "点击联系人图标并允许访问。查找允许被发现的 Ciao 好友，或邀请尚未加入的人。", "Touchez l’icône Contacts et autorisez l’accès. Retrouvez les amis visibles sur Ciao ou invitez quelqu’un qui n’a pas encore rejoint."),
        "Open contacts" to listOf("Fungua anwani", "打开联系人", "Ouvrir les contacts"),
        "Find contacts instead" to listOf("Tafuta kwenye anwani badala yake", "改用联系人查找", "Chercher dans les contacts"),
        "Use a Ciao ID instead" to listOf("Tumia Ciao ID badala yake", "改用 Ciao ID", "Utiliser un Ciao ID"),
        "Set as default SMS app" to listOf("Weka kuwa programu kuu ya SMS", "设为默认短信应用", "Définir comme application SMS par défaut"),
        "Ciao is your default SMS app" to listOf("Ciao ni programu yako kuu ya SMS", "Ciao 是您的默认短信应用", "Ciao est votre application SMS par défaut"),
        "Allow SMS history" to listOf("Ruhusu historia ya SMS", "允许读取短信记录", "Autoriser l’historique SMS"),
        "App settings" to listOf("Mipangilio ya programu", "应用设置", "Paramètres de l’application"),
        "Allow SMS access to show your existing phone conversations." to listOf("Ruhusu SMS ili kuonyesha mazungumzo yaliyopo kwenye simu yako.", "允许读取短信以显示手机上已有的对话。", "Autorisez l’accès aux SMS pour afficher les conversations déjà sur votre téléphone."),
        "Set Ciao as your default SMS app to see existing phone conversations." to listOf("Weka Ciao kuwa programu kuu ya SMS ili kuona mazungumzo yaliyopo kwenye simu.", "将 Ciao 设为默认短信应用以查看手机上已有的对话。", "Définissez Ciao comme application SMS par défaut pour voir les conversations existantes."),
        "SMS history could not be loaded. Check SMS permission in App settings." to listOf("Historia ya SMS haikuweza kupakiwa. Angalia ruhusa ya SMS kwenye mipangilio ya programu.", "无法加载短信记录。请在应用设置中检查短信权限。", "Impossible de charger l’historique SMS. Vérifiez l’autorisation SMS dans les paramètres de l’application."),
        "Make it yours" to listOf("Iweke upendavyo", "打造您的资料", "Personnalisez votre profil"),
        "First name" to listOf("Jina la kwanza", "名字", "Prénom"),
        "Last name" to listOf("Jina la ukoo", "姓氏", "Nom de famille"),
        "Username" to listOf("Jina la mtumiaji", "用户名", "Nom d’utilisateur"),
        "Skip for now" to listOf("Ruka kwa sasa", "暂时跳过", "Passer pour l’instant"),
        "Letters, numbers and underscores. Choose your own unique username." to listOf("Herufi, namba na alama _. Chagua jina lako la kipekee.", "使用字母、数字和下划线。请选择您自己的唯一用户名。", "Lettres, chiffres et traits de soulignement. Choisissez votre propre nom unique."),

        // Navigation and shared actions
        "Inbox" to listOf("Kikasha", "收件箱", "Boîte de réception"), "Groups" to listOf("Vikundi", "群组", "Groupes"), "Calls" to listOf("Simu", "通话", "Appels"), "Settings" to listOf("Mipangilio", "设置", "Paramètres"),
        "Chats" to listOf("Mazungumzo", "聊天", "Discussions"), "Updates" to listOf("Matukio", "动态", "Actualités"), "Profile" to listOf("Wasifu", "个人资料", "Profil"),
        "Appearance" to listOf("Muonekano", "外观", "Apparence"), "Language" to listOf("Lugha", "语言", "Langue"), "Audio" to listOf("Sauti", "音频", "Audio"), "Notifications" to listOf("Arifa", "通知", "Notifications"),
        "Availability & privacy" to listOf("Upatikanaji na faragha", "在线状态与隐私", "Disponibilité et confidentialité"), "Account security" to listOf("Usalama wa akaunti", "账户安全", "Sécurité du compte"), "App & chat locks" to listOf("Kufunga programu na mazungumzo", "应用与聊天锁", "Verrouillage des discussions et de l’application"), "Blocked people" to listOf("Watu waliozuiwa", "已屏蔽用户", "Personnes bloquées"),
        "Devices & activity" to listOf("Vifaa na shughuli", "设备与活动", "Appareils et activité"), "Log out" to listOf("Ondoka", "退出登录", "Se déconnecter"), "Welcome to Ciao" to listOf("Karibu Ciao", "欢迎使用 Ciao", "Bienvenue sur Ciao"),
        "Create your account" to listOf("Fungua akaunti yako", "创建账户", "Créer votre compte"), "Reset password" to listOf("Weka nenosiri jipya", "重置密码", "Réinitialiser le mot de passe"), "Verify it’s you" to listOf("Thibitisha utambulisho wako", "验证身份", "Vérifier votre identité"),
        "Your people. Your space." to listOf("Watu wako. Nafasi yako.", "你的人，你的空间。", "Vos proches. Votre espace."), "Messages, calls and shared moments." to listOf("Ujumbe, simu na matukio ya pamoja.", "消息、通话与共享时刻。", "Messages, appels et moments partagés."),
        "Your name" to listOf("Jina lako", "姓名", "Votre nom"), "Email or Ciao ID" to listOf("Barua pepe au kitambulisho cha Ciao", "邮箱或 Ciao ID", "E-mail ou identifiant Ciao"), "Email" to listOf("Barua pepe", "邮箱", "E-mail"),
        "Password" to listOf("Nenosiri", "密码", "Mot de passe"), "Confirm password" to listOf("Rudia nenosiri", "确认密码", "Confirmer le mot de passe"), "Phone number" to listOf("Namba ya simu", "电话号码", "Numéro de téléphone"),
        "Country code" to listOf("Msimbo wa nchi", "国家区号", "Indicatif du pays"), "Search country" to listOf("Tafuta nchi", "搜索国家", "Rechercher un pays"), "Other calling code" to listOf("Msimbo mwingine wa nchi", "其他区号", "Autre indicatif"), "Use code" to listOf("Tumia msimbo", "使用区号", "Utiliser l’indicatif"),
        "Forgot password?" to listOf("Umesahau nenosiri?", "忘记密码？", "Mot de passe oublié ?"), "Continue" to listOf("Endelea", "继续", "Continuer"), "Create account" to listOf("Fungua akaunti", "创建账户", "Créer un compte"),
        "Create an account" to listOf("Fungua akaunti", "创建账户", "Créer un compte"), "Continue with Google" to listOf("Endelea kwa Google", "使用 Google 继续", "Continuer avec Google"), "Back to sign in" to listOf("Rudi kuingia", "返回登录", "Retour à la connexion"),
        "Send reset link" to listOf("Tuma kiungo cha kuweka upya", "发送重置链接", "Envoyer le lien de réinitialisation"), "Resend verification email" to listOf("Tuma tena barua ya uthibitisho", "重新发送验证邮件", "Renvoyer l’e-mail de vérification"), "Use browser instead" to listOf("Tumia kivinjari", "改用浏览器", "Utiliser le navigateur"),
        "Code or recovery code" to listOf("Msimbo au msimbo wa kurejesha", "验证码或恢复码", "Code ou code de récupération"), "Retry Google sign-in" to listOf("Jaribu tena kuingia kwa Google", "重试 Google 登录", "Réessayer la connexion Google"),

        // Common actions
        "Message" to listOf("Ujumbe", "消息", "Message"), "Send" to listOf("Tuma", "发送", "Envoyer"), "Reply" to listOf("Jibu", "回复", "Répondre"), "Comment" to listOf("Maoni", "评论", "Commentaire"), "Comments" to listOf("Maoni", "评论", "Commentaires"),
        "Posts" to listOf("Machapisho", "帖子", "Publications"), "Chat" to listOf("Mazungumzo", "聊天", "Discussion"), "Repost" to listOf("Chapisha tena", "转发", "Republier"), "Publish" to listOf("Chapisha", "发布", "Publier"),
        "Share a post" to listOf("Shiriki chapisho", "分享帖子", "Partager une publication"), "What’s happening?" to listOf("Kuna nini kipya?", "有什么新鲜事？", "Quoi de neuf ?"), "Allow reposts" to listOf("Ruhusu kuchapisha tena", "允许转发", "Autoriser les republications"),
        "Allow downloads" to listOf("Ruhusu kupakua", "允许下载", "Autoriser les téléchargements"), "Allow saving my photos & videos" to listOf("Ruhusu kuhifadhi picha na video zangu", "允许保存我的照片与视频", "Autoriser l’enregistrement de mes photos et vidéos"), "Everyone in this group" to listOf("Kila mtu kwenye kikundi", "群组所有成员", "Tous les membres du groupe"),
        "Exclude from this post" to listOf("Ficha chapisho kwa huyu", "不向此人显示帖子", "Masquer cette publication à cette personne"), "Viewers" to listOf("Waliotazama", "浏览者", "Spectateurs"), "No views yet." to listOf("Hakuna aliyetazama bado.", "暂无浏览。", "Aucune vue pour le moment."),
        "Your updates" to listOf("Matukio yako", "你的动态", "Vos actualités"), "Share an update" to listOf("Shiriki tukio", "分享动态", "Partager une actualité"), "Choose photo or video" to listOf("Chagua picha au video", "选择照片或视频", "Choisir une photo ou une vidéo"),
        "Caption" to listOf("Maelezo", "说明", "Légende"), "Share" to listOf("Shiriki", "分享", "Partager"), "Share to Ciao" to listOf("Shiriki kwenye Ciao", "分享到 Ciao", "Partager sur Ciao"),
        "Group" to listOf("Kikundi", "群组", "Groupe"), "Update" to listOf("Tukio", "动态", "Actualité"), "Find conversation" to listOf("Tafuta mazungumzo", "查找聊天", "Rechercher une discussion"),
        "Add sticker" to listOf("Ongeza kibandiko", "添加贴纸", "Ajouter un autocollant"), "Connections" to listOf("Watu wako", "联系人", "Contacts"), "Choose people" to listOf("Chagua watu", "选择联系人", "Choisir des personnes"), "Only me" to listOf("Mimi tu", "仅自己", "Moi uniquement"),
        "Allow reactions" to listOf("Ruhusu hisia", "允许表情回应", "Autoriser les réactions"), "Stickers" to listOf("Vibandiko", "贴纸", "Autocollants"), "Unfold" to listOf("Fungua zaidi", "展开", "Déplier"),
        "Show less" to listOf("Punguza", "收起", "Réduire"), "Save" to listOf("Hifadhi", "保存", "Enregistrer"), "Delete" to listOf("Futa", "删除", "Supprimer"), "Keep" to listOf("Weka", "保留", "Garder"),
        "Block person" to listOf("Mzuie mtu", "屏蔽用户", "Bloquer la personne"), "Lock this chat" to listOf("Funga mazungumzo", "锁定聊天", "Verrouiller cette discussion"), "Report" to listOf("Ripoti", "举报", "Signaler"),
        "Leave conversation" to listOf("Ondoka kwenye mazungumzo", "离开聊天", "Quitter la discussion"), "Chat background" to listOf("Mandharinyuma ya mazungumzo", "聊天背景", "Arrière-plan de discussion"), "Bubble colour" to listOf("Rangi ya ujumbe", "消息气泡颜色", "Couleur des bulles"),
        "People" to listOf("Watu", "成员", "Membres"), "Pin conversation" to listOf("Bandika mazungumzo", "置顶聊天", "Épingler la discussion"), "Audio call" to listOf("Simu ya sauti", "语音通话", "Appel audio"), "Video call" to listOf("Simu ya video", "视频通话", "Appel vidéo"),
        "Camera looks" to listOf("Muonekano wa kamera", "相机效果", "Effets caméra"), "Contacts" to listOf("Anwani", "联系人", "Contacts"), "Display name" to listOf("Jina linaloonekana", "显示名称", "Nom affiché"),
        "Choose avatar" to listOf("Chagua avatar", "选择头像", "Choisir un avatar"), "Your avatar studio" to listOf("Studio yako ya avatar", "你的头像工作室", "Votre studio d’avatars"), "Ten free looks" to listOf("Avatar kumi bila malipo", "十款免费头像", "Dix avatars gratuits"),
        "Create a look" to listOf("Tengeneza muonekano", "生成头像", "Créer un avatar"), "Use avatar" to listOf("Tumia avatar", "使用头像", "Utiliser cet avatar"), "Save profile" to listOf("Hifadhi wasifu", "保存资料", "Enregistrer le profil"),
        "Save privacy" to listOf("Hifadhi faragha", "保存隐私设置", "Enregistrer la confidentialité"), "Availability" to listOf("Upatikanaji", "在线状态", "Disponibilité"), "Around" to listOf("Nipo", "在线", "Disponible"),
        "In my flow" to listOf("Nimejikita", "专注中", "Concentré"), "A little space" to listOf("Nahitaji nafasi", "暂离", "Un peu d’espace"), "Custom status" to listOf("Hali binafsi", "自定义状态", "Statut personnalisé"),
        "Also show availability" to listOf("Onyesha pia upatikanaji", "同时显示在线状态", "Afficher aussi la disponibilité"), "Save status" to listOf("Hifadhi hali", "保存状态", "Enregistrer le statut"), "How to use" to listOf("Jinsi ya kutumia", "使用说明", "Mode d’emploi"),
        "Customise" to listOf("Binafsisha", "自定义", "Personnaliser"), "Your extras" to listOf("Viongezi vyako", "你的增强功能", "Vos extras"), "Find an extra" to listOf("Tafuta kiongezi", "查找增强功能", "Rechercher un extra"),
        "All" to listOf("Zote", "全部", "Tout"), "Enabled" to listOf("Imewezeshwa", "已启用", "Activé"), "Wallet & payments" to listOf("Sparks na malipo", "钱包与支付", "Portefeuille et paiements"),
        "Enable alerts" to listOf("Washa arifa", "启用通知", "Activer les alertes"), "Enable" to listOf("Washa", "启用", "Activer"), "Cancel" to listOf("Ghairi", "取消", "Annuler"),
        "Close" to listOf("Funga", "关闭", "Fermer"), "Done" to listOf("Imekamilika", "完成", "Terminé"), "Got it" to listOf("Nimeelewa", "明白了", "Compris"), "Retry" to listOf("Jaribu tena", "重试", "Réessayer"),
        "Back" to listOf("Rudi", "返回", "Retour"), "Next" to listOf("Inayofuata", "下一步", "Suivant"), "Search" to listOf("Tafuta", "搜索", "Rechercher"), "Saving is off" to listOf("Kuhifadhi kumezimwa", "无法保存", "Enregistrement désactivé"),
        "The sender disabled downloads for this media." to listOf("Mtumaji amezima kupakua faili hili.", "发送者已禁用此媒体的下载。", "L’expéditeur a désactivé le téléchargement de ce média."), "New group" to listOf("Kikundi kipya", "新建群组", "Nouveau groupe"),
        "Group name" to listOf("Jina la kikundi", "群组名称", "Nom du groupe"), "Description" to listOf("Maelezo", "描述", "Description"), "Searchable group" to listOf("Kikundi kinachotafutwa", "可搜索的群组", "Groupe accessible par recherche"),
        "Connect" to listOf("Unganisha", "连接", "Se connecter"), "Start a conversation" to listOf("Anza mazungumzo", "开始聊天", "Démarrer une discussion")
    )

    /**
     * Returns the translation of label for language, or label itself when either one is unknown.
     * It works in two steps: the language code picks a list position, then the label is looked up
     * table by table. For example, text("fr", "Save") gets index 2, and if no table before this
     * one holds "Save" it reads this map's list and returns "Enregistrer". text("en", "Save")
     * returns "Save" without any lookup. Placeholders come back untouched, so the caller
     * substitutes them afterwards, turning "Paquet complet · {size} Mo" into "Paquet complet · 42
     * Mo".
     */
    fun text(language: String, label: String): String {
        // Only the exact, case-sensitive codes "sw", "zh" and "fr" are recognised. Any other
        // value, such as "en", "SW", "zh-CN" or an empty string, returns the English label
        // straight from inside the when, so none of the tables is consulted. These index values
        // must stay aligned with the order of entries in every table's lists.
        val index = when (language) { "sw" -> 0; "zh" -> 1; "fr" -> 2; else -> return label }
        // The first table that knows the label decides the translation
        val list = UiCiaoWords.words[label]
            ?: words[label]
            ?: UiAdvancedWords.words[label]
            ?: UiReliabilityWords.words[label]
            ?: UiPublishingWords.words[label]
            ?: UiSmsWords.words[label]
            ?: UiLearnWords.words[label]
            ?: UiLearnWords.bodies[label]
        // A null list means no table knows the label, so the English text is returned and
        // untranslated strings show in English instead of failing. When a list is found,
        // get(index) has no bounds check here, so a list with fewer than index + 1 entries throws
        // IndexOutOfBoundsException rather than falling back. The chain stops at the first match.
        // A label present in both UiCiaoWords.words and this object's map therefore always
        // resolves through UiCiaoWords.words, and editing the later copy has no visible effect.
        return list?.get(index) ?: label
    }
    /**
     * Builds the set of every label that text() can translate by joining the key sets of the same
     * eight tables it consults, including UiLearnWords.bodies. Set addition merges repeated
     * labels, so a label found in several tables appears once and the result can be smaller than
     * the sum of the table sizes. Each call builds a new set. A table added to the lookup chain in
     * text() must be added here as well, or the two will disagree about which labels are covered.
     */
    fun keys(): Set<String> = UiCiaoWords.words.keys + words.keys + UiAdvancedWords.words.keys + UiReliabilityWords.words.keys + UiPublishingWords.words.keys + UiSmsWords.words.keys + UiLearnWords.words.keys + UiLearnWords.bodies.keys
}
