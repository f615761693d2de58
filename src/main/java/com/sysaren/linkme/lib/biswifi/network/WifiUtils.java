/*
 * Wraps the Android WifiManager in static helpers that read Wi-Fi state, compare and quote SSIDs,
 * map security and frequency values, and add, connect, disable or remove saved networks. The
 * connect methods share one path: findConfiguration looks for a saved entry whose SSID matches
 * under isSameSsid. If there is none, a configuration is built by createConfiguration or inline
 * and passed to addNetwork. The resulting id then goes to ConnectReflector, which tries a hidden
 * connect method found by reflection and falls back to enableNetwork. Methods that need the
 * manager share one instance cached by getWifiManager, and security is reported with the integer
 * codes declared near the end.
 */
package com.sysaren.linkme.lib.biswifi.network;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Utility functions that are used to do wifi operations.
 *
 */
public class WifiUtils {

    /**
     * Filled in by the first getWifiManager call from the application context of whatever Context
     * is passed then. Later calls reuse it and ignore their own context.
     */
    private static WifiManager wifiManager;

    /**
     * Calculates the signal level of a network.
     *
     * @param level     Signal strength for a network as rssi in dBm
     * @param numLevels the number of levels to consider
     * @return the signal level, from 0 to numLevels - 1
     */
    public static int signalLevel(int level, int numLevels) {
        // Delegates to the platform. For example, with numLevels 5 the result falls in 0..4, and a
        // stronger (less negative) rssi gives a higher level.
        return WifiManager.calculateSignalLevel(level, numLevels);
    }

