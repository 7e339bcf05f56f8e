/*
 * Holds a snapshot of the operating system, device, SDK and app as four optional sections of
 * public fields, and converts it to and from a nested org.json object whose keys match the field
 * names. toJsonObject walks each non-null section and writes a sub-object for it. fromJsonObject
 * builds a fresh instance, creating a section only when its key is present and setting a field
 * only when its key exists. Primitive fields are always written and read back as 0 or false when
 * absent, while boxed and reference fields are written only when non-null, so their absence
 * survives a round trip. Failures are logged rather than thrown: serializing returns what was
 * built so far, and parsing returns null.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.c.JsonUtils;
import com.jalvibex.library.util.JalvibexLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every nested type also implements Serializable, so a whole Environment can go through Java
 * serialization; that only succeeds if every value placed in sdk.options is itself serializable,
 * otherwise writing the object throws NotSerializableException.
 */
public class Environment implements JsonSerializable, Serializable {
    private static final String sLogTag = Environment.class.getSimpleName();

    /**
     * disk_total and disk_free are plain ints that read as 0 when unknown and are always written,
     * whereas sd_card_total and sd_card_free are Integer so they can be null and then left out of
     * the JSON entirely.
     */
    public static class Platform implements Serializable {
        public String type;
        public String version;
        public String release_name;
        public String locale;
        public LocaleExtendedInfo locale_extended_info;
        public boolean jailbreak;
        /**
         * Written as a nested "mem" object only when non-null; on parsing it is created whenever
         * the "mem" key exists, even if that object is empty.
         */
        public Memory mem;
        public int disk_total;
        public int disk_free;
        public Integer sd_card_total;
        public Integer sd_card_free;
        public List<String> supported_abis;
    }


    /**
     * chosen_locales keeps the order of the JSON array in both directions; an empty list is
     * written as [] rather than dropped.
     */
    public static class LocaleExtendedInfo implements Serializable {
        public List<String> chosen_locales;
        public String format_locale;
        public String display_locale;
    }

    /**
     * The boxed battery and charging fields let an unknown value stay null and be omitted, unlike
     * the primitive Screen fields below.
     */
    public static class Hardware implements Serializable {
        public String device_id;
        public String android_id;
        public String name;
        public String manufacturer;
        public String model;
        public Float battery;       // optional
        public Boolean charging;    // optional
        public String wifi;
        public String carrier;
        public Screen screen;
    }

    public static class Sdk implements Serializable {
        public String version;
        public String build;
        /**
         * Converted through JsonUtils in both directions, and replaced wholesale on parsing rather
         * than merged.
         */
        public HashMap<String, Object> options;
    }

    public static class App implements Serializable {
        public String version;
        public String build;
        public String package_id;
        public String locale;
        public String installer;
        public boolean debuggable;
        public boolean debugger_attached;
        /**
         * debug and mdm_config are Boolean, so they have three states (true, false, unknown);
         * debuggable, debugger_attached and instant are primitives that read back false both when
         * absent and when explicitly false.
         */
        public Boolean debug;
        public boolean instant;
        public String build_type;
        public String build_flavor;
        public Boolean mdm_config;
    }

    /**
     * system_total and system_free may be null and are then omitted; app_total is always written
     * and defaults to 0.
     */
    public static class Memory implements Serializable {
        public Integer system_total;
        public Integer system_free;
        public int app_total;
    }

    /**
     * Every field is a primitive, so whenever a Screen exists all nine keys are written, and a
     * missing key reads back as 0 or null for the name.
     */
    public static class Screen implements Serializable {
        public float width;
        public float height;
        public float scale;
        public float xdpi;
        public float ydpi;
        public float density;
        public int density_dpi;
        public String density_dpi_name;
        public float scaled_density;
    }

    public Platform platform;
    public Hardware hardware;
    public Sdk sdk;
    public App app;

