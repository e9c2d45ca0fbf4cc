/*
 * Maps the names UI code uses for icons onto keys for PhosphorVectors.get, with one get-only
 * property per name. No property stores a field, so every read calls get again. Each PhIconSet
 * holds two flags fixed at construction: filled is passed as the bold argument by nearly every
 * getter, and mirrored is forwarded unchanged to all of them. Many names share a key, so the same
 * request can be reached through several properties. The capitalised aliases at the end just read
 * a lower-case property, so they inherit its key and weight. There is no call order to respect,
 * because no getter changes any state.
 */
package tz.co.julio.replica

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Named Phosphor icons resolved through [PhosphorVectors].
 *
 * Most icons use the weight chosen by [filled]; a few (bookmark, favorite,
 * pushPin, verified) always request the filled weight, and archive never does.
 */
@Suppress("unused")
class PhIconSet(private val filled: Boolean, private val mirrored: Boolean = false) {

    /**
     * Weight is hard-coded to false, so PhIconSet(filled = true).archive still requests
     * ("archive", false, mirrored); no capitalised alias reads this property.
     */
    val archive: ImageVector get() = PhosphorVectors.get("archive", bold = false, mirrored)

    /**
     * From here on, the flag-driven getters pass filled straight through as bold. PhIconSet(true),
     * with mirrored left at its default, makes this read request ("wallet", true, false). The
     * AccountBalanceWallet alias reads this property.
     */
    val accountBalanceWallet: ImageVector get() = PhosphorVectors.get("wallet", bold = filled, mirrored)

    /**
     * Plus further down makes the same request through its own call. Changing the key here changes
     * the Add alias, which reads this property, but leaves Plus as it is.
     */
    val add: ImageVector get() = PhosphorVectors.get("plus", bold = filled, mirrored)

    val addAPhoto: ImageVector get() = PhosphorVectors.get("camera-plus", bold = filled, mirrored)

    /**
     * Makes the same request as image; the AddPhotoAlternate alias reads this one, so the two stay
     * matched only while both keys agree.
     */
    val addPhotoAlternate: ImageVector get() = PhosphorVectors.get("image", bold = filled, mirrored)

    val allInclusive: ImageVector get() = PhosphorVectors.get("infinity", bold = filled, mirrored)

    val alternateEmail: ImageVector get() = PhosphorVectors.get("at", bold = filled, mirrored)

    /**
     * arrowBack and arrowForward get the same mirrored value from the instance, so mirrored = true
     * is passed for both directions, not just one.
     */
    val arrowBack: ImageVector get() = PhosphorVectors.get("arrow-left", bold = filled, mirrored)

    /**
     * ArrowRight later requests "arrow-right" directly, while the ArrowForward alias reads this
     * getter; the two end in the same call.
     */
    val arrowForward: ImageVector get() = PhosphorVectors.get("arrow-right", bold = filled, mirrored)

    val article: ImageVector get() = PhosphorVectors.get("article", bold = filled, mirrored)

    val attachFile: ImageVector get() = PhosphorVectors.get("paperclip", bold = filled, mirrored)

    /**
     * autoAwesome and sparkle both ask for "sparkle". The AutoAwesome alias reads this property
     * and Sparkle reads sparkle, so editing one key splits the aliases.
     */
    val autoAwesome: ImageVector get() = PhosphorVectors.get("sparkle", bold = filled, mirrored)

    val autoFixHigh: ImageVector get() = PhosphorVectors.get("magic-wand", bold = filled, mirrored)

    /**
     * backHand and frontHand share the key "hand"; only frontHand has a capitalised alias.
     */
    val backHand: ImageVector get() = PhosphorVectors.get("hand", bold = filled, mirrored)

    val badge: ImageVector get() = PhosphorVectors.get("identification-badge", bold = filled, mirrored)

    val block: ImageVector get() = PhosphorVectors.get("prohibit", bold = filled, mirrored)

    val bolt: ImageVector get() = PhosphorVectors.get("lightning", bold = filled, mirrored)

    /**
     * bookmark ignores filled. With filled = false it requests ("bookmark-simple", true,
     * mirrored), while bookmarkBorder requests ("bookmark-simple", false, mirrored). The Bookmark
     * alias inherits this fixed weight.
     */
    val bookmark: ImageVector get() = PhosphorVectors.get("bookmark-simple", bold = true, mirrored)

    /**
     * With filled = true this makes exactly the same request as bookmark. bookmarkSimple further
     * down repeats this call word for word.
     */
    val bookmarkBorder: ImageVector get() = PhosphorVectors.get("bookmark-simple", bold = filled, mirrored)

    val bugReport: ImageVector get() = PhosphorVectors.get("bug", bold = filled, mirrored)

    val buildCircle: ImageVector get() = PhosphorVectors.get("wrench", bold = filled, mirrored)

    /**
     * call and phone both request "phone" with the flag-driven weight; the Call and Phone aliases
     * each read their own property.
     */
    val call: ImageVector get() = PhosphorVectors.get("phone", bold = filled, mirrored)

    /**
     * Shares "phone-disconnect" with phoneDisconnect; only this property is read by an alias
     * (CallEnd).
     */
    val callEnd: ImageVector get() = PhosphorVectors.get("phone-disconnect", bold = filled, mirrored)

    val callMade: ImageVector get() = PhosphorVectors.get("phone-outgoing", bold = filled, mirrored)

