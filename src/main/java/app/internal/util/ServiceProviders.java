/*
 * Creates a provider instance through its public no-argument constructor after checking that it
 * subclasses the service type. Every failure, including a failed subclass check, becomes a
 * ServiceConfigurationError that keeps the cause.
 */
package app.internal.util;

import java.util.ServiceConfigurationError;

public final class ServiceProviders {

    public static <T> T instantiate(Class<?> provider, Class<T> serviceClass) {
        try {
            return provider.asSubclass(serviceClass)
                    .getConstructor()
                    .newInstance();
        } catch (Exception e) {
            throw new ServiceConfigurationError(
                    "Provider " + provider.getName() + " could not be instantiated.", e);
        }
    }

}
