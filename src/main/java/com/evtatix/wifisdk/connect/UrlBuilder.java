package com.evtatix.wifisdk.connect;

import com.evtatix.wifisdk.connect.operate.FormBean;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * URL and page helpers of the portal logins: absolute URLs, the redirect a page asks for, its
 * forms, query strings and tag attributes.
 */
public class UrlBuilder {

    private static final Pattern META_REFRESH = Pattern.compile(
            "<meta[^>]*http-equiv\\s*=\\s*[\"']?refresh[\"']?[^>]*content\\s*=\\s*[\"'][^\"']*?url\\s*=\\s*([^\"'>]+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern SCRIPT_LOCATION = Pattern.compile(
            "location(?:\\.href)?\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    public UrlBuilder() {
    }

    /**
     * url made absolute against base (as a browser does for a link on page base); url itself when
     * it is already absolute or base is not a URL, null for a null url.
     */
    public static String resolveUrl(String url, String base) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        if (url.startsWith("http://") || url.startsWith("https://") || base == null) {
            return url;
        }
        try {
            return new URL(new URL(base.trim()), url).toString();
        } catch (MalformedURLException e) {
            return url;
        }
    }

    /**
     * The address a page sends the browser on to, from a meta refresh or a script assigning
     * location, made absolute against baseUrl; null when the page names none.
     */
    public static String findRefreshUrl(String baseUrl, String html) {
        if (html == null) {
            return null;
        }
        Matcher m = META_REFRESH.matcher(html);
        if (!m.find()) {
            m = SCRIPT_LOCATION.matcher(html);
            if (!m.find()) {
                return null;
            }
        }
        return resolveUrl(m.group(1).trim().replace("&amp;", "&"), baseUrl);
    }

    /**
     * The form whose name or id is key, else the first whose action contains key; with an empty
     * key, the first form. Its params are the named inputs with their values, in page order. Null
     * when there is no such form.
     */
    public static FormBean findForm(String html, String key) {
        if (html == null) {
            return null;
        }
        Element found = null;
        for (Element form : Jsoup.parse(html).select("form")) {
            if (key == null || key.length() == 0 || key.equalsIgnoreCase(form.attr("name")) || key.equalsIgnoreCase(form.id())) {
                found = form;
                break;
            }
            if (found == null && form.attr("action").contains(key)) {
                found = form;
            }
        }
        if (found == null) {
            return null;
        }
        FormBean bean = new FormBean();
        bean.setAction(found.attr("action"));
        bean.setMethod(found.attr("method"));
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (Element input : found.select("input")) {
            if (input.attr("name").length() > 0) {
                params.put(input.attr("name"), input.attr("value"));
            }
        }
        bean.setParams(params);
        return bean;
    }

    /**
     * The query of url (the text after '?', or all of it when there is none) as name to decoded
     * value; a name without '=' maps to "". Empty for a null url.
     */
    public static Map<String, String> parseParams(String url) {
        Map<String, String> params = new HashMap<String, String>();
        if (url == null) {
            return params;
        }
        String query = url.substring(url.indexOf('?') + 1);
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                params.put(eq < 0 ? pair : pair.substring(0, eq),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception e) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return params;
    }

    /**
     * The values of attrName on every tag element of the page that matches filter, in page
     * order. filter is "" (every element) or name="value" (the element's attribute equals value;
     * for class, one of its classes).
     */
    public static List<String> getTagAttributes(String html, String tag, String filter, String attrName) {
        List<String> values = new ArrayList<String>();
        if (html == null) {
            return values;
        }
        String fName = null;
        String fValue = null;
        Matcher f = Pattern.compile("([\\w-]+)\\s*=\\s*[\"']?([^\"']*)[\"']?").matcher(filter == null ? "" : filter);
        if (f.find()) {
            fName = f.group(1);
            fValue = f.group(2);
        }
        for (Element e : Jsoup.parse(html).select(tag)) {
            if (fName == null || fValue.equals(e.attr(fName))
                    || ("class".equalsIgnoreCase(fName) && e.hasClass(fValue))) {
                if (e.hasAttr(attrName)) {
                    values.add(e.attr(attrName));
                }
            }
        }
        return values;
    }
}
