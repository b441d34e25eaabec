package org.zj2.lite.service.auth;

/**
 * The current thread's Authentication, set and cleared by the application's own request handling.
 */
public class AuthContext {

    private static final ThreadLocal<Authentication> CURRENT = new ThreadLocal<>();

    public static void set(Authentication authentication) {
        CURRENT.set(authentication);
    }

    public static void clear() {
        CURRENT.remove();
    }

    // never null: an empty Authentication where none is set
    public static Authentication current() {
        Authentication authentication = CURRENT.get();
        return authentication == null ? new Authentication() : authentication;
    }

    public static String currentUserId() {
        return current().getUserId();
    }

    public static String currentUsername() {
        return current().getUserName();
    }

    public static String currentOrganization() {
        return current().getOrganization();
    }
}
