/*
 * Stores library-wide settings and builds full service URLs for the selected environment. Each
 * urlOf method names an API constant; the resolve helper for that API's family picks its stg, uat
 * or prd URL from the static environment, and the constant joins the matching Server base,
 * optionally rewritten by the biswifi.server system property, with its path. Until setEnvironment
 * gets 0, 1 or 2 the environment stays NA and every resolved URL is empty. urlOfCheckNet alone
 * returns a bare path and ignores the environment.
 */
package com.sysaren.linkme.lib.biswifi;

public class WEnv {

    public static final int STG = 0;
    public static final int UAT = 1;
    public static final int PRD = 2;
    public static final int NA = -1;

    /**
     * Public and writable from anywhere; these values stay as shown until assigned from outside
     * this class.
     */
    public static String deviceType = "ANDROID";
    public static String product = "";
    public static String channel = "";

    public static String versionName = "";
    public static String versionCode = "";

    /**
     * Starts at NA and changes only through setEnvironment, which never sets it back to NA.
     */
    private static int environment = NA;

    /**
     * Returns the empty string when environment is NA, since no branch matches; e.g. urlOfGetCard
     * before any valid setEnvironment gives "".
     */
    private static String resolveCorePath(CoreApi coreApi) {
        String path = "";

        if (environment == STG) {
            path = coreApi.stgUrl();
        } else if (environment == UAT) {
            path = coreApi.uatUrl();
        } else if (environment == PRD) {
            path = coreApi.prdUrl();
        }

        return path;
    }

    /**
     * Same selection as resolveCorePath, but the result is built on the CMS server base.
     */
    private static String resolveCmsPath(CmsApi cmsApi) {
        String path = "";

        if (environment == STG) {
            path = cmsApi.stgUrl();
        } else if (environment == UAT) {
            path = cmsApi.uatUrl();
        } else if (environment == PRD) {
            path = cmsApi.prdUrl();
        }

        return path;
    }

    /**
     * Same selection for the account server; urlOfBilling is its only caller here.
     */
    private static String resolveAccountPath(AccountApi accountApi) {
        String path = "";

        if (environment == STG) {
            path = accountApi.stgUrl();
        } else if (environment == UAT) {
            path = accountApi.uatUrl();
        } else if (environment == PRD) {
            path = accountApi.prdUrl();
        }

        return path;
    }

    /**
     * Values other than STG, UAT and PRD are ignored and the previous setting stays, e.g.
     * setEnvironment(NA) after setEnvironment(PRD) leaves PRD. Package-private, so only classes in
     * this package can switch environments.
     */
    static void setEnvironment(int env) {
        if (env == STG || env == UAT || env == PRD) {
            environment = env;
        }
    }

    public static boolean isStg() {
        return environment == STG;
    }

    public static boolean isUat() {
        return environment == UAT;
    }

    public static boolean isPrd() {
        return environment == PRD;
    }

    public static boolean isNa() {
        return environment == NA;
    }

    /**
     * Unlike the other urlOf methods it returns only a path with no server base, and gives the
     * same result in every environment, including NA.
     */
    public static String urlOfCheckNet() {
        return "/pawf-core/rest/v5/checkNet";
    }

    public static String urlOfGetCard() {
        return resolveCorePath(CoreApi.GetCard);
    }

    public static String urlOfGetCard3A() {
        return resolveCorePath(CoreApi.GetCard3A);
    }

    public static String urlOfGetCard3AGuest() {
        return resolveCorePath(CoreApi.GetCard3AGuest);
    }

    public static String urlOfGetCardGuest() {
        return resolveCorePath(CoreApi.GetCardGuest);
    }

    public static String urlOfGetPortal() {
        return resolveCorePath(CoreApi.GetPortal);
    }

    public static String urlOfGetPortalGuest() {
        return resolveCorePath(CoreApi.GetPortalGuest);
    }

