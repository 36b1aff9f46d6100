/*
 * Stand-in for the agency's sign-in service: checks a rider's name and password against the users in
 * the agency server's data and keeps, in this process, which account is signed in.
 */
package agency

class SignInService(private val server: AgencyServer) {

    var accountId: String? = null
        private set

    fun signIn(username: String, password: String): Boolean {
        accountId = server.accountFor(username, password) ?: return false
        return true
    }
}
