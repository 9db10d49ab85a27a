/*
 * Stand-in for the platform's ServiceFactory: the platform services by interface (the org service).
 */
package kd.bos.service;

import java.util.Map;

import host.OrgService;
import kd.bos.org.api.IOrgService;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = Map.of(IOrgService.class, new OrgService());

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }
}
