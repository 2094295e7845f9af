package com.jalvalor.dazi_app

import android.app.Application
import android.content.Context

/** The application: keeps the context that the core objects (UserStore, sounds, headers) read. */
class JalvalorApp : Application() {
    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
    }

    companion object {
        lateinit var appContext: Context
            private set
    }
}
