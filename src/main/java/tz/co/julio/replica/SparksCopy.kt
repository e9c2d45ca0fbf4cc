/*
 * Serves fixed display copy, a short name and a longer description, for each extra id in the
 * languages "sw", "en", "fr" and "zh". All of it sits in one private nested map: language code,
 * then extra id, then a (name, description) pair. text reads one string out of that map and hands
 * back a caller-supplied fallback when the language or id has no row. ids lists the ids a language
 * defines, so a caller can walk that list and ask text for each entry. No call order is needed,
 * since the map is built once and never changed afterwards.
 */
package tz.co.julio.replica

/**
 * A Kotlin object, so the copy map is built once, on first access to SparksCopy, and is then
 * shared read-only by every caller. The map is declared below the functions, but this is harmless:
 * functions are not initializers, and the map is fully built before any function can run.
 */
object SparksCopy {

    /**
     * Looks up one string by an exact, case-sensitive language code and id. For example, "en-GB",
     * "EN" or "de" find no row and return fallback unchanged. The fallback only covers a missing
     * row; an unknown field still returns the description. Some descriptions contain "\n" line
     * breaks, which are returned as they are.
     */
    fun text(language: String, id: String, field: String, fallback: String): String {
        // Both lookups are nullable, so the safe call and elvis chain turn a missing language or a
        // missing id into one early return. For example, text("fr", "extra-pins", "name", "Pins")
        // finds the French row, while text("fr", "no-such-id", "name", "Pins") returns "Pins".
        val row = copy[language]?.get(id) ?: return fallback
        // Only the exact string "name" selects the first half of the pair. Any other value, such
        // as "description", "title", "Name" or an empty string, selects the second half. So
        // text("en", "extra-pins", "title", "x") returns the English instructions "Open a
        // conversation and tap Details…", not "x".
        return if (field == "name") row.first else row.second
    }

    /**
     * Gives the key set of the language's map, or an empty set for an unknown code, so a loop over
     * it runs zero times instead of failing. Because mapOf keeps insertion order, iteration
     * follows the order in which the ids are written; for "en", "app-colours" comes first and
     * "profile-links" comes last. The set is exposed through a read-only Set type. Every id it
     * yields has a row for that same language, so text never needs its fallback for those ids.
     */
    fun ids(language: String): Set<String> =
        copy[language]?.keys ?: emptySet()

