package com.alvetec.app

import android.animation.ValueAnimator
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class MainActivity : AppCompatActivity() {
    companion object {
        /** Login/register: Latin letters and digits only. */
        private val AUTH_IDENTIFIER_ALLOWED_REGEX = Regex("^[a-zA-Z0-9]*$")
    }

    private lateinit var messageText: TextView
    private lateinit var loginButton: Button
    private lateinit var registerButton: Button
    private lateinit var loginFormContainer: LinearLayout
    private lateinit var registerFormContainer: LinearLayout
    private lateinit var authFormsSwitcher: FrameLayout
    private lateinit var loginIdentifierLayout: TextInputLayout
    private lateinit var registerIdentifierLayout: TextInputLayout
    private lateinit var loginIdentifierInput: TextInputEditText
    private lateinit var registerIdentifierInput: TextInputEditText
    private lateinit var authButtonsRow: LinearLayout
    private lateinit var loginButtonSlot: FrameLayout
    private lateinit var registerButtonSlot: FrameLayout
    private var authButtonsWeightAnimator: ValueAnimator? = null
    private var currentAuthMode = AuthMode.LOGIN
    private var pendingProfileLanguageTag = ""

    private enum class AuthMode {
        LOGIN,
        REGISTER
    }

    private fun applyProfileLanguageSelection() {
        val requested = pendingProfileLanguageTag.trim()
        // An empty or blank tag means nothing is pending, so nothing is saved or changed.
        if (requested.isBlank()) return
        val current = AppSession.getAppLanguage(this)
        // When the tag matches the saved language, only the UI is refreshed. No locale change
        // happens, so the activity is not recreated.
        if (requested == current) {
            updateProfileLanguageUi()
            return
        }
        AppSession.saveAppLanguage(this, requested)
        // Saves the language and the open-profile flag before setApplicationLocales. Setting the
        // locale may recreate the activity, and these values have to be kept through that.
        AppSession.markOpenProfileAfterLanguageChange(this)
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(requested))
    }

    private fun initAuthModeUi() {
        currentAuthMode = AuthMode.LOGIN
        // The button and form setup is posted so that it runs after layout. Before layout, the
        // widths are 0 and pivots and distances cannot be worked out.
        authButtonsRow.post {
            updateAuthButtonPivots()
            applyAuthModeButtonState(animated = false)
        }
        authFormsSwitcher.post {
            val distance = authFormsSwitchDistance()
            loginFormContainer.visibility = View.VISIBLE
            loginFormContainer.translationX = 0f
            loginFormContainer.alpha = 1f
            registerFormContainer.visibility = View.INVISIBLE
            registerFormContainer.translationX = distance
            registerFormContainer.alpha = 0f
        }
    }

    private fun setupAuthIdentifierValidation() {
        loginIdentifierInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                validateIdentifierField(
                    loginIdentifierLayout,
                    s?.toString().orEmpty(),
                    currentAuthMode == AuthMode.LOGIN
                )
            }
        })
        registerIdentifierInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                validateIdentifierField(
                    registerIdentifierLayout,
                    s?.toString().orEmpty(),
                    currentAuthMode == AuthMode.REGISTER
                )
            }
        })
    }

    /**
     * A tap on the selected button submits, while a tap on the other button only switches mode.
     */
    private fun onLoginButtonPressed() {
        if (currentAuthMode == AuthMode.LOGIN) {
            handleLogin()
        } else {
            switchAuthMode(AuthMode.LOGIN)
        }
    }

    private fun onRegisterButtonPressed() {
        if (currentAuthMode == AuthMode.REGISTER) {
            handleRegister()
        } else {
            switchAuthMode(AuthMode.REGISTER)
        }
    }

    private fun switchAuthMode(nextMode: AuthMode, animate: Boolean = true) {
        val previousMode = currentAuthMode
        // Does nothing when the mode is already current, so the validation state and message are
        // left as they are.
        if (previousMode == nextMode) return
        currentAuthMode = nextMode
        clearAuthValidationState()
        showMessage("")
        applyAuthModeButtonState(animate)

        val outgoing = if (previousMode == AuthMode.LOGIN) loginFormContainer else registerFormContainer
        val incoming = if (nextMode == AuthMode.LOGIN) loginFormContainer else registerFormContainer
        val distance = authFormsSwitchDistance()
        // Going to LOGIN, the register form leaves to the right and the login form comes in from
        // the left. Going to REGISTER, the directions are reversed, so the forms always seem to
        // sit side by side.
        val outgoingTarget = if (nextMode == AuthMode.LOGIN) distance else -distance
        val incomingStart = if (nextMode == AuthMode.LOGIN) -distance else distance

        // Cancels any running slide on both forms first. Otherwise a quick second tap would leave
        // an old end action that hides the form that just became current.
        outgoing.animate().cancel()
        incoming.animate().cancel()

        if (!animate) {
            outgoing.visibility = View.INVISIBLE
            outgoing.translationX = outgoingTarget
            outgoing.alpha = 0f
            incoming.visibility = View.VISIBLE
            incoming.translationX = 0f
            incoming.alpha = 1f
            focusCurrentAuthIdentifier()
            return
        }

        // The incoming form is made visible and placed at its start offset before animating. If it
        // started from its last resting values, it would jump and not slide in.
        incoming.visibility = View.VISIBLE
        incoming.translationX = incomingStart
        incoming.alpha = 0f
        outgoing.animate()
            .translationX(outgoingTarget)
            .alpha(0f)
            .setDuration(240L)
            .withEndAction { outgoing.visibility = View.INVISIBLE }
            .start()
        incoming.animate()
            .translationX(0f)
            .alpha(1f)
            .setDuration(240L)
            .withEndAction { focusCurrentAuthIdentifier() }
            .start()
    }

    private fun applyAuthModeButtonState(animated: Boolean) {
        updateAuthSlotWeights(animated)
        applyAuthActionButtonState(loginButton, currentAuthMode == AuthMode.LOGIN, animated, true)
        applyAuthActionButtonState(
            registerButton,
            currentAuthMode == AuthMode.REGISTER,
            animated,
            false
        )
    }

    private fun updateAuthSlotWeights(animated: Boolean) {
        // The selected slot gets weight 1.3 and the other gets 0.7, so the row is always split
        // 65/35.
        val loginTarget = if (currentAuthMode == AuthMode.LOGIN) 1.3f else 0.7f
        val registerTarget = if (currentAuthMode == AuthMode.REGISTER) 1.3f else 0.7f
        val loginLp = loginButtonSlot.layoutParams as LinearLayout.LayoutParams
        val registerLp = registerButtonSlot.layoutParams as LinearLayout.LayoutParams
        val loginStart = loginLp.weight
        val registerStart = registerLp.weight

        authButtonsWeightAnimator?.cancel()
        if (!animated) {
            loginLp.weight = loginTarget
            registerLp.weight = registerTarget
            loginButtonSlot.layoutParams = loginLp
            registerButtonSlot.layoutParams = registerLp
            updateAuthButtonPivots()
            return
        }

        // The animator runs from 0 to 1, and each frame blends from the weights at start toward
        // the targets. This way, a switch that interrupts another switch carries on from the
        // current weights without snapping.
        authButtonsWeightAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 220L
            interpolator = DecelerateInterpolator()
            addUpdateListener { animator ->
                val progress = animator.animatedFraction
                loginLp.weight = loginStart + (loginTarget - loginStart) * progress
                registerLp.weight = registerStart + (registerTarget - registerStart) * progress
                // The layout params are set again on every frame because changing the weight field
                // alone does not trigger a new layout.
                loginButtonSlot.layoutParams = loginLp
                registerButtonSlot.layoutParams = registerLp
                // Pivots are updated on every frame because the button widths change as the slot
                // weights move.
                updateAuthButtonPivots()
            }
            start()
        }
    }

    private fun applyAuthActionButtonState(
        button: View,
        selected: Boolean,
        animated: Boolean,
        anchorToStart: Boolean
    ) {
        val targetAlpha = if (selected) 1f else 0.55f
        val targetScale = if (selected) 1f else 0.95f
        button.animate().cancel()
        updateAuthButtonPivot(button, anchorToStart)
        if (!animated) {
            button.scaleX = targetScale
            button.scaleY = targetScale
            button.alpha = targetAlpha
            return
        }
        button.animate()
            .scaleX(targetScale)
            .scaleY(targetScale)
            .alpha(targetAlpha)
            .setDuration(220L)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction { updateAuthButtonPivot(button, anchorToStart) }
            .start()
    }

    private fun updateAuthButtonPivots() {
        updateAuthButtonPivot(loginButton, true)
        updateAuthButtonPivot(registerButton, false)
    }

    private fun updateAuthButtonPivot(button: View, anchorToStart: Boolean) {
        // Falls back to the measured size when the view has not been laid out yet. When both sizes
        // are 0, the current pivot is left alone.
        val width = button.width.takeIf { it > 0 } ?: button.measuredWidth
        val height = button.height.takeIf { it > 0 } ?: button.measuredHeight
        if (width <= 0 || height <= 0) return
        // Login scales toward its start edge and register toward its end edge, so the shrunk
        // button keeps its outer edge lined up with the row.
        button.pivotX = if (anchorToStart) 0f else width.toFloat()
        button.pivotY = height / 2f
    }

    /**
     * Returns how far a form is moved off-screen: the larger of the switcher width and the screen
     * width, plus 32dp. For example, a 1080px-wide screen at density 3 gives 1080 + 96 = 1176px.
     */
    private fun authFormsSwitchDistance(): Float {
        val width = maxOf(authFormsSwitcher.width, resources.displayMetrics.widthPixels)
        return width + resources.displayMetrics.density * 32f
    }

    private fun focusCurrentAuthIdentifier() {
        val input = if (currentAuthMode == AuthMode.LOGIN) loginIdentifierInput else registerIdentifierInput
        input.requestFocus()
        val len = input.text?.length ?: 0
        input.setSelection(len)
    }

    private fun validateIdentifierField(
        layout: TextInputLayout,
        rawValue: String,
        showMessageForCurrentMode: Boolean
    ): Boolean {
        // An empty value matches because of the `*`, so an empty field never shows as an error
        // here.
        val valid = AUTH_IDENTIFIER_ALLOWED_REGEX.matches(rawValue)
        setIdentifierFieldErrorState(layout, !valid)
        if (showMessageForCurrentMode) {
            // Both strings are trimmed before they are compared, so extra whitespace does not stop
            // the message from being matched.
            val invalidIdentifierMessage = getString(R.string.auth_allowed_login_chars).trim()
            val currentMessage = messageText.text?.toString().orEmpty().trim()
            if (!valid) {
                showMessage(invalidIdentifierMessage)
            } else if (currentMessage == invalidIdentifierMessage) {
                showMessage("")
            }
        }
        return valid
    }

    private fun setIdentifierFieldErrorState(layout: TextInputLayout, hasError: Boolean) {
        layout.setBoxStrokeColor(
            if (hasError) getAuthErrorStrokeColor() else getAuthNormalStrokeColor()
        )
    }

    private fun clearAuthValidationState() {
        setIdentifierFieldErrorState(loginIdentifierLayout, false)
        setIdentifierFieldErrorState(registerIdentifierLayout, false)
        val invalidIdentifierMessage = getString(R.string.auth_allowed_login_chars).trim()
        val currentMessage = messageText.text?.toString().orEmpty().trim()
        // Only the identifier hint is cleared here. Any other message is left for the caller,
        // which in switchAuthMode clears it right after.
        if (currentMessage == invalidIdentifierMessage) {
            showMessage("")
        }
    }

}