    val callReceived: ImageVector get() = PhosphorVectors.get("phone-incoming", bold = filled, mirrored)

    val cameraAlt: ImageVector get() = PhosphorVectors.get("camera", bold = filled, mirrored)

    val cameraswitch: ImageVector get() = PhosphorVectors.get("camera-rotate", bold = filled, mirrored)

    /**
     * Uses "x-circle", a separate key from close and x, which both request the bare "x".
     */
    val cancel: ImageVector get() = PhosphorVectors.get("x-circle", bold = filled, mirrored)

    val celebration: ImageVector get() = PhosphorVectors.get("confetti", bold = filled, mirrored)

    /**
     * chat, chatBubbleOutline and chatCircle all make the identical ("chat-circle", filled,
     * mirrored) request, but only chat is read by an alias.
     */
    val chat: ImageVector get() = PhosphorVectors.get("chat-circle", bold = filled, mirrored)

    val chatBubbleOutline: ImageVector get() = PhosphorVectors.get("chat-circle", bold = filled, mirrored)

    val check: ImageVector get() = PhosphorVectors.get("check", bold = filled, mirrored)

    val checkCircle: ImageVector get() = PhosphorVectors.get("check-circle", bold = filled, mirrored)

    val checklist: ImageVector get() = PhosphorVectors.get("list-checks", bold = filled, mirrored)

    /**
     * chevronRight and keyboardArrowRight share "caret-right"; the ChevronRight alias reads this
     * one.
     */
    val chevronRight: ImageVector get() = PhosphorVectors.get("caret-right", bold = filled, mirrored)

    /**
     * close and x make the same request; the Close and X aliases read them separately.
     */
    val close: ImageVector get() = PhosphorVectors.get("x", bold = filled, mirrored)

    val cloudOff: ImageVector get() = PhosphorVectors.get("cloud-slash", bold = filled, mirrored)

    val cloudSync: ImageVector get() = PhosphorVectors.get("cloud-arrow-up", bold = filled, mirrored)

    val coffee: ImageVector get() = PhosphorVectors.get("coffee", bold = filled, mirrored)

    val contacts: ImageVector get() = PhosphorVectors.get("address-book", bold = filled, mirrored)

    val contentCopy: ImageVector get() = PhosphorVectors.get("copy", bold = filled, mirrored)

    val crop: ImageVector get() = PhosphorVectors.get("crop", bold = filled, mirrored)

    val darkMode: ImageVector get() = PhosphorVectors.get("moon", bold = filled, mirrored)

    /**
     * dashboardCustomize and gridView share "squares-four"; GridView reads gridView, not this
     * property.
     */
    val dashboardCustomize: ImageVector get() = PhosphorVectors.get("squares-four", bold = filled, mirrored)

    /**
     * delete, deleteOutline and Trash all request ("trash", filled, mirrored). Whatever filled is,
     * all three calls match, because none of them fixes the weight.
     */
    val delete: ImageVector get() = PhosphorVectors.get("trash", bold = filled, mirrored)

    val deleteOutline: ImageVector get() = PhosphorVectors.get("trash", bold = filled, mirrored)

    val description: ImageVector get() = PhosphorVectors.get("file-text", bold = filled, mirrored)

    val devices: ImageVector get() = PhosphorVectors.get("devices", bold = filled, mirrored)

    /**
     * Makes the same request as check, so the Done and Check aliases end on the same key through
     * different properties.
     */
    val done: ImageVector get() = PhosphorVectors.get("check", bold = filled, mirrored)

    val doneAll: ImageVector get() = PhosphorVectors.get("checks", bold = filled, mirrored)

    /**
     * Shares "download-simple" with DownloadSimple, which calls get itself instead of reading this
     * property.
     */
    val download: ImageVector get() = PhosphorVectors.get("download-simple", bold = filled, mirrored)

    val dynamicFeed: ImageVector get() = PhosphorVectors.get("stack", bold = filled, mirrored)

    val edit: ImageVector get() = PhosphorVectors.get("pencil-simple", bold = filled, mirrored)

    /**
     * Shares "note-pencil" with notePencil; edit uses "pencil-simple" instead.
     */
    val editNote: ImageVector get() = PhosphorVectors.get("note-pencil", bold = filled, mirrored)

    val emojiEmotions: ImageVector get() = PhosphorVectors.get("smiley", bold = filled, mirrored)

    val errorOutline: ImageVector get() = PhosphorVectors.get("warning-circle", bold = filled, mirrored)

    val event: ImageVector get() = PhosphorVectors.get("calendar", bold = filled, mirrored)

    /**
     * exitToApp and logout both request "sign-out"; only logout has an alias.
     */
    val exitToApp: ImageVector get() = PhosphorVectors.get("sign-out", bold = filled, mirrored)

    val expandLess: ImageVector get() = PhosphorVectors.get("caret-up", bold = filled, mirrored)

    /**
     * expandMore, keyboardArrowDown and caretDown all request "caret-down"; only this one has an
     * alias (ExpandMore).
     */
    val expandMore: ImageVector get() = PhosphorVectors.get("caret-down", bold = filled, mirrored)

    val explore: ImageVector get() = PhosphorVectors.get("compass", bold = filled, mirrored)

    val face: ImageVector get() = PhosphorVectors.get("user-circle", bold = filled, mirrored)