    /**
     * Sections are built in the fixed order platform, hardware, sdk, app, and each is attached
     * only after its own sub-object is complete, so a failure inside one section leaves that
     * section out while sections already attached remain.
     */
    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            if (null != platform) {
                JSONObject platformObject = new JSONObject();
                // putOpt writes nothing when the value is null, so a platform with a null type
                // yields no "type" key at all rather than a JSON null; put on a primitive always
                // writes.
                platformObject.putOpt("type", platform.type);
                platformObject.putOpt("version", platform.version);
                platformObject.putOpt("release_name", platform.release_name);
                platformObject.putOpt("locale", platform.locale);
                platformObject.put("jailbreak", platform.jailbreak);
                if (null != platform.mem) {
                    JSONObject memObject = new JSONObject();
                    memObject.putOpt("system_total", platform.mem.system_total);
                    memObject.putOpt("system_free", platform.mem.system_free);
                    memObject.put("app_total", platform.mem.app_total);
                    platformObject.put("mem", memObject);
                }
                if (null != platform.locale_extended_info) {
                    JSONObject localeExtendedInfoObject = new JSONObject();
                    if (null != platform.locale_extended_info.chosen_locales) {
                        // new JSONArray copies the list elements in order, so later changes to the
                        // list do not reach this JSON.
                        localeExtendedInfoObject.put("chosen_locales", new JSONArray(platform.locale_extended_info.chosen_locales));
                    }
                    localeExtendedInfoObject.putOpt("format_locale", platform.locale_extended_info.format_locale);
                    localeExtendedInfoObject.putOpt("display_locale", platform.locale_extended_info.display_locale);
                    platformObject.put("locale_extended_info", localeExtendedInfoObject);
                }
                platformObject.put("disk_total", platform.disk_total);
                platformObject.put("disk_free", platform.disk_free);
                platformObject.putOpt("sd_card_total", platform.sd_card_total);
                platformObject.putOpt("sd_card_free", platform.sd_card_free);
                if (null != platform.supported_abis) {
                    platformObject.put("supported_abis", new JSONArray(platform.supported_abis));
                }
                jsonObject.put("platform", platformObject);
            }

            if (null != hardware) {
                JSONObject hardwareObject = new JSONObject();
                hardwareObject.putOpt("device_id", hardware.device_id);
                hardwareObject.putOpt("android_id", hardware.android_id);
                hardwareObject.putOpt("name", hardware.name);
                hardwareObject.putOpt("manufacturer", hardware.manufacturer);
                hardwareObject.putOpt("model", hardware.model);
                hardwareObject.putOpt("battery", hardware.battery);
                hardwareObject.putOpt("charging", hardware.charging);
                hardwareObject.putOpt("wifi", hardware.wifi);
                hardwareObject.putOpt("carrier", hardware.carrier);
                if (null != hardware.screen) {
                    JSONObject screenObject = new JSONObject();
                    // Each float widens to double in put, and a NaN or infinite value makes put
                    // throw JSONException; for example, width = NaN stops at this line, so the
                    // hardware object is never attached and sdk and app are skipped too, while
                    // platform, already attached, stays in the result.
                    screenObject.put("width", hardware.screen.width);
                    screenObject.put("height", hardware.screen.height);
                    screenObject.put("scale", hardware.screen.scale);
                    screenObject.put("xdpi", hardware.screen.xdpi);
                    screenObject.put("ydpi", hardware.screen.ydpi);
                    screenObject.put("density", hardware.screen.density);
                    screenObject.put("density_dpi", hardware.screen.density_dpi);
                    screenObject.putOpt("density_dpi_name", hardware.screen.density_dpi_name);
                    screenObject.put("scaled_density", hardware.screen.scaled_density);
                    hardwareObject.putOpt("screen", screenObject);
                }
                jsonObject.put("hardware", hardwareObject);
            }

            if (null != sdk) {
                JSONObject sdkObject = new JSONObject();
                sdkObject.putOpt("version", sdk.version);
                sdkObject.putOpt("build", sdk.build);
                if (null != sdk.options) {
                    // Written only when non-null, so a parse of this output leaves options null
                    // again rather than an empty map.
                    sdkObject.put("options", JsonUtils.toJsonObject(sdk.options));
                }
                jsonObject.put("sdk", sdkObject);
            }

