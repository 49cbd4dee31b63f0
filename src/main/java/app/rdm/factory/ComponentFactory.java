/*
 * Picks runtime-specific implementations of the command executor, device, key, host, safety,
 * registration, telemetry, transport and service-handler interfaces, choosing between an Android
 * and a plain Java variant by testing whether RdmUtils.getRuntimeType() equals "ANDROID". Command
 * executors are found by looking a command name up in one of two static name-to-class-name tables
 * and creating the class reflectively on every call. The service getters instead create their
 * object once and keep it in a static field, so later calls return that same instance whatever
 * runtime type is reported then. On Android the service classes are loaded by name; on the Java
 * runtime they are constructed directly from the impl package. Checked reflection failures reach
 * callers wrapped in CommandException.
 */
package app.rdm.factory;

import app.rdm.factory.impl.JavaDeviceService;
import app.rdm.factory.impl.JavaHostService;
import app.rdm.factory.impl.JavaKeyService;
import app.rdm.factory.impl.JavaRegistrationService;
import app.rdm.factory.impl.JavaTelemetryGateway;
import app.rdm.factory.impl.JavaSafetyService;
import app.rdm.factory.impl.JavaServiceHandler;
import app.rdm.factory.impl.JavaTransport;
import rdm.client.lib.core.device.command.CommandExecutor;
import app.rdm.factory.command.SafetyCommand;
import app.rdm.factory.command.DeviceCommand;
import app.rdm.factory.command.HostCommand;
import app.rdm.factory.command.RegistrationCommand;
import app.rdm.factory.command.KeyCommand;

import rdm.client.lib.core.exception.CommandException;
import app.rdm.service.ServiceHandler;
import app.rdm.service.TelemetryGateway;
import app.rdm.service.TransportService;

import com.soldevia.rdm.security.impl.RdmUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static state and static methods; nothing here depends on creating an instance of the
 * factory.
 */
public class ComponentFactory {

    /**
     * Maps each command name to the fully qualified executor class used outside Android; it is
     * filled once in the static initializer and only read afterwards.
     */
    private static final Map<String, String> javaExecutorMap = new HashMap();
    /**
     * Holds the same sixteen command keys as javaExecutorMap, each pointing to the class of the
     * same simple name under the android package tree instead of the core one. A command added to
     * only one map resolves on that runtime alone and yields null on the other.
     */
    private static final Map<String, String> androidExecutorMap = new HashMap();
    /**
     * Each cached service starts null and is set by its getter on the first successful creation;
     * after that the getter returns it without asking for the runtime type again.
     */
    private static DeviceCommand deviceService;
    private static KeyCommand keyService;
    private static HostCommand hostService;
    private static SafetyCommand safetyService;
    private static RegistrationCommand registrationService;
    private static TelemetryGateway telemetryGateway;
    private static TransportService transport;
    private static ServiceHandler serviceHandler;