    /**
     * favorite ignores filled. With filled = false it requests ("heart", true, mirrored), while
     * favoriteBorder and heart request ("heart", false, mirrored). The Favorite alias inherits the
     * fixed weight.
     */
    val favorite: ImageVector get() = PhosphorVectors.get("heart", bold = true, mirrored)

    /**
     * favoriteBorder and heart make identical requests in every case, because both follow filled.
     */
    val favoriteBorder: ImageVector get() = PhosphorVectors.get("heart", bold = filled, mirrored)

    val filterAlt: ImageVector get() = PhosphorVectors.get("funnel", bold = filled, mirrored)

    val flag: ImageVector get() = PhosphorVectors.get("flag", bold = filled, mirrored)

    val flight: ImageVector get() = PhosphorVectors.get("airplane", bold = filled, mirrored)

    val folder: ImageVector get() = PhosphorVectors.get("folder", bold = filled, mirrored)

    val forum: ImageVector get() = PhosphorVectors.get("chats-circle", bold = filled, mirrored)

    val forward: ImageVector get() = PhosphorVectors.get("arrow-bend-up-right", bold = filled, mirrored)

    /**
     * Shares "paper-plane-tilt" with send and paperPlaneTilt; forward, one getter above, uses a
     * different key.
     */
    val forwardToInbox: ImageVector get() = PhosphorVectors.get("paper-plane-tilt", bold = filled, mirrored)

    val frontHand: ImageVector get() = PhosphorVectors.get("hand", bold = filled, mirrored)

    /**
     * graphicEq and noiseAware share "waveform"; neither has an alias.
     */
    val graphicEq: ImageVector get() = PhosphorVectors.get("waveform", bold = filled, mirrored)

    val gridView: ImageVector get() = PhosphorVectors.get("squares-four", bold = filled, mirrored)

    /**
     * groupAdd and groups make the same "users-three" request; no separate plus variant is used.
     */
    val groupAdd: ImageVector get() = PhosphorVectors.get("users-three", bold = filled, mirrored)

    val groups: ImageVector get() = PhosphorVectors.get("users-three", bold = filled, mirrored)

    val headset: ImageVector get() = PhosphorVectors.get("headset", bold = filled, mirrored)

    val helpOutline: ImageVector get() = PhosphorVectors.get("question", bold = filled, mirrored)

    val history: ImageVector get() = PhosphorVectors.get("clock-counter-clockwise", bold = filled, mirrored)

    val imageNotSupported: ImageVector get() = PhosphorVectors.get("image-broken", bold = filled, mirrored)

    val info: ImageVector get() = PhosphorVectors.get("info", bold = filled, mirrored)

    /**
     * Shares "chart-line-up" with chartLineUp.
     */
    val insights: ImageVector get() = PhosphorVectors.get("chart-line-up", bold = filled, mirrored)

    val keyboardArrowDown: ImageVector get() = PhosphorVectors.get("caret-down", bold = filled, mirrored)

    val keyboardArrowRight: ImageVector get() = PhosphorVectors.get("caret-right", bold = filled, mirrored)

    val language: ImageVector get() = PhosphorVectors.get("globe", bold = filled, mirrored)

    val lightMode: ImageVector get() = PhosphorVectors.get("sun", bold = filled, mirrored)

    val link: ImageVector get() = PhosphorVectors.get("link", bold = filled, mirrored)

    val lock: ImageVector get() = PhosphorVectors.get("lock-simple", bold = filled, mirrored)

    val lockOpen: ImageVector get() = PhosphorVectors.get("lock-simple-open", bold = filled, mirrored)

    val logout: ImageVector get() = PhosphorVectors.get("sign-out", bold = filled, mirrored)

    /**
     * mail, mailOutline, markEmailUnread and envelopeSimple all request "envelope-simple";
     * markEmailRead asks for "envelope-open".
     */
    val mail: ImageVector get() = PhosphorVectors.get("envelope-simple", bold = filled, mirrored)

    val mailOutline: ImageVector get() = PhosphorVectors.get("envelope-simple", bold = filled, mirrored)

    val manageAccounts: ImageVector get() = PhosphorVectors.get("user-gear", bold = filled, mirrored)

    /**
     * manageSearch, search and MagnifyingGlass all request "magnifying-glass"; the ManageSearch
     * and Search aliases read the first two.
     */
    val manageSearch: ImageVector get() = PhosphorVectors.get("magnifying-glass", bold = filled, mirrored)

    val markChatUnread: ImageVector get() = PhosphorVectors.get("chat-circle-dots", bold = filled, mirrored)

    val markEmailRead: ImageVector get() = PhosphorVectors.get("envelope-open", bold = filled, mirrored)

    val markEmailUnread: ImageVector get() = PhosphorVectors.get("envelope-simple", bold = filled, mirrored)

    /**
     * Shares "microphone" with recordVoiceOver; the Mic and RecordVoiceOver aliases therefore make
     * the same request.
     */
    val mic: ImageVector get() = PhosphorVectors.get("microphone", bold = filled, mirrored)

    val micOff: ImageVector get() = PhosphorVectors.get("microphone-slash", bold = filled, mirrored)

    /**
     * moreHoriz and dotsThree share "dots-three", while dots uses the separate key "dots".
     */
    val moreHoriz: ImageVector get() = PhosphorVectors.get("dots-three", bold = filled, mirrored)

    val moreVert: ImageVector get() = PhosphorVectors.get("dots-three-vertical", bold = filled, mirrored)

