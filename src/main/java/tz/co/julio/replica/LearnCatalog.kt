/*
 * Holds a fixed, in-code catalog of help lessons for the app's features, and serves lookups, text
 * search and storage keys for completion records. Each lesson is an ordered list of steps, where
 * each step pairs a title and a body with a short key and a few short labels. Callers can fetch a
 * lesson by id, filter lessons by free text, or build the key under which a user's completion of a
 * lesson is stored. All three operations read the shared `lessons` list, which is never changed
 * after it is built.
 */
package tz.co.julio.replica

/**
 * As a Kotlin `object`, the catalog is built once, on first access. After that, every caller sees
 * the same lesson instances, so a lesson read through `lessons`, `lesson` or `search` is the same
 * value that `completionKey` later reads.
 */
object LearnCatalog {
    /**
     * Twelve lessons, each with a unique id, so `lesson(id)` finds at most one match per id. The
     * `category` and `destination` values can differ: for example, "feed" has category "Feed" but
     * destination "Updates", and "moments" has category "Moments" but destination "Inbox". None of
     * the lessons sets `version`, so all use the default of 1. `search` returns lessons in the
     * order they appear here.
     */
    val lessons: List<LearnLesson> = listOf(
        LearnLesson(
            id = "chats", title = "Start a conversation", category = "Chats", destination = "Inbox",
            steps = listOf(
                LearnStep("Start with +", "In Chats, tap the + button near the bottom. Choose Saved messages to message yourself, enter a Ciao ID, or choose Open contacts.", "contacts", listOf("+", "Saved messages", "Ciao ID", "Open contacts")),
                LearnStep("Find your person", "Open contacts and allow Contacts access when asked. Choose a discoverable Ciao contact, or invite someone who has not joined. With a Ciao ID, enter it and tap Connect.", "contacts", listOf("Open contacts", "Search", "Ciao contacts", "Connect")),
                LearnStep("Write, then send", "Open the conversation, write your message and tap Send. Connecting or opening a guide never sends a message for you.", "chat", listOf("Hello!", "Message", "Send"))

            )
        ),
        LearnLesson(
            id = "messages", title = "Use message actions", category = "Chats", destination = "Inbox",
            steps = listOf(
                LearnStep("Hold a message", "Touch and hold a message inside a Ciao conversation to open its action menu. The available actions depend on the message and your access.", "actions", listOf("A message from a friend", "Reply", "Copy", "Forward")),
                LearnStep("Choose an action", "Reply keeps the original message attached to your response. Forward opens recipient selection. Review your choice before sending.", "chat", listOf("Replying to a friend", "Your reply", "Send"))
            )
        ),
        LearnLesson(
            id = "voice", title = "Send a voice note", category = "Chats", destination = "Inbox",
            steps = listOf(
                LearnStep("Record from the composer", "Open a Ciao conversation with an empty message field and tap Record voice. Allow microphone access when asked, then record your voice note.", "voice", listOf("Record voice", "Recording", "Review voice message")),
                LearnStep("Review before sending", "Use the recording controls to finish or discard your recording. Send only when you are ready. Playing a received note does not send a reply.", "voice", listOf("Voice note", "Play", "Send"))
            )
        ),
        LearnLesson(
            id = "attachments", title = "Send photos, videos and files", category = "Chats", destination = "Inbox",
            steps = listOf(
                LearnStep("Choose an attachment", "Inside a Ciao chat, tap + or the paperclip beside the message field. Choose Gallery, Camera or Files & documents. Albums require Media albums to be enabled in Sparks.", "contacts", listOf("Attach", "Gallery", "Camera", "Files & documents")),
                LearnStep("Review, then send", "Review the selected photo, video or document. Add a caption if you want, then Send. Keep each file within the 30 MB limit. Wait for the upload result before trying again.", "post", listOf("Attachment preview", "Caption", "Send"))
            )
        ),
        LearnLesson(
            id = "groups", title = "Create a group and use polls", category = "Groups", destination = "Groups",
            steps = listOf(
                LearnStep("Bring your people together", "Open Groups and tap +. Add a group name and choose contacts or enter Ciao IDs. Review the group details, then tap Connect.", "contacts", listOf("New group", "Group name", "Contacts / Ciao IDs", "Connect")),
                LearnStep("Create a group poll", "A group owner or admin with Group polls enabled in Sparks can open the attachment menu in the group chat and choose Group poll. Enter a question and one option per line, then Publish.", "poll", listOf("Group poll", "Where shall we meet?", "Park", "Café")),
                LearnStep("Vote inside the chat", "Published polls appear in the group conversation. Tap an option to vote and see the results. A closed poll cannot accept new votes.", "poll", listOf("Where shall we meet?", "Park", "Café", "Results"))
            )
        ),
        LearnLesson(
            id = "moments", title = "Share and manage a Moment", category = "Moments", destination = "Inbox",
            steps = listOf(
                LearnStep("Add your Moment", "At the top of Chats, tap the + on your profile circle. Choose Text or Photo / video. Review your media and audience, then tap Share update.", "moment", listOf("Your profile +", "Text", "Photo / video", "Share update")),
                LearnStep("See who viewed it", "Tap your own Moment to open it, then tap Views at the bottom. Your Moments remain visible until their expiry or until you delete them.", "moment", listOf("Your Moment", "Views")),
                LearnStep("Manage it from the menu", "While viewing your own Moment, open the top three-dot menu and choose Delete moment. Confirm only if you want to remove it.", "actions", listOf("Your Moment", "More options", "Delete moment", "Confirmation"))
            )
        ),
        LearnLesson(
            id = "feed", title = "Publish and explore the Feed", category = "Feed", destination = "Updates",
            steps = listOf(
                LearnStep("Find your Feed", "In Chats, tap the stacked-cards button below + to reveal Chats, Feed and SMS. Choose Feed.", "tabs", listOf("Chats", "Feed", "SMS")),
                LearnStep("Make a post", "Tap + in the Feed. Add text or media and review it in the editor, then tap Post. A guide will never publish anything on your behalf.", "post", listOf("Create post", "Your text and media", "Post")),
                LearnStep("Join the conversation", "Use the heart to react, the comment button to open replies, the bookmark to save, or Share to choose a destination.", "post", listOf("A post from someone you follow", "React", "Comments", "Save", "Share"))
            )
        ),
        LearnLesson(
            id = "together", title = "Make progress Together", category = "Together", destination = "Together",
            steps = listOf(
                LearnStep("Start in a conversation", "Open the Together checklist icon in the main header, then + to choose a conversation and create a plan or decision. You can also choose Together from a chat's attachment menu.", "plan", listOf("Together", "Choose a conversation", "New plan")),
                LearnStep("Take a step", "On a plan in the chat, tap Join if you are not participating yet. Use the step icons to claim work, change progress or ask for help. An assignment offered to another person needs their acceptance.", "plan", listOf("Buy the cake", "Join", "I’ll handle this", "Working on it", "Need help")),
                LearnStep("Open the full workspace", "The chat card shows two steps. Show all or Full workspace opens the plan page. Mark completed work Done; offline changes are shown as pending until synced.", "plan", listOf("Buy the cake", "Done", "Show all", "Full workspace"))
            )
        ),
        LearnLesson(
            id = "sparks", title = "Understand Sparks", category = "Sparks", destination = "Sparks",
            steps = listOf(
                LearnStep("Discover an extra", "Open Sparks to browse available extras. Use See how it works to preview a feature. Features that require setup cannot be enabled until they are ready.", "spark", listOf("Sparks", "See how it works", "Enable")),
                LearnStep("Your welcome trial", "New accounts receive a one-time seven-day Sparks trial. The access card shows your current status. Enable the extras you want to try; viewing a preview does not activate or purchase them.", "spark", listOf("Welcome trial", "7 days", "Choose your extras")),
                LearnStep("After your trial", "Extras that require access need an eligible entitlement or renewed Sparks access after the trial. Everyday messages and calls stay free. Check Wallet & payments for available periods and prices; the welcome trial does not automatically charge you.", "spark", listOf("Wallet & payments", "Review access", "Chats and calls stay free"))
            )
        ),
        LearnLesson(
            id = "privacy", title = "Protect the app and your chats", category = "Privacy", destination = "Settings",
            steps = listOf(
                LearnStep("Set up a lock", "Open Settings → App & chat locks. Enter and confirm a six-digit PIN, then Save app lock. Keep your account recovery information safe. App locking and hiding individual chats are separate controls.", "lock", listOf("App & chat locks", "New six-digit PIN", "Confirm PIN", "Save app lock")),
                LearnStep("Choose how to unlock", "After setting up the required lock, you can enable biometrics on supported phones. Confirm with the phone's fingerprint or face prompt. Keep your regular unlock method available as a fallback.", "lock", listOf("App & chat locks", "Biometric unlock", "Confirm on your phone"))
            )
        ),
        LearnLesson(
            id = "drafts", title = "Save a cloud draft", category = "Composer tools", destination = "Inbox",
            steps = listOf(
                LearnStep("Save text for later", "Enable Cross-device drafts in Sparks. In a conversation, open Composer tools → Cloud draft. Review the text in your composer and the saved draft before saving.", "draft", listOf("Composer tools", "Cloud draft", "In your composer", "Save this draft")),
                LearnStep("Restore without sending", "Reload checks for the latest saved text. Restore to composer copies it into the message field and asks before replacing existing text. A changed draft must be reloaded before saving over it.", "draft", listOf("Saved in the cloud", "Reload", "Restore to composer"))
            )
        ),
        LearnLesson(
            id = "schedule", title = "Schedule a message", category = "Composer tools", destination = "Inbox",
            steps = listOf(
                LearnStep("Choose when it arrives", "Enable Scheduled messages in Sparks, write text in a conversation, then open Composer tools → Schedule. Start with In 5 minutes or choose another date and time, up to 30 days ahead.", "schedule", listOf("Schedule message", "In 5 minutes", "Choose date & time")),
                LearnStep("Review and confirm", "Check the message, local time and time zone, then Schedule. Manage pending items in Sparks → Scheduled messages. Delivery requires active access and the server scheduler at send time.", "schedule", listOf("Message preview", "Local date and time", "Schedule"))
            )
        )
    )

