/*
 * Stand-in for the payment service that charges a rider's saved card. It answers unpaid, as a
 * declined card would, unless a test's own call approves payments.
 */
package agency

class PaymentService {

    private var approving = false

    /** For tests only: makes later charges succeed. */
    fun approvePayments(approve: Boolean) {
        approving = approve
    }

    /** Charges amount cents; true when paid. */
    fun charge(amount: Int): Boolean = approving && amount > 0
}