    static {
        // command dispatcher for java runtime
        javaExecutorMap.put("_RDM_RotateKey",
                "com.soldevia.rdm.security.core.telemetry.device.RotateKeyCommandExecutor");
        // Keys are matched exactly and case-sensitively, so "_RDM_Reregister" must arrive with
        // that casing even though its executor class is spelled ReRegisterCommandExecutor.
        javaExecutorMap.put("_RDM_DestroyDeviceKey",
                "com.soldevia.rdm.security.core.telemetry.device.DestroyDeviceKeyCommandExecutor");
        javaExecutorMap.put("_RDM_Reregister",
                "com.soldevia.rdm.security.core.telemetry.device.ReRegisterCommandExecutor");
        javaExecutorMap.put("_RDM_UpdateDeviceSettings",
                "com.soldevia.rdm.security.core.telemetry.device.UpdateDeviceSettingsCommandExecutor");
        javaExecutorMap.put("_RDM_RotateKeyWithSafetyNetCheck",
                "com.soldevia.rdm.security.core.telemetry.device.RotateKeyWithSafetyNetCheckCommandExecutor");

        javaExecutorMap.put("_RDM_InformSuspension",
                "com.soldevia.rdm.security.core.telemetry.device.InformSuspensionCommandExecutor");
        javaExecutorMap.put("_RDM_InformDeviceRemoval",
                "com.soldevia.rdm.security.core.telemetry.device.InformDeviceRemovalCommandExecutor");
        javaExecutorMap.put("_RDM_WhitelistCallerApps",
                "com.soldevia.rdm.security.core.telemetry.device.WhitelistCallerAppsCommandExecutor");
        javaExecutorMap.put("_RDM_UpdateCustomerInfo",
                "com.soldevia.rdm.security.core.telemetry.device.UpdateCustomerInfoCommandExecutor");
        javaExecutorMap.put("_RDM_SyncDateTime",
                "com.soldevia.rdm.security.core.telemetry.host.DateSyncCommandExecutor");
        javaExecutorMap.put("_RDM_DisplayToUser",
                "com.soldevia.rdm.security.core.telemetry.host.DisplayToUserCommandExecutor");
        javaExecutorMap.put("_RDM_DallaVanUpgrade",
                "com.soldevia.rdm.security.core.telemetry.host.ServiceUpgradeCommandExecutor");
        javaExecutorMap.put("_RDM_DallaVanDestroy",
                "com.soldevia.rdm.security.core.telemetry.host.ServiceDestroyCommandExecutor");
        javaExecutorMap.put("_RDM_PerformSafetyNetCheck",
                "com.soldevia.rdm.security.core.telemetry.host.SafetyNetCheckCommandExecutor");
        javaExecutorMap.put("_RDM_InformHostRemoval",
                "com.soldevia.rdm.security.core.telemetry.host.InformHostRemovalCommandExecutor");
        javaExecutorMap.put("_RDM_RotateSSLCert",
                "com.soldevia.rdm.security.core.telemetry.host.RotateSSLCertCommandExecutor");

        //command dispatcher for android runtime
        androidExecutorMap.put("_RDM_RotateKey",
                "com.soldevia.rdm.security.android.telemetry.device.RotateKeyCommandExecutor");
        androidExecutorMap.put("_RDM_DestroyDeviceKey",
                "com.soldevia.rdm.security.android.telemetry.device.DestroyDeviceKeyCommandExecutor");
        androidExecutorMap.put("_RDM_Reregister",
                "com.soldevia.rdm.security.android.telemetry.device.ReRegisterCommandExecutor");
        androidExecutorMap.put("_RDM_UpdateDeviceSettings",
                "com.soldevia.rdm.security.android.telemetry.device.UpdateDeviceSettingsCommandExecutor");
        androidExecutorMap.put("_RDM_RotateKeyWithSafetyNetCheck",
                "com.soldevia.rdm.security.android.telemetry.device.RotateKeyWithSafetyNetCheckCommandExecutor");

        androidExecutorMap.put("_RDM_InformSuspension",
                "com.soldevia.rdm.security.android.telemetry.device.InformSuspensionCommandExecutor");
        androidExecutorMap.put("_RDM_InformDeviceRemoval",
                "com.soldevia.rdm.security.android.telemetry.device.InformDeviceRemovalCommandExecutor");
        androidExecutorMap.put("_RDM_WhitelistCallerApps",
                "com.soldevia.rdm.security.android.telemetry.device.WhitelistCallerAppsCommandExecutor");
        androidExecutorMap.put("_RDM_UpdateCustomerInfo",
                "com.soldevia.rdm.security.android.telemetry.device.UpdateCustomerInfoCommandExecutor");

        androidExecutorMap.put("_RDM_SyncDateTime",
                "com.soldevia.rdm.security.android.telemetry.host.DateSyncCommandExecutor");
        androidExecutorMap.put("_RDM_DisplayToUser",
                "com.soldevia.rdm.security.android.telemetry.host.DisplayToUserCommandExecutor");
        androidExecutorMap.put("_RDM_DallaVanUpgrade",
                "com.soldevia.rdm.security.android.telemetry.host.ServiceUpgradeCommandExecutor");
        androidExecutorMap.put("_RDM_DallaVanDestroy",
                "com.soldevia.rdm.security.android.telemetry.host.ServiceDestroyCommandExecutor");
        androidExecutorMap.put("_RDM_PerformSafetyNetCheck",
                "com.soldevia.rdm.security.android.telemetry.host.SafetyNetCheckCommandExecutor");
        androidExecutorMap.put("_RDM_InformHostRemoval",
                "com.soldevia.rdm.security.android.telemetry.host.InformHostRemovalCommandExecutor");
        androidExecutorMap.put("_RDM_RotateSSLCert",
                "com.soldevia.rdm.security.android.telemetry.host.RotateSSLCertCommandExecutor");
    }


