// Stand-in for Google Play services GCM (a push host, not rebuilt): passes a push broadcast on to the app's listener service.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.util.List;

public class GcmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(GcmListenerService.ACTION_RECEIVE).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(service, 0);
        if (found == null || found.isEmpty())
            return;
        ServiceInfo info = found.get(0).serviceInfo;
        service.setClassName(info.packageName, info.name);
        if (intent.getExtras() != null)
            service.putExtras(intent.getExtras());
        context.startService(service);
    }
}
