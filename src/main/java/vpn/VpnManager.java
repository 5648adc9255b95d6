/*
 * Keeps one process-wide instance, created lazily under the class lock. setProfileName returns the
 * instance for chaining. prepareStartService returns null until a profile name is set, and
 * otherwise an explicit OpenVPNService intent with a fixed action and the name as "profile".
 */
package vpn;

import android.content.Context;
import android.content.Intent;

import com.tornevan.maxdatos.openvpn.core.OpenVPNService;

/**
 * Holds the VPN profile to connect and builds the intent that starts OpenVPNService for it.
 */
public class VpnManager {

    private static VpnManager instance;

    private String profileName;

    public static synchronized VpnManager getInstance(Context context) {
        if (instance == null) {
            instance = new VpnManager();
        }
        return instance;
    }

    public VpnManager setProfileName(String profileName) {
        this.profileName = profileName;
        return this;
    }

    public Intent prepareStartService(Context context) {
        if (profileName == null) {
            return null;
        }
        return new Intent(context, OpenVPNService.class)
                .setAction("com.maxdatos.maxdatos.openvpn.START_SERVICE")
                .putExtra("profile", profileName);
    }
}
