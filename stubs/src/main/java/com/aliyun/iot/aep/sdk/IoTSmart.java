/*
 * Stand-in for the Alibaba Cloud IoT SDK's general module (IoTSmart): its start, the country or
 * region the app signs in to, the language of the cloud's messages, and the countries to choose from.
 * setCountry reports that the app must restart when it moves between mainland China and the rest
 * of the world, as the SDK's region servers differ.
 */
package com.aliyun.iot.aep.sdk;

import android.app.Application;

import com.aliyun.standin.IoTCloud;
import com.aliyun.standin.SdkThreads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class IoTSmart {

    public static class Country {
        public String areaName;
        public String code;
        public String domainAbbreviation;
        public String isoCode;
        public String pinyin;
    }

    public interface ICountrySetCallBack {
        void onCountrySet(boolean needRestartApp);
    }

    public interface ICountryListGetCallBack {
        void onSucess(List<Country> countries);

        void onFail(String api, int code, String msg);
    }

    /** Regions served: ISO 3166 alpha-2, calling code, pinyin of the Chinese name. */
    private static final String[][] REGIONS = {
            {"CN", "86", "zhongguo"}, {"HK", "852", "xianggang"}, {"MO", "853", "aomen"},
            {"TW", "886", "taiwan"}, {"SG", "65", "xinjiapo"}, {"MY", "60", "malaixiya"},
            {"TH", "66", "taiguo"}, {"VN", "84", "yuenan"}, {"ID", "62", "yindunixiya"},
            {"PH", "63", "feilvbin"}, {"IN", "91", "yindu"}, {"JP", "81", "riben"},
            {"KR", "82", "hanguo"}, {"US", "1", "meiguo"}, {"CA", "1", "jianada"},
            {"MX", "52", "moxige"}, {"BR", "55", "baxi"}, {"GB", "44", "yingguo"},
            {"DE", "49", "deguo"}, {"FR", "33", "faguo"}, {"IT", "39", "yidali"},
            {"ES", "34", "xibanya"}, {"NL", "31", "helan"}, {"PL", "48", "bolan"},
            {"RU", "7", "eluosi"}, {"TR", "90", "tuerqi"}, {"AE", "971", "alianqiu"},
            {"SA", "966", "shatealabo"}, {"AU", "61", "aodaliya"}, {"NZ", "64", "xinxilan"},
            {"ZA", "27", "nanfei"}, {"EG", "20", "aiji"},
    };

    private static Country country;

    /**
     * Boots the SDK: the cloud side starts listening to the boards and the app's long connection
     * opens. Later calls find the channel open.
     */
    public static void init(Application application) {
        IoTCloud.connectChannel();
    }

    public static void setCountry(Country newCountry, ICountrySetCallBack callBack) {
        boolean needRestart;
        synchronized (IoTSmart.class) {
            if (newCountry == null || newCountry.domainAbbreviation == null
                    || newCountry.domainAbbreviation.isEmpty()) {
                // Nothing chosen yet: the app stays on the region it has.
                needRestart = false;
            } else {
                needRestart = country != null && mainland(country) != mainland(newCountry);
                country = newCountry;
            }
        }
        if (callBack != null) {
            callBack.onCountrySet(needRestart);
        }
    }

    public static void setLanguage(String language) {
        IoTCloud.setLanguage(language);
    }

    /** The countries and regions the cloud serves, by pinyin, on the main thread. */
    public static void getCountryList(final ICountryListGetCallBack callBack) {
        final List<Country> list = new ArrayList<>();
        for (String[] r : REGIONS) {
            Locale locale = new Locale("", r[0]);
            Country c = new Country();
            c.domainAbbreviation = r[0];
            c.isoCode = locale.getISO3Country();
            c.areaName = IoTCloud.text(locale.getDisplayCountry(Locale.SIMPLIFIED_CHINESE),
                    locale.getDisplayCountry(Locale.US));
            c.code = r[1];
            c.pinyin = r[2];
            list.add(c);
        }
        Collections.sort(list, (a, b) -> a.pinyin.compareTo(b.pinyin));
        SdkThreads.onMain(() -> callBack.onSucess(list));
    }

    private static boolean mainland(Country c) {
        return "CN".equalsIgnoreCase(c.domainAbbreviation);
    }
}
