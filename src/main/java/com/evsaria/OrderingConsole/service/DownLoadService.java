package com.evsaria.OrderingConsole.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started next to UploadService when the terminal is online (MainActivity, MyActivity), with no
 * extras. Menus, staff, members and orders are already downloaded by OneKeyUpdata, GetData and
 * SockteService, and nothing reads downloaded files (the /OrderManager/Icon folder stays unused),
 * so there is no work left for it: it stops itself at once.
 */
public class DownLoadService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
