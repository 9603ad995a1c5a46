// Stand-in for the reCAPTCHA service's Android library, which no registry here serves. Written
// from the plug-in's calls alone: a client for any site key that is not blank, and tokens computed
// from the site key and the action's name.
package com.google.android.recaptcha

import android.app.Application
import java.security.MessageDigest
import java.util.Base64

object Recaptcha {
    suspend fun getClient(application: Application, siteKey: String): Result<RecaptchaClient> =
        if (siteKey.isBlank()) Result.failure(IllegalArgumentException("Site key is blank"))
        else Result.success(RecaptchaClient(siteKey))
}

class RecaptchaClient internal constructor(private val siteKey: String) {
    suspend fun execute(action: RecaptchaAction): Result<String> =
        if (!action.name.matches(Regex("[A-Za-z/_]+"))) {
            Result.failure(IllegalArgumentException("Invalid action name: '${action.name}'"))
        } else {
            val digest = MessageDigest.getInstance("SHA-256").digest("$siteKey:${action.name}".toByteArray())
            Result.success(Base64.getUrlEncoder().withoutPadding().encodeToString(digest))
        }
}

class RecaptchaAction private constructor(val name: String) {
    companion object {
        val LOGIN = RecaptchaAction("login")
        val SIGNUP = RecaptchaAction("signup")

        fun custom(customAction: String) = RecaptchaAction(customAction)
    }
}
