/*
 * Game activity that registers the Java services and interfaces that native code reaches through
 * JNI, then passes control to MainActivity.onCreate. The online interface gets callbacks that
 * forward online and login changes to JniLib. Permission results are sent to the
 * RuntimePermissionInterface found by name, and the native library is loaded under the name
 * jnilib.
 */
package com.lanlerel.ZenPinball;

import android.os.Bundle;

import com.lanlerel.InputManagerV16;
import com.lanlerel.Interfaces.GoogleGamesLeaderboardInterface;
import com.lanlerel.Interfaces.GoogleGamesOnlineInterface;
import com.lanlerel.Interfaces.GoogleGamesTrophyInterface;
import com.lanlerel.Interfaces.GoogleStoreInterface;
import com.lanlerel.Interfaces.OnlineInterface;
import com.lanlerel.Interfaces.RuntimePermissionInterface;
import com.lanlerel.Services.GoogleGamesService;
import com.lanlerel.px.JniLib;
import com.lanlerel.px.PXInterface;

public class ZPMainActivity extends MainActivity {

    // OnCreate: these services are used by C++ through JNI
    @Override
    public void onCreate(Bundle b)
    {
        m_Services.add(new GoogleUserAuthTokenService());
        m_Services.add(new GoogleUserAccountService());
        m_Services.add(new GoogleGamesService());

        GoogleGamesOnlineInterface ggoi = new GoogleGamesOnlineInterface();
        // Online-state and login changes from the Google Games online interface are passed to
        // native code through the JNI callback classes below.
        ggoi.setOnlineStateCallback(new JNIOnlineStateCallback());
        ggoi.setLoginStateCallback(new JNILoginStateCallback());
        m_Interfaces.add(ggoi);

        m_Interfaces.add(new GoogleGamesLeaderboardInterface());
        m_Interfaces.add(new GoogleGamesTrophyInterface());


        m_Interfaces.add(new GoogleStoreInterface());
        m_Interfaces.add(new FileDownloaderService());
        m_Interfaces.add(new RuntimePermissionInterface());

        m_Interfaces.add(new InputManagerV16(this));

        // Called only after both lists are filled, so the base class's creation sees every service
        // and interface added here.
        super.onCreate(b);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forward the permission result to the runtime permission interface
        PXInterface pxi = getInterface("RuntimePermissionInterface");
        // If no interface is registered under that name, the permission result is dropped.
        if (pxi != null)
        {
            RuntimePermissionInterface rpi = (RuntimePermissionInterface) pxi;
            rpi.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    @Override
    protected void LoadJNILib()
    {
        // By the platform naming rule this loads libjnilib.so from the app's native library
        // folder.
        System.loadLibrary( "jnilib" );
    }

    public class JNIOnlineStateCallback implements OnlineInterface.OnlineStateCallback{
        @Override
        public void onOnlineStatechanged(boolean online){
            android.util.Log.w("JNIOnlineStateCallback", "online state changed to: "+online);
            JniLib.onOnlineStateChanged(online);
        }
    }

    public class JNILoginStateCallback implements OnlineInterface.LoginStateCallback{

        @Override
        public void onUserLoggedIn(OnlineInterface.UserData userData) {
            android.util.Log.w("JNILoginStateCallback", "onUserLoggedIn");
            JniLib.onUserLoggedIn(userData);
        }

        @Override
        public void onUserLoggedOut(OnlineInterface.UserData userData) {
            android.util.Log.w("JNILoginStateCallback", "onUserLoggedOut");
            // The logout is passed on with null instead of the given user data.
            JniLib.onUserLoggedOut(null);
        }
    }

    /**
     * Works like the JNI callbacks above but calls the ForGGSMigration methods of JniLib.
     */
    public class SwarmOnlineStateCallback implements OnlineInterface.OnlineStateCallback{
        @Override
        public void onOnlineStatechanged(boolean online){
            android.util.Log.w("SwarmOnlineStateCallback", "online state changed to: "+online);
            JniLib.onSwarmOnlineStateChangedForGGSMigration(online);
        }
    }

    public class SwarmLoginStateCallback implements OnlineInterface.LoginStateCallback{

        @Override
        public void onUserLoggedIn(OnlineInterface.UserData userData) {
            android.util.Log.w("SwarmLoginStateCallback", "onUserLoggedIn");
            // Login and logout both pass the user's string id, with true for login and false for
            // logout.
            JniLib.onSwarmUserLoginStateChangedForGGSMigration(true, userData.GetUserStringID());
        }

        @Override
        public void onUserLoggedOut(OnlineInterface.UserData userData) {
            android.util.Log.w("SwarmLoginStateCallback", "onUserLoggedOut");
            JniLib.onSwarmUserLoginStateChangedForGGSMigration(false, userData.GetUserStringID());
        }
    }

    /**
     * Accepting or refusing the EULA triggers no action in this activity.
     */
    @Override
    public void OnEULAAccepted(boolean bAccepted) {

    }
}
