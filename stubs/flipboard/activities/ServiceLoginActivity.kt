// Stand-in for the third-party services' sign-in (connecting or re-connecting an account of an outside service such as Twitter), a sign-in service not available here.
package flipboard.activities

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import res.R

/**
 * Signs the user in to a connected third-party service (the "service" extra), for instance
 * after its token expired. Those services' sign-in flows are not available in this build, so
 * the screen tells the user and closes with RESULT_CANCELED; callers then keep the account as it
 * was.
 */
class ServiceLoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val service = intent.getStringExtra("service")
        Toast.makeText(this, getString(R.string.service_login_not_available_format, service ?: ""), Toast.LENGTH_LONG).show()
        setResult(Activity.RESULT_CANCELED)
        finish()
    }
}
