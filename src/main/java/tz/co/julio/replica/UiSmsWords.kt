/*
 * Holds translations for SMS interface text. Each English phrase maps to a list of three
 * renderings, in the order Swahili, Chinese, French. The object is a plain lookup table with no
 * behaviour of its own, so any reader must choose a list position for each language and handle
 * phrases that have no entry. Keys are whole sentences, so a lookup matches only text that is
 * identical to the key, including punctuation, capital letters and typographic apostrophes such as
 * the one in "recipient’s".
 */
package tz.co.julio.replica

/**
 * As a Kotlin object it has a single instance, created the first time any member is used, so the
 * map below is built once and shared by all readers. The map is read-only through its Map type, so
 * callers cannot add or change phrases at run time. New text must be added here as another key
 * with all three translations.
 */
object UiSmsWords {
    /**
     * Every value list has exactly three entries in the same language order, so one position index
     * picks the same language for every phrase. Adding a language means appending to every list,
     * because a shorter list would fail index access for that phrase. For example,
     * words["Archive"] gives a list whose element 2 is "Archiver", while words["archive"] gives
     * null because keys are case-sensitive. "Delete SMS conversation" and "Delete SMS
     * conversation?" are separate keys. If a key were repeated, mapOf would keep only the last
     * value and raise no error.
     */
    val words = mapOf(
        "Allow Contacts to show saved names in SMS notifications." to listOf("Ruhusu Anwani ili kuonyesha majina yaliyohifadhiwa kwenye arifa za SMS.", "允许访问联系人，以便在短信通知中显示已保存的姓名。", "Autorisez les contacts pour afficher les noms enregistrés dans les notifications SMS."),
        "Contacts is optional and shows saved names in SMS notifications. Phone access shows SIM choices. Declining Contacts does not disable SMS." to listOf("Ruhusa ya Anwani ni ya hiari na huonyesha majina kwenye arifa za SMS. Ruhusa ya Simu huonyesha chaguo za SIM. Kukataa Anwani hakuzuii SMS.", "联系人权限是可选的，用于在短信通知中显示已保存的姓名。电话权限用于显示 SIM 卡选项。拒绝联系人权限不会停用短信。", "L’accès aux contacts est facultatif et affiche les noms enregistrés dans les notifications SMS. L’accès au téléphone affiche les choix de SIM. Refuser les contacts ne désactive pas les SMS."),
        "Search SMS or contacts" to listOf("Tafuta SMS au anwani", "搜索短信或联系人", "Rechercher SMS ou contacts"),
        "SMS contacts" to listOf("Anwani za SMS", "短信联系人", "Contacts SMS"),
        "Search saved contacts on this phone. Contact names stay on your device." to listOf("Tafuta anwani zilizohifadhiwa kwenye simu hii. Majina hubaki kwenye kifaa chako.", "搜索本机保存的联系人。联系人姓名仅保留在设备上。", "Recherchez les contacts de ce téléphone. Les noms restent sur votre appareil."),
        "Choose a conversation or search contacts. Review before sending." to listOf("Chagua mazungumzo au tafuta anwani. Hakiki kabla ya kutuma.", "选择会话或搜索联系人。发送前请检查。", "Choisissez une conversation ou recherchez un contact. Vérifiez avant l’envoi."),
        "SMS settings" to listOf("Mipangilio ya SMS", "短信设置", "Réglages SMS"),
        "Select messages" to listOf("Chagua ujumbe", "选择短信", "Sélectionner les messages"),
        "Archive" to listOf("Hifadhi pembeni", "归档", "Archiver"),
        "Unarchive" to listOf("Rudisha kwenye kikasha", "取消归档", "Désarchiver"),
        "Archived" to listOf("Yaliyohifadhiwa pembeni", "已归档", "Archivées"),
        "Photo wallpaper" to listOf("Picha ya mandhari", "照片背景", "Fond photo"),
        "Only on this phone. Drag and zoom to fill your entire chat." to listOf("Kwenye simu hii tu. Buruta na kuza ili kujaza eneo lote la mazungumzo.", "仅保存在本机。拖动并缩放以填满整个聊天界面。", "Uniquement sur ce téléphone. Glissez et zoomez pour couvrir toute la conversation."),
        "Choose photo" to listOf("Chagua picha", "选择照片", "Choisir une photo"),
        "Remove photo" to listOf("Ondoa picha", "移除照片", "Retirer la photo"),
        "Frame your chat wallpaper" to listOf("Panga picha ya mandhari", "调整聊天背景", "Cadrez votre fond de conversation"),
        "Use photo" to listOf("Tumia picha", "使用照片", "Utiliser la photo"),
        "Followers" to listOf("Wafuasi", "关注者", "Abonnés"),
        "Scroll details for more" to listOf("Sogeza maelezo kuona zaidi", "滚动详情查看更多", "Faites défiler les détails"),
        "Review attachment" to listOf("Hakiki kiambatisho", "预览附件", "Vérifier la pièce jointe"),
        "Add to message" to listOf("Ongeza kwenye ujumbe", "添加到消息", "Ajouter au message"),
        "Only the selected audio segment is attached." to listOf("Sehemu ya sauti uliyochagua tu ndiyo inaongezwa.", "仅添加所选音频片段。", "Seul le segment audio sélectionné est joint."),
        "Attach this file to your draft. It is not sent until you tap Send." to listOf("Ongeza faili hii kwenye rasimu. Haitatumwa hadi ubonyeze Tuma.", "将文件添加到草稿，点击发送后才会发出。", "Ajoutez ce fichier au brouillon. Il ne partira qu’après avoir touché Envoyer."),
        "Only the recipient can open this" to listOf("Mpokeaji pekee anaweza kufungua", "仅收件人可打开", "Seul le destinataire peut ouvrir"),
        "Tap to open" to listOf("Gusa kufungua", "点击打开", "Touchez pour ouvrir"),
        "Unread SMS" to listOf("SMS haijasomwa", "未读短信", "SMS non lu"),
        "Device SMS conversation" to listOf("Mazungumzo ya SMS kwenye simu", "手机短信会话", "Conversation SMS du téléphone"),
        "Open conversation" to listOf("Fungua mazungumzo", "打开会话", "Ouvrir la conversation"),
        "Delete SMS conversation" to listOf("Futa mazungumzo ya SMS", "删除短信会话", "Supprimer la conversation SMS"),
        "Delete SMS conversation?" to listOf("Futa mazungumzo haya ya SMS?", "删除此短信会话？", "Supprimer cette conversation SMS ?"),
        "This permanently deletes this conversation from this phone. It does not delete the recipient’s copy or cancel SMS already sending." to listOf("Hii inafuta kabisa mazungumzo haya kwenye simu hii. Haifuti nakala ya mpokeaji wala kusitisha SMS inayotumwa.", "这会永久删除本机上的会话，不会删除收件人的副本，也不会取消正在发送的短信。", "La conversation sera supprimée définitivement sur ce téléphone. La copie du destinataire reste intacte et les SMS en cours d’envoi ne sont pas annulés."),
        "Forward SMS" to listOf("Sambaza SMS", "转发短信", "Transférer le SMS"),
        "Choose a phone number. Review the text and SIM before sending. Carrier charges apply." to listOf("Chagua namba ya simu. Hakiki maandishi na SIM kabla ya kutuma. Gharama za mtandao zinatumika.", "选择电话号码，发送前检查内容和 SIM 卡。运营商可能收费。", "Choisissez un numéro. Vérifiez le texte et la SIM avant l’envoi. Les frais de l’opérateur s’appliquent."),
        "An existing draft is kept and the forwarded text is appended." to listOf("Rasimu iliyopo itahifadhiwa na maandishi yanayosambazwa yataongezwa.", "现有草稿会保留，转发内容将追加到草稿中。", "Le brouillon existant est conservé et le texte transféré y est ajouté."),
        "Review SMS" to listOf("Hakiki SMS", "检查短信", "Vérifier le SMS"),
        "Cancel selection" to listOf("Ghairi uteuzi", "取消选择", "Annuler la sélection"),
        "Select loaded messages" to listOf("Chagua ujumbe uliopakiwa", "选择已加载的短信", "Sélectionner les messages chargés"),
        "Delete selected SMS" to listOf("Futa SMS zilizochaguliwa", "删除所选短信", "Supprimer les SMS sélectionnés"),
        "Selected" to listOf("Imechaguliwa", "已选择", "Sélectionné"),
        "Deletion is permanent on this phone. The recipient’s copy is unchanged, and SMS already sending is not cancelled." to listOf("Ujumbe utafutwa kabisa kwenye simu hii. Nakala ya mpokeaji haitabadilika na SMS inayotumwa haitasitishwa.", "本机删除不可恢复。收件人的副本不会改变，正在发送的短信也不会取消。", "La suppression est définitive sur ce téléphone. La copie du destinataire reste intacte et les SMS en cours d’envoi ne sont pas annulés."),
    )
}
