/*
 * Acts as a Provider that builds PerfManager instances from seven dependency providers. The
 * constructor and create only store those providers, and nothing is resolved until get is called.
 * get calls each provider once, in constructor argument order, and passes the results to
 * newInstance. newInstance in turn calls new PerfManager, so every get returns a separate
 * instance. Code that already holds resolved dependencies can call newInstance directly and skip
 * the providers.
 */
package app.perf;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;

import inject.ComponentProvider;
import logging.EventLogger;
import provider.Provider;
import transport.TransportFactory;

public final class PerfManagerFactory implements Provider {
    private final Provider<com.google.firebase.d_2> firebaseApp;
    private final Provider<ComponentProvider<com.google.firebase.remoteconfig.c_2>> remoteConfigProvider;
    private final Provider<TransportFactory> transportFactoryProvider;
    private final Provider<ComponentProvider<EventLogger>> logEventProvider;
    private final Provider<RemoteConfigManager> remoteConfigManagerProvider;
    private final Provider<com.google.firebase.perf.config.a_2> perfConfigProvider;
    private final Provider<SessionManager> sessionManagerProvider;

    public PerfManagerFactory(Provider<com.google.firebase.d_2> firebaseApp, Provider<ComponentProvider<com.google.firebase.remoteconfig.c_2>> remoteConfigProvider, Provider<TransportFactory> transportFactoryProvider, Provider<ComponentProvider<EventLogger>> logEventProvider, Provider<RemoteConfigManager> remoteConfigManagerProvider, Provider<com.google.firebase.perf.config.a_2> perfConfigProvider, Provider<SessionManager> sessionManagerProvider) {
        this.firebaseApp = firebaseApp;
        this.remoteConfigProvider = remoteConfigProvider;
        this.transportFactoryProvider = transportFactoryProvider;
        this.logEventProvider = logEventProvider;
        this.remoteConfigManagerProvider = remoteConfigManagerProvider;
        this.perfConfigProvider = perfConfigProvider;
        this.sessionManagerProvider = sessionManagerProvider;
    }

    /**
     * Static factory with exactly the same parameters as the constructor, so generated wiring code
     * can build the factory without calling new.
     */
    public static PerfManagerFactory create(Provider<com.google.firebase.d_2> firebaseApp, Provider<ComponentProvider<com.google.firebase.remoteconfig.c_2>> remoteConfigProvider, Provider<TransportFactory> transportFactoryProvider, Provider<ComponentProvider<EventLogger>> logEventProvider, Provider<RemoteConfigManager> remoteConfigManagerProvider, Provider<com.google.firebase.perf.config.a_2> perfConfigProvider, Provider<SessionManager> sessionManagerProvider) {
        return new PerfManagerFactory(firebaseApp, remoteConfigProvider, transportFactoryProvider, logEventProvider, remoteConfigManagerProvider, perfConfigProvider, sessionManagerProvider);
    }

    /**
     * Builds a PerfManager from values that are already resolved. Each call creates a new object,
     * with no caching.
     */
    public static PerfManager newInstance(com.google.firebase.d_2 firebaseApp, ComponentProvider<com.google.firebase.remoteconfig.c_2> remoteConfigProvider, TransportFactory transportFactoryProvider, ComponentProvider<EventLogger> logEventProvider, RemoteConfigManager remoteConfigManager, com.google.firebase.perf.config.a_2 perfConfig, SessionManager sessionManager) {
        return new PerfManager(firebaseApp, remoteConfigProvider, transportFactoryProvider, logEventProvider, remoteConfigManager, perfConfig, sessionManager);
    }

    @Override
    public PerfManager get() {
        // Each provider's get is called on every invocation, so any caching of dependencies is up
        // to those providers.
        return newInstance(this.firebaseApp.get(), this.remoteConfigProvider.get(), this.transportFactoryProvider.get(), this.logEventProvider.get(), this.remoteConfigManagerProvider.get(), this.perfConfigProvider.get(), this.sessionManagerProvider.get());
    }
}
