/*
 * Calls LoginViewModel.connectUser directly and waits on its user-info LiveData. It checks the
 * reply for a wrong password and for a server that cannot be reached.
 */
package android.gpswox.com.gpswoxclientv3.login

import android.gpswox.com.gpswoxclientv3.TestServer
import android.gpswox.com.gpswoxclientv3.login.viewModels.LoginViewModel
import android.gpswox.com.gpswoxclientv3.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoginViewModelTest {

    private fun connect(password: String) = LoginViewModel(RuntimeEnvironment.getApplication()).run {
        connectUser(TestServer.EMAIL, password)
        // The LiveData value is null until a reply is posted; waitFor returns the first non-null
        // value.
        waitFor { getUserInfo().value }
    }

    @Test
    fun wrongPasswordDoesNotSignIn() {
        TestServer.server.reset()
        // The test points back at the test server's port here, because the other test in this file
        // switches to port 1.
        TestServer.useServer("http://localhost:${TestServer.server.port}/api/")
        val response = connect("wrong")
        assertEquals(0, response.status)
        assertEquals("", response.user_api_hash)
        assertEquals("Wrong email or password.", response.message)
    }

    @Test
    fun unreachableServerGivesMinus99() {
        TestServer.useServer("http://localhost:1/api/")
        // Nothing listens on port 1, and the view model reports that failure as status -99.
        assertEquals(-99, connect(TestServer.PASSWORD).status)
    }
}
