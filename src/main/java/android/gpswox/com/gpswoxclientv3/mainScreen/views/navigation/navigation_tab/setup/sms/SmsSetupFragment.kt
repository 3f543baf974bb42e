/*
 * Shows the SMS setup screen, whose three cards open either a detail list dialog or the SMS
 * gateway dialog. onCreateView inflates the layout into rootView, and onActivityCreated then
 * attaches the card listeners, so the views exist before findViewById runs. The SMS and GPRS cards
 * pass type codes 5 and 4 to openFragmentDialog, which creates DetailedSetupListFragmentDialog for
 * that code. The gateway card opens SmsGatewayFragmentDialog instead, and both dialogs are shown
 * through a transaction begun on fragmentManager.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.setup.sms

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.DetailedSetupListFragmentDialog
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.setup.sms.sms_gateway.SmsGatewayFragmentDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProviders

class SmsSetupFragment : Fragment() {
    companion object {
        fun newInstance(): SmsSetupFragment {
            return SmsSetupFragment()
        }
    }

    private lateinit var rootView: View
    /**
     * Created only on first access, and scoped to this fragment through ViewModelProviders.
     */
    private val viewModel: SmsSetupViewModel by lazy {
        ViewModelProviders.of(this).get(SmsSetupViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.sms_setup_fragment, container, false)
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setListeners()
    }

    private fun setListeners() {
        // rootView must already be inflated here, which holds because this runs from
        // onActivityCreated after onCreateView.
        rootView.findViewById<CardView>(R.id.cvBtnSMS).setOnClickListener {
            openFragmentDialog(5)
        }
        rootView.findViewById<CardView>(R.id.cvBtnGPRS).setOnClickListener {
            openFragmentDialog(4)
        }
        rootView.findViewById<CardView>(R.id.cvBtnSmsGateway).setOnClickListener {
            openSmsGatewayFragment()
        }
    }
    //Opens the SmsGatewayFragmentDialog to show SMS gateway settings
    private fun openSmsGatewayFragment() {
        val smsDialog = SmsGatewayFragmentDialog.newInstance()
        // If the fragment is detached, fragmentManager is null and the tap shows nothing; the tag
        // "smsGateway" names the dialog in the manager.
        val fragmentTransaction: FragmentTransaction? = fragmentManager?.beginTransaction()
        if (fragmentTransaction != null) {
            smsDialog.show(fragmentTransaction, "smsGateway")
        }
    }

    //Opens the DetailedSetupListFragment Dialog to show the data in detail based on type of the Item
    private fun openFragmentDialog(type: Int) {
        val detailScreen = DetailedSetupListFragmentDialog.newInstance(type)
        // The same null check applies here; every detail dialog uses the tag "detailedScreen"
        // whatever its type code.
        val fragmentTransaction: FragmentTransaction? = fragmentManager?.beginTransaction()
        if (fragmentTransaction != null) {
            detailScreen.show(fragmentTransaction, "detailedScreen")
        }
    }

}
