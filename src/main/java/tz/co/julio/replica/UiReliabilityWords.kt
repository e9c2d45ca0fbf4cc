/*
 * Holds a fixed, in-memory lookup table that turns English interface text for messaging, photo
 * editing, storage, motion and appearance settings into three other languages. Each English key
 * maps to a list of three translations, in the order the object's existing comment gives. The map
 * is built once, when the object is first accessed, and nothing in the object changes it
 * afterwards. A caller reads it by passing the exact English text and then choosing one list
 * position.
 */
package tz.co.julio.replica

/**
 * Translations keyed by the English UI text, listed as Swahili, Chinese and French.
 */
object UiReliabilityWords {
    /**
     * Lookup needs an exact match on the key, including the final full stop and the curly
     * apostrophe in keys such as "anyone else’s screen", so "Open chat." or a straight apostrophe
     * gives null from get. The index picks the language: words["Crop"]?.get(2) gives "Recadrer",
     * and words["Step {count}"]?.get(1) gives "第 {count} 步". The {count} token appears unchanged
     * in both the key and each of its translations, so whatever replacement fills it in the
     * English text also fills it in the translated one. Adjacent French literals joined with +
     * rely on the trailing space in the first part to keep the two sentences apart.
     */
    val words: Map<String, List<String>> = mapOf(
        "Composer tools" to listOf("Zana za ujumbe", "消息工具", "Outils de rédaction"),
        "Review voice message" to listOf(
            "Sikiliza ujumbe wa sauti",
            "试听语音消息",
            "Écouter le message vocal",
        ),
        "Record voice" to listOf("Rekodi sauti", "录制语音", "Enregistrer un message vocal"),
        "Shared a file" to listOf("Ameshiriki faili", "分享了文件", "A partagé un fichier"),
        "Write in a chat, then open Composer tools and choose Schedule." to listOf(
            "Andika kwenye mazungumzo, fungua Zana za ujumbe kisha chagua Ratiba.",
            "在聊天中输入文字，然后打开消息工具并选择定时发送。",
            "Rédigez dans une discussion, puis ouvrez Outils de rédaction et choisissez Programmer.",
        ),
        "Preview" to listOf("Mwonekano", "预览", "Aperçu"),
        "Crop" to listOf("Kata picha", "裁剪", "Recadrer"),
        "Rotate left" to listOf("Zungusha kushoto", "向左旋转", "Tourner à gauche"),
        "Rotate right" to listOf("Zungusha kulia", "向右旋转", "Tourner à droite"),
        "Save photo" to listOf("Hifadhi picha", "保存照片", "Enregistrer la photo"),
        "Zoom" to listOf("Ukuzaji", "缩放", "Agrandissement"),
        "Zoom in" to listOf("Kuza", "放大", "Agrandir"),
        "Zoom out" to listOf("Punguza", "缩小", "Réduire"),
        "This will be your profile photo across Ciao." to listOf(
            "Hii itakuwa picha yako ya wasifu kwenye Ciao.",
            "这将成为您在 Ciao 中的头像。",
            "Cette photo sera votre photo de profil dans Ciao.",
        ),
        "Animate inbox opening" to listOf(
            "Mwendo wa kufungua kikasha",
            "启用收件箱开启动画",
            "Animer l’ouverture de la messagerie",
        ),
        "A brief welcome, only on this phone. Reduced motion turns it off." to listOf(
            "Karibu fupi kwenye simu hii pekee. Punguza mwendo huizima.",
            "仅在此手机上显示短暂欢迎动画。减少动态效果会将其关闭。",
            "Un bref accueil sur ce téléphone uniquement. Réduire les animations le désactive.",
        ),
        "Welcome name" to listOf("Jina la kukaribisha", "欢迎名称", "Nom d’accueil"),
        "Choose your name or keep Inbox." to listOf(
            "Chagua jina lako au acha Kikasha.",
            "选择您的名字或保留收件箱。",
            "Choisissez votre nom ou gardez Messagerie.",
        ),
        "Forward" to listOf("Sambaza", "转发", "Transférer"),
        "Forwarded" to listOf("Umesambazwa", "已转发", "Transféré"),
        "Forward message" to listOf("Sambaza ujumbe", "转发消息", "Transférer le message"),
        "Choose up to five chats. Original chat details stay private." to listOf(
            "Chagua hadi mazungumzo matano. Maelezo ya mazungumzo ya asili yanabaki faragha.",
            "最多选择五个聊天。原聊天信息保持私密。",
            "Choisissez jusqu’à cinq discussions. Les détails de la discussion d’origine restent privés.",
        ),
        "Sent to {count} chats" to listOf(
            "Umetumwa kwa mazungumzo {count}",
            "已发送至 {count} 个聊天",
            "Envoyé à {count} discussions",
        ),
        "More conversations" to listOf("Mazungumzo zaidi", "更多聊天", "Plus de discussions"),
        "Open chat" to listOf("Fungua mazungumzo", "打开聊天", "Ouvrir la discussion"),
        "No available chats. Start a conversation first." to listOf(
            "Hakuna mazungumzo yanayopatikana. Anza mazungumzo kwanza.",
            "没有可用聊天。请先开始对话。",
            "Aucune discussion disponible. Commencez d’abord une conversation.",
        ),
        "Edit message" to listOf("Hariri ujumbe", "编辑消息", "Modifier le message"),
        "Edited" to listOf("Umehaririwa", "已编辑", "Modifié"),
        "Edit within one minute, or until someone reads it." to listOf(
            "Hariri ndani ya dakika moja, au kabla mtu hajausoma.",
            "可在一分钟内或被他人阅读之前编辑。",
            "Modifiez dans la minute, ou tant que personne ne l’a lu.",
        ),
        "Adjust profile photo" to listOf(
            "Rekebisha picha ya wasifu",
            "调整头像",
            "Ajuster la photo de profil",
        ),
        "Drag to frame your face. Pinch or use the slider to zoom." to listOf(
            "Buruta kuweka uso wako vizuri. Bana au tumia kitelezi kukuza.",
            "拖动来调整取景。双指缩放或使用滑块。",
            "Faites glisser pour cadrer votre visage. Pincez ou utilisez le curseur pour zoomer.",
        ),
        "Photo unavailable. Choose another image." to listOf(
            "Picha haipatikani. Chagua picha nyingine.",
            "无法打开照片。请选择其他图片。",
            "Photo indisponible. Choisissez une autre image.",
        ),
        "Rotate" to listOf("Zungusha", "旋转", "Tourner"),
        "Use photo" to listOf("Tumia picha", "使用照片", "Utiliser la photo"),
        "Earlier messages" to listOf("Ujumbe wa awali", "更早的消息", "Messages précédents"),
        "Back to chat" to listOf("Rudi kwenye mazungumzo", "返回聊天", "Retour à la discussion"),
        "Profile colours" to listOf("Rangi za wasifu", "个人资料配色", "Couleurs des profils"),
        "Shared details" to listOf("Maelezo yaliyoshirikiwa", "已分享的信息", "Informations partagées"),
        "Group role" to listOf("Jukumu kwenye kikundi", "群组角色", "Rôle dans le groupe"),
        "Only details this person shares with you appear here." to listOf(
            "Hapa unaona tu maelezo ambayo mtu huyu ameruhusu kushiriki nawe.",
            "此处仅显示对方允许与您分享的信息。",
            "Seules les informations que cette personne partage avec vous apparaissent ici.",
        ),
        "Enable Profile colours in Sparks to personalise this view. Only you see your choices." to listOf(
            "Washa Rangi za wasifu katika Sparks kubinafsisha mwonekano huu. Ni wewe tu unayeona chaguo lako.",
            "在 Sparks 中启用个人资料配色来定制此页面。只有您能看到您的选择。",
            "Activez Couleurs des profils dans Sparks pour personnaliser cette vue. " +
                "Vos choix restent personnels.",
        ),
        "Step {count}" to listOf("Hatua {count}", "第 {count} 步", "Étape {count}"),
        "Storage & comfort" to listOf(
            "Hifadhi na faraja",
            "存储与舒适设置",
            "Stockage et confort",
        ),
        "Downloaded media" to listOf(
            "Picha na video zilizopakuliwa",
            "已下载的媒体",
            "Médias téléchargés",
        ),
        "Voice messages" to listOf("Ujumbe wa sauti", "语音消息", "Messages vocaux"),
        "Cached avatars" to listOf("Avatar zilizohifadhiwa", "缓存的头像", "Avatars en cache"),
        "Clear" to listOf("Ondoa", "清除", "Effacer"),
        "Reduce motion" to listOf("Punguza mwendo", "减少动态效果", "Réduire les animations"),
        "Clear downloads to free space. Chats, pending messages, SMS and your gallery stay." to listOf(
            "Ondoa nakala zilizopakuliwa kuongeza nafasi. Mazungumzo, ujumbe unaosubiri, SMS na picha za simu hubaki.",
            "清除已下载副本以释放空间。聊天、待发送消息、短信和相册保留。",
            "Effacez les copies téléchargées pour libérer de l’espace. " +
                "Discussions, messages en attente, SMS et galerie sont conservés.",
        ),
        "Keep stickers, reactions and avatars still. Messages and calls are unchanged." to listOf(
            "Vibandiko, miitikio na avatar zitaonekana bila mwendo. Ujumbe na simu hazibadiliki.",
            "贴纸、表情回应和头像保持静止。消息和通话功能不变。",
            "Gardez les autocollants, réactions et avatars immobiles. " +
                "Messages et appels restent inchangés.",
        ),
        "Remove saved copies? They will need downloading again when you next open them." to listOf(
            "Uondoe nakala zilizohifadhiwa? Utahitaji kuzipakua tena ukizifungua baadaye.",
            "删除已保存副本？下次打开时需要重新下载。",
            "Supprimer les copies enregistrées ? Elles devront être téléchargées à la prochaine ouverture.",
        ),
        "Storage could not be cleared. Try again." to listOf(
            "Nakala hazikuweza kuondolewa. Jaribu tena.",
            "无法清除存储。请重试。",
            "Impossible de vider le stockage. Réessayez.",
        ),
        "A calm green palette. Only your view changes." to listOf(
            "Rangi za kijani tulivu. Ni mwonekano wako tu unaobadilika.",
            "柔和的绿色配色。仅改变您的视图。",
            "Une palette verte apaisante. Seule votre vue change.",
        ),
        "Cool blue tones. Only your view changes." to listOf(
            "Rangi za bluu tulivu. Ni mwonekano wako tu unaobadilika.",
            "清爽的蓝色调。仅改变您的视图。",
            "Des tons bleus frais. Seule votre vue change.",
        ),
        "Soft purple tones. Only your view changes." to listOf(
            "Rangi laini za zambarau. Ni mwonekano wako tu unaobadilika.",
            "柔和的紫色调。仅改变您的视图。",
            "Des tons violets doux. Seule votre vue change.",
        ),
        "Warm golden tones. Only your view changes." to listOf(
            "Rangi za dhahabu zenye joto. Ni mwonekano wako tu unaobadilika.",
            "温暖的金色调。仅改变您的视图。",
            "Des tons dorés chaleureux. Seule votre vue change.",
        ),
        "Deep neutral tones. Only your view changes." to listOf(
            "Rangi nzito zisizo kali. Ni mwonekano wako tu unaobadilika.",
            "深沉的中性色调。仅改变您的视图。",
            "Des tons neutres profonds. Seule votre vue change.",
        ),
        "Use the standard appearance without an extra palette." to listOf(
            "Tumia mwonekano wa kawaida bila rangi za ziada.",
            "使用标准外观，不添加额外配色。",
            "Utilisez l’apparence standard sans palette supplémentaire.",
        ),
        "Use this palette in your own view; other people keep their choices." to listOf(
            "Tumia rangi hizi kwenye mwonekano wako; wengine hubaki na chaguo lao.",
            "在自己的视图中使用此配色，其他人的选择不变。",
            "Utilisez cette palette dans votre vue ; les autres gardent leurs choix.",
        ),
        "Keep reactions and stickers still." to listOf(
            "Miitikio na vibandiko viwe bila mwendo.",
            "让表情回应和贴纸保持静止。",
            "Gardez réactions et autocollants immobiles.",
        ),
        "New stickers glide from the chat header into their message." to listOf(
            "Vibandiko vipya hushuka kutoka juu ya mazungumzo hadi kwenye ujumbe.",
            "新贴纸从聊天顶部滑入对应消息。",
            "Les nouveaux autocollants glissent du haut de la discussion vers leur message.",
        ),
        "A short bounce on arrival or tap, without endless motion." to listOf(
            "Mruko mfupi unapopokea au kugusa, bila mwendo usioisha.",
            "收到或点击时短暂弹跳，不会持续动画。",
            "Un bref rebond à l’arrivée ou au toucher, sans animation continue.",
        ),
        "A gentle turn around the sticker, on arrival or tap." to listOf(
            "Mzunguko laini wa kibandiko unapopokea au kugusa.",
            "收到或点击时，贴纸轻柔旋转。",
            "Une rotation douce de l’autocollant à l’arrivée ou au toucher.",
        ),
        "A short turn reveals the sticker, on arrival or tap." to listOf(
            "Kibandiko hugeuka kwa muda mfupi unapopokea au kugusa.",
            "收到或点击时，短暂翻转显示贴纸。",
            "Un bref retournement révèle l’autocollant à l’arrivée ou au toucher.",
        ),
        "A brief glow expands around the reaction or sticker." to listOf(
            "Mwangaza mfupi hupanuka kuzunguka mwitikio au kibandiko.",
            "短暂光晕在表情回应或贴纸周围扩散。",
            "Une brève lueur s’étend autour de la réaction ou de l’autocollant.",
        ),
        "Play a short celebration when a reaction appears." to listOf(
            "Onyesha sherehe fupi mwitikio unapoonekana.",
            "出现表情回应时播放短暂庆祝动画。",
            "Jouez une brève animation festive lorsqu’une réaction apparaît.",
        ),
        "Animate new stickers only; old history stays still." to listOf(
            "Vibandiko vipya tu vitatembea; historia ya zamani haitatembea.",
            "仅新贴纸有动画，旧消息保持静止。",
            "Animez uniquement les nouveaux autocollants ; l’ancien historique reste immobile.",
        ),
        "Stickers move only when you tap them." to listOf(
            "Vibandiko hutembea unapovigusa tu.",
            "只有点击贴纸时才播放动画。",
            "Les autocollants bougent uniquement au toucher.",
        ),
        "Animate new arrivals and replay on tap." to listOf(
            "Onyesha mwendo unapopokea na urudie unapogusa.",
            "新贴纸到达时播放动画，点击可重播。",
            "Animez les nouveaux arrivants et rejouez au toucher.",
        ),
        "Your avatar moves briefly. Reduced motion keeps it still." to listOf(
            "Avatar yako hutembea kwa muda mfupi. Punguza mwendo huiweka bila mwendo.",
            "头像短暂移动。减少动态效果会让它静止。",
            "Votre avatar bouge brièvement. Réduire les animations le garde immobile.",
        ),
        "Choose the shape of your outgoing bubbles. Only your view changes." to listOf(
            "Chagua umbo la ujumbe wako unaotumwa. Ni mwonekano wako tu unaobadilika.",
            "选择发出消息气泡的形状。仅改变您的视图。",
            "Choisissez la forme de vos bulles sortantes. Seule votre vue change.",
        ),
        "Start your inbox with this filter; no conversation is deleted." to listOf(
            "Anza kikasha kwa kichujio hiki; hakuna mazungumzo yanayofutwa.",
            "使用此筛选开启收件箱，不会删除任何聊天。",
            "Ouvrez votre boîte avec ce filtre ; aucune discussion n’est supprimée.",
        ),
        "Smaller rows show more conversations at once." to listOf(
            "Safu ndogo zinaonyesha mazungumzo mengi kwa wakati mmoja.",
            "较紧凑的行可同时显示更多聊天。",
            "Des lignes compactes affichent davantage de discussions.",
        ),
        "Extra spacing makes conversation rows easier to read." to listOf(
            "Nafasi ya ziada hufanya mazungumzo yasomeke kwa urahisi.",
            "更多间距让聊天列表更易阅读。",
            "Plus d’espace rend les lignes de discussion plus lisibles.",
        ),
        "Adjust message text size without changing anyone else’s screen." to listOf(
            "Badilisha ukubwa wa maandishi bila kubadilisha skrini ya wengine.",
            "调整消息字体大小，不改变他人的屏幕。",
            "Ajustez la taille du texte sans modifier l’écran des autres.",
        ),
        "Photos advance after {count} seconds. Hold the update to pause." to listOf(
            "Picha hubadilika baada ya sekunde {count}. Shikilia tukio kusitisha.",
            "照片在 {count} 秒后切换。长按动态可暂停。",
            "Les photos avancent après {count} secondes. Maintenez l’actualité pour faire une pause.",
        ),
        "Update videos start quietly. You can enable sound while viewing." to listOf(
            "Video za matukio huanza bila sauti. Unaweza kuwasha sauti unapotazama.",
            "动态视频默认静音播放，观看时可开启声音。",
            "Les vidéos d’actualité démarrent sans son. Vous pouvez l’activer pendant la lecture.",
        ),
        "Update videos start with sound. You can mute them while viewing." to listOf(
            "Video za matukio huanza na sauti. Unaweza kuzima sauti unapotazama.",
            "动态视频默认有声播放，观看时可静音。",
            "Les vidéos d’actualité démarrent avec du son. Vous pouvez le couper pendant la lecture.",
        ),
        "Show the whole video frame; empty edges may remain." to listOf(
            "Onyesha fremu nzima ya video; nafasi pembeni zinaweza kubaki.",
            "显示完整视频画面，边缘可能留白。",
            "Affichez toute l’image vidéo ; des marges peuvent rester.",
        ),
        "Fill the video area; some edges may be cropped." to listOf(
            "Jaza eneo la video; baadhi ya kingo zinaweza kukatwa.",
            "填满视频区域，部分边缘可能被裁剪。",
            "Remplissez la zone vidéo ; certains bords peuvent être recadrés.",
        ),
        "Choose how updates or participants are arranged on your screen." to listOf(
            "Chagua mpangilio wa matukio au washiriki kwenye skrini yako.",
            "选择动态或参与者在您屏幕上的排列方式。",
            "Choisissez la disposition des actualités ou des participants sur votre écran.",
        ),
        "Apply on-device lighting to your call camera. This is not face retouching." to listOf(
            "Tumia mwanga unaochakatwa kwenye simu kwa kamera ya simu. Hii si kubadilisha uso.",
            "在设备上调整通话摄像头的光线，不是面部修饰。",
            "Appliquez un éclairage local à la caméra d’appel. Ce n’est pas une retouche du visage.",
        ),
        "Tune voice processing on your device. Compare presets with your own microphone." to listOf(
            "Rekebisha uchakataji wa sauti kwenye simu. Linganisha chaguo kwa kipaza sauti chako.",
            "调整设备上的语音处理。请用自己的麦克风比较预设效果。",
            "Réglez le traitement vocal sur votre appareil. " +
                "Comparez les profils avec votre microphone.",
        ),
        "Choose the lettering used for your update captions." to listOf(
            "Chagua fonti ya maelezo ya matukio yako.",
            "选择动态说明文字的字体。",
            "Choisissez la police de vos légendes d’actualité.",
        ),
        "Choose the reaction artwork shown in your picker. Reactions remain shared." to listOf(
            "Chagua picha za miitikio kwenye kiteuzi. Miitikio inaendelea kushirikiwa.",
            "选择表情选择器中的图案。表情回应仍会分享给他人。",
            "Choisissez les illustrations du sélecteur de réactions. " +
                "Les réactions restent partagées.",
        ),
        "Choose this style for your own view." to listOf(
            "Chagua mtindo huu kwa mwonekano wako.",
            "为自己的视图选择此样式。",
            "Choisissez ce style pour votre vue.",
        ),
    )
}