    /**
     * Resolves a command name to a new executor object; nothing is cached, so each call creates a
     * fresh instance through the class's public no-argument constructor. It returns null when the
     * lookup result counts as empty, so callers must treat null as an unknown command rather than
     * wait for an exception. For example, "_RDM_SyncDateTime" on the Java runtime resolves to
     * DateSyncCommandExecutor in the core host package.
     */
    public static CommandExecutor getExecutor(String command) throws CommandException {
        String executorClassName = null;
        // Any runtime type other than exactly "ANDROID" takes the Java branch, and the type is
        // queried again on every call rather than remembered.
        if (RdmUtils.getRuntimeType().equals("ANDROID")) {
            System.out.println("Detected - Android Runtime.");
            try {
                executorClassName = androidExecutorMap.get(command);
                // HashMap.get returns null for a command that has no entry; the RdmUtils length
                // check decides when the looked-up name counts as empty and then ends the lookup
                // with null instead of loading a class.
                if (RdmUtils.length(executorClassName) == 0) return null;
                // The cast is checked only at run time; a mapped class that does not implement
                // CommandExecutor fails with ClassCastException, which is not among the caught
                // exceptions and so reaches the caller unwrapped.
                return (CommandExecutor) Class.forName(executorClassName).newInstance();
            } catch (ClassNotFoundException e) {
                // Each checked reflection failure is wrapped with the original as its cause, so
                // callers only have to handle CommandException.
                throw new CommandException(e);
            } catch (InstantiationException e) {
                throw new CommandException(e);
            } catch (IllegalAccessException e) {
                throw new CommandException(e);
            }

        } else {
            System.out.println("Detected - Java Runtime.");
            try {
                executorClassName = javaExecutorMap.get(command);
                // Follows the same empty-name rule as the Android branch, so both runtimes answer
                // an unknown command with null.
                if(RdmUtils.length(executorClassName) == 0) return null;
                // Class.forName with one argument uses the class loader that loaded this factory,
                // so every executor class named in the map must be visible to that loader.
                return (CommandExecutor) Class.forName(executorClassName).newInstance();
            } catch (ClassNotFoundException e) {
                throw new CommandException(e);
            } catch (InstantiationException e) {
                throw new CommandException(e);
            } catch (IllegalAccessException e) {
                throw new CommandException(e);
            }
        }
    }

    /**
     * Lazily creates and caches the DeviceCommand implementation. If creation throws, the field
     * stays null and the next call tries again.
     */
    public static DeviceCommand getDeviceService() throws CommandException {
        if (deviceService != null) {
            return deviceService;
        }
        if (RdmUtils.getRuntimeType().equals("ANDROID")) {
            System.out.println("Detected - Android Runtime.");
            try {
                // The Android implementation is loaded by name, so the class must be present in
                // the Android build with an accessible no-argument constructor and must implement
                // DeviceCommand.
                deviceService = (DeviceCommand) Class.forName("b.a.b.a.a.d").newInstance();
            } catch (ClassNotFoundException e) {
                throw new CommandException(e);
            } catch (InstantiationException e) {
                throw new CommandException(e);
            } catch (IllegalAccessException e) {
                throw new CommandException(e);
            }

        } else {
            System.out.println("Detected - Java Runtime.");
            // Direct construction needs no reflection, so this branch never produces the wrapped
            // reflection errors and always leaves deviceService non-null unless the constructor
            // itself throws.
            deviceService = new JavaDeviceService();
        }
        return deviceService;

    }

    /**
     * Creates and caches the KeyCommand implementation the same way getDeviceService does; if
     * creation throws, keyService stays null and the next call tries again.
     */
    public static KeyCommand getKeyService() throws CommandException {
        if (keyService != null) {
            return keyService;
        }
        if (RdmUtils.getRuntimeType().equals("ANDROID")) {
            System.out.println("Detected - Android Runtime.");
            try {
                // The loaded class must implement KeyCommand and have an accessible no-argument
                // constructor; a wrong type fails at the cast with an unwrapped
                // ClassCastException.
                keyService = (KeyCommand) Class.forName("b.a.b.a.a.e").newInstance();
            } catch (ClassNotFoundException e) {
                throw new CommandException(e);
            } catch (InstantiationException e) {
                throw new CommandException(e);
            } catch (IllegalAccessException e) {
                throw new CommandException(e);
            }

        } else {
            System.out.println("Detected - Java Runtime.");
            keyService = new JavaKeyService();
        }
        return keyService;
    }

    /**
     * Same lazy caching as getDeviceService, for the HostCommand implementation.
     */
    public static HostCommand getHostService() throws CommandException {
        // Once cached, the host service is reused even if getRuntimeType would later report a
        // different runtime.
        if (hostService != null) {
            return hostService;
        }
        if (RdmUtils.getRuntimeType().equals("ANDROID")) {
            System.out.println("Detected - Android Runtime...");
            try {
                // A failure here leaves hostService null, so every later call repeats the class
                // load until one succeeds.
                hostService = (HostCommand) Class.forName("b.a.b.a.a.b").newInstance();
            } catch (ClassNotFoundException e) {
                throw new CommandException(e);
            } catch (InstantiationException e) {
                throw new CommandException(e);
            } catch (IllegalAccessException e) {
                throw new CommandException(e);
            }

        } else {
            System.out.println("Detected - Java Runtime.");
            hostService = new JavaHostService();
        }
        return hostService;

    }

