/*
 * Stand-in for the DashClock app, which hosts extensions and is not here. It does DashClock's part
 * and no more: it stands in as DashClock's package to Robolectric's package manager, with the
 * signature that the extension API checks, binds an extension, initializes it over the
 * extension's binder as DashClock would, asks for an update, and keeps what the extension
 * publishes.
 */
package stubs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.google.android.apps.dashclock.api.internal.IExtensionHost;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public class DashClockHost extends IExtensionHost.Stub {

    static final String PACKAGE = "net.nurik.roman.dashclock";
    static final int UID = 10123;

    final BlockingQueue<ExtensionData> published = new LinkedBlockingQueue<>();

    /** Binds the extension, initializes it, asks for an update; what it publishes within 5 s, or null. */
    public static ExtensionData update(Context context, Class<? extends DashClockExtension> extension) throws Exception {
        PackageInfo dashClock = new PackageInfo();
        dashClock.packageName = PACKAGE;
        dashClock.applicationInfo = new ApplicationInfo();
        dashClock.applicationInfo.packageName = PACKAGE;
        dashClock.signatures = new Signature[]{ReflectionHelpers.getStaticField(DashClockExtension.class, "DASHCLOCK_SIGNATURE")};
        shadowOf(context.getPackageManager()).installPackage(dashClock);
        shadowOf(context.getPackageManager()).setPackagesForUid(UID, PACKAGE);
        ShadowBinder.setCallingUid(UID);

        Intent bind = new Intent(DashClockExtension.ACTION_EXTENSION).setClass(context, extension);
        IBinder binder = Robolectric.buildService(extension, bind).create().get().onBind(bind);
        IExtension remote = IExtension.Stub.asInterface(binder);
        DashClockHost host = new DashClockHost();
        remote.onInitialize(host, true);
        remote.onUpdate(DashClockExtension.UPDATE_REASON_INITIAL);
        return host.published.poll(5, TimeUnit.SECONDS);
    }

    @Override
    public void publishUpdate(ExtensionData data) {
        if (data != null) {
            published.add(data);
        }
    }

    @Override
    public void addWatchContentUris(String[] contentUris) throws RemoteException {
    }

    @Override
    public void setUpdateWhenScreenOn(boolean updateWhenScreenOn) throws RemoteException {
    }

    @Override
    public void removeAllWatchContentUris() throws RemoteException {
    }
}
