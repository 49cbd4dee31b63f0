/*
 * Checks that RdmConfiguration.getInstance gives each Environment its own tenant key id, telemetry
 * interval and tenant code, next to settings that are the same for every environment, and that a
 * null environment gets the production values.
 */
package com.soldevia.rdm.security.impl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RdmConfigurationTest {

    /**
     * Fetches the configuration for the environment and compares seven keys: the three that vary
     * come in as arguments, and the four fixed ones are expected to be the same for every
     * environment.
     */
    private static void assertPlainValues(Environment environment, String keyId, String interval,
            String tenantCode) {
        RdmConfiguration configuration = RdmConfiguration.getInstance(environment);
        assertEquals(keyId, configuration.getProperty("tenant.public.key.id"));
        assertEquals(interval, configuration.getProperty("telemetry.request.time.interval"));
        assertEquals(tenantCode, configuration.getProperty("tenant.code"));
        assertEquals("true", configuration.getProperty("mtom.authentication.required"));
        assertEquals("", configuration.getProperty("device.public.key"));
        assertEquals("false", configuration.getProperty("enable.debug.logs"));
        assertEquals("1.32", configuration.getProperty("sdk.version"));
    }

    @Test
    public void eachEnvironmentGivesItsOwnValues() {
        // PRODUCTION between the others shows no environment keeps another's values.
        assertPlainValues(Environment.QA, "YOUR_TENANT_PUBLIC_KEY_ID", "1200000", "YOUR_TENANT_CODE");
        assertPlainValues(Environment.PRODUCTION, "YOUR_PROD_TENANT_PUBLIC_KEY_ID", "10800000",
                "YOUR_PROD_TENANT_CODE");
        assertPlainValues(Environment.STAGING, "YOUR_TENANT_PUBLIC_KEY_ID", "1200000", "YOUR_TENANT_CODE");
        assertPlainValues(Environment.PRE_PROD, "YOUR_TENANT_PUBLIC_KEY_ID", "1200000", "YOUR_TENANT_CODE");
        assertPlainValues(null, "YOUR_PROD_TENANT_PUBLIC_KEY_ID", "10800000", "YOUR_PROD_TENANT_CODE");
    }
}