    public static String urlOfGetSharePassword() {
        return resolveCorePath(CoreApi.GetSharePassword);
    }

    public static String urlOfGetSharePasswordGuest() {
        return resolveCorePath(CoreApi.GetSharePasswordGuest);
    }

    public static String urlOfGetLuckPassword() {
        return resolveCorePath(CoreApi.GetLuckPassword);
    }

    public static String urlOfPutSharePassword() {
        return resolveCorePath(CoreApi.PutSharePassword);
    }

    public static String urlOfReportPasswordError() {
        return resolveCorePath(CoreApi.ReportPasswordError);
    }

    public static String urlOfReportPasswordErrorGuest() {
        return resolveCorePath(CoreApi.ReportPasswordErrorGuest);
    }

    public static String urlOfReportShareBssid() {
        return resolveCorePath(CoreApi.ReportShareBssid);
    }

    public static String urlOfGlobalConfig() {
        return resolveCorePath(CoreApi.GlobalConfig);
    }

    public static String urlOfSsidConfig() {
        return resolveCorePath(CoreApi.SsidConfig);
    }

    public static String urlOfSsidRepository() {
        return resolveCorePath(CoreApi.SsidRepository);
    }

    /**
     * The only URL built on the account server.
     */
    public static String urlOfBilling() {
        return resolveAccountPath(AccountApi.Billing);
    }

    /**
     * Built on the core server, unlike urlOfBilling.
     */
    public static String urlOfBillingConfig() {
        return resolveCorePath(CoreApi.BillingConfig);
    }

    public static String urlOfAppIdScore() {
        return resolveCorePath(CoreApi.AppIdScore);
    }

    public static String urlOfCheckAp() {
        return resolveCorePath(CoreApi.CheckAp);
    }

    public static String urlOfTreeDot() {
        return resolveCorePath(CoreApi.TreeDot);
    }

    /**
     * Resolves through the CMS base, e.g. in PRD the CMS base address followed by
     * /cms/getSysConfig.
     */
    public static String urlOfGradeConfig() {
        return resolveCmsPath(CmsApi.SystemConfig);
    }

    /**
     * Base addresses per environment; UAT and PRD share the same value for each server, while STG
     * uses a separate host with an explicit port.
     */
    private enum Server {
        CORE("https://test-service.example:61443", "https://service.example", "https://service.example"),
        ACCOUNT("https://test-account.example:51443", "https://account.example", "https://account.example"),
        /**
         * The CMS base already ends in /pawf-cms/rest, so CmsApi paths are appended after that
         * prefix.
         */
        CMS("https://test-service.example:61443/pawf-cms/rest", "https://service.example/pawf-cms/rest", "https://service.example/pawf-cms/rest");

        private String stgHost;
        private String uatHost;
        private String prdHost;

        Server(String stgHost, String uatHost, String prdHost) {
            this.stgHost = stgHost;
            this.uatHost = uatHost;
            this.prdHost = prdHost;
        }

        String stgAddress() {
            return override(stgHost);
        }

        String uatAddress() {
            return override(uatHost);
        }

        String prdAddress() {
            return override(prdHost);
        }

        /**
         * The system property biswifi.server (scheme, host and port, e.g. a local stand-in server)
         * takes the place of the scheme, host and port when set.
         */
        private static String override(String host) {
            String server = System.getProperty("biswifi.server");
            return server == null ? host : host.replaceFirst("^https://[^/]+", server);
        }
    }

    private enum CoreApi {