    /**
     * Returns the first lesson whose id equals `id` exactly, with case counting. Because `first`
     * throws `NoSuchElementException` when nothing matches, an unknown or empty id such as "Chats"
     * or "" fails instead of returning null. Callers should only pass ids listed above, such as
     * "drafts" or "schedule".
     */
    fun lesson(id: String) = lessons.first { it.id == id }

    // A blank query matches every lesson; "Replica" in the query is matched as "Ciao".
    fun search(query: String): List<LearnLesson> = lessons.filter { lesson ->
        query.isBlank() || (
            lesson.title + " " + lesson.category + " " +
                lesson.steps.joinToString(" ") { it.title + " " + it.body }
            ).contains(query.trim().replace("Replica", "Ciao", ignoreCase = true), ignoreCase = true)
    }

    /**
     * Builds the per-owner, per-lesson completion key from the owner number, the lesson id and the
     * lesson version. For example, owner 7 and the "drafts" lesson give "learn.7.drafts.v1". If a
     * lesson's `version` is raised to 2, it gets the new key "learn.7.drafts.v2". Anything stored
     * under the v1 key is then not found by lookups that use the new key, and the owner starts
     * that lesson over. The owner value is inserted as it is, so negative numbers also produce
     * keys, such as "learn.-1.chats.v1".
     */
    fun completionKey(owner: Int, lesson: LearnLesson) =
        "learn.$owner.${lesson.id}.v${lesson.version}"
}
