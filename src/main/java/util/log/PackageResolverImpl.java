/*
 * Resolves a Package from the name TraceCore.getPackageName derives, ignoring the class loader
 * argument.
 */
package util.log;

public class PackageResolverImpl implements trace.PackageResolver{
    @Override
    public Package getPackage(ClassLoader classLoader, String packageName) {

        return Package.getPackage(trace.TraceCore.getPackageName(packageName));
    }
}
