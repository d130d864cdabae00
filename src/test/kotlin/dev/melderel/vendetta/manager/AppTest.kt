/*
 * Shared base for the Robolectric tests: the runner changes which classes the sandbox loads, and
 * one outer rule prepares storage before each test and stops Koin after it.
 */
package dev.melderel.vendetta.manager

import android.app.AppOpsManager
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.shadows.ShadowEnvironment

/**
 * Robolectric leaves package kotlin to the JVM's class loader, but kotlin.ResultKt holds the app's composables:
 * this runner loads the package in the sandbox, beside the Compose classes it calls.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    /**
     * Starts from the default configuration for the method, so only the kotlin. prefix leaves
     * packagesToNotAcquire and every other setting stays.
     */
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .apply { packagesToNotAcquire.remove("kotlin.") }.build()
}

/**
 * Robolectric starts ManagerApplication, and with it Koin, for every test: each test stops Koin again.
 * Before any activity starts (compose rules come with order 1) the device has external storage, and all-files
 * access depends on the MANAGE_EXTERNAL_STORAGE permission, which no test has granted yet.
 */
@RunWith(AppTestRunner::class)
abstract class AppTest {
    /**
     * Order 0 makes this the outer rule: before runs ahead of the activity launch, and after runs
     * only once the order-1 compose rule has finished.
     */
    @get:Rule(order = 0)
    val storage = object : ExternalResource() {
        override fun before() {
            ShadowEnvironment.addExternalDir("external")
            val app = ApplicationProvider.getApplicationContext<Application>()
            app.getSystemService(AppOpsManager::class.java)!!.setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_DEFAULT
            )
        }

        override fun after() {
            // Koin rejects startKoin while a context is still running, so without this the next
            // test's application would fail to start.
            stopKoin()
        }
    }
}
