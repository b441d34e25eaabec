package org.zj2.lite.service.auth;

/**
 * Supplied by the application as a bean when its tenant column is not org_code.
 */
public interface DataTenantHandler {

    String getTenantColumn();
}
