package b.a.b.a.a;

import app.rdm.factory.impl.JavaDeviceService;

import rdm.client.lib.core.app.context.AppContextHolder;

/**
 * DeviceCommand of the Android runtime; ComponentFactory loads it by this name. It reads the device
 * key as the Java one does, from the app's cache directory, where the app keeps its device data.
 */
public class d extends JavaDeviceService {

    @Override
    protected String getAppDirPath() {
        return AppContextHolder.getContext().getCacheDir().getPath();
    }
}
