/*
 * Wraps the reCAPTCHA Android client for a Unity game and reports every outcome back through Unity
 * messages to the NativeMessageReceiver object. initializeRecaptchaClient must succeed first: it
 * stores the client that the three execute methods share. Each public method hops to the UI
 * thread, then launches a coroutine on the main dispatcher, so calls return at once and results
 * arrive later as Unity callbacks.
 */
package com.solrivex.cryptoplatformbridge

import android.app.Activity
import android.app.Application
import android.util.Log
import com.google.android.recaptcha.Recaptcha
import com.google.android.recaptcha.RecaptchaAction
import com.google.android.recaptcha.RecaptchaClient
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object UnityRecaptchaPlugin {
    private const val TAG = "UnityRecaptchaPlugin"
    /**
     * Null until initialization succeeds; each execute method checks it before launching.
     */
    private var recaptchaClient: RecaptchaClient? = null
    private val job = Job()
    /**
     * All coroutines share this one Job and run on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    fun initializeRecaptchaClient(application: Application, currentActivity: Activity, recaptchaKey: String) {
        currentActivity.runOnUiThread {
            scope.launch {
                // getClient suspends and returns a Result; a later successful call replaces the
                // stored client. A null exception message reaches Unity as the text "null", since
                // toString on a null String? gives that.
                Recaptcha.getClient(application, recaptchaKey)
                    .onSuccess { client ->
                        recaptchaClient = client
                        UnityPlayer.UnitySendMessage("NativeMessageReceiver", "OnInitializeRecaptchaComplete", "success")
                    }
                    .onFailure { exception ->
                        UnityPlayer.UnitySendMessage("NativeMessageReceiver", "OnInitializeRecaptchaFailed", exception.message.toString())
                    }
            }
        }
    }

    fun executeLoginAction(currentActivity: Activity) {
        currentActivity.runOnUiThread {
            // Without a client the call does nothing, and Unity gets neither a success nor a
            // failure message.
            if (recaptchaClient != null) {
                scope.launch {
                    recaptchaClient!!
                        .execute(RecaptchaAction.LOGIN)
                        .onSuccess { token -> onActionSuccess(token)  }
                        .onFailure { exception -> onActionFailed(exception.message.toString()) }
                }
            }
        }
    }

    fun executeSignUpAction(currentActivity: Activity) {
        Log.d(TAG, "KIRA - executeSignUpAction()")

        currentActivity.runOnUiThread {
            Log.d(TAG, "KIRA - executeSignUpAction() recaptchaClient $recaptchaClient")
            if (recaptchaClient != null) {
                Log.d(TAG, "KIRA - executeSignUpAction() launch scope")

                scope.launch {
                    Log.d(TAG, "KIRA - executeSignUpAction() execute")
                    recaptchaClient!!
                        .execute(RecaptchaAction.SIGNUP)
                        .onSuccess { token -> onActionSuccess(token)}
                        .onFailure { exception -> onActionFailed(exception.message.toString()) }
                }
            }
        }
    }

    fun executeCustomAction(currentActivity: Activity, customAction: String) {
        currentActivity.runOnUiThread {
            if (recaptchaClient != null) {
                scope.launch {
                    recaptchaClient!!
                        .execute(RecaptchaAction.custom(customAction))
                        .onSuccess { token -> onActionSuccess(token)}
                        .onFailure { exception -> onActionFailed(exception.message.toString())  }
                }
            }
        }
    }

    /**
     * All three actions report to the same two Unity methods, so the receiver cannot tell which
     * action a token belongs to.
     */
    private fun onActionSuccess(token: String) {
        Log.d(TAG, "KIRA - onActionSuccess()")

        UnityPlayer.UnitySendMessage("NativeMessageReceiver", "OnRecaptchaActionSuccess", token)
    }

    private fun onActionFailed(errorMessage: String) {
        Log.d(TAG, "KIRA - onActionFailed() $errorMessage")

        UnityPlayer.UnitySendMessage("NativeMessageReceiver", "OnRecaptchaActionFailed", errorMessage)
    }
}