    val motionPhotosOn: ImageVector get() = PhosphorVectors.get("circle-notch", bold = filled, mirrored)

    val musicNote: ImageVector get() = PhosphorVectors.get("music-notes", bold = filled, mirrored)

    /**
     * networkCheck and wifi share "wifi-high"; only wifi has an alias.
     */
    val networkCheck: ImageVector get() = PhosphorVectors.get("wifi-high", bold = filled, mirrored)

    val noiseAware: ImageVector get() = PhosphorVectors.get("waveform", bold = filled, mirrored)

    val notifications: ImageVector get() = PhosphorVectors.get("bell", bold = filled, mirrored)

    val notificationsActive: ImageVector get() = PhosphorVectors.get("bell-ringing", bold = filled, mirrored)

    val notificationsOff: ImageVector get() = PhosphorVectors.get("bell-slash", bold = filled, mirrored)

    /**
     * openInBrowser and web share "browser".
     */
    val openInBrowser: ImageVector get() = PhosphorVectors.get("browser", bold = filled, mirrored)

    /**
     * openInFull and zoomOutMap share "arrows-out"; ArrowsOutSimple requests "arrows-out-simple",
     * a different key.
     */
    val openInFull: ImageVector get() = PhosphorVectors.get("arrows-out", bold = filled, mirrored)

    val openInNew: ImageVector get() = PhosphorVectors.get("arrow-square-out", bold = filled, mirrored)

    val palette: ImageVector get() = PhosphorVectors.get("palette", bold = filled, mirrored)

    val pause: ImageVector get() = PhosphorVectors.get("pause", bold = filled, mirrored)

    /**
     * people, switchAccount, peopleOutline and users all request "users"; SwitchAccount is the
     * only alias over this group.
     */
    val people: ImageVector get() = PhosphorVectors.get("users", bold = filled, mirrored)

    val switchAccount: ImageVector get() = PhosphorVectors.get("users", bold = filled, mirrored)

    val peopleOutline: ImageVector get() = PhosphorVectors.get("users", bold = filled, mirrored)

    val person: ImageVector get() = PhosphorVectors.get("user", bold = filled, mirrored)

    /**
     * personAdd, personAddAlt1 and userPlus share "user-plus", so the PersonAdd, PersonAddAlt1 and
     * UserPlus aliases all end on one request.
     */
    val personAdd: ImageVector get() = PhosphorVectors.get("user-plus", bold = filled, mirrored)

    val personAddAlt1: ImageVector get() = PhosphorVectors.get("user-plus", bold = filled, mirrored)

    /**
     * personOff, personRemove and UserMinus share "user-minus".
     */
    val personOff: ImageVector get() = PhosphorVectors.get("user-minus", bold = filled, mirrored)

    val personRemove: ImageVector get() = PhosphorVectors.get("user-minus", bold = filled, mirrored)

    val personSearch: ImageVector get() = PhosphorVectors.get("user-focus", bold = filled, mirrored)

    val phone: ImageVector get() = PhosphorVectors.get("phone", bold = filled, mirrored)

    /**
     * phoneInTalk and ringVolume share "phone-call", which differs from call's "phone".
     */
    val phoneInTalk: ImageVector get() = PhosphorVectors.get("phone-call", bold = filled, mirrored)

    val photoLibrary: ImageVector get() = PhosphorVectors.get("images", bold = filled, mirrored)

    val playArrow: ImageVector get() = PhosphorVectors.get("play", bold = filled, mirrored)

    val playCircle: ImageVector get() = PhosphorVectors.get("play-circle", bold = filled, mirrored)

    val poll: ImageVector get() = PhosphorVectors.get("chart-bar", bold = filled, mirrored)

    val presentToAll: ImageVector get() = PhosphorVectors.get("presentation", bold = filled, mirrored)

    /**
     * privacyTip and security share "shield-check"; shield uses plain "shield".
     */
    val privacyTip: ImageVector get() = PhosphorVectors.get("shield-check", bold = filled, mirrored)

    /**
     * Fixed to true like bookmark and favorite, and no other getter requests "push-pin", so this
     * icon never follows filled, even through the PushPin alias.
     */
    val pushPin: ImageVector get() = PhosphorVectors.get("push-pin", bold = true, mirrored)

    val qrCode: ImageVector get() = PhosphorVectors.get("qr-code", bold = filled, mirrored)

    val recordVoiceOver: ImageVector get() = PhosphorVectors.get("microphone", bold = filled, mirrored)

    /**
     * refresh, rotateRight and ArrowClockwise request "arrow-clockwise", while repeat and sync
     * request "arrows-clockwise"; the two keys differ by one letter.
     */
    val refresh: ImageVector get() = PhosphorVectors.get("arrow-clockwise", bold = filled, mirrored)

    val remove: ImageVector get() = PhosphorVectors.get("minus", bold = filled, mirrored)

    val repeat: ImageVector get() = PhosphorVectors.get("arrows-clockwise", bold = filled, mirrored)

    /**
     * replay, restartAlt and rotateLeft share "arrow-counter-clockwise"; the RestartAlt and
     * RotateLeft aliases read two of them.
     */
    val replay: ImageVector get() = PhosphorVectors.get("arrow-counter-clockwise", bold = filled, mirrored)

    val reply: ImageVector get() = PhosphorVectors.get("arrow-bend-up-left", bold = filled, mirrored)