            if (null != app) {
                JSONObject appObject = new JSONObject();
                appObject.putOpt("version", app.version);
                appObject.putOpt("build", app.build);
                appObject.putOpt("package_id", app.package_id);
                appObject.putOpt("locale", app.locale);
                appObject.putOpt("installer", app.installer);
                appObject.put("debuggable", app.debuggable);
                appObject.put("debugger_attached", app.debugger_attached);
                appObject.putOpt("debug", app.debug);
                appObject.put("instant", app.instant);
                appObject.putOpt("build_type", app.build_type);
                appObject.putOpt("build_flavor", app.build_flavor);
                appObject.putOpt("mdm_config", app.mdm_config);
                jsonObject.put("app", appObject);
            }
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", e);
        }

        return jsonObject;
    }

    /**
     * Returns null for null input or for any exception while reading; a key that is present with
     * the wrong type throws here, so one bad field discards every section already read.
     */
    public static Environment fromJsonObject(JSONObject jsonObject) {
        if (null == jsonObject) {
            return null;
        }

        try {
            Environment environment = new Environment();
            // A section is created as soon as its key exists, even when empty: {"platform":{}}
            // yields a Platform with null strings, jailbreak false and both disk values 0.
            if (jsonObject.has("platform")) {
                environment.platform = new Environment.Platform();
                // getJSONObject throws if "platform" holds anything but an object, which fails the
                // whole parse and returns null.
                JSONObject platformObject = jsonObject.getJSONObject("platform");
                if (platformObject.has("type")) {
                    environment.platform.type = platformObject.getString("type");
                }
                if (platformObject.has("version")) {
                    environment.platform.version = platformObject.getString("version");
                }
                if (platformObject.has("release_name")) {
                    environment.platform.release_name = platformObject.getString("release_name");
                }
                if (platformObject.has("locale")) {
                    environment.platform.locale = platformObject.getString("locale");
                }
                if (platformObject.has("jailbreak")) {
                    // An absent key leaves the Java default, so a missing "jailbreak" and an
                    // explicit false both read back as false.
                    environment.platform.jailbreak = platformObject.getBoolean("jailbreak");
                }
                if (platformObject.has("mem")) {
                    environment.platform.mem = new Environment.Memory();
                    JSONObject memObject = platformObject.getJSONObject("mem");
                    if (memObject.has("system_total")) {
                        // getInt coerces its input: a number such as 3.7 is truncated to 3 and a
                        // numeric string is parsed, while a value that cannot become a number
                        // throws.
                        environment.platform.mem.system_total = memObject.getInt("system_total");
                    }
                    if (memObject.has("system_free")) {
                        environment.platform.mem.system_free = memObject.getInt("system_free");
                    }
                    if (memObject.has("app_total")) {
                        environment.platform.mem.app_total = memObject.getInt("app_total");
                    }
                }
                if (platformObject.has("locale_extended_info")) {
                    environment.platform.locale_extended_info = new Environment.LocaleExtendedInfo();
                    JSONObject localeExtendedInfoObject = platformObject.getJSONObject("locale_extended_info");
                    if (localeExtendedInfoObject.has("chosen_locales")) {
                        JSONArray chosenLocalesObject = localeExtendedInfoObject.getJSONArray("chosen_locales");
                        // The list is presized to the array length and filled in index order, each
                        // element read with getString.
                        environment.platform.locale_extended_info.chosen_locales = new ArrayList<>(chosenLocalesObject.length());
                        for (int i = 0; i < chosenLocalesObject.length(); ++i) {
                            environment.platform.locale_extended_info.chosen_locales.add(chosenLocalesObject.getString(i));
                        }
                    }
                    if (localeExtendedInfoObject.has("format_locale")) {
                        environment.platform.locale_extended_info.format_locale = localeExtendedInfoObject.getString("format_locale");
                    }
                    if (localeExtendedInfoObject.has("display_locale")) {
                        environment.platform.locale_extended_info.display_locale = localeExtendedInfoObject.getString("display_locale");
                    }
                }
                if (platformObject.has("disk_total")) {
                    environment.platform.disk_total = platformObject.getInt("disk_total");
                }
                if (platformObject.has("disk_free")) {
                    environment.platform.disk_free = platformObject.getInt("disk_free");
                }
                if (platformObject.has("sd_card_total")) {
                    // The int from getInt is autoboxed, so a present key always gives a non-null
                    // Integer, while an absent key keeps sd_card_total null.
                    environment.platform.sd_card_total = platformObject.getInt("sd_card_total");
                }
                if (platformObject.has("sd_card_free")) {
                    environment.platform.sd_card_free = platformObject.getInt("sd_card_free");
                }
                if (platformObject.has("supported_abis")) {
                    environment.platform.supported_abis = JsonUtils.toStringList(platformObject.getJSONArray("supported_abis"));
                }
            }

            if (jsonObject.has("hardware")) {
                environment.hardware = new Environment.Hardware();
                JSONObject hardwareObject = jsonObject.getJSONObject("hardware");
                if (hardwareObject.has("device_id")) {
                    environment.hardware.device_id = hardwareObject.getString("device_id");
                }
                if (hardwareObject.has("android_id")) {
                    environment.hardware.android_id = hardwareObject.getString("android_id");
                }
                if (hardwareObject.has("name")) {
                    environment.hardware.name = hardwareObject.getString("name");
                }
                if (hardwareObject.has("manufacturer")) {
                    environment.hardware.manufacturer = hardwareObject.getString("manufacturer");
                }
                if (hardwareObject.has("model")) {
                    environment.hardware.model = hardwareObject.getString("model");
                }
                if (hardwareObject.has("battery")) {
                    // The JSON number is read as a double and narrowed to float, so a value such
                    // as 0.1 comes back as the nearest float rather than the exact double; the
                    // screen dimensions below are narrowed the same way.
                    environment.hardware.battery = (float) hardwareObject.getDouble("battery");
                }
                if (hardwareObject.has("charging")) {
                    environment.hardware.charging = hardwareObject.getBoolean("charging");
                }
                if (hardwareObject.has("wifi")) {
                    environment.hardware.wifi = hardwareObject.getString("wifi");
                }
                if (hardwareObject.has("carrier")) {
                    environment.hardware.carrier = hardwareObject.getString("carrier");
                }
                if (hardwareObject.has("screen")) {
                    environment.hardware.screen = new Environment.Screen();
                    JSONObject screenObject = hardwareObject.getJSONObject("screen");
                    if (screenObject.has("width")) {
                        environment.hardware.screen.width = (float) screenObject.getDouble("width");
                    }
                    if (screenObject.has("height")) {
                        environment.hardware.screen.height = (float) screenObject.getDouble("height");
                    }
                    if (screenObject.has("scale")) {
                        environment.hardware.screen.scale = (float) screenObject.getDouble("scale");
                    }
                    if (screenObject.has("xdpi")) {
                        environment.hardware.screen.xdpi = (float) screenObject.getDouble("xdpi");
                    }
                    if (screenObject.has("ydpi")) {
                        environment.hardware.screen.ydpi = (float) screenObject.getDouble("ydpi");
                    }
                    if (screenObject.has("density")) {
                        environment.hardware.screen.density = (float) screenObject.getDouble("density");
                    }
                    if (screenObject.has("density_dpi")) {
                        // Read with getInt, so a fractional value such as 160.5 is truncated to
                        // 160.
                        environment.hardware.screen.density_dpi = screenObject.getInt("density_dpi");
                    }
                    if (screenObject.has("density_dpi_name")) {
                        environment.hardware.screen.density_dpi_name = screenObject.getString("density_dpi_name");
                    }
                    if (screenObject.has("scaled_density")) {
                        environment.hardware.screen.scaled_density = (float) screenObject.getDouble("scaled_density");
                    }
                }
            }

            if (jsonObject.has("sdk")) {
                environment.sdk = new Environment.Sdk();
                JSONObject sdkObject = jsonObject.getJSONObject("sdk");
                if (sdkObject.has("version")) {
                    environment.sdk.version = sdkObject.getString("version");
                }
                if (sdkObject.has("build")) {
                    environment.sdk.build = sdkObject.getString("build");
                }
                if (sdkObject.has("options")) {
                    JSONObject optionsObject = sdkObject.getJSONObject("options");
                    // getJSONObject throws if "options" is not an object, which fails the whole
                    // parse.
                    environment.sdk.options = JsonUtils.toMap(optionsObject);
                }
            }

            if (jsonObject.has("app")) {
                environment.app = new Environment.App();
                JSONObject appObject = jsonObject.getJSONObject("app");
                if (appObject.has("version")) {
                    environment.app.version = appObject.getString("version");
                }
                if (appObject.has("build")) {
                    environment.app.build = appObject.getString("build");
                }
                if (appObject.has("package_id")) {
                    environment.app.package_id = appObject.getString("package_id");
                }
                if (appObject.has("locale")) {
                    environment.app.locale = appObject.getString("locale");
                }
                if (appObject.has("installer")) {
                    environment.app.installer = appObject.getString("installer");
                }
                if (appObject.has("debuggable")) {
                    environment.app.debuggable = appObject.getBoolean("debuggable");
                }
                if (appObject.has("debugger_attached")) {
                    environment.app.debugger_attached = appObject.getBoolean("debugger_attached");
                }
                if (appObject.has("debug")) {
                    // Autoboxing stores a non-null Boolean only when the key exists; an absent key
                    // keeps debug null, preserving the unknown state.
                    environment.app.debug = appObject.getBoolean("debug");
                }
                if (appObject.has("instant")) {
                    environment.app.instant = appObject.getBoolean("instant");
                }
                if (appObject.has("build_type")) {
                    environment.app.build_type = appObject.getString("build_type");
                }
                if (appObject.has("build_flavor")) {
                    environment.app.build_flavor = appObject.getString("build_flavor");
                }
                if (appObject.has("mdm_config")) {
                    environment.app.mdm_config = appObject.getBoolean("mdm_config");
                }
            }

            return environment;
        } catch (Exception e) {
            // The log message includes the entire input JSON text, not just the offending key.
            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), e);
        }

        // Reached only after a caught exception; a successful parse returns from inside the try.
        return null;
    }
}
