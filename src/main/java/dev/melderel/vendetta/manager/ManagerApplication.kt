/*
 * Starts Koin when the process starts and registers one shared PreferenceManager built on the
 * application context, which ThemeTest later fetches through GlobalContext.
 */
package dev.melderel.vendetta.manager

import android.app.Application
import dev.melderel.vendetta.manager.domain.manager.PreferenceManager
import org.koin.core.context.startKoin
import org.koin.dsl.module

class ManagerApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        startKoin {
            modules(module { single { PreferenceManager(this@ManagerApplication) } })
        }
    }
}