    /**
     * Determines the security type of a configuration from its key management
     * settings and WEP key.
     *
     * @param wificonfig the <code>WifiConfiguration</code> to extract info
     *                   from
     * @return -1 for a null configuration, otherwise NoAuthentication, WEP, WPA or EAP
     */
    public static int getSecurityType(WifiConfiguration wificonfig) {
        // Starting at NoAuthentication means a non-null configuration with none of the checked key
        // management bits and no first WEP key reports 0.
        int security = NoAuthentication;
        if (wificonfig != null) {
            // 4 is the hidden KeyMgmt.WPA2_PSK
            if (wificonfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)
                    || wificonfig.allowedKeyManagement.get(4)) {
                // PSK is tested before EAP, so a configuration that sets both kinds of bits is
                // reported as WPA.
                security = WPA;
            } else if (wificonfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                    || wificonfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
                security = EAP;
            } else if (wificonfig.wepKeys[0] != null) {
                // WEP is recognised only by a non-null key in slot 0; keys stored only in slots 1
                // to 3 are not seen.
                security = WEP;
            }
        } else {
            // -1 keeps a missing configuration apart from an open network, which reports 0.
            security = -1;
        }
        return security;
    }

    /**
     * Returns a new, unsaved configuration on every call; an auth value outside the four codes
     * yields one with only the SSID and hiddenSSID set. A null or empty pwd leaves every key field
     * unset.
     */
    private static WifiConfiguration createConfiguration(String ssid, String pwd, int auth) {
        WifiConfiguration config = new WifiConfiguration();
        config.hiddenSSID = false;

        // quoteSsid wraps a plain name in double quotes, the form the platform uses for text
        // SSIDs.
        config.SSID = quoteSsid(ssid);

        if (auth == NoAuthentication) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (auth == WEP) {
            // WEP also uses KeyMgmt.NONE, with both OPEN and SHARED authentication allowed so
            // either scheme can be negotiated.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);

            if (!TextUtils.isEmpty(pwd)) {
                int length = pwd.length();
                // A password of exactly 10, 26 or 58 hex digits is stored as a raw key. Anything
                // else, such as "secret" with length 6, is stored as "\"secret\"", the quoted form
                // for a text key.
                if ((length == 10 || length == 26 || length == 58) &&
                        pwd.matches("[0-9A-Fa-f]*")) {
                    config.wepKeys[0] = pwd;
                } else {
                    config.wepKeys[0] = "\"" + pwd + "\"";
                }
            }
        } else if (auth == WPA) {
            // Allowing TKIP and CCMP for both group and pairwise ciphers lets the configuration
            // match access points using either one.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

            if (!TextUtils.isEmpty(pwd)) {
                // Exactly 64 hex digits is kept unquoted as a raw pre-shared key. Any other
                // password, for example "mypassword", becomes "\"mypassword\"" and is treated as a
                // passphrase.
                if (pwd.matches("[0-9A-Fa-f]{64}")) {
                    config.preSharedKey = pwd;
                } else {
                    config.preSharedKey = '"' + pwd + '"';
                }
            }
        } else if (auth == EAP) {
            // Only a minimal EAP configuration.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            // Neither an identity nor a password is set on this branch, so the result carries only
            // key management, group ciphers and the RSN protocol.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);

            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        }

        return config;
    }

    /**
     * Convert IP address from integer to String.
     *
     * @param i the integer of IP address
     * @return the IP address in string format.
     */
    public static String formatIpAddress(int i) {
        return (i & 0xff) + "." + ((i >> 8) & 0xff) + "." + ((i >> 16) & 0xff) + "."
                + (i >> 24 & 0xff);
    }

    /**
     * Uses the public enableNetwork with disableOthers set to true, not the reflected connect
     * method that connectNetwork tries.
     */
    public static void enableNetwork(Context context, int networkId) {
        WifiManager wifiManager = getWifiManager(context);
        ConnectReflector.enableNetwork(wifiManager, networkId);
    }

    /**
     * Connect to a secured Wifi based on the SSID, password and security type.
     *
     * @param context  the context.
     * @param ssid     the SSID of Wifi to connect to
     * @param password the password of Wifi to connect to
     * @param security the security type of Wifi to connect to
     */
    public static void connectWithSecurity(Context context, String ssid, String password, int security) {
        WifiManager wifiManager = getWifiManager(context);
        // Search the configured networks for a matching SSID.
        WifiConfiguration config = findConfiguration(context, ssid);

        // A saved entry is reused only when its preSharedKey is non-null. Otherwise, including
        // when no entry matches, a new configuration is built from the given password and security
        // code and added, even if an entry for that SSID already exists.
        if (config != null && config.preSharedKey != null) {
            // A saved entry with a real id goes through connectNetwork. An entry with id -1 is
            // added first, and the new id is only enabled.
            if (config.networkId != -1) {
                ConnectReflector.connectNetwork(wifiManager, config.networkId);
            } else {
                int networkId = wifiManager.addNetwork(config);
                if (networkId != -1) {
                    ConnectReflector.enableNetwork(wifiManager, networkId);
                }
            }
        } else {
            // otherwise create a new WifiConfiguration.
            WifiConfiguration lastConfig = createConfiguration(ssid, password, security);
            if (lastConfig != null) {
                // addNetwork returns -1 on failure; in that case nothing further happens and
                // nothing is reported to the caller.
                int networkId = wifiManager.addNetwork(lastConfig);
                if (networkId != -1) {
                    ConnectReflector.enableNetwork(wifiManager, networkId);
                }
            }
        }
    }

    /**
     * Joins a PEAP enterprise network with the given identity and password. From JELLY_BEAN_MR2 on
     * it uses WifiEnterpriseConfig; on older builds it sets the eap, identity and password fields
     * by reflection.
     */
    public static void connectEnterprise(Context context, String ssid, String pwd, String identity) {
        WifiManager wifiManager = getWifiManager(context);
        WifiConfiguration config = new WifiConfiguration();
        // This configuration is built before the version check, but the branch that reuses a saved
        // entry never uses it.
        config.SSID = quoteSsid(ssid);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            WifiConfiguration lastConfig = findConfiguration(context, ssid);
            // The same reuse rule as connectWithSecurity, except that both the saved-id and
            // newly-added paths go through connectNetwork.
            if (lastConfig != null && lastConfig.preSharedKey != null) {
                if (lastConfig.networkId != -1) {
                    ConnectReflector.connectNetwork(wifiManager, lastConfig.networkId);
                } else {
                    int networkId = wifiManager.addNetwork(lastConfig);
                    if (networkId != -1) {
                        ConnectReflector.connectNetwork(wifiManager, networkId);
                    }

                }
            } else {
                // Only WPA_EAP and the PEAP method are set, together with identity and password;
                // no phase-2 method or certificate is configured.
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                config.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
                // the username
                config.enterpriseConfig.setIdentity(identity);
                //the password
                config.enterpriseConfig.setPassword(pwd);
                int networkId = wifiManager.addNetwork(config);
                if (networkId != -1) {
                    ConnectReflector.connectNetwork(wifiManager, networkId);
                }
            }
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            // On older builds the LEAP authentication algorithm is set alongside WPA_EAP.
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.LEAP);
            try {
                // Older platforms expose the enterprise settings only through reflection.
                Class<?> EnterpriseField = null;
                Field eap = null;
                Field idField = null;
                Field passwordField = null;
                // getClasses returns the public member classes, so the nested type is found only
                // if it is public on this build.
                Class<?>[] wcClasses = WifiConfiguration.class.getClasses();
                for (Class<?> wcClass : wcClasses) {
                    // Nested classes are matched by their binary name, which uses '$' between
                    // outer and inner class.
                    if (wcClass.getName().equals("android.net.wifi.WifiConfiguration$EnterpriseField")) {
                        EnterpriseField = wcClass;
                        break;
                    }
                }
                // When the nested type exists, each enterprise field holds an object whose
                // setValue stores the string. Without it, the fields are set directly as plain
                // values.
                boolean noEnterpriseFieldType = EnterpriseField == null;

                // getFields lists only public fields; any of the three that is missing stays null,
                // and its step below is skipped.
                Field[] wcFields = WifiConfiguration.class.getFields();
                for (Field wcField : wcFields) {
                    if (wcField.getName().equals("eap")) {
                        eap = wcField;
                    } else if (wcField.getName().equals("identity")) {
                        idField = wcField;
                    } else if (wcField.getName().equals("password")) {
                        passwordField = wcField;
                    }
                }
                Method setValue = null;
                if (noEnterpriseFieldType == false) {
                    if (EnterpriseField != null) {
                        Method[] enumMethods = EnterpriseField.getMethods();
                        for (Method method : enumMethods) {
                            // The loop does not stop at the first match, so if several public
                            // methods are named setValue, the last one listed is used.
                            if (method.getName().trim().equals("setValue")) {
                                setValue = method;
                            }
                        }
                    }
                }
                if (noEnterpriseFieldType == false && eap != null && setValue != null) {
                    // "PEAP" is stored either through setValue on the object currently held in the
                    // eap field, or by assigning the string to the field itself.
                    setValue.invoke(eap.get(config), "PEAP");
                } else if (eap != null) {
                    eap.set(config, "PEAP");
                }
                if (idField != null) {
                    if (noEnterpriseFieldType == false && setValue != null) {
                        setValue.invoke(idField.get(config), identity);
                    } else {
                        idField.set(config, identity);
                    }
                }
                if (passwordField != null) {
                    if (noEnterpriseFieldType == false && setValue != null) {
                        setValue.invoke(passwordField.get(config), pwd);
                    } else {
                        passwordField.set(config, pwd);
                    }
                }
                // Any reflection failure above jumps to the catch, so the network is not added and
                // only a stack trace is printed.
                int networkId = wifiManager.addNetwork(config);
                if (-1 != networkId) {
                    ConnectReflector.connectNetwork(wifiManager, networkId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        return wifiManager.isWifiEnabled();
    }

    /**
     * Returns true when no saved entry matches, so having nothing to forget counts as success.
     * Otherwise it returns removeNetwork's result for the first match only, and saves the
     * configuration whatever that result was.
     */
    public static boolean forgetNetwork(Context context, String ssid) {
        boolean result = true;
        WifiManager wifiManager = getWifiManager(context);
        WifiConfiguration config = findConfiguration(context, ssid);
        if (config != null) {
            result = wifiManager.removeNetwork(config.networkId);
            wifiManager.saveConfiguration();
        }
        return result;
    }

    public static boolean setWifiEnabled(Context context, boolean enabled) {
        WifiManager wifiManager = getWifiManager(context);
        // Returns the platform's boolean for the request.
        return wifiManager.setWifiEnabled(enabled);
    }


    /**
     * Check if the specified ssid is valid for connection
     *
     * @param ssid the ssid to be checked
     * @return true if the ssid is valid, false otherwise
     */
    public static boolean isValidSsid(String ssid) {
        // Rejects null, any value containing the "<unknown ssid>" placeholder, and "0x" in any
        // case once surrounding whitespace is trimmed.
        return ssid != null && !ssid.contains("<unknown ssid>")
                && !"0x".equalsIgnoreCase(ssid.trim());
    }

    /**
     * Compare the specified ssid with another ssid.
     *
     * @param thisSsid    one of the ssid to be compared
     * @param anotherSsid another ssid to be compared.
     * @return true if the two ssid is same, false otherwise.
     */
    public static boolean isSameSsid(String thisSsid, String anotherSsid) {
        // Null and empty count as equal, so an empty thisSsid matches only a null or empty
        // anotherSsid.
        if (thisSsid == null || thisSsid.length() == 0) {
            return anotherSsid == null || anotherSsid.length() == 0;
        }

        // Quotes are stripped from both values, so "\"Home\"" matches "Home", but the comparison
        // is case-sensitive. A null anotherSsid stays null after stripping, so equals returns
        // false.
        String thisStr = stripQuotes(thisSsid);
        String anotherStr = stripQuotes(anotherSsid);

        return thisStr.equals(anotherStr);
    }

    /**
     * Strips the quotation characters from the given string.
     * <p/>
     * Ex: "\"some-text\"" becomes "some-text"
     *
     * @param ssid the input string.
     * @return a new string with the quotes removed, if necessary.
     */
    public static String stripQuotes(String ssid) {
        // Removes every double quote, not only the enclosing pair; for example "a\"b" becomes
        // "ab". Null and empty input is returned unchanged.
        return !TextUtils.isEmpty(ssid) ? ssid.replace("\"", "") : ssid;
    }

    /**
     * Disables, without removing, every saved entry whose SSID matches, and saves after each one.
     * A null or empty ssid matches only entries with an empty SSID.
     */
    public static void disableNetworksBySsid(Context context, String ssid) {
        WifiManager wifiManager = getWifiManager(context);
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (WifiUtils.isSameSsid(ssid, config.SSID)) {
                    wifiManager.disableNetwork(config.networkId);
                    wifiManager.saveConfiguration();
                }
            }
        }
    }

    // 2.4GHz
    public static boolean is24GHz(int frequency) {
        // Both bounds are exclusive: 2400 and 2500 return false, while channel centres 2412 to
        // 2484 return true.
        return frequency > 2400 && frequency < 2500;
    }

    // 5GHz
    public static boolean is5GHz(int frequency) {
        // Both bounds are exclusive, so only frequencies strictly between 4900 and 5900 return
        // true.
        return frequency > 4900 && frequency < 5900;
    }

    /**
     * Only 2.4 GHz channels 1 to 14 and 5 GHz channels 149 to 165 are mapped; any other value,
     * such as 5180, returns -1.
     */
    public static int frequencyToChannel(int freq) {
        switch (freq) {
            // Channels 1 to 13 lie 5 MHz apart starting at 2412, so channel n is at 2407 + 5n; for
            // example, 2437 gives 6.
            case 2412:
                return 1;
            case 2417:
                return 2;
            case 2422:
                return 3;
            case 2427:
                return 4;
            case 2432:
                return 5;
            case 2437:
                return 6;
            case 2442:
                return 7;
            case 2447:
                return 8;
            case 2452:
                return 9;
            case 2457:
                return 10;
            case 2462:
                return 11;
            case 2467:
                return 12;
            case 2472:
                return 13;
            // Channel 14 is off that pattern, at 2484 instead of 2477.
            case 2484:
                return 14;

            // Upper 5 GHz channels are 20 MHz (four channel numbers) apart, with channel n at 5000
            // + 5n; for example, 5745 gives 149.
            case 5745:
                return 149;
            case 5765:
                return 153;
            case 5785:
                return 157;
            case 5805:
                return 161;
            case 5825:
                return 165;
        }
        return -1;
    }

    public static boolean disconnect(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        return wifiManager.disconnect();
    }

    /**
     * Compare two ssids, ignoring case.
     *
     * @param thisSsid    one of the ssid.
     * @param anotherSsid another ssid.
     * @return true if the two ssid is same, false otherwise.
     */
    public static boolean isSameSsidIgnoreCase(String thisSsid, String anotherSsid) {
        if (thisSsid == null || thisSsid.length() == 0) {
            return anotherSsid == null || anotherSsid.length() == 0;
        }
        // Unlike isSameSsid, quotes are kept: "Home" matches "HOME", but "\"Home\"" does not match
        // "home".
        return thisSsid.equalsIgnoreCase(anotherSsid);
    }

    public static WifiInfo getConnectionInfo(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        return wifiManager.getConnectionInfo();
    }

    /**
     * Checks the scan capability string for PSK, then WEP, then EAP, and the first hit wins.
     * "[WPA2-PSK-CCMP][ESS]" gives WPA, "[WPA2-EAP-CCMP][ESS]" gives EAP, "[ESS]" gives 0, and
     * null gives -1.
     */
    public static int getSecurityFromCapabilities(String capabilities) {
        int security = NoAuthentication;
        if (capabilities != null) {
            if (capabilities.contains("PSK") || capabilities.contains("psk")) {
                security = WPA;
            } else if (capabilities.contains("WEP") || capabilities.contains("wep")) {
                security = WEP;
            } else if (capabilities.contains("EAP") || capabilities.contains("eap")
                    || capabilities.contains("IEEE8021X")) {
                security = EAP;
            }
        } else {
            security = -1;
        }
        return security;
    }

    /**
     * Quote the ssid.
     *
     * @param ssid the ssid to be quoted
     * @return a quoted ssid.
     */
    public static String quoteSsid(String ssid) {
        String sssid = ssid;
        // Null and empty both become "".
        if (TextUtils.isEmpty(ssid)) {
            sssid = "";
        } else {
            int last = ssid.length() - 1;
            // Wraps the SSID unless it both starts and ends with a quote. "Home" becomes
            // "\"Home\"", "\"Home\"" stays as is, "\"Home" becomes "\"\"Home\"", and a lone quote
            // character is left unchanged.
            if (last >= 0 && (ssid.charAt(0) != '"' || ssid.charAt(last) != '"')) {
                sssid = '"' + ssid + '"';
            }
        }
        return sssid;
    }

    public static void removeNetworksBySsid(Context context, String ssid) {
        WifiManager wifiManager = getWifiManager(context);
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (WifiUtils.isSameSsid(ssid, config.SSID)) {
                    // A matching entry is removed only if it is open and the build is below M on
                    // any model except the one named. Every other match is disabled, and the
                    // configuration is saved after each entry.
                    if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE) &&
                            (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !"SM-G9006V".equals(Build.MODEL))) {
                        wifiManager.removeNetwork(config.networkId);
                    } else {
                        // Otherwise only disable the network.
                        wifiManager.disableNetwork(config.networkId);
                    }
                    wifiManager.saveConfiguration();
                }
            }
        }
    }

    public static WifiInfo getConnectedInfo(Context context) {
        WifiInfo wi = getConnectionInfo(context);
        // Returns the info only for a finished connection: a valid SSID, supplicant state
        // COMPLETED and a non-zero IP address. While the device is still associating or waiting
        // for an address, it returns null.
        if (wi != null && isValidSsid(wi.getSSID())
                && wi.getSupplicantState() == SupplicantState.COMPLETED
                && wi.getIpAddress() != 0) {
            return wi;
        }
        return null;
    }

    /**
     * Unlike connectWithSecurity, a saved entry is reused whatever its key fields hold, and a new
     * entry is always open.
     */
    public static void connectOrAddNetwork(Context context, String ssid) {
        WifiManager wifiManager = getWifiManager(context);
        WifiConfiguration config = findConfiguration(context, ssid);
        if (config != null) {
            if (config.networkId != -1) {
                ConnectReflector.connectNetwork(wifiManager, config.networkId);
            } else {
                int networkId = wifiManager.addNetwork(config);
                if (networkId != -1) {
                    ConnectReflector.connectNetwork(wifiManager, networkId);
                }
            }
        } else {
            WifiConfiguration openWifiConfig = new WifiConfiguration();
            openWifiConfig.SSID = WifiUtils.quoteSsid(ssid);
            // All bitsets are cleared before NONE is set, so the added entry has open key
            // management and nothing else.
            openWifiConfig.allowedAuthAlgorithms.clear();
            openWifiConfig.allowedGroupCiphers.clear();
            openWifiConfig.allowedKeyManagement.clear();
            openWifiConfig.allowedPairwiseCiphers.clear();
            openWifiConfig.allowedProtocols.clear();
            openWifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

            int networkId = wifiManager.addNetwork(openWifiConfig);
            if (networkId != -1) {
                ConnectReflector.connectNetwork(wifiManager, networkId);
            }
        }
    }

    public static String getCurrentSsid(Context context) {
        String result = null;
        WifiInfo info = getConnectedInfo(context);
        if (info != null) {
            // Stays null unless getConnectedInfo reports a finished connection; the result has
            // every quote removed.
            result = WifiUtils.stripQuotes(info.getSSID());
        }
        return result;
    }

    public static void disconnectFromSsid(Context context, String ssid) {
        WifiManager wifiManager = getWifiManager(context);
        WifiConfiguration config = findConfiguration(context, ssid);
        if (config != null) {
            // Disables the first matching saved entry, then disconnects only if the current
            // connection is to that SSID. A null or empty ssid leads to a disconnect only when the
            // current SSID is itself empty.
            wifiManager.disableNetwork(config.networkId);
        }

        if (WifiUtils.isConnectedTo(context, ssid)) {
            wifiManager.disconnect();
        }
    }

    /**
     * Request a scan for access points.
     */
    public static boolean startScan(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        // Returns whether the platform accepted the request; results are read later through
        // getScanResults.
        return wifiManager.startScan();
    }

    public static boolean isConnectedTo(Context context, String ssid) {
        boolean result = false;
        if (NetworkUtils.isWifiConnected(context)) {
            WifiInfo conInfo = getConnectedInfo(context);
            if (conInfo != null) {
                // Compares only after NetworkUtils.isWifiConnected passes and getConnectedInfo
                // reports a finished connection; otherwise the result stays false.
                result = isSameSsid(conInfo.getSSID(), ssid);
            }
        }
        return result;
    }

    /**
     * Find a configuration with the same ssid as the given one in the list
     * returned by getConfiguredNetworks().
     *
     * @param context the context
     * @param ssid    the SSID to locate the WifiConfiguration
     * @return the WifiConfiguration with the specified SSID.
     */
    public static WifiConfiguration findConfiguration(Context context, String ssid) {
        WifiManager wifiManager = getWifiManager(context);
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            // Returns the first match in list order, or null when the list is null or nothing
            // matches.
            for (WifiConfiguration item : configuredNetworks) {
                if (isSameSsid(ssid, item.SSID)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Returns a list of scan results, each of which describes a visible access point.
     *
     * @param context the context
     * @return the latest scan results
     */
    public static List<ScanResult> getScanResults(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        return wifiManager.getScanResults();
    }

    public static List<WifiConfiguration> getConfiguredNetworks(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        return wifiManager.getConfiguredNetworks();
    }

    private static WifiManager getWifiManager(Context context) {
        // Once the manager is cached, the context argument is not used, so only the first call
        // needs a real context.
        if (wifiManager == null) {
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        return wifiManager;
    }

    // Security types used by createConfiguration, getSecurityType and getSecurityFromCapabilities.

    private static final int NoAuthentication = 0;
    public static final int WEP = 1;
    public static final int WPA = 2;
    public static final int EAP = 3;

    /**
     * Chooses, once per process, a hidden connect method suited to the running build, and falls
     * back to the public enableNetwork.
     */
    private static class ConnectReflector {

        /**
         * Resolved when ConnectReflector is first used; it is null on JELLY_BEAN or when no
         * suitable method exists.
         */
        private static final Method connectMethod = findConnectMethod();

        private static Method findConnectMethod() {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Method[] methods = WifiManager.class.getDeclaredMethods();
                    for (Method m : methods) {
                        // Matches a declared method named connect, ignoring case, whose first
                        // parameter is the primitive int; int.class.getName() is "int".
                        if (!"connect".equalsIgnoreCase(m.getName())) {
                            continue;
                        }
                        Class<?>[] params = m.getParameterTypes();
                        if (params != null && params.length > 0) {
                            Class<?> firstParam = params[0];
                            if ("int".equalsIgnoreCase(firstParam.getName())) {
                                return m;
                            }
                        }
                    }
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                    // The exception is caught below, so JELLY_BEAN ends with a null method.
                    throw new Exception("not supported.");
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    Method[] methods = WifiManager.class.getDeclaredMethods();
                    for (Method m : methods) {
                        // Before JELLY_BEAN, the same search looks for connectNetwork with a
                        // leading int parameter.
                        if (!"connectNetwork".equalsIgnoreCase(m.getName())) {
                            continue;
                        }
                        Class<?>[] params = m.getParameterTypes();
                        if (params != null && params.length > 0) {
                            Class<?> firstParam = params[0];
                            if ("int".equalsIgnoreCase(firstParam.getName())) {
                                return m;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        static void connectNetwork(WifiManager wifiManager, int netId) {
            try {
                // Falls back to enableNetwork(netId, true) when no method was found or the
                // reflective call throws, so the caller gets at least an enable attempt in those
                // cases.
                if (WifiUtils.ConnectReflector.connectMethod != null) {
                    invokeConnect(WifiUtils.ConnectReflector.connectMethod, wifiManager, netId);
                } else {
                    wifiManager.enableNetwork(netId, true);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                wifiManager.enableNetwork(netId, true);
            }
        }

        private static void invokeConnect(Method m, WifiManager wifiManager, int netId) throws Exception {
            // From JELLY_BEAN_MR1 on, the network id is passed with a null second argument; before
            // JELLY_BEAN only the id is passed. JELLY_BEAN throws, which sends connectNetwork to
            // its fallback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                m.invoke(wifiManager, netId, null);
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                throw new Exception("not supported.");
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                m.invoke(wifiManager, netId);
            }
        }

        static void enableNetwork(WifiManager wifiManager, int netId) {
            // Uses the public call with disableOthers set to true, so other saved networks are
            // disabled while this one is enabled.
            wifiManager.enableNetwork(netId, true);
        }
    }
}
