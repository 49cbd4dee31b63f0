/*
 * Checks that, in the PRODUCTION environment, both the OTP query and device registration end in
 * CommandException. It also checks that the failed registration stores nothing, so
 * isDeviceRegistered stays false for S1. The registry is set up in a temporary folder with its
 * environment, platform and initialize call before either request.
 */
package com.soldevia.rdm.security.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.soldevia.rdm.security.models.DeviceRegistrationRequestParams;
import com.soldevia.rdm.security.models.OtpRequiredRequestParams;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rdm.client.lib.core.exception.CommandException;

@RunWith(RobolectricTestRunner.class)
public class DeviceRegistryImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void hiddenAddressesEndInCommandExceptionAndStoreNothing() throws Exception {
        DeviceRegistryImpl registry = new DeviceRegistryImpl(folder.getRoot().getPath());
        registry.setEnvironment(Environment.PRODUCTION);
        registry.setPlatform("android");
        registry.initialize("S1", "host-1", "SCRIPT", "1.0.2", "EXAMPLECO.AND.001");
        OtpRequiredRequestParams otpParams = new OtpRequiredRequestParams();
        otpParams.setSerialNo("S1");
        DeviceRegistrationRequestParams params = new DeviceRegistrationRequestParams();
        params.setSerialNo("S1");
        params.setOtp("123456");

        assertThrows(CommandException.class, () -> registry.isOtpRequired(otpParams));
        assertThrows(CommandException.class, () -> registry.registerDevice(params));
        // The folder is new for this test, so true could only come from data written by the failed
        // registerDevice.
        assertFalse(registry.isDeviceRegistered("S1"));
    }
}