    val restartAlt: ImageVector get() = PhosphorVectors.get("arrow-counter-clockwise", bold = filled, mirrored)

    val ringVolume: ImageVector get() = PhosphorVectors.get("phone-call", bold = filled, mirrored)

    val rotateLeft: ImageVector get() = PhosphorVectors.get("arrow-counter-clockwise", bold = filled, mirrored)

    val rotateRight: ImageVector get() = PhosphorVectors.get("arrow-clockwise", bold = filled, mirrored)

    val save: ImageVector get() = PhosphorVectors.get("floppy-disk", bold = filled, mirrored)

    val schedule: ImageVector get() = PhosphorVectors.get("clock", bold = filled, mirrored)

    val screenShare: ImageVector get() = PhosphorVectors.get("monitor-arrow-up", bold = filled, mirrored)

    val search: ImageVector get() = PhosphorVectors.get("magnifying-glass", bold = filled, mirrored)

    val security: ImageVector get() = PhosphorVectors.get("shield-check", bold = filled, mirrored)

    val selectAll: ImageVector get() = PhosphorVectors.get("selection-all", bold = filled, mirrored)

    /**
     * Shares "paper-plane-tilt" with forwardToInbox and paperPlaneTilt; the Send and
     * PaperPlaneTilt aliases read different properties but make the same call.
     */
    val send: ImageVector get() = PhosphorVectors.get("paper-plane-tilt", bold = filled, mirrored)

    val settings: ImageVector get() = PhosphorVectors.get("gear-six", bold = filled, mirrored)

    val share: ImageVector get() = PhosphorVectors.get("share-network", bold = filled, mirrored)

    val shield: ImageVector get() = PhosphorVectors.get("shield", bold = filled, mirrored)

    val simCard: ImageVector get() = PhosphorVectors.get("sim-card", bold = filled, mirrored)

    /**
     * slowMotionVideo, timelapse and timer all request "timer".
     */
    val slowMotionVideo: ImageVector get() = PhosphorVectors.get("timer", bold = filled, mirrored)

    val sms: ImageVector get() = PhosphorVectors.get("chat-circle-text", bold = filled, mirrored)

    val stop: ImageVector get() = PhosphorVectors.get("stop", bold = filled, mirrored)

    val storage: ImageVector get() = PhosphorVectors.get("hard-drives", bold = filled, mirrored)

    /**
     * Shares "list-bullets" with listBullets.
     */
    val summarize: ImageVector get() = PhosphorVectors.get("list-bullets", bold = filled, mirrored)

    val swipe: ImageVector get() = PhosphorVectors.get("hand-swipe-right", bold = filled, mirrored)

    val sync: ImageVector get() = PhosphorVectors.get("arrows-clockwise", bold = filled, mirrored)

    val systemUpdate: ImageVector get() = PhosphorVectors.get("device-mobile", bold = filled, mirrored)

    val textFields: ImageVector get() = PhosphorVectors.get("text-t", bold = filled, mirrored)

    val timelapse: ImageVector get() = PhosphorVectors.get("timer", bold = filled, mirrored)

    val timer: ImageVector get() = PhosphorVectors.get("timer", bold = filled, mirrored)

    val translate: ImageVector get() = PhosphorVectors.get("translate", bold = filled, mirrored)

    val trendingUp: ImageVector get() = PhosphorVectors.get("trend-up", bold = filled, mirrored)

    /**
     * tune and videoSettings share "sliders-horizontal".
     */
    val tune: ImageVector get() = PhosphorVectors.get("sliders-horizontal", bold = filled, mirrored)

    /**
     * The last of the four getters whose weight is fixed to true; it has no capitalised alias.
     */
    val verified: ImageVector get() = PhosphorVectors.get("seal-check", bold = true, mirrored)

    val videocam: ImageVector get() = PhosphorVectors.get("video-camera", bold = filled, mirrored)

    val videocamOff: ImageVector get() = PhosphorVectors.get("video-camera-slash", bold = filled, mirrored)

    val videoSettings: ImageVector get() = PhosphorVectors.get("sliders-horizontal", bold = filled, mirrored)

    val visibility: ImageVector get() = PhosphorVectors.get("eye", bold = filled, mirrored)

    val visibilityOff: ImageVector get() = PhosphorVectors.get("eye-slash", bold = filled, mirrored)

    val volumeOff: ImageVector get() = PhosphorVectors.get("speaker-slash", bold = filled, mirrored)

    val volumeUp: ImageVector get() = PhosphorVectors.get("speaker-high", bold = filled, mirrored)

    val web: ImageVector get() = PhosphorVectors.get("browser", bold = filled, mirrored)

    val wifi: ImageVector get() = PhosphorVectors.get("wifi-high", bold = filled, mirrored)

    val work: ImageVector get() = PhosphorVectors.get("briefcase", bold = filled, mirrored)

    val zoomOutMap: ImageVector get() = PhosphorVectors.get("arrows-out", bold = filled, mirrored)

    /**
     * The run from here onward repeats many earlier keys under names that mirror the keys; heart
     * makes the same request as favoriteBorder.
     */
    val heart: ImageVector get() = PhosphorVectors.get("heart", bold = filled, mirrored)

    val chatCircle: ImageVector get() = PhosphorVectors.get("chat-circle", bold = filled, mirrored)

    val bookmarkSimple: ImageVector get() = PhosphorVectors.get("bookmark-simple", bold = filled, mirrored)

