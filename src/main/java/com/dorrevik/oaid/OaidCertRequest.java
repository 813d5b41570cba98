/*
 * Builds the signed POST for the certificate check endpoint. A static initialiser reads each field
 * carrying @SignFields and maps the field's value, here the endpoint path, to the ordered names of
 * the parameters to sign. buildCertRequest fills an ordered parameter map. signRequest looks up
 * those names by path, formats each as key=value, hashes them with Md5Signer and adds the result
 * as the sign parameter. The map and full URL are then returned as RequestData.
 */
package com.dorrevik.oaid;

import android.content.Context;
import android.text.TextUtils;

import com.dorrevik.util.LogUtil2;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class OaidCertRequest {

    private static final String[] BASE_URLS = new String[]{
            "https://service.example/",
    };

    /**
     * Not final; buildCertRequest uses it only when the dorrevik.server system property is unset.
     */
    private static String BASE_URL = BASE_URLS[0];


    /**
     * The annotation's name order fixes the order of values in the signature, regardless of the
     * order in which params are put in the map.
     */
    @SignFields(fields = {"expireDate", "oaidVersion", "packageName", "timestamp"})
    private static String CERT_PATH = "api/misc/checkOaidCert";

    // Maps each annotated constant's value to the parameter names that go into its signature
    private static Map<String, String[]> signedFieldMap;

    static {
        Class<?> clazz = OaidCertRequest.class;

        Field[] fields = clazz.getDeclaredFields();
        signedFieldMap = new HashMap<>();
        for (Field f : fields) {
            if (f.isAnnotationPresent(SignFields.class)) {
                SignFields signFields = f.getAnnotation(SignFields.class);
                String value = null;
                try {
                    f.setAccessible(true);
                    // Passing null works because these are static fields. The map key is the
                    // field's current value, not its name.
                    value = f.get(null).toString();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

                // Fields whose value is empty or could not be read are left out of the map.
                if (value != null && !TextUtils.isEmpty(value)) {
                    signedFieldMap.put(value, signFields.fields());
                }
            }
        }
    }

    private static Map<String, String> createOrderedMap() {
        return new LinkedHashMap<String, String>();
    }

    private static Map<String, String> createOrderedParams() {
        return new LinkedHashMap<String, String>();
    }

    /**
     * Returns a new empty list, since the map it walks is created empty here; signRequest appends
     * the field values to it.
     */
    private static List<String> collectSignValues() {
        List<String> signValues = new ArrayList<>();
        Map<String, String> orderedParams = new LinkedHashMap<>();
        for (String value : orderedParams.keySet()) {
            signValues.add(orderedParams.get(value));
        }
        return signValues;
    }

    private static String[] getSignFields(String method) {
        if (signedFieldMap == null || signedFieldMap.isEmpty()) {
            return null;
        }
        // Returns null for an empty method, when the static map is empty, or for a path with no
        // @SignFields entry.
        return TextUtils.isEmpty(method) ? null : signedFieldMap.get(method);
    }

    private static Map<String, String> signRequest(String method, Map<String, String> params, ParamFormatter paramFormatter) {
        // A null map is replaced so the sign parameter always has a place to go; a non-null map is
        // changed in place and returned.
        if (params == null) params = new HashMap<>();
        List<String> signValues = collectSignValues();
        String[] signFieldNames = getSignFields(method);
        // With no field names for the method nothing is added, and Md5Signer.sign on an empty
        // array yields an empty sign.
        if (signFieldNames != null && signFieldNames.length > 0) {
            for (String key : signFieldNames) {
                String value = params.get(key);
                if (paramFormatter != null) {
                    // A missing param is formatted as empty, as the form sends it: "expireDate=".
                    value = paramFormatter.format(key, nullToEmpty(value));
                }
                if (value == null) {
                    value = "";
                } else if (value.length() > 100) {
                    value = value.substring(0, 100);
                }
                signValues.add(value);
            }
        }
        String[] signValuesArr = signValues.toArray(new String[signValues.size()]);
        LogUtil2.debug("sign:", Arrays.toString(signValuesArr));
        String sign = Md5Signer.sign(signValuesArr);
        params.put("sign", sign);
        return params;
    }

    private static Map<String, String> signRequest(String method, Map<String, String> params) {
        return signRequest(method, params, null);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    public static Map<String, String> basicParams() {
        Map<String, String> param = new HashMap<>();
        param.put("PF", "1");
        return param;
    }

    /**
     * If CertInfoStore.read returns null, expireDate and oaidVersion are absent from the posted
     * form but still signed as empty values.
     */
    public static RequestData buildCertRequest(Context context) {
        Map<String, String> cert = createOrderedParams();
        CertInfo certInfo = CertInfoStore.read(context);
        if (certInfo != null) {
            cert.put("expireDate", nullToEmpty(certInfo.expireDate));
            cert.put("oaidVersion", nullToEmpty(certInfo.oaidVersion));
        }
        // The order of the put calls fixes the form body order, since encodeForm walks this
        // LinkedHashMap in insertion order; sign is added last.
        cert.put("packageName", context.getPackageName());
        long ticks = System.currentTimeMillis();
        cert.put("timestamp", String.valueOf(ticks));
        // Signed string is "expireDate=E&oaidVersion=V&packageName=P&timestamp=T" followed by the
        // salt, hashed with MD5.
        Map<String, String> requestParams = OaidCertRequest.signRequest(OaidCertRequest.CERT_PATH, cert, new ParamFormatter() {
            @Override
            public String format(String key, String value) {
                return key + "=" + value;
            }
        });

        // The base and path are joined with no separator, so a base set through dorrevik.server
        // needs a trailing slash.
        return new RequestData(System.getProperty("dorrevik.server", BASE_URL) + CERT_PATH, requestParams);
    }

    /**
     * Rewrites a signed value before it is capped and hashed; for a missing parameter it receives
     * the empty string, not null.
     */
    public interface ParamFormatter {
        String format(String key, String value);
    }
}
