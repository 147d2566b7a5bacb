/*
 * Finds a class by name, trying the thread's context class loader, then the system class loader,
 * then Class.forName. Each lookup failure is swallowed and the next source tried, and the result
 * is null if none finds the class.
 */
package util.log;

public class ClassResolverImpl {
    public Class<?> findClass(String className) {

        try {
            final ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
            // A thread may have no context loader; then the search falls through to the system
            // loader.
            if (contextLoader != null) {
                return contextLoader.loadClass(className);
            }
        } catch (ClassNotFoundException e) {
            // Ignore
        } catch (SecurityException e) {
            // Ignore
        }

        try {
            // Errors while obtaining or using the system loader, such as IllegalStateException or
            // Error, are caught as well, so the search continues.
            final ClassLoader systemLoader = ClassLoader.getSystemClassLoader();
            if (systemLoader != null) {
                return systemLoader.loadClass(className);
            }
        } catch (ClassNotFoundException ignored) {
            // Ignore
        } catch (SecurityException ignored) {
            // Ignore
        } catch (IllegalStateException e) {
            // Ignore
        } catch (Error ignored) {
            // Ignore
        }

        try {
            // Class.forName uses the defining loader of this class and initializes the class it
            // finds. A LinkageError, including a failed static initializer, counts as not found.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Ignore
        } catch (LinkageError e) {
            // Ignore
        }

        // not found
        return null;
    }
}