    val paperPlaneTilt: ImageVector get() = PhosphorVectors.get("paper-plane-tilt", bold = filled, mirrored)

    val shareNetwork: ImageVector get() = PhosphorVectors.get("share-network", bold = filled, mirrored)

    val dotsThree: ImageVector get() = PhosphorVectors.get("dots-three", bold = filled, mirrored)

    val image: ImageVector get() = PhosphorVectors.get("image", bold = filled, mirrored)

    val smiley: ImageVector get() = PhosphorVectors.get("smiley", bold = filled, mirrored)

    val briefcase: ImageVector get() = PhosphorVectors.get("briefcase", bold = filled, mirrored)

    val buildings: ImageVector get() = PhosphorVectors.get("buildings", bold = filled, mirrored)

    val chartLineUp: ImageVector get() = PhosphorVectors.get("chart-line-up", bold = filled, mirrored)

    /**
     * The logo getters follow filled like the rest; none has a fixed weight or a capitalised
     * alias.
     */
    val instagramLogo: ImageVector get() = PhosphorVectors.get("instagram-logo", bold = filled, mirrored)

    val xLogo: ImageVector get() = PhosphorVectors.get("x-logo", bold = filled, mirrored)

    val youtubeLogo: ImageVector get() = PhosphorVectors.get("youtube-logo", bold = filled, mirrored)

    val linkedinLogo: ImageVector get() = PhosphorVectors.get("linkedin-logo", bold = filled, mirrored)

    val facebookLogo: ImageVector get() = PhosphorVectors.get("facebook-logo", bold = filled, mirrored)

    val tiktokLogo: ImageVector get() = PhosphorVectors.get("tiktok-logo", bold = filled, mirrored)

    val githubLogo: ImageVector get() = PhosphorVectors.get("github-logo", bold = filled, mirrored)

    val pinterestLogo: ImageVector get() = PhosphorVectors.get("pinterest-logo", bold = filled, mirrored)

    val envelopeSimple: ImageVector get() = PhosphorVectors.get("envelope-simple", bold = filled, mirrored)

    val sparkle: ImageVector get() = PhosphorVectors.get("sparkle", bold = filled, mirrored)

    val stack: ImageVector get() = PhosphorVectors.get("stack", bold = filled, mirrored)

    val images: ImageVector get() = PhosphorVectors.get("images", bold = filled, mirrored)

    val userPlus: ImageVector get() = PhosphorVectors.get("user-plus", bold = filled, mirrored)

    /**
     * None of the names from AddressBook to UserMinus has a lower-case twin whose getter would
     * share its JVM name, so they need no JvmName. AddressBook makes the same request as contacts.
     */
    val AddressBook: ImageVector get() = PhosphorVectors.get("address-book", bold = filled, mirrored)

    val ArrowClockwise: ImageVector get() = PhosphorVectors.get("arrow-clockwise", bold = filled, mirrored)

    val ArrowRight: ImageVector get() = PhosphorVectors.get("arrow-right", bold = filled, mirrored)

    val ArrowSquareOut: ImageVector get() = PhosphorVectors.get("arrow-square-out", bold = filled, mirrored)

    val ArrowsOutSimple: ImageVector get() = PhosphorVectors.get("arrows-out-simple", bold = filled, mirrored)

    val Calendar: ImageVector get() = PhosphorVectors.get("calendar", bold = filled, mirrored)

    val DeleteSweep: ImageVector get() = PhosphorVectors.get("delete-sweep", bold = filled, mirrored)

    val DownloadSimple: ImageVector get() = PhosphorVectors.get("download-simple", bold = filled, mirrored)

    val MagnifyingGlass: ImageVector get() = PhosphorVectors.get("magnifying-glass", bold = filled, mirrored)

    val Minus: ImageVector get() = PhosphorVectors.get("minus", bold = filled, mirrored)

    val Paperclip: ImageVector get() = PhosphorVectors.get("paperclip", bold = filled, mirrored)

    val Plus: ImageVector get() = PhosphorVectors.get("plus", bold = filled, mirrored)

    val Trash: ImageVector get() = PhosphorVectors.get("trash", bold = filled, mirrored)

    val User: ImageVector get() = PhosphorVectors.get("user", bold = filled, mirrored)

    val UserMinus: ImageVector get() = PhosphorVectors.get("user-minus", bold = filled, mirrored)

    val anchorSimple: ImageVector get() = PhosphorVectors.get("anchor-simple", bold = filled, mirrored)

    val arrowsVertical: ImageVector get() = PhosphorVectors.get("arrows-vertical", bold = filled, mirrored)

    val brandingWatermark: ImageVector get() = PhosphorVectors.get("branding-watermark", bold = filled, mirrored)

    val callAcceptRound: ImageVector get() = PhosphorVectors.get("call-accept-round", bold = filled, mirrored)

    val caretDown: ImageVector get() = PhosphorVectors.get("caret-down", bold = filled, mirrored)

    val dots: ImageVector get() = PhosphorVectors.get("dots", bold = filled, mirrored)

    val listBullets: ImageVector get() = PhosphorVectors.get("list-bullets", bold = filled, mirrored)

    val minimize: ImageVector get() = PhosphorVectors.get("minimize", bold = filled, mirrored)

    val notePencil: ImageVector get() = PhosphorVectors.get("note-pencil", bold = filled, mirrored)

