/*
 * Sets up Dagger injection for the app. The application builds the singleton component. Its module
 * binds the view model factory, a class-keyed map of view models, Android injectors for the
 * transit card fragment and four activities, and single instances of the agency server and its
 * services. Screens that need a view model get it through ViewModelFactory, which looks up the
 * requested class in that map.
 */
package com.cynenix.rider

import agency.AgencyServer
import agency.PaymentService
import agency.SignInService
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.cynenix.rider.tickethub.RetrieveTicketsActivity
import com.cynenix.rider.ticketing.selection.TicketSelectionActivity
import com.cynenix.rider.transitcard.AddTransitValueActivity
import com.cynenix.rider.transitcard.AutoRenewActivity
import com.cynenix.rider.transitcard.fragment.TransitCardFragment
import com.cynenix.rider.transitcard.fragment.TransitCardViewModel
import dagger.Binds
import dagger.BindsInstance
import dagger.Component
import dagger.Module
import dagger.Provides
import dagger.android.AndroidInjector
import dagger.android.ContributesAndroidInjector
import dagger.android.DaggerApplication
import dagger.android.support.AndroidSupportInjectionModule
import dagger.multibindings.ClassKey
import dagger.multibindings.IntoMap
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import timber.log.Timber

/**
 * Builds the app's component, which injects the screens, and plants Timber.
 */
class RiderApplication : DaggerApplication() {

    /**
     * Assigned in applicationInjector, which DaggerApplication calls from its onCreate; reading it
     * before then throws UninitializedPropertyAccessException.
     */
    lateinit var component: AppComponent

    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
    }

    override fun applicationInjector(): AndroidInjector<RiderApplication> =
        DaggerAppComponent.factory().create(this).also { component = it }
}

@Singleton
@Component(modules = [AndroidSupportInjectionModule::class, AppModule::class])
interface AppComponent : AndroidInjector<RiderApplication> {
    /**
     * Exposes the singletons directly, so code that is not injected can reach the same instances
     * the screens get.
     */
    val server: AgencyServer
    val paymentService: PaymentService
    val signInService: SignInService

    @Component.Factory
    interface Factory {
        /**
         * The context given here becomes the Context binding received by injected classes that
         * take one, such as the managers and providers.
         */
        fun create(@BindsInstance context: Context): AppComponent
    }
}

@Module
abstract class AppModule {
    @Binds
    abstract fun viewModelFactory(factory: ViewModelFactory): ViewModelProvider.Factory

    /**
     * Keyed by class so that ViewModelFactory can find TransitCardViewModel when a fragment asks
     * the provider for that class.
     */
    @Binds
    @IntoMap
    @ClassKey(TransitCardViewModel::class)
    abstract fun transitCardViewModel(viewModel: TransitCardViewModel): ViewModel

    @ContributesAndroidInjector
    abstract fun transitCardFragment(): TransitCardFragment

    @ContributesAndroidInjector
    abstract fun addTransitValueActivity(): AddTransitValueActivity

    @ContributesAndroidInjector
    abstract fun autoRenewActivity(): AutoRenewActivity

    @ContributesAndroidInjector
    abstract fun retrieveTicketsActivity(): RetrieveTicketsActivity

    @ContributesAndroidInjector
    abstract fun ticketSelectionActivity(): TicketSelectionActivity

    companion object {
        @Provides
        @Singleton
        fun agencyServer() = AgencyServer()

        @Provides
        @Singleton
        fun signInService(server: AgencyServer) = SignInService(server)

        @Provides
        @Singleton
        fun paymentService() = PaymentService()
    }
}

/**
 * Each create call builds a new instance through the matching provider; a class missing from the
 * map makes getValue throw NoSuchElementException.
 */
class ViewModelFactory @Inject constructor(
    private val creators: Map<Class<*>, @JvmSuppressWildcards Provider<ViewModel>>
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = creators.getValue(modelClass).get() as T
}
