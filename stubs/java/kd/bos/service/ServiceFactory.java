// Stand-in for the host platform: gives the stand-in implementation of a service type.
package kd.bos.service;

public class ServiceFactory {

    private ServiceFactory() {
    }

    public static Object getService(Class<?> serviceType) {
        try {
            return serviceType.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no service " + serviceType.getName(), e);
        }
    }
}
