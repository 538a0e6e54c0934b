/*
 * Shows the user's name and longest-session figures taken from AppManager in a full-screen dialog,
 * and lets the user edit the name in place. setAppManager must be called before the view is
 * created, because updateData fills the views and looks up edtName only when both the manager and
 * the view exist. setEditMode switches between an info panel and an edit panel with chained alpha
 * animations, moves focus and the keyboard, and saves the name whenever edit mode is left. A text
 * watcher and an input filter keep a remaining-characters label current and turn a typed newline
 * into leaving edit mode.
 */
package com.zenvotor.weflip.ui.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.zenvotor.weflip.OnFragmentInteractionListener
import com.zenvotor.weflip.R
import com.zenvotor.weflip.ui.UIAction
import com.zenvotor.weflip.utils.AppManager
import com.zenvotor.weflip.utils.Config

/**
 * A simple [DialogFragment] subclass.
 * Use the [ProfileFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ProfileFragment : DialogFragment() {

    private var m_activity: Activity? = null
    private var m_appManager: AppManager? = null
    private var listener: OnFragmentInteractionListener? = null
    private var m_view: View? = null
    private var isTextValid: Boolean = false
    /**
     * Set on every text change and reset by updateData after it loads the stored name.
     */
    private var isNameEdited: Boolean = false
    private var edtName: EditText? = null
    private var editPanel: View? = null
    private var infoPanel:View? = null
    private var timeTextView: TextView? = null
    private var peekTextView: TextView? = null
    private var btnNameEdit: ImageButton? = null
    private var btnClose: ImageButton? = null
    private var btnNext: Button? = null
    /**
     * Assigned in onAttach from the host, which must implement OnFragmentInteractionListener.
     */
    private var m_context: Context? = null
    private var txtInfo: TextView? = null
    private var inEditMode: Boolean = false
    /**
     * Obtained in setAppManager, so until then the keyboard helpers do nothing.
     */
    private var imm: InputMethodManager? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        m_view =  inflater.inflate(R.layout.fragment_profile, container, false)


        // Tapping the background ends editing; a name shorter than Config.userNameMinLength is
        // replaced by the stored one instead of being saved.
        m_view!!.setOnClickListener {
            setEditMode(false, false)
            if (edtName!!.text.length < Config.userNameMinLength) {
                edtName?.setText(m_appManager!!.getUserName())
            } else {
                m_appManager!!.updateName(edtName!!.text.toString())
            }
        }
        editPanel = m_view!!.findViewById(R.id.editPanel)
        infoPanel = m_view!!.findViewById(R.id.infoPanel)
        // This must run before the edtName uses below, since edtName is assigned only inside
        // updateData.
        this.updateData()


        btnClose = m_view!!.findViewById(R.id.btnClose)

        // Leaving edit mode here also saves or reverts the name before the dialog closes.
        btnClose?.setOnClickListener(View.OnClickListener { view ->
            calcTextSize()
            setEditMode(false, false)
            dismiss()
        })
        btnNext = m_view!!.findViewById(R.id.btnNext)
        btnNext?.setOnClickListener(View.OnClickListener { view ->
            calcTextSize()
            setEditMode(false, false)
        })

        btnNameEdit = m_view!!.findViewById(R.id.btnNameEdit)
        btnNameEdit?.setOnClickListener(View.OnClickListener {
            setEditMode(true, true)
        })
        // The listener returns true, so every key event sent to this button is consumed.
        btnNameEdit?.setOnKeyListener(View.OnKeyListener { v, keyCode, event -> true })

        // Unlike the edit button, this keeps the cursor where the user tapped.
        edtName?.setOnClickListener(View.OnClickListener {
            setEditMode(true, false)
        })


        // A newline leaves edit mode instead of being inserted
        val editFilter = InputFilter { source, start, end, dest, dstart, dend ->
            var filteredString = ""
            // The returned string replaces source[start, end). Pasting "ab\ncd" inserts "abcd" and
            // leaves edit mode.
            for (i in start until end) {
                val currentChar = source[i]

                if (currentChar == '\n') {
                    setEditMode(false, false)
                } else {
                    filteredString += currentChar
                }
            }
            return@InputFilter filteredString
        }

        txtInfo = m_view?.findViewById(R.id.txtInfo)
        // The newline filter runs before LengthFilter, so a stripped newline never counts toward
        // the maximum length.
        edtName!!.filters = arrayOf(editFilter, InputFilter.LengthFilter(Config.userNameMaxLength))
        calcTextSize()
        // This starts the dialog in view mode, which also runs saveName on the freshly loaded
        // text.
        setEditMode(false, false)
        edtName!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                isNameEdited = true
                calcTextSize()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int,
                                       before: Int, count: Int) {
            }
        })




        return m_view
    }

    /**
     * Leaving edit mode saves the name, drops focus, hides the keyboard, fades the buttons in,
     * then fades the edit panel out before fading the info panel in. Entering edit mode does the
     * reverse, and moveToTextEnd puts the cursor after the last character.
     */
    fun setEditMode(editMode: Boolean, moveToTextEnd: Boolean) {
        if(!editMode) {
            saveName()
            edtName?.isFocusable = false
            edtName?.isFocusableInTouchMode = false
            edtName?.clearFocus()
            hideKeyboard(edtName)
            // Clickability is restored only when the fade ends, so taps during the fade-in are
            // ignored.
            btnNameEdit!!.animate().alpha(1f).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    btnNameEdit!!.isClickable = true
                }
            })
            btnClose!!.animate().alpha(1f).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    btnClose!!.isClickable = true
                }
            })
            editPanel!!.animate().alpha(0f).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    editPanel!!.visibility = View.INVISIBLE
                    infoPanel!!.animate().alpha(1f).setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            infoPanel!!.visibility = View.VISIBLE
                        }
                    })
                }
            })


        } else {
            edtName?.isFocusable = true
            edtName?.isFocusableInTouchMode = true
            edtName?.requestFocus()
             if (moveToTextEnd)
                edtName?.setSelection(edtName!!.text.length)
            showKeyboard(edtName)

            btnNameEdit!!.animate().alpha(0f).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    btnNameEdit!!.isClickable = false
                }
            })
            btnClose!!.animate().alpha(0f).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    btnClose!!.isClickable = false
                }
            })
            // The panel is made visible first so its fade-out can be seen. The edit panel is shown
            // only after that fade ends, so the two panels never fade at the same time.
            infoPanel!!.visibility = View.VISIBLE
            infoPanel!!.animate().alpha(0f).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    editPanel!!.visibility = View.VISIBLE
                    editPanel!!.animate().alpha(1f).setListener(object : AnimatorListenerAdapter() {

                    })
                }
            })

        }
    }

    fun hideKeyboard(inputView: View?) {
        // inputView must be non-null even when imm is null.
        imm?.hideSoftInputFromWindow(inputView!!.windowToken, 0)
    }
    /**
     * A name shorter than Config.userNameMinLength is replaced by the stored one, otherwise it is
     * stored. For example, with a minimum of 3, "Al" reverts while "Ala" is saved.
     */
    fun saveName() {
        if (edtName!!.text.length < Config.userNameMinLength) {
            edtName?.setText(m_appManager!!.getUserName())
        } else {
            m_appManager!!.updateName(edtName!!.text.toString())
        }
    }

    fun  showKeyboard(inputView: View?) {
        imm?.showSoftInput(inputView!!,0)
    }
    fun calcTextSize() {
        // This goes negative if the text exceeds userNameMaxLength, which makes isTextValid false.
        val leftSymbols = Config.userNameMaxLength - edtName!!.length()
        // With a maximum of 20 and 19 typed characters, leftSymbols is 1 and the label gets no
        // plural suffix. With 18 characters, leftSymbols is 2 and the suffix is appended.
        val plural = if (leftSymbols != 1) m_context!!.getString(R.string.pural) else ""
        txtInfo?.text = leftSymbols.toString() + " " + m_context!!.getString(R.string.character) + plural + " " + m_context!!.getString(
                R.string.remaining)
        isTextValid = leftSymbols >= 0 && edtName!!.length() >= Config.userNameMinLength
    }

    public fun updateData() {
        // Without both the manager and the view this does nothing, leaving edtName unassigned.
        if(m_appManager != null && m_view != null) {
            edtName = m_view!!.findViewById(R.id.nameInput)
            timeTextView = m_view!!.findViewById(R.id.textTimeInfo)
            peekTextView = m_view!!.findViewById(R.id.textPeekInfo)
            edtName?.setText(m_appManager!!.getUserName())
            // This is cleared after setText, because the watcher may already have set it when the
            // text was loaded.
            isNameEdited = false
            timeTextView?.text = m_appManager!!.getUserLongestSession()
            peekTextView?.text = m_appManager!!.getUserLongestSessionPeeks()
        }
    }
    public fun setAppManager(appManager: AppManager, activity: Activity){
        m_appManager = appManager
        m_activity = activity
        // The activity passed here supplies the input method service, which is separate from the
        // context received in onAttach.
        imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    fun onButtonPressed(action: UIAction) {
        // Nothing is sent while detached, since onDetach clears the listener.
        if (listener != null)
            listener!!.onFragmentInteraction(action)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // STYLE_NO_FRAME with a full-screen theme makes the dialog cover the whole window.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_AppCompat_Light_NoActionBar_FullScreen)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The same object serves as both the context and the listener, and any other host fails
        // immediately.
        if (context is OnFragmentInteractionListener) {
            m_context = context
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This runs once the dialog exists, and it assumes the fragment is shown as a dialog with
        // a window.
        dialog!!.window!!.attributes.windowAnimations = R.style.DialogAnimation
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment ProfileFragment.
         */
        @JvmStatic
        fun newInstance(): ProfileFragment
                = ProfileFragment()
    }
}
