/*
 * Every screen that extends this class stores the application in app and, while BleCTools is not
 * connected, asks it to connect to deviceSession.btMac once loadLoginState and then
 * loadDeviceBinding for loginId both return true.
 */
package com.jaltato.zhlexing.activitys

import android.app.Activity
import android.os.Bundle
import com.jaltato.zhlexing.PhoneApplication

/**
 * The base of the app's screens: it holds the application and links BleCTools to the bound
 * device of the signed-in user, when there is one and the link is not up yet.
 */
open class BaseActivity : Activity() {
    var app: PhoneApplication? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val application = application as PhoneApplication
        app = application
        if (!application.bleTools.isConnected && application.loadLoginState()
            && application.loadDeviceBinding(application.loginId)
        ) {
            application.bleTools.connect(application.deviceSession.btMac)
        }
    }
}
