package tz.co.julio.replica

/** Tracks which call currently holds registration and which call is being answered. */
class CallRegistrationGate {
    /** Identifies one registration started by [begin]. */
    class Ticket(
        val id: String
    )

    private var current: Ticket? = null
    private var answeringId: String? = null

    fun begin(id: String): Ticket {
        val next = Ticket(id)
        current = next
        return next
    }

    /**
     * Compares by identity, so an older ticket for the same id stops owning after a newer begin.
     */
    fun owns(ticket: Ticket): Boolean = current === ticket

    fun claimAnswer(id: String): Boolean {
        if (answeringId != null) return false
        // With no registration, any id may claim; otherwise only the registered one may.
        if (current?.id != null && current?.id != id) return false
        answeringId = id
        return true
    }

    fun isAnswering(id: String): Boolean = answeringId == id

    fun canRegister(id: String): Boolean = answeringId == null || answeringId == id

    /**
     * Without a registration, the answering call decides.
     */
    fun canFailAnswer(id: String): Boolean = (current?.id ?: answeringId) == id

    /** Dismiss only this exact call's incoming UI, and never an alert already answering it. */
    fun canCancelAlert(id: String): Boolean = current?.id == id && answeringId != id

    fun end() {
        current = null
        answeringId = null
    }
}