    /**
     * Creates and caches the SafetyCommand implementation; as with the other getters, the runtime
     * check happens only while the field is still null.
     */
    public static SafetyCommand getSafetyService() throws CommandException {
        if (safetyService != null) {
            return safetyService;
        }
        if (RdmUtils.getRuntimeType().equals("ANDROID")) {
            System.out.println("Detected - Android Runtime.");
            try {
                // The Android class must implement SafetyCommand; a missing class, an abstract
                // class or an inaccessible constructor each become a CommandException and leave
                // safetyService null.
                safetyService = (SafetyCommand) Class.forName("b.a.b.a.a.a").newInstance();
            } catch (ClassNotFoundException e) {
                throw new CommandException(e);
            } catch (InstantiationException e) {
                throw new CommandException(e);
            } catch (IllegalAccessException e) {
                throw new CommandException(e);
            }

        } else {
            System.out.println("Detected - Java Runtime.");
            safetyService = new JavaSafetyService();
        }
        return safetyService;
    }

    /**
     * Creates and caches the RegistrationCommand implementation, choosing the class by runtime
     * type only on the first successful call.
     */
    public static RegistrationCommand getRegistrationService() throws CommandException {
        if (registrationService != null) {
            return registrationService;
        }
        if (RdmUtils.getRuntimeType().equals("ANDROID")) {
            System.out.println("Detected - Android Runtime.");
            try {
                // Assignment happens only after newInstance returns and the cast succeeds, so a
                // failed attempt never caches a partly created object.
                registrationService = (RegistrationCommand) Class.forName("b.a.b.a.a.f").newInstance();
            } catch (ClassNotFoundException e) {
                throw new CommandException(e);
            } catch (InstantiationException e) {
                throw new CommandException(e);
            } catch (IllegalAccessException e) {
                throw new CommandException(e);
            }

        } else {
            System.out.println("Detected - Java Runtime.");
            registrationService = new JavaRegistrationService();
        }
        return registrationService;
    }

    /**
     * Same lazy caching as getDeviceService. On the Java runtime the gateway is a
     * JavaTelemetryGateway.
     */
    public static TelemetryGateway getTelemetryGateway() throws CommandException {
        if (telemetryGateway != null) {
            return telemetryGateway;
        }
        // The gateway is looked up once; after the first success, getTelemetryGateway returns the
        // cached instance without printing the runtime message again.
        if (RdmUtils.getRuntimeType().equals("ANDROID")) {
            System.out.println("Detected - Android Runtime.");
            try {
                telemetryGateway = (TelemetryGateway) Class.forName("b.a.b.a.a.g").newInstance();
            } catch (ClassNotFoundException e) {
                throw new CommandException(e);
            } catch (InstantiationException e) {
                throw new CommandException(e);
            } catch (IllegalAccessException e) {
                throw new CommandException(e);
            }

        } else {
            System.out.println("Detected - Java Runtime.");
            telemetryGateway = new JavaTelemetryGateway();
        }
        return telemetryGateway;
    }

    /**
     * Creates and caches the TransportService implementation; on Android it is loaded by name and
     * on the Java runtime it is a JavaTransport.
     */
    public static TransportService getTransport() throws CommandException {
        if (transport != null) {
            return transport;
        }
        if (RdmUtils.getRuntimeType().equals("ANDROID")) {
            System.out.println("Detected - Android Runtime.");
            try {
                // The named class must implement TransportService and have an accessible
                // no-argument constructor, otherwise this call fails and transport stays null for
                // a retry.
                transport = (TransportService) Class.forName("b.a.b.a.a.c").newInstance();
            } catch (ClassNotFoundException e) {
                throw new CommandException(e);
            } catch (InstantiationException e) {
                throw new CommandException(e);
            } catch (IllegalAccessException e) {
                throw new CommandException(e);
            }

        } else {
            System.out.println("Detected - Java Runtime.");
            transport = new JavaTransport();
        }
        return transport;
    }

    /**
     * Same lazy caching as getDeviceService. On the Java runtime the handler is a
     * JavaServiceHandler.
     */
    public static ServiceHandler getServiceHandler() throws CommandException {
        if (serviceHandler != null) {
            return serviceHandler;
        }
        if (RdmUtils.getRuntimeType().equals("ANDROID")) {
            System.out.println("Detected - Android Runtime.");
            try {
                // A missing Android class makes every call throw a CommandException until the
                // class can be loaded, because no failed result is cached.
                serviceHandler = (ServiceHandler) Class.forName("b.a.b.a.a.i").newInstance();
            } catch (ClassNotFoundException e) {
                throw new CommandException(e);
            } catch (InstantiationException e) {
                throw new CommandException(e);
            } catch (IllegalAccessException e) {
                throw new CommandException(e);
            }

        } else {
            System.out.println("Detected - Java Runtime.");
            serviceHandler = new JavaServiceHandler();
        }
        // Returns the same instance to every later caller, so any state it holds is shared by all
        // code that uses this factory.
        return serviceHandler;
    }


}
