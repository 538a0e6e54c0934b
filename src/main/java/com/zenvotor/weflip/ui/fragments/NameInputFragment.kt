/*
 * Collects a user name in a single text box and reports when the user moves forward or back. The
 * view is wired up in onCreateView, where an input filter, the Next button and the back button
 * feed the same length checks before the name is stored through the AppManager and the next or
 * previous action is sent to the attached listener. The length counter and the Next button's
 * enabled state are recomputed on every text change. setAppManager supplies the manager and
 * activity, which the submission and keyboard paths both use, and onAttach supplies the context
 * used for the counter strings.
 */
package com.zenvotor.weflip.ui.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.zenvotor.weflip.OnFragmentInteractionListener
import com.zenvotor.weflip.R
import com.zenvotor.weflip.ui.UIAction
import com.zenvotor.weflip.utils.AppManager
import com.zenvotor.weflip.utils.Config

/**
 * The host must call setAppManager before the view is created if the box is to be prefilled with
 * the stored name.
 */
class NameInputFragment : Fragment() {
    private var listener: OnFragmentInteractionListener? = null
    private var m_context: Context? = null
    private var m_appManager: AppManager? = null
    private var m_activity: Activity? = null
    private var edtName: EditText? = null
    private var btnNext: Button? = null
    private var btnBack: ImageButton? = null
    private var txtInfo: TextView? = null

    /**
     * Only valid after onCreateView has assigned edtName.
     */
    fun getFocused() {
        edtName!!.requestFocus()
        showKeyboard(edtName!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_name_input, container, false)
        // Tapping outside the box dismisses the keyboard; edtName is read only at click time,
        // after it is assigned below.
        rootView.setOnClickListener { hideKeyboard(edtName!!) }
        btnNext = rootView.findViewById(R.id.btnNext)
        if (btnNext != null) {
            btnNext!!.setOnClickListener {
                val userName = edtName!!.text.toString()
                // The minimum length is not checked here because calcTextSize keeps this button
                // disabled below userNameMinLength.
                if (userName.isNotEmpty() && userName.length <= Config.userNameMaxLength) {
                    m_appManager!!.setUserName(userName)
                    onButtonPressed(UIAction.next)
                }
                hideKeyboard(edtName!!)
            }
        }

        btnBack = rootView.findViewById(R.id.btnBack)
        if (btnBack != null) {
            btnBack!!.setOnClickListener {
                hideKeyboard(edtName!!)
                onButtonPressed(UIAction.previous)
            }
        }

        txtInfo = rootView.findViewById(R.id.txtInfo)
        edtName = rootView.findViewById(R.id.nameInput)
        // Without a manager the box starts empty.
        if (m_appManager != null) {
            edtName!!.setText(m_appManager!!.getUserName())
        }


        // A newline submits the name instead of being inserted into the text
        val filter: InputFilter = object : InputFilter {
            // Runs before the text changes, so edtName still holds the old text and the newline
            // itself is never counted toward the length.
            override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): String {
                var retStr: String = ""
                for (i in start until end) {
                    val keyPress = source[i]
                    if (keyPress == '\n') {
                        val userName = edtName!!.text.toString()
                        // A line feed submits only from userNameMinLength up to
                        // userNameMaxLength.
                        if (userName.length >= Config.userNameMinLength &&
                            userName.length <= Config.userNameMaxLength) {
                            m_appManager!!.setUserName(userName)
                            onButtonPressed(UIAction.next)
                        }

                        hideKeyboard(edtName!!)
                    }
                    else {
                        // The returned string replaces the whole inserted range, so a lone newline
                        // becomes an empty insertion and a pasted "Jo\nAnn" becomes "JoAnn";
                        // LengthFilter runs after this filter on the result.
                        retStr += keyPress
                    }
                }
                return retStr
            }
        }

        // The send action only dismisses the keyboard and consumes the event; any other action
        // falls through to default handling.
        edtName!!.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                hideKeyboard(edtName!!)
                true
            } else {
                false
            }
        }

        // Show the keyboard when the user taps on the edit box
        edtName!!.setOnClickListener { showKeyboard(edtName!!) }

        // Add length filter to the input
        edtName!!.filters = arrayOf(filter, InputFilter.LengthFilter(Config.userNameMaxLength))
        // Called once here so the counter and button match a prefilled name before any typing.
        calcTextSize()
        edtName!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                calcTextSize()
            }

            // Sees the text before the edit; afterTextChanged sets the final state.
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                calcTextSize()
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })
        return rootView
    }

    fun calcTextSize() {
        // For example, with a maximum of 12 and "Ann" typed, sRemain is 9 and the plural suffix is
        // appended; only exactly 1 drops it.
        val sRemain = Config.userNameMaxLength - edtName!!.text.length
        val plural = if (sRemain == 1) "" else m_context!!.getString(R.string.pural)

        if (txtInfo != null) {
            txtInfo!!.text = "$sRemain ${m_context!!.getString(R.string.character)}$plural ${m_context!!.getString(R.string.remaining)}"
        }
        if (btnNext != null) {
            btnNext!!.isEnabled = edtName!!.text.length >= Config.userNameMinLength
        }
    }

    fun hideKeyboard(inputView: View) {
        inputView.clearFocus()
        // The service comes from the activity given to setAppManager, so that call must precede
        // any keyboard use.
        val imm = m_activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager

        imm.hideSoftInputFromWindow(inputView.windowToken, 0)
    }

    fun showKeyboard(inputView: View) {
        inputView.requestFocus()
        val imm = m_activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager

        imm.showSoftInput(inputView, 0)
    }

    /**
     * Both values are needed before a name can be submitted or the keyboard toggled.
     */
    fun setAppManager(appManager: AppManager, activity: Activity) {
        m_appManager = appManager
        m_activity = activity
    }

    fun onButtonPressed(action: UIAction) {
        listener?.onFragmentInteraction(action)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity is both the context for string lookups and the receiver of navigation
        // actions; any other host is rejected at attach time.
        if (context is OnFragmentInteractionListener) {
            m_context = context
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // After detach, onButtonPressed becomes a no-op through the safe call.
        listener = null
    }

    companion object {
        /**
         * Takes no arguments; setAppManager supplies the dependencies afterwards.
         */
        @JvmStatic
        fun newInstance() = NameInputFragment()
    }
}