    // Language code -> extra id -> (name, description)
    private val copy: Map<String, Map<String, Pair<String, String>>> = mapOf(
        "sw" to mapOf(
            "app-colours" to ("Studio ya rangi za Ciao" to "Washa Studio ya rangi za Ciao katika Sparks, kisha gusa Geuza.\nHakiki rangi tisa za mwanga na giza, kisha hifadhi. Orodha za mazungumzo hazipati rangi ya nyuma.\nNi wewe tu unayeona mabadiliko. Chagua Tidal Blue au zima ziada kurejesha rangi chaguomsingi; picha na mapovu ya ujumbe hayabadilishwi."),
            "together-studio" to ("Studio ya Together" to "Washa kwa violezo vya juu na mipango inayojirudia kila siku au wiki.\nFungua Together kupitia ikoni ya juu au mpango ulioshirikiwa. Kujiunga, kujitolea, majadiliano, Decide na Bridge ni bure.\nMipango mipya huanza katika mazungumzo ya awali. Hakuna anayegawiwa kazi au kuongezwa bila kukubali. Unaweza kuzima kurudia wakati wowote."),
            "profile-view" to ("Rangi za wasifu" to "Washa Rangi za wasifu na uchague rangi kupitia Geuza.\nGusa jina au picha kwenye mazungumzo, au mwandishi wa chapisho.\nRangi zako zinaonekana kwako tu. Wengine wanaona maelezo uliyokubali kushiriki, si barua pepe yako ya kuingia."),
            "extra-pins" to ("Mazungumzo kumi yaliyobandikwa" to "Fungua mazungumzo → Maelezo → Bandika. Unaweza kubandika hadi mazungumzo kumi. Yataonekana karibu na mwanzo wa kikasha."),
            "chat-folders" to ("Folda binafsi" to "Sparks → Panga mazungumzo → Folda mpya. Chagua mazungumzo na uhifadhi. Chagua folda yako kwenye Kikasha."),
            "folder-rules" to ("Kanuni za folda" to "Washa Folda binafsi kwanza. Panga mazungumzo → Folda mpya; chagua kanuni ya ujumbe ambao haujasomwa, vikundi au binafsi. Folda itajisasisha."),
            "saved-search" to ("Utafutaji uliohifadhiwa" to "Sparks → Utafutaji uliohifadhiwa. Hifadhi jina na maneno ya kutafuta. Gusa utafutaji huo kwenye Kikasha kuutumia tena."),
            "cross-chat-search" to ("Tafuta katika mazungumzo" to "Andika angalau herufi mbili kwenye utafutaji wa Kikasha → Tafuta ujumbe. Gusa matokeo kufungua mazungumzo. Mazungumzo yaliyofichwa hayajumuishwi."),
            "bulk-bookmarks" to ("Mikusanyiko ya ujumbe" to "Sparks → Mikusanyiko ya ujumbe → Fungua zana. Weka jina, chagua mazungumzo na ujumbe. Ujumbe uliofutwa au usioruhusiwa hautaonekana."),
            "signature-themes" to ("Mandhari maalumu" to "Geuza kukufaa → chagua rangi → Hifadhi. Mandhari yanatumika kwenye mazungumzo yako; ni wewe tu unayeona. Zima ziada kurejesha mandhari ya kila mazungumzo."),
            "bubble-studio" to ("Muundo wa ujumbe" to "Geuza kukufaa → chagua rangi na umbo → Hifadhi. Muundo unatumiwa kwenye ujumbe wako unaotumwa na husawazishwa kwa faragha."),
            "animated-avatar" to ("Avatar yenye mwendo" to "Geuza kukufaa → chagua Kupumua au Mzunguko. Avatar yako hutembea kwa muda mfupi. Mwendo unazimwa ikiwa uhuishaji wa simu umezimwa."),
            "profile-cover" to ("Jalada la wasifu" to "Katika Ciao, chagua rangi ya jalada kupitia Geuza.\nFungua Mipangilio → Wasifu → Kadi yako ya wasifu kuongeza picha ya bango.\nChagua maelezo ya kushiriki. Wengine wanaona bango lako tu ukiruhusu kushiriki."),
            "custom-reactions" to ("Miitikio maalumu" to "Geuza kukufaa → chagua Expressive au Studio. Shikilia ujumbe na uguse mwitikio. Washiriki wote wa mazungumzo wataona mwitikio huo."),
            "sticker-studio" to ("Vibandiko binafsi" to "Geuza kukufaa → weka jina la kibandiko na uchague mchoro. Hifadhi hadi vibandiko kumi na sita. Fungua Vibandiko kwenye mazungumzo kutuma."),
            "sticker-effects" to ("Mwendo wa vibandiko" to "Geuza kukufaa → chagua Kuruka, Kushuka, Mzunguko, Mawimbi au Geuza. Chagua ujumbe mpya, kugusa au yote. Gusa kibandiko kurudia mwendo; historia ya zamani haitaanza yenyewe."),
            "reaction-effects" to ("Sherehe za miitikio" to "Geuza kukufaa → chagua Kupanda, Confetti au Halo. Gusa mwitikio kwenye mazungumzo. Wanaoyaangalia huona sherehe fupi kulingana na chaguo lao; picha za uhuishaji hazitumwi."),
            "status-typefaces" to ("Fonti za matukio" to "Geuza kukufaa → chagua Kawaida, Serif, Mono au Nzito. Shiriki tukio; maelezo yataonyesha fonti yako kwa watumiaji wa Android. Tukio bado hudumu saa kumi na mbili."),
            "scheduled-messages" to ("Ujumbe ulioratibiwa" to "Andika ujumbe → Ratibu → chagua tarehe na saa. Dhibiti au ghairi kwenye Sparks → Ujumbe ulioratibiwa. Seva, ruhusa na ufikiaji wa Sparks vinahitajika wakati wa kutuma."),
            "quick-replies" to ("Majibu ya haraka" to "Sparks → Majibu ya haraka → hifadhi jina na ujumbe. Kwenye mazungumzo gusa Majibu ya haraka, chagua jibu, hakiki rasimu kisha tuma."),
            "voice-transcripts" to ("Nakala za sauti" to "Huchakatwa kwenye seva binafsi ya Ciao, si simu yako. Msimamizi lazima aweke modeli ya sauti na worker wake. Hakuna cha kusakinisha kwenye simu. Shikilia ujumbe wa sauti → Andika nakala → kubali uchakataji wa seva. Nakala iliyosimbwa ni yako tu; sauti haibadiliki."),
            "voice-search" to ("Tafuta nakala za sauti" to "Andika nakala za ujumbe wa sauti kwanza. Sparks → Tafuta nakala za sauti. Unatafuta nakala zako tu; ujumbe uliofutwa na mazungumzo yaliyofichwa havijumuishwi."),
            "translation" to ("Tafsiri ya ujumbe" to "Shikilia ujumbe → Tafsiri → chagua lugha na ukubali uchakataji wa ndani ya seva. Ya awali haibadiliki. LibreTranslate ya ndani lazima iwe imewekwa."),
            "longer-captions" to ("Maelezo marefu" to "Ambatanisha picha au video na uandike maelezo. Ziada huongeza kikomo cha maelezo ya media hadi herufi 16,000. Ujumbe wa maandishi pekee na usalama wa faili havibadiliki."),
            "media-albums" to ("Albamu za media" to "Gusa Galeria kwenye menyu ya Ambatanisha. Chagua hadi picha au video kumi na mbili; kila faili hadi MB 30. Upakiaji hufanyika moja moja. Hakiki, weka maelezo na utume."),
            "draft-sync" to ("Rasimu kati ya vifaa" to "Fungua mazungumzo → Rasimu iliyosawazishwa. Hifadhi, pakia au rejesha maandishi. Rasimu zimesimbwa na ni za akaunti yako; mabadiliko yanayogongana hayafutwi kimya kimya."),
            "group-topics" to ("Mada za kikundi" to "Kikundi → Maelezo → Nafasi ya kikundi. Wasimamizi huunda mada; washiriki hufungua mada na kuandika ndani yake. Funga mada kurudi kwenye ujumbe wote."),
            "group-polls" to ("Kura za kikundi" to "Nafasi ya kikundi → Zana mpya → Kura. Wasimamizi huweka chaguo mbili hadi nane na saa ya kufunga. Washiriki wanaweza kubadili kura kabla ya kufungwa; jumla pekee zinaonyeshwa."),
            "group-events" to ("Matukio ya kikundi" to "Msimamizi huunda tukio lenye tarehe na saa. Chagua Nitakuja, Labda au Hapana. Nitakuja na Labda hupata ukumbusho ndani ya dakika kumi na tano kabla; ruhusa ya arifa na worker vinahitajika."),
            "group-branding" to ("Utambulisho wa kikundi" to "Nafasi ya kikundi → Zana mpya → Utambulisho. Msimamizi huchagua kichwa na rangi. Huonekana kwenye mazungumzo na maelezo; badili au futa kwenye Nafasi ya kikundi."),
            "group-insights" to ("Muhtasari wa kikundi" to "Wasimamizi: Nafasi ya kikundi → Muhtasari wa shughuli. Ona idadi ya washiriki na jumla za ujumbe kwa siku saba. Hakuna uchunguzi wa maandishi binafsi au ufuatiliaji wa kila mtu."),
            "group-templates" to ("Violezo vya kikundi" to "Sparks → Violezo vya kikundi → Fungua zana. Hifadhi jina, maelezo na avatar. Unda kikundi, chagua watu unaowasiliana nao na uwaalike. Hakuna kuongezwa bila kukubali."),
            "call-backgrounds" to ("Mandhari ya simu" to "Geuza kukufaa → chagua rangi za skrini ya simu. Huonekana nyuma ya avatar na pembeni ya video. Haibadilishi mandhari ndani ya video inayotumwa."),
            "call-portraits" to ("Mwanga wa video" to "Geuza kukufaa → chagua mwanga. Anzisha simu ya video → Athari za kamera. Uchakataji hukaa kwenye simu na husitishwa unapokuwa mzito; si kubadili uso."),
            "call-notes" to ("Maelezo binafsi ya simu" to "Sparks → Maelezo ya simu. Hifadhi kichwa na maandishi yako. Husawazishwa binafsi kati ya vifaa. Hakuna kurekodi au kutafsiri sauti yenyewe."),
            "noise-profiles" to ("Mipangilio ya sauti" to "Geuza kukufaa au Sauti ya simu → chagua Studio, Safari au Tulivu. Hurekebisha sauti ya kifaa na bitrate huku kinga ya mwangwi ikiendelea. Hakuna kupakia sauti au ahadi ya kuondoa kelele zote."),
            "call-shortcuts" to ("Njia za haraka za simu" to "Sparks → Njia za haraka za simu. Chagua mazungumzo na sauti au video; hifadhi. Gusa ikoni ya simu. Ruhusa, uanachama na zuio vinaendelea kutumika."),
            "meeting-highlights" to ("Muhtasari wa simu" to "Kwenye simu gusa Hifadhi muhtasari na uthibitishe. Hifadhi maamuzi, hatua na hoja zako. Ona kwenye Sparks → Muhtasari wa simu. Hii si nakala ya sauti wala muhtasari wa AI."),
            "inbox-focus" to ("Mwonekano wa kikasha" to "Geuza kukufaa → chagua Yote, Isiyosomwa au Iliyobandikwa; chagua nafasi ya safu. Tumia vichujio vya kikasha wakati wowote. Hakuna kufuta au kuficha mazungumzo."),
            "chat-reading" to ("Usomaji mzuri" to "Geuza kukufaa → chagua ukubwa wa maandishi. Fungua mazungumzo kusoma kwa ukubwa huo. Ni mwonekano wako tu; ujumbe wa mwingine haubadiliki."),
            "status-playback" to ("Kasi ya matukio" to "Geuza kukufaa → chagua sekunde 5, 8 au 12 kwa picha na sauti ya kuanza kwa video. Unaweza kusimamisha au kubadili sauti kwenye mtazamaji. Muda wa video na saa kumi na mbili havibadiliki."),
            "call-layouts" to ("Mpangilio wa simu" to "Geuza kukufaa → chagua Lenga au Gridi na Jaza au Onyesha yote. Anzisha video; unaweza kubadili mpangilio wakati wa simu. Simu ya sauti haiwashi kamera."),
            "avatar-lab" to ("Studio ya avatar" to "Washa ziada → Mipangilio → Wasifu → Avatar. Chagua kwenye maktaba au Unda mwonekano. Hakiki na Tumia avatar. Avatar uliyochagua hubaki hata ufikiaji ukiisha."),
            "update-studio" to ("Studio ya matukio" to "Geuza kukufaa → chagua mizunguko, kadi au gridi, mandhari ya walioona na miitikio. Kikasha → Matukio kuona. Mpangilio ni binafsi; miitikio inashirikiwa."),
            "longer-updates" to ("Video ndefu za masasisho" to "Chagua sekunde 80 au dakika mbili kupitia Geuza.\nFungua Masasisho → Ongeza tukio → Picha / video. Buruta vishikio vya mstari wa video kuchagua kipande.\nReplica hutayarisha kipande hicho pekee kwenye simu. Chagua muda wa tukio wa saa 12 au 24."),
            "replica-fade" to ("Ciao Fade" to "Katika mazungumzo gusa alama ya Fade juu ya kisanduku cha ujumbe. Baada ya kuona, kujibu au muda maalumu ni bure. Washa ziada hii kwa simu, mikusanyiko na kufungua mara moja. Trace huacha taarifa bila maudhui. Picha za skrini na nakala haziwezi kufutwa."),
            "swipe-actions" to ("Studio ya kutelezesha" to "Geuza kukufaa → chagua hatua ya kutelezesha mazungumzo na mwendo. Ujumbe: kulia kujibu, kushoto kusambaza. Kufuta huomba uthibitisho; kuficha huhitaji nenosiri binafsi."),
            "profile-links" to ("Viungo kumi vya wasifu" to "Washa Viungo kumi vya wasifu katika Sparks. Fungua Mipangilio → Wasifu → Kadi yako ya wasifu. Ongeza kiungo kimoja cha HTTPS kwa kila mstari, hadi kumi. Washa kuonyesha viungo vya kijamii kisha hifadhi. Wasifu wa bure una viungo vitatu.")
        ),
        "en" to mapOf(
            "app-colours" to ("Ciao colour studio" to "Enable Ciao colour studio in Sparks, then tap Customise.\nPreview nine crafted accent palettes with paired light and dark colours, then Save choices. Chat listings stay neutral.\nOnly your app changes. Your encrypted choice syncs privately; disable the extra or choose Tidal Blue to restore the default accent. No wallpaper or message bubble is replaced."),
            "together-studio" to ("Together Studio" to "Enable Together Studio for advanced business, launch and event templates and daily/weekly recurring plans.\nOpen Together from your inbox or a shared plan. Joining, claiming, discussions, deadlines, Decide and Bridge are free.\nRecurring plans create a fresh plan in the original chat. Nobody else is automatically assigned or joined. Turn recurrence off any time."),
            "profile-view" to ("Profile colours" to "Enable Profile colours, then tap Customise and choose a palette.\nOpen a chat and tap the person name or photo. You can also tap an author on a group or personal post.\nOnly you see your chosen colours. Other people see only the card fields you explicitly share, never your private sign-in email."),
            "extra-pins" to ("Ten pinned conversations" to "Open a conversation and tap Details.\nTurn on Pin. Pin up to ten chats while this extra is enabled.\nFind pinned chats near the top of your inbox."),
            "chat-folders" to ("Custom chat folders" to "Open Sparks → Organise chats → New folder.\nChoose the conversations to include and save.\nOpen Inbox and select your folder chip."),
            "folder-rules" to ("Automatic folder rules" to "Enable Custom chat folders first, then open Organise chats.\nCreate a folder with a rule: Unread, Groups or Direct chats.\nThe folder updates as your conversations change."),
            "saved-search" to ("Saved searches" to "Open Sparks → Saved searches.\nSave a name and search phrase.\nTap that saved search in Inbox to reuse it."),
            "cross-chat-search" to ("Advanced cross-chat search" to "Open Inbox and enter at least two characters.\nTap Search messages to search your accessible chat history.\nTap a result to open its conversation. Hidden chats are excluded."),
            "bulk-bookmarks" to ("Bookmark collections" to "In Ciao, open Sparks → Bookmark collections → Open tools.\nName a collection, choose a conversation and select messages to save together.\nOpen a collection to revisit its messages. Deleted, hidden and inaccessible messages are excluded."),
            "signature-themes" to ("Signature chat themes" to "In Ciao, open Customise and choose a signature palette.\nSave your choice to apply it across your chat windows.\nOnly you see the background. Disable this extra to return to individual chat backgrounds."),
            "bubble-studio" to ("Personal bubble studio" to "In Ciao, open Customise and choose a colour and shape.\nSave to apply the style to your outgoing bubbles.\nThese personal choices sync privately between your devices. Free bubble choices remain available."),
            "animated-avatar" to ("Animated avatars" to "In Ciao, open Customise and choose Breathe or Orbit.\nYour own avatar animates gently when it appears in your app.\nMotion stops after a short introduction and respects disabled system animations. It is not an uploaded animated photo."),
            "profile-cover" to ("Profile covers" to "In Ciao, open Customise to choose your account cover palette.\nOpen Settings → Profile → Your profile card to upload a banner photo.\nChoose which card fields to share. Your uploaded banner appears to other people only when you enable its sharing switch."),
            "custom-reactions" to ("Custom reaction packs" to "In Ciao, choose Expressive or Studio in Customise.\nHold a message to see your additional reaction pack.\nTap a reaction to send it. Everyone in the conversation can see the reaction."),
            "sticker-studio" to ("Personal sticker packs" to "In Ciao, open Customise, give a sticker a name and choose its artwork.\nAdd up to sixteen stickers to your personal pack and save.\nOpen Stickers in a chat, then tap one from your pack to send. This is an emoji-art pack, not an image editor."),
            "sticker-effects" to ("Sticker motion studio" to "In Ciao, enable Sticker motion studio, then open Customise.\nChoose Bounce, Header drop, Orbit, Ripple or Flip; select new arrivals, taps or both.\nEffects run briefly on your screen only. Tap a sticker to replay; opening old history does not animate it. Reduced motion disables movement."),
            "reaction-effects" to ("Ciao Motion" to "Choose Rise, Confetti or Halo for reactions in Customise. Hearts, laughter, fire and applause have a short free burst; Sparks can enable bursts for every emoji.\nBefore sending a chat message, choose one of five Motion effects above the composer. They play only after a confirmed send and for people viewing a new message.\nReplica syncs an effect ID, never animation frames. Reduced motion and old chat history stay still."),
            "status-typefaces" to ("Status typefaces" to "In Ciao, choose Standard, Serif, Mono or Bold in Customise.\nShare a photo or video update; its caption uses your selected typeface.\nOther Android viewers see that caption style. New updates expire after twelve hours."),
            "scheduled-messages" to ("Scheduled messages" to "In Ciao, enable this extra and write text in a conversation.\nChoose Schedule above the composer, then a future date and time.\nManage or cancel pending items from Sparks → Scheduled messages. Delivery requires the server scheduler and active access at send time."),
            "quick-replies" to ("Personal quick replies" to "Open Sparks → Quick replies and save a name and message.\nIn a chat, tap Quick replies above the composer.\nChoose a reply to insert into your draft. Review it, then send."),
            "voice-transcripts" to ("Voice transcripts" to "Processed on Ciao’s private server, not on your phone. The administrator must configure the speech model and transcription worker. Nothing needs installing on your phone. No cloud provider is used.\nIn Ciao, hold a ready voice message and choose Transcribe voice.\nConfirm private server processing. Your encrypted transcript is visible only to you; original audio is unchanged."),
            "voice-search" to ("Search voice transcripts" to "Transcribe voice messages privately first.\nIn Ciao, open Sparks → Search voice transcripts → Search transcripts.\nSearch your own accessible transcripts. Hidden chats and deleted messages are excluded."),
            "translation" to ("Message translation" to "Press and hold a text message, then choose Translate.\nChoose a language and confirm local processing on the Ciao server.\nRead the translation without changing the original message."),
            "longer-captions" to ("Extended media captions" to "In Ciao, attach a photo or video and write a caption.\nThis extra increases the attachment caption limit from 8,000 to 16,000 characters.\nText-only messages retain their normal limit. Existing media safety and size checks remain."),
            "media-albums" to ("Media albums" to "In Ciao, open Attach and choose Gallery.\nChoose up to twelve photos or videos. Uploads run one at a time; each file has a 30 MB limit.\nReview the selected count, add a caption if you want, then Send to share them in one message."),
            "draft-sync" to ("Cross-device drafts" to "In Ciao, enable this extra and open a conversation.\nChoose Cloud draft above the composer to save, reload or restore your text.\nDrafts are encrypted and private to your account. Conflicting edits are not silently overwritten."),
            "group-topics" to ("Group topics" to "In Ciao, open a group → Details → Group space.\nGroup admins with this extra can create topics. Members open a topic to filter its messages and write into it.\nClose the topic chip to return to all messages. Existing history permissions still apply."),
            "group-polls" to ("Enhanced group polls" to "In Ciao, open Group space → New group tool → Poll.\nGroup admins add two to eight options and an optional closing time.\nMembers vote and can change their choice until closing. Only vote totals and your own choice are shown."),
            "group-events" to ("Group event reminders" to "In Ciao, group admins create an event in Group space with a date and time.\nMembers choose Going, Maybe or No.\nGoing and Maybe receive a reminder within fifteen minutes of the event. Requires the server scheduler, push worker and notification permission."),
            "group-branding" to ("Group identity studio" to "In Ciao, open Group space → New group tool → Branding.\nGroup admins choose the identity title and accent.\nThe shared identity appears in the group details and conversation. Change or delete it in Group space."),
            "group-insights" to ("Privacy-safe group insights" to "In Ciao, group admins open Group space → Activity insights.\nSee the active membership count and daily message totals for the last seven days.\nNo individual read tracking, private text inspection or member ranking is included."),
            "group-templates" to ("Reusable group templates" to "In Ciao, open Sparks → Group templates → Open tools.\nSave a group name, description and avatar preset.\nChoose Create group, select people from your existing chats and invite them. Templates never silently add members or copy chat history."),
            "call-backgrounds" to ("Signature call backgrounds" to "In Ciao, choose a call-screen palette in Customise.\nIt appears behind participant avatars and around video in your call.\nThis changes your call screen only; it does not replace the background inside your transmitted camera video."),
            "call-portraits" to ("Portrait lighting presets" to "In Ciao, choose a portrait lighting preset in Customise.\nStart a video call; adjust looks from Camera effects during the call.\nProcessing stays on-device at bounded resolution and pauses when it is too slow. These are colour/lighting presets, not face retouching."),
            "call-notes" to ("Personal call notes" to "In Ciao, enable this extra, then open Sparks → Call notes.\nSave a title and your own text notes.\nYour notes sync privately between your devices. No audio is recorded or transcribed."),
            "noise-profiles" to ("Advanced on-device voice presets" to "In Ciao, choose Studio voice, Travel voice or Quiet voice in Customise or Call audio.\nThese presets tune on-device WebRTC processing and voice bitrate.\nEcho protection stays on. They do not upload audio or promise perfect noise removal; compare profiles on your own device."),
            "call-shortcuts" to ("Personal call shortcuts" to "In Ciao, enable this extra, then open Sparks → Call shortcuts.\nChoose an accessible conversation and audio or video.\nTap the call icon on your saved shortcut. Normal membership, blocking and microphone/camera permissions still apply."),
            "meeting-highlights" to ("Opt-in meeting highlights" to "In Ciao, tap Save recap in a call and confirm private saving.\nSave confirmed room decisions/actions and optionally your own key points and next actions.\nReview the result in Sparks → Meeting recaps. This is a structured recap, not automatic transcription or an AI summary of private audio."),
            "inbox-focus" to ("Inbox focus studio" to "In Ciao, choose Customise and set All, Unread or Pinned as your starting inbox view.\nChoose Comfortable or Compact rows.\nUse the inbox filter chips to change the view any time. No chats are deleted or hidden by this setting."),
            "chat-reading" to ("Comfort reading" to "In Ciao, open Customise and choose your message text size.\nOpen any conversation to read at the selected size.\nThis changes only your view, not the message or another person’s screen."),
            "status-playback" to ("Your update rhythm" to "In Ciao, choose how long photos stay on screen: 5, 8 or 12 seconds.\nChoose whether update videos start muted or with sound.\nPause, switch sound or move between updates in the viewer. Video length follows your update limit. New personal updates expire after twelve hours."),
            "call-layouts" to ("Personal call stage" to "In Ciao, choose a Focus or Grid starting layout.\nChoose Fill or Contain for received video; Contain shows the whole camera frame.\nStart a video call. You can still switch layouts during the call. Audio calls never activate a camera."),
            "avatar-lab" to ("Avatar studio" to "Enable Avatar studio, then open Settings → Profile → Choose avatar.\nPick from the full vector library or tap Create a look for a new local vector variation.\nPreview your look and choose Use avatar. Your selected avatar remains after access ends."),
            "update-studio" to ("Update studio" to "Enable Update studio, then tap Customise.\nChoose your layout, viewer-sheet theme, reaction pack and default text background. Fifteen extra backgrounds are available.\nIn Inbox → Updates → Share an update, choose Text and a background. Others see your shared background; your feed layout stays private."),
            "longer-updates" to ("Longer video updates" to "Choose an 80-second or two-minute limit in Customise.\nOpen Updates → Add moment → Photo / video and choose a video. Drag the timeline handles to choose the shared segment.\nReplica exports only your selected segment on your phone. Choose a 12-hour or 24-hour Moment lifespan."),
            "replica-fade" to ("Ciao Fade" to "Open a conversation, then tap the small Fade icon above the composer.\nSeen, Reply and timed messages are free. Enable this extra for activity, action, active call/meeting rules, collections and Open once.\nChoose whether to keep a content-free Trace. Open once supports private text/photos. Screenshots, recipient copies and backups cannot be erased by Ciao."),
            "swipe-actions" to ("Swipe studio" to "Open Customise to choose conversation swipe actions and motion.\nSwipe a chat right to confirm deletion, archive it, or open its private lock form. Swipe left to archive by default.\nIn messages, swipe right to reply and left to choose a forwarding destination. Delete always asks for confirmation; hiding requires your private phrase."),
            "profile-links" to ("Ten profile links" to "Enable Ten profile links in Sparks.\nOpen Settings → Profile → Your profile card. Add one HTTPS link per line, up to ten.\nTurn on Show social links and save. Ciao detects supported social sites and displays their icons. Free profiles can share three links.")
        ),
        "fr" to mapOf(
            "app-colours" to ("Atelier couleurs Ciao" to "Activez cet extra dans Sparks, puis Personnaliser.\nPrévisualisez neuf palettes claires et sombres, puis enregistrez. Les conversations gardent un fond neutre.\nVous seul voyez ce choix. Choisissez Tidal Blue ou désactivez cet extra pour retrouver la couleur par défaut. Les fonds et bulles ne changent pas."),
            "together-studio" to ("Studio Together" to "Activez les modèles avancés et les plans récurrents quotidiens ou hebdomadaires.\nOuvrez Together depuis son icône en haut ou un plan partagé. Rejoindre, participer, discuter, Decide et Bridge restent gratuits.\nChaque récurrence crée un plan dans la conversation originale. Personne n’est affecté ou ajouté automatiquement. Désactivez la récurrence à tout moment."),
            "profile-view" to ("Couleurs des profils" to "Activez Couleurs du profil puis choisissez une palette dans Personnaliser.\nTouchez le nom ou la photo dans une conversation, ou l’auteur d’une publication.\nVos couleurs ne sont visibles que par vous. Les autres voient uniquement les champs partagés, jamais votre adresse de connexion privée."),
            "extra-pins" to ("Dix discussions épinglées" to "Ouvrez une discussion → Détails → Épingler. Épinglez jusqu’à dix discussions ; elles apparaissent près du haut de la boîte."),
            "chat-folders" to ("Dossiers personnels" to "Sparks → Organiser les discussions → Nouveau dossier. Choisissez des discussions et enregistrez. Sélectionnez le dossier dans la boîte."),
            "folder-rules" to ("Règles automatiques" to "Activez d’abord les dossiers personnels. Créez un dossier avec une règle : Non lus, Groupes ou Privés. Il s’actualise automatiquement."),
            "saved-search" to ("Recherches enregistrées" to "Sparks → Recherches enregistrées. Enregistrez un nom et une expression. Touchez la recherche dans la boîte pour la réutiliser."),
            "cross-chat-search" to ("Recherche entre discussions" to "Saisissez au moins deux caractères dans la boîte → Rechercher des messages. Touchez un résultat. Les discussions cachées sont exclues."),
            "bulk-bookmarks" to ("Collections de messages" to "Sparks → Collections → Ouvrir les outils. Nommez la collection, choisissez une discussion et des messages. Les éléments supprimés ou inaccessibles sont exclus."),
            "signature-themes" to ("Thèmes exclusifs" to "Personnaliser → choisir une palette → Enregistrer. Vous seul voyez ces fonds. Désactivez l’extra pour retrouver les fonds individuels."),
            "bubble-studio" to ("Bulles personnelles" to "Personnaliser → couleur et forme → Enregistrer. Le style s’applique à vos bulles sortantes et se synchronise en privé entre vos appareils."),
            "animated-avatar" to ("Avatars animés" to "Personnaliser → Respiration ou Orbite. Votre avatar s’anime brièvement dans votre application, sauf si les animations système sont désactivées. Ce n’est pas une photo animée téléversée."),
            "profile-cover" to ("Couvertures de profil" to "Dans Ciao, choisissez les couleurs de couverture dans Personnaliser.\nOuvrez Paramètres → Profil → Votre carte de profil pour ajouter une bannière.\nChoisissez les champs à partager. La bannière est visible aux autres uniquement si vous activez son partage."),
            "custom-reactions" to ("Réactions personnelles" to "Personnaliser → Expressive ou Studio. Maintenez un message et choisissez une réaction. Tous les participants la voient."),
            "sticker-studio" to ("Packs de stickers" to "Personnaliser → nommer un sticker et choisir son illustration. Enregistrez jusqu’à seize stickers ; ouvrez Stickers dans une discussion pour envoyer. Ce n’est pas un éditeur d’images."),
            "sticker-effects" to ("Studio de mouvement" to "Personnaliser → Rebond, Chute, Orbite, Onde ou Retournement. Choisissez les nouveaux messages, les touches ou les deux. Touchez un sticker pour rejouer. L’historique ancien ne s’anime pas automatiquement ; le mouvement réduit est respecté."),
            "reaction-effects" to ("Effets de célébration" to "Personnaliser → Ascension, Confettis ou Halo. Réagissez dans une discussion : les personnes présentes voient une courte célébration selon leurs préférences. Seule la réaction est synchronisée."),
            "status-typefaces" to ("Polices des actualités" to "Personnaliser → Standard, Serif, Mono ou Gras. Publiez une actualité : les utilisateurs Android voient votre police de légende. L’expiration reste de douze heures."),
            "scheduled-messages" to ("Messages programmés" to "Écrivez du texte → Programmer → date et heure. Gérez ou annulez dans Sparks → Messages programmés. Le serveur, les droits et l’accès Sparks sont vérifiés lors de l’envoi."),
            "quick-replies" to ("Réponses rapides" to "Sparks → Réponses rapides : enregistrez un nom et un message. Dans une discussion, touchez Réponses rapides, insérez une réponse, vérifiez puis envoyez."),
            "voice-transcripts" to ("Transcriptions vocales" to "Traitement sur le serveur privé de Ciao, pas sur votre téléphone. L’administrateur doit configurer le modèle vocal et son worker ; rien à installer sur le téléphone. Maintenez un audio prêt → Transcrire et confirmez le traitement serveur. La transcription chiffrée n’est visible que par vous ; l’audio ne change pas."),
            "voice-search" to ("Recherche vocale transcrite" to "Transcrivez d’abord des messages vocaux. Sparks → Rechercher des transcriptions. Seules vos transcriptions accessibles sont recherchées ; discussions cachées et messages supprimés sont exclus."),
            "translation" to ("Traduction des messages" to "Maintenez un message → Traduire → langue et consentement au traitement local sur le serveur Ciao. L’original ne change pas ; LibreTranslate local doit être configuré."),
            "longer-captions" to ("Légendes étendues" to "Joignez une photo ou vidéo et écrivez une légende. Cet extra porte la limite des légendes médias à 16 000 caractères. Les limites du texte seul et les contrôles de sécurité restent inchangés."),
            "media-albums" to ("Albums médias" to "Choisissez Galerie dans le menu des pièces jointes. Sélectionnez jusqu’à douze photos ou vidéos, chacune limitée à 30 Mo. Téléversement un par un ; vérifiez, ajoutez une légende puis envoyez."),
            "draft-sync" to ("Brouillons synchronisés" to "Ouvrez une discussion → Brouillon synchronisé pour enregistrer, charger ou restaurer le texte. Chiffré et privé à votre compte ; les modifications concurrentes ne sont pas écrasées en silence."),
            "group-topics" to ("Sujets de groupe" to "Groupe → Détails → Espace du groupe. Les administrateurs créent les sujets ; les membres ouvrent un sujet pour filtrer et écrire. Fermez le sujet pour retrouver tous les messages."),
            "group-polls" to ("Sondages de groupe" to "Espace du groupe → Nouvel outil → Sondage. Les administrateurs ajoutent deux à huit options et une clôture éventuelle. Les membres peuvent changer leur vote ; seuls les totaux et votre choix sont montrés."),
            "group-events" to ("Événements de groupe" to "L’administrateur crée un événement daté. Choisissez Présent, Peut-être ou Non. Présent et Peut-être reçoivent un rappel dans les quinze minutes avant ; planificateur, push et autorisation sont nécessaires."),
            "group-branding" to ("Identité du groupe" to "Espace du groupe → Nouvel outil → Identité. L’administrateur choisit titre et couleur, affichés dans les détails et la discussion. Modifiez ou supprimez dans Espace du groupe."),
            "group-insights" to ("Aperçu du groupe" to "Administrateurs : Espace du groupe → Aperçu d’activité. Voyez les membres actifs et les totaux quotidiens des sept derniers jours, sans inspection privée, classement ou suivi individuel."),
            "group-templates" to ("Modèles de groupe" to "Sparks → Modèles de groupe → Ouvrir les outils. Enregistrez nom, description et avatar. Créez le groupe et invitez vos contacts existants ; aucun ajout silencieux ou historique copié."),
            "call-backgrounds" to ("Fonds d’appel" to "Personnaliser → palette d’écran d’appel. Elle apparaît derrière les avatars et autour des vidéos, uniquement sur votre écran ; elle ne remplace pas le fond de la vidéo transmise."),
            "call-portraits" to ("Éclairage du portrait" to "Personnaliser → éclairage, puis démarrez un appel vidéo → Effets caméra. Le traitement reste sur l’appareil et se suspend s’il devient lent. Ce sont des réglages de couleur, pas une retouche du visage."),
            "call-notes" to ("Notes d’appel privées" to "Sparks → Notes d’appel. Enregistrez titre et texte personnel, synchronisés en privé. Aucun audio n’est enregistré ou transcrit."),
            "noise-profiles" to ("Profils vocaux avancés" to "Personnaliser ou Audio d’appel → Studio, Voyage ou Calme. Les profils règlent WebRTC et le débit sur l’appareil, avec protection contre l’écho. Aucun audio téléversé ni promesse de suppression parfaite du bruit."),
            "call-shortcuts" to ("Raccourcis d’appel" to "Sparks → Raccourcis d’appel, choisissez discussion accessible et audio ou vidéo. Touchez l’icône enregistrée ; droits, blocages et autorisations continuent de s’appliquer."),
            "meeting-highlights" to ("Récapitulatifs d’appel" to "Pendant l’appel, Enregistrer le récapitulatif puis confirmer. Sauvegardez décisions, actions et vos propres points. Consultez Sparks → Récapitulatifs. Ce n’est ni une transcription automatique ni un résumé IA."),
            "inbox-focus" to ("Vue de la boîte" to "Personnaliser → Tous, Non lus ou Épinglés et lignes confortables ou compactes. Changez les filtres à tout moment ; aucune discussion n’est supprimée ou cachée."),
            "chat-reading" to ("Lecture confortable" to "Personnaliser → taille du texte. Ouvrez une discussion pour lire à cette taille. Seule votre vue change, pas le message ni l’écran des autres."),
            "status-playback" to ("Rythme des actualités" to "Personnaliser → photos pendant 5, 8 ou 12 secondes et vidéos muettes ou sonores au départ. Pause et son restent réglables ; durée vidéo et expiration de douze heures inchangées."),
            "call-layouts" to ("Disposition d’appel" to "Personnaliser → Focus ou Grille, Remplir ou Contenir la vidéo reçue. Vous pouvez changer pendant l’appel. Les appels audio n’activent jamais la caméra."),
            "avatar-lab" to ("Studio d’avatars" to "Activez l’extra → Paramètres → Profil → Avatar. Choisissez dans la bibliothèque ou créez un look, vérifiez puis Utiliser. L’avatar choisi reste après la fin de l’accès."),
            "update-studio" to ("Studio des actualités" to "Personnaliser → rond, cartes ou grille, thème des vues et pack de réactions. Boîte → Actualités pour voir. Disposition et thème restent personnels ; les réactions sont partagées."),
            "longer-updates" to ("Vidéos d’actualité plus longues" to "Choisissez 80 secondes ou deux minutes dans Personnaliser.\nOuvrez Actualités → Ajouter un moment → Photo / vidéo. Faites glisser les poignées de la chronologie pour sélectionner l’extrait.\nReplica exporte uniquement cet extrait sur votre téléphone. Choisissez une durée de vie de 12 ou 24 heures."),
            "replica-fade" to ("Ciao Fade" to "Touchez Fade au-dessus du champ du message. Après lecture, réponse et durée sont gratuits. Activez cet extra pour appels, collections et ouverture unique. Trace conserve un repère sans contenu. Les captures et copies ne peuvent pas être effacées."),
            "swipe-actions" to ("Studio de gestes" to "Personnaliser → actions et animation des gestes. Message vers la droite : répondre ; vers la gauche : transférer. Suppression confirmée et phrase privée pour masquer."),
            "profile-links" to ("Dix liens de profil" to "Activez Dix liens de profil dans Sparks. Ouvrez Paramètres → Profil → Votre carte de profil. Ajoutez un lien HTTPS par ligne, jusqu’à dix. Activez l’affichage des liens sociaux et enregistrez. Les profils gratuits peuvent partager trois liens.")
        ),
        "zh" to mapOf(
            "app-colours" to ("Ciao 配色工作室" to "在 Sparks 中启用配色工作室，然后选择自定义。\n预览九组精心搭配的浅色与深色强调色，保存后应用；聊天列表保持中性背景。\n只有你能看到这些变化。选择 Tidal Blue 或关闭此功能可恢复默认配色，不会替换壁纸或消息气泡。"),
            "together-studio" to ("Together 工作室" to "启用后可使用高级模板及每日或每周重复的计划。\n通过顶部 Together 图标或已分享的计划打开。加入、认领、讨论、Decide 和 Bridge 均免费。\n重复计划在原聊天中创建新计划，不会自动分配任务或加入他人，可随时关闭。"),
            "profile-view" to ("个人资料配色" to "开启个人资料配色，然后自定义颜色。\n点击聊天中的姓名或头像，也可点击帖子的作者。\n配色仅对你可见。其他人只能看到你主动共享的资料，不能看到私人登录邮箱。"),
            "extra-pins" to ("置顶十个聊天" to "打开聊天 → 详情 → 置顶。启用后可置顶最多十个聊天，显示在收件箱前部。"),
            "chat-folders" to ("自定义聊天文件夹" to "Sparks → 整理聊天 → 新建文件夹。选择聊天并保存，在收件箱点击文件夹筛选。"),
            "folder-rules" to ("自动文件夹规则" to "先启用自定义文件夹。整理聊天 → 新建文件夹，选择未读、群组或私聊规则，文件夹随聊天变化自动更新。"),
            "saved-search" to ("保存搜索" to "Sparks → 保存搜索。填写名称和搜索词，保存后在收件箱点击即可再次搜索。"),
            "cross-chat-search" to ("跨聊天搜索" to "在收件箱输入至少两个字符 → 搜索消息。点击结果打开聊天，不会搜索隐藏聊天。"),
            "bulk-bookmarks" to ("消息收藏集" to "Sparks → 收藏集 → 打开工具。命名、选择聊天和消息并保存。已删除或无权限消息不会显示。"),
            "signature-themes" to ("专属聊天主题" to "自定义 → 选择配色 → 保存。主题用于你的聊天，仅你可见。关闭此功能恢复各聊天背景。"),
            "bubble-studio" to ("个性气泡" to "自定义 → 选择颜色和形状 → 保存。用于你发出的消息气泡，并在你的设备间私密同步。"),
            "animated-avatar" to ("动态头像" to "自定义 → 选择呼吸或环绕。你的头像只短暂动画展示；系统关闭动画时不会播放。不是上传的动态照片。"),
            "profile-cover" to ("个人资料封面" to "在 Ciao 中，通过自定义选择封面配色。\n打开设置 → 个人资料 → 个人资料卡，上传横幅照片。\n选择公开的资料。只有开启横幅共享，其他人才会看到它。"),
            "custom-reactions" to ("自定义表情反应" to "自定义 → 选择 Expressive 或 Studio。长按消息并点击表情，聊天中的所有人都能看到反应。"),
            "sticker-studio" to ("个人贴纸包" to "自定义 → 为贴纸命名并选择图案。最多保存十六张，在聊天贴纸面板点击发送。这不是图片编辑器。"),
            "sticker-effects" to ("贴纸动态工作室" to "自定义 → 选择弹跳、从顶部落下、环绕、波纹或翻转，并选择新消息、点击或两者触发。点击重播；打开旧历史不会自动播放，尊重减少动态设置。"),
            "reaction-effects" to ("表情庆祝效果" to "自定义 → 选择上升、彩纸或光环。在聊天添加反应，正在查看该聊天的人会按照自己的偏好看到短动画，只同步反应而非动画帧。"),
            "status-typefaces" to ("动态字体" to "自定义 → 选择标准、衬线、等宽或粗体。发布动态后，Android 用户会看到该说明字体；仍在十二小时后过期。"),
            "scheduled-messages" to ("定时消息" to "写好文字 → 定时发送 → 选择日期时间。Sparks → 定时消息管理或取消。到时需服务器调度、有效成员权限和 Sparks 权限。"),
            "quick-replies" to ("快捷回复" to "Sparks → 快捷回复，保存名称和文字。聊天输入框上方点快捷回复，插入草稿，确认后发送。"),
            "voice-transcripts" to ("语音转写" to "在 Ciao 私有服务器处理，不是在手机上。管理员须配置语音模型和独立工作进程；手机无需安装服务。长按就绪语音 → 转写，确认服务器处理。加密转写仅你可见，原音频不变。"),
            "voice-search" to ("搜索语音转写" to "先转写语音消息。Sparks → 搜索语音转写，只搜索你有权访问的个人转写，隐藏聊天和已删除消息除外。"),
            "translation" to ("消息翻译" to "长按消息 → 翻译 → 选择语言并确认在 Ciao 服务器本地处理。原文不变，需要配置本地 LibreTranslate。"),
            "longer-captions" to ("更长媒体说明" to "附加照片或视频后填写说明，启用后媒体说明上限为 16,000 字符。纯文字消息、媒体安全和大小限制不变。"),
            "media-albums" to ("媒体相册" to "在附件菜单中选择图库，最多选择十二张照片或视频，每个文件限 30 MB，逐个上传。检查后添加说明并发送。"),
            "draft-sync" to ("跨设备草稿" to "打开聊天 → 同步草稿，可保存、加载或恢复文字。草稿加密且仅你的账号可见，冲突修改不会被悄悄覆盖。"),
            "group-topics" to ("群组话题" to "群组 → 详情 → 群组空间。管理员创建话题，成员打开话题筛选并发送消息。关闭话题标签返回全部消息。"),
            "group-polls" to ("群组投票" to "群组空间 → 新建工具 → 投票。管理员添加二至八个选项和截止时间，成员可在截止前改选，只显示总票数和自己的选择。"),
            "group-events" to ("群组活动" to "管理员设置活动日期时间。成员选择参加、可能或不参加。参加和可能者在活动前十五分钟内收到提醒，需服务器调度、推送和通知授权。"),
            "group-branding" to ("群组形象" to "群组空间 → 新建工具 → 群组形象。管理员选择标题和强调色，显示在群组聊天和详情中，可在群组空间更改或删除。"),
            "group-insights" to ("群组活动概览" to "管理员打开群组空间 → 活动概览，查看活跃成员数量和近七天每日消息总数。不检查私人文字、不排名或追踪个人阅读。"),
            "group-templates" to ("群组模板" to "Sparks → 群组模板 → 打开工具。保存群名称、说明和头像，再创建群组并选择已聊天联系人邀请。不会自动加入成员或复制聊天历史。"),
            "call-backgrounds" to ("通话背景" to "自定义 → 选择通话屏幕配色，显示于头像后和视频周围，仅改变你的界面，不替换传输视频内的背景。"),
            "call-portraits" to ("人像光线" to "自定义 → 选择人像光线预设。视频通话中打开相机效果调整，处理在设备本地进行，过慢会暂停，不是人脸修饰。"),
            "call-notes" to ("私人通话笔记" to "Sparks → 通话笔记，保存标题和自己的文字，在设备间私密同步，不录音或转写音频。"),
            "noise-profiles" to ("设备语音预设" to "自定义或通话音频 → 选择录音室、旅行或安静预设，调整设备 WebRTC 处理和码率，始终保留回声保护，不上传音频或保证完全消除噪声。"),
            "call-shortcuts" to ("通话快捷方式" to "Sparks → 通话快捷方式，选择可访问聊天和音频或视频。点击保存的电话图标即可发起，仍检查成员、屏蔽和设备权限。"),
            "meeting-highlights" to ("通话纪要" to "通话中点击保存纪要并确认，保存已确认决定、行动和自己的要点。在 Sparks → 通话纪要查看，不是自动转写或 AI 音频总结。"),
            "inbox-focus" to ("收件箱视图" to "自定义 → 选择全部、未读或置顶作为初始视图，以及舒适或紧凑列表。随时切换筛选，不会删除或隐藏聊天。"),
            "chat-reading" to ("舒适阅读" to "自定义 → 选择消息字体大小。打开聊天按此大小阅读，仅改变你的视图，不改变原消息或他人屏幕。"),
            "status-playback" to ("动态播放节奏" to "自定义 → 选择照片停留 5、8 或 12 秒，以及视频默认静音或有声。查看时可暂停和切换声音，视频时长和十二小时过期不变。"),
            "call-layouts" to ("通话布局" to "自定义 → 选择聚焦或网格，以及填充或完整显示视频。通话中仍可切换，音频通话不会启动摄像头。"),
            "avatar-lab" to ("头像工作室" to "启用后打开设置 → 资料 → 头像。从完整矢量库选择或创建新造型，预览后使用。权限结束后已选头像仍保留。"),
            "update-studio" to ("动态工作室" to "自定义 → 选择圆形、卡片或网格、查看者面板主题及表情包。收件箱 → 动态查看效果，布局和面板主题仅你可见，反应会共享。"),
            "longer-updates" to ("较长视频动态" to "在自定义中选择 80 秒或两分钟。\n打开动态 → 添加时刻 → 照片 / 视频，拖动时间轴手柄选择片段。\nReplica 仅在手机上导出所选片段。时刻可保留 12 或 24 小时。"),
            "replica-fade" to ("Ciao Fade" to "点击聊天输入框上方的Fade图标。已读后、回复后和定时免费；此扩展提供通话、合集和阅后一次功能。Trace仅保留无内容记录。无法删除截图或已保存的副本。"),
            "swipe-actions" to ("滑动操作工作室" to "自定义聊天滑动操作及动画。消息右滑回复、左滑转发。删除需确认；隐藏需要私人密码。"),
            "profile-links" to ("十个个人资料链接" to "在 Sparks 中启用十个个人资料链接。打开设置 → 个人资料 → 资料卡。每行添加一个 HTTPS 链接，最多十个。启用显示社交链接并保存。免费用户最多可分享三个链接。")
        )
    )
}
