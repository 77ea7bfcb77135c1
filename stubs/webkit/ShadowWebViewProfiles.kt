// Stand-in for the device WebView side of androidx.webkit's profiles and service-worker controller,
// which Robolectric does not have. Registered for every test in robolectric.properties. The store
// keeps profiles by name, each with its own cookie manager (Robolectric's RoboCookieManager), web
// storage and (empty) geolocation permissions; WebViewCompat.setProfile records the profile of a WebView,
// creating it as the WebView does; the service-worker controller records the client that is set,
// so a test can hand it requests as the WebView would.
package com.velrirex.stubs.webkit

import android.os.CancellationSignal
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.RoboCookieManager
import android.webkit.ServiceWorkerController
import android.webkit.WebStorage
import android.webkit.WebView
import androidx.webkit.OutcomeReceiverCompat
import androidx.webkit.PrefetchException
import androidx.webkit.Profile
import androidx.webkit.ProfileStore
import androidx.webkit.ServiceWorkerClientCompat
import androidx.webkit.ServiceWorkerControllerCompat
import androidx.webkit.ServiceWorkerWebSettingsCompat
import androidx.webkit.SpeculativeLoadingConfig
import androidx.webkit.SpeculativeLoadingParameters
import androidx.webkit.WebViewCompat
import androidx.webkit.internal.ApiFeature
import androidx.webkit.internal.ProfileStoreImpl
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/** The library's own support checks (ProfileStore.getInstance, ...) ask the same features. */
@Implements(ApiFeature::class)
class ShadowApiFeature {
    @RealObject
    private lateinit var feature: ApiFeature

    @Implementation
    fun isSupportedByWebView(): Boolean = ShadowWebViewFeature.isFeatureSupported(feature.publicFeatureName)
}

/** A profile's web storage: the data each origin stored, wiped by deleteAllData. */
class StubWebStorage : WebStorage() {
    val data: MutableMap<String, String> = Collections.synchronizedMap(HashMap())

    override fun deleteAllData() = data.clear()
}

class StubProfile(private val name: String) : Profile {
    private val cookies = RoboCookieManager()
    private val storage = StubWebStorage()
    // No origin is ever granted here, so the framework's empty permissions do.
    private val geolocation = GeolocationPermissions()

    override fun getName(): String = name
    override fun getCookieManager(): CookieManager = cookies
    override fun getWebStorage(): WebStorage = storage
    override fun getGeolocationPermissions(): GeolocationPermissions = geolocation
    override fun getServiceWorkerController(): ServiceWorkerController = throw UnsupportedOperationException()
    override fun prefetchUrlAsync(url: String, signal: CancellationSignal?, executor: Executor, callback: OutcomeReceiverCompat<Void, PrefetchException>) =
        throw UnsupportedOperationException()
    override fun prefetchUrlAsync(url: String, signal: CancellationSignal?, executor: Executor, parameters: SpeculativeLoadingParameters, callback: OutcomeReceiverCompat<Void, PrefetchException>) =
        throw UnsupportedOperationException()
    override fun clearPrefetchAsync(url: String, executor: Executor, callback: OutcomeReceiverCompat<Void, PrefetchException>) =
        throw UnsupportedOperationException()
    override fun setSpeculativeLoadingConfig(config: SpeculativeLoadingConfig) = throw UnsupportedOperationException()
}

@Implements(ProfileStoreImpl::class)
class ShadowProfileStoreImpl {
    companion object {
        private val profiles = Collections.synchronizedMap(LinkedHashMap<String, Profile>())

        private val store = object : ProfileStore {
            override fun getOrCreateProfile(name: String): Profile = profiles.getOrPut(name) { StubProfile(name) }
            override fun getProfile(name: String): Profile? = profiles[name]
            override fun getAllProfileNames(): List<String> = listOf(Profile.DEFAULT_PROFILE_NAME) + profiles.keys.toList()
            override fun deleteProfile(name: String): Boolean {
                check(name != Profile.DEFAULT_PROFILE_NAME) { "the default profile can't be deleted" }
                return profiles.remove(name) != null
            }
        }

        @JvmStatic
        @Implementation
        fun getInstance(): ProfileStore = store
    }
}

@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    companion object {
        /** The profile name set on each WebView that has one. */
        val profiles: MutableMap<WebView, String> = Collections.synchronizedMap(WeakHashMap())

        /** MULTI_PROFILE is supported only where the WebView renders in its own process. */
        @JvmStatic
        @Implementation
        fun isMultiProcessEnabled(): Boolean = true

        @JvmStatic
        @Implementation
        fun setProfile(webView: WebView, profileName: String) {
            ShadowProfileStoreImpl.getInstance().getOrCreateProfile(profileName)
            profiles[webView] = profileName
        }
    }
}

@Implements(ServiceWorkerControllerCompat::class)
class ShadowServiceWorkerControllerCompat {
    companion object {
        /** The client that the app set, or null. */
        @Volatile
        var client: ServiceWorkerClientCompat? = null

        private val controller = object : ServiceWorkerControllerCompat() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettingsCompat = throw UnsupportedOperationException()
            override fun setServiceWorkerClient(client: ServiceWorkerClientCompat?) {
                Companion.client = client
            }
        }

        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerControllerCompat = controller
    }
}