        GlobalConfig("/pawf-core/rest/V7/getGlobalConfig"),
        GetCard("/pawf-core/rest/uclogin/linkme/v2/getCardInfo"),
        GetCardGuest("/pawf-core/rest/visitor/v2/getCardInfo"),
        GetCard3A("/pawf-core/rest/uclogin/linkme/v3/getCardInfo"),
        GetCard3AGuest("/pawf-core/rest/visitor/v3/getCardInfo"),
        GetPortal("/pawf-core/rest/uclogin/v5/getPortalInfo"),
        GetPortalGuest("/pawf-core/rest/visitor/getPortalInfo"),
        SsidConfig("/pawf-core/rest/v5/getSsid"),
        GetSharePassword("/pawf-core/rest/uclogin/getPwd/v4"),
        GetSharePasswordGuest("/pawf-core/rest/visitor/getPwd/v2"),
        GetLuckPassword("/pawf-core/rest/luck/getRootPwd/v2"),
        /**
         * Path starts with /pawf-uc rather than /pawf-core but is still joined to the core server
         * base.
         */
        PutSharePassword("/pawf-uc/rest/linkme/shareWifi"),
        ReportPasswordError("/pawf-core/rest/uclogin/V2/reportPwdStatus"),
        ReportPasswordErrorGuest("/pawf-core/rest/visitor/reportPwdStatus"),
        ReportShareBssid("/pawf-core/rest/reportBssidInfo"),
        CheckAp("/pawf-core/rest/v2/checkHp"),
        SsidRepository("/pawf-core/rest/highqtypkg/v2"),
        BillingConfig("/pawf-core/rest/V2/getAccountConfig"),
        AppIdScore("/pawf-core/rest/v2/appidscore"),
        TreeDot("/pawf-core/rest/v1/getHotSpotModelScript");

        private String stgPath;
        private String uatPath;
        private String prdPath;

        /**
         * Uses one path for all three environments; every constant in this enum is built this way.
         */
        CoreApi(String path) {
            stgPath = uatPath = prdPath = path;
        }

        /**
         * Allows a different path for each environment.
         */
        CoreApi(String stgPath, String uatPath, String prdPath) {
            this.stgPath = stgPath;
            this.uatPath = uatPath;
            this.prdPath = prdPath;
        }

        /**
         * Joins the server base with the path, e.g. GetCard in UAT is the core UAT base followed
         * by /pawf-core/rest/uclogin/linkme/v2/getCardInfo.
         */
        String stgUrl() {
            return Server.CORE.stgAddress() + stgPath;
        }

        String uatUrl() {
            return Server.CORE.uatAddress() + uatPath;
        }

        String prdUrl() {
            return Server.CORE.prdAddress() + prdPath;
        }
    }

    private enum CmsApi {
        SystemConfig("/cms/getSysConfig");

        private String stgPath;
        private String uatPath;
        private String prdPath;

        /**
         * As in CoreApi, the single constant uses one path for every environment.
         */
        CmsApi(String path) {
            stgPath = uatPath = prdPath = path;
        }

        CmsApi(String stgPath, String uatPath, String prdPath) {
            this.stgPath = stgPath;
            this.uatPath = uatPath;
            this.prdPath = prdPath;
        }

        String stgUrl() {
            return Server.CMS.stgAddress() + stgPath;
        }

        String uatUrl() {
            return Server.CMS.uatAddress() + uatPath;
        }

        String prdUrl() {
            return Server.CMS.prdAddress() + prdPath;
        }
    }

    private enum AccountApi {
        Billing("/pawf-account/wifilog/v4/upload");

        private String stgPath;
        private String uatPath;
        private String prdPath;

        AccountApi(String path) {
            stgPath = uatPath = prdPath = path;
        }

        AccountApi(String stgPath, String uatPath, String prdPath) {
            this.stgPath = stgPath;
            this.uatPath = uatPath;
            this.prdPath = prdPath;
        }

        String stgUrl() {
            return Server.ACCOUNT.stgAddress() + stgPath;
        }

        String uatUrl() {
            return Server.ACCOUNT.uatAddress() + uatPath;
        }

        String prdUrl() {
            return Server.ACCOUNT.prdAddress() + prdPath;
        }
    }

    public static class Flags {
        /**
         * Public and mutable; true unless assigned elsewhere.
         */
        public static boolean telecom3aEnabled = true;
    }
}
