// Stand-in for the AirBop push-notification SDK's base Application, which no registry serves.
// It registers nothing for push and only passes the Application callbacks on.
package com.mivorio.dev403604.app370661;

import android.app.Application;

public class AirBopApplication extends Application {
}
