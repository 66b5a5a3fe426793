package co.alvovio.ankasecure.keymanagement.exception;

/**
 * A tenant-scoped operation group was used on a session bound to no tenant (a token issued for
 * the root tenant). Raised locally; no call is made.
 */
public class TenantBindingRequiredException extends KeyManagementSdkException {

    /** @param resourceFamily the operation group asked for, e.g. "Key" */
    public TenantBindingRequiredException(String resourceFamily) {
        super(resourceFamily + " operations need a session bound to a tenant; this session was issued for the "
                + "root tenant and is bound to none", null);
    }
}
