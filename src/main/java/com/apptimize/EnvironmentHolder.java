/*
 * Static holder set by install; the field is volatile so an environment installed on one thread is
 * seen by the others.
 */
package com.apptimize;

/** Holds the app's environment once the SDK's services are initialized. */
final class EnvironmentHolder {
    private static volatile AppEnvironment environment;

    static void install(AppEnvironment appEnvironment) {
        environment = appEnvironment;
    }
}