    /**
     * The trailing underscore is there because package is a hard keyword in Kotlin and cannot name
     * a property without backticks; the key passed on is still "package".
     */
    val package_: ImageVector get() = PhosphorVectors.get("package", bold = filled, mirrored)

    val phoneDisconnect: ImageVector get() = PhosphorVectors.get("phone-disconnect", bold = filled, mirrored)

    val signature: ImageVector get() = PhosphorVectors.get("signature", bold = filled, mirrored)

    val topic: ImageVector get() = PhosphorVectors.get("topic", bold = filled, mirrored)

    val users: ImageVector get() = PhosphorVectors.get("users", bold = filled, mirrored)

    /**
     * The X alias below reads this property; without its JvmName both getters would compile to
     * getX.
     */
    val x: ImageVector get() = PhosphorVectors.get("x", bold = filled, mirrored)

    // Capitalised names callers use for the getters above; JvmName keeps each apart from its
    // lower-case twin on the JVM.
    @get:JvmName("AccountBalanceWallet") val AccountBalanceWallet: ImageVector get() = accountBalanceWallet
    /**
     * Example: Add's getter compiles to a JVM method named Add, while add keeps getAdd. Without
     * the annotation both would be getAdd, and compilation would fail.
     */
    @get:JvmName("Add") val Add: ImageVector get() = add
    @get:JvmName("AddPhotoAlternate") val AddPhotoAlternate: ImageVector get() = addPhotoAlternate
    @get:JvmName("AllInclusive") val AllInclusive: ImageVector get() = allInclusive
    @get:JvmName("AlternateEmail") val AlternateEmail: ImageVector get() = alternateEmail
    @get:JvmName("ArrowBack") val ArrowBack: ImageVector get() = arrowBack
    @get:JvmName("ArrowForward") val ArrowForward: ImageVector get() = arrowForward
    @get:JvmName("AutoAwesome") val AutoAwesome: ImageVector get() = autoAwesome
    @get:JvmName("Bolt") val Bolt: ImageVector get() = bolt
    /**
     * Reads bookmark, so Bookmark also keeps the fixed true weight whatever filled is;
     * bookmarkBorder has no alias.
     */
    @get:JvmName("Bookmark") val Bookmark: ImageVector get() = bookmark
    @get:JvmName("Briefcase") val Briefcase: ImageVector get() = briefcase
    @get:JvmName("Call") val Call: ImageVector get() = call
    @get:JvmName("CallEnd") val CallEnd: ImageVector get() = callEnd
    /**
     * Reads chat only; chatBubbleOutline and chatCircle make the same request but have no aliases.
     */
    @get:JvmName("Chat") val Chat: ImageVector get() = chat
    @get:JvmName("Check") val Check: ImageVector get() = check
    @get:JvmName("CheckCircle") val CheckCircle: ImageVector get() = checkCircle
    @get:JvmName("Checklist") val Checklist: ImageVector get() = checklist
    @get:JvmName("ChevronRight") val ChevronRight: ImageVector get() = chevronRight
    @get:JvmName("Close") val Close: ImageVector get() = close
    @get:JvmName("CloudSync") val CloudSync: ImageVector get() = cloudSync
    @get:JvmName("Coffee") val Coffee: ImageVector get() = coffee
    @get:JvmName("Contacts") val Contacts: ImageVector get() = contacts
    @get:JvmName("ContentCopy") val ContentCopy: ImageVector get() = contentCopy
    @get:JvmName("Crop") val Crop: ImageVector get() = crop
    /**
     * Delete and DeleteOutline read two properties that make the same trash request.
     */
    @get:JvmName("Delete") val Delete: ImageVector get() = delete
    @get:JvmName("DeleteOutline") val DeleteOutline: ImageVector get() = deleteOutline
    @get:JvmName("Description") val Description: ImageVector get() = description
    @get:JvmName("Devices") val Devices: ImageVector get() = devices
    /**
     * Done and Check read different properties that both request "check".
     */
    @get:JvmName("Done") val Done: ImageVector get() = done
    @get:JvmName("DoneAll") val DoneAll: ImageVector get() = doneAll
    @get:JvmName("Download") val Download: ImageVector get() = download
    @get:JvmName("Edit") val Edit: ImageVector get() = edit
    @get:JvmName("EditNote") val EditNote: ImageVector get() = editNote
    @get:JvmName("EmojiEmotions") val EmojiEmotions: ImageVector get() = emojiEmotions
    @get:JvmName("ErrorOutline") val ErrorOutline: ImageVector get() = errorOutline
    @get:JvmName("Event") val Event: ImageVector get() = event
    @get:JvmName("ExpandLess") val ExpandLess: ImageVector get() = expandLess
    @get:JvmName("ExpandMore") val ExpandMore: ImageVector get() = expandMore
    /**
     * Favorite keeps the fixed true weight, while FavoriteBorder follows filled; with filled =
     * true the two aliases make the same request.
     */
    @get:JvmName("Favorite") val Favorite: ImageVector get() = favorite
    @get:JvmName("FavoriteBorder") val FavoriteBorder: ImageVector get() = favoriteBorder
    @get:JvmName("Flag") val Flag: ImageVector get() = flag
    @get:JvmName("Flight") val Flight: ImageVector get() = flight
    @get:JvmName("Folder") val Folder: ImageVector get() = folder
    @get:JvmName("Forum") val Forum: ImageVector get() = forum
    @get:JvmName("Forward") val Forward: ImageVector get() = forward
    @get:JvmName("FrontHand") val FrontHand: ImageVector get() = frontHand
    @get:JvmName("GridView") val GridView: ImageVector get() = gridView
    @get:JvmName("GroupAdd") val GroupAdd: ImageVector get() = groupAdd
    @get:JvmName("Headset") val Headset: ImageVector get() = headset
    @get:JvmName("HelpOutline") val HelpOutline: ImageVector get() = helpOutline
    @get:JvmName("Info") val Info: ImageVector get() = info
    @get:JvmName("Language") val Language: ImageVector get() = language
    @get:JvmName("Lock") val Lock: ImageVector get() = lock
    @get:JvmName("Logout") val Logout: ImageVector get() = logout
    @get:JvmName("ManageSearch") val ManageSearch: ImageVector get() = manageSearch
    @get:JvmName("MarkEmailRead") val MarkEmailRead: ImageVector get() = markEmailRead
    @get:JvmName("Mic") val Mic: ImageVector get() = mic
    @get:JvmName("MotionPhotosOn") val MotionPhotosOn: ImageVector get() = motionPhotosOn
    @get:JvmName("NotificationsOff") val NotificationsOff: ImageVector get() = notificationsOff
    @get:JvmName("OpenInNew") val OpenInNew: ImageVector get() = openInNew
    @get:JvmName("Palette") val Palette: ImageVector get() = palette
    /**
     * PaperPlaneTilt and Send read different properties that make the same request.
     */
    @get:JvmName("PaperPlaneTilt") val PaperPlaneTilt: ImageVector get() = paperPlaneTilt
    @get:JvmName("Pause") val Pause: ImageVector get() = pause
    @get:JvmName("Person") val Person: ImageVector get() = person
    /**
     * PersonAdd, PersonAddAlt1 and UserPlus all lead to one "user-plus" request.
     */
    @get:JvmName("PersonAdd") val PersonAdd: ImageVector get() = personAdd
    @get:JvmName("PersonAddAlt1") val PersonAddAlt1: ImageVector get() = personAddAlt1
    @get:JvmName("PersonSearch") val PersonSearch: ImageVector get() = personSearch
    @get:JvmName("Phone") val Phone: ImageVector get() = phone
    @get:JvmName("PhotoLibrary") val PhotoLibrary: ImageVector get() = photoLibrary
    @get:JvmName("PlayArrow") val PlayArrow: ImageVector get() = playArrow
    @get:JvmName("Poll") val Poll: ImageVector get() = poll
    @get:JvmName("PresentToAll") val PresentToAll: ImageVector get() = presentToAll
    /**
     * Inherits pushPin's fixed true weight, so PushPin looks the same for either value of filled.
     */
    @get:JvmName("PushPin") val PushPin: ImageVector get() = pushPin
    @get:JvmName("RecordVoiceOver") val RecordVoiceOver: ImageVector get() = recordVoiceOver
    @get:JvmName("Refresh") val Refresh: ImageVector get() = refresh
    @get:JvmName("Reply") val Reply: ImageVector get() = reply
    @get:JvmName("RestartAlt") val RestartAlt: ImageVector get() = restartAlt
    /**
     * RotateLeft reads the counter-clockwise key and RotateRight the clockwise one; both take the
     * instance's mirrored flag.
     */
    @get:JvmName("RotateLeft") val RotateLeft: ImageVector get() = rotateLeft
    @get:JvmName("RotateRight") val RotateRight: ImageVector get() = rotateRight
    @get:JvmName("Schedule") val Schedule: ImageVector get() = schedule
    @get:JvmName("Search") val Search: ImageVector get() = search
    @get:JvmName("Send") val Send: ImageVector get() = send
    @get:JvmName("Share") val Share: ImageVector get() = share
    @get:JvmName("Sms") val Sms: ImageVector get() = sms
    /**
     * Reads sparkle, while AutoAwesome reads autoAwesome; both currently request "sparkle".
     */
    @get:JvmName("Sparkle") val Sparkle: ImageVector get() = sparkle
    @get:JvmName("SwitchAccount") val SwitchAccount: ImageVector get() = switchAccount
    @get:JvmName("SystemUpdate") val SystemUpdate: ImageVector get() = systemUpdate
    @get:JvmName("Timelapse") val Timelapse: ImageVector get() = timelapse
    /**
     * Timelapse and Timer read separate properties that both request "timer".
     */
    @get:JvmName("Timer") val Timer: ImageVector get() = timer
    @get:JvmName("Translate") val Translate: ImageVector get() = translate
    @get:JvmName("UserPlus") val UserPlus: ImageVector get() = userPlus
    @get:JvmName("Visibility") val Visibility: ImageVector get() = visibility
    @get:JvmName("VisibilityOff") val VisibilityOff: ImageVector get() = visibilityOff
    @get:JvmName("VolumeUp") val VolumeUp: ImageVector get() = volumeUp
    @get:JvmName("Wifi") val Wifi: ImageVector get() = wifi
    @get:JvmName("Work") val Work: ImageVector get() = work
    /**
     * Reads x, the same request as close, which Close reads.
     */
    @get:JvmName("X") val X: ImageVector get() = x
    /**
     * Reads zoomOutMap, which makes the same request as openInFull; openInFull itself has no
     * alias.
     */
    @get:JvmName("ZoomOutMap") val ZoomOutMap: ImageVector get() = zoomOutMap
}
