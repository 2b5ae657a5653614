/*
 * Stores client configuration in the private SharedPreferences file TaxiConfig.xml. load reads
 * uid, the first-start flag, the tile source, the multi-order flag and both tariff sets into
 * fields, and their getters return only those cached values, so load must run first. The last city
 * and the selected card are read from preferences on every call, and taxi services are parsed once
 * on first access. Setters write with commit, which blocks until the file is saved. The release
 * flag is static and stays true until detectDebuggable succeeds.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import app.core2.AppContext;
import app.util.AppUtils;
import app.xml.XmlWriter;

import java.util.HashSet;
import java.util.List;

/**
 * Базовый конфиг приложения. Хранится в SharedPreferences "TaxiConfig.xml".
 */
public class TaxiConfig {

    /**
     * Tariff name sets. load adds to them without clearing, and the getters hand out these live
     * sets, so changes made through them alter memory but not the stored string.
     */
    private HashSet<String> unselectedTariffs = new HashSet<String>();
    private HashSet<String> selectedTariffs = new HashSet<String>();
    // true, если флаг FLAG_DEBUGGABLE в сборке не установлен
    private static boolean releaseBuild = true;

    private String uid;
    private String mapTileSrc;
    private boolean firstStart;
    private boolean multyOrderClient;
    public List<TaxiService> taxiServices;

	/**
	 * Release means the debuggable bit is clear in the package's flags; if the lookup throws, the
	 * message is logged and the flag keeps its previous value.
	 */
	public static void detectDebuggable(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo;
			releaseBuild = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
		} catch (Exception e) {
			AppUtils.logDebug(e.getMessage());
		}
	}

    public TaxiConfig() {
    }

    private Context getContext() {
        return AppContext.getContext();
    }

    public static boolean isReleaseBuild() {
        return releaseBuild;
    }

	/**
	 * Each reader opens the TaxiConfig.xml preferences on every call; a missing key yields the
	 * supplied default, or "" for getString.
	 */
	private boolean getBool(String param, boolean def) {
        final SharedPreferences prefs = getContext().getSharedPreferences("TaxiConfig.xml", Context.MODE_PRIVATE);
        if (prefs == null) {
            return false;
        }
        return prefs.getBoolean(param, def);
	}

	private String getString(String param) {
        final SharedPreferences prefs = getContext().getSharedPreferences("TaxiConfig.xml", Context.MODE_PRIVATE);
        if (prefs == null) {
            return "";
        }
		return prefs.getString(param, "");
	}

	private String getStringOr(String param, String or) {
        final SharedPreferences prefs = getContext().getSharedPreferences("TaxiConfig.xml", Context.MODE_PRIVATE);
        if (prefs == null) {
            return "";
        }
		return prefs.getString(param, or);
	}

	/**
	 * commit writes synchronously and returns only after the file is saved; its boolean result is
	 * ignored.
	 */
	private void putBool(String param, boolean value) {
		getContext().getSharedPreferences("TaxiConfig.xml", Context.MODE_PRIVATE).edit().putBoolean(param, value).commit();
	}

	private void putString(String param, String value) {
		getContext().getSharedPreferences("TaxiConfig.xml", Context.MODE_PRIVATE).edit().putString(param, value).commit();
	}

	/** Тарифы, которые не выбраны для отображения. */
    public void setUnselectedTariffs(HashSet<String> set) {
        // Copies the argument so later edits by the caller do not reach the cache. It stores the
        // names joined with "; ", or "" for an empty set; e.g. {A, B} is saved as "A; B" in set
        // order.
        unselectedTariffs = new HashSet<String>(set);
        putString("unselectedTariffs", set.size() == 0 ? "" : TextUtils.join("; ", set));
    }

	/** первое ли это включение приложения */
    public boolean isFirstStart() {
        return firstStart;
    }

    public boolean isMultyOrderClient() {
        return multyOrderClient;
    }

	/** Город отправления последнего заказа. */
    public String getLastFromCity() {
        return getString("lastFromCity");
    }

	/** Источник тайлов карты, по умолчанию "OSM". */
    public String getMapTileSrc() {
        return mapTileSrc;
    }

	/** Выбранная карта оплаты. */
    public CardBinding getSelectedCard() {
        // Parses the stored XML on each call; an empty value means no card, and unparsable XML
        // also gives null via CardBinding.fromString.
        final String cardXml = getStringOr("selectedCard", "");
        if (!TextUtils.isEmpty(cardXml)) {
            return CardBinding.fromString(cardXml);
        }
        return null;
    }

	/** Список тарифов, выбранных для отображения. */
    public HashSet<String> getSelectedTariffs() {
        return selectedTariffs;
    }

	/** Список сервисов такси, с которыми работаем. */
    public List<TaxiService> getTaxiServices() {
        // Parsed once; an empty or unreadable stored value yields an empty list, which is then
        // cached, so later stored changes are seen only through setTaxiServices.
        if (taxiServices == null) {
            taxiServices = TaxiService.fromXmlString(getString("taxiServicesInfo"));
        }
        return taxiServices;
    }

	/** Уникальный идентификатор клиента */
    public String getUid() {
        return uid;
    }

	/** Тарифы, которые не выбраны для отображения. */
    public HashSet<String> getUnselectedTariffs() {
        return unselectedTariffs;
    }


    void load() {
        try {
            uid = getStringOr("Uid", "");
            firstStart = getBool("firstStart", true);
            mapTileSrc = getStringOr("mapTileSrc", "OSM");
            multyOrderClient = getBool("IsMultyOrderClient", false);
            final String tariffsData = getStringOr("unselectedTariffs", "");
            if (!TextUtils.isEmpty(tariffsData)) {
                // Splits on ";" and trims, reversing the "; " join used when saving: "A; B" gives
                // A and B, and blank pieces are dropped.
                for (String tariff : tariffsData.split(";")) {
                    tariff = tariff.trim();
                    if (!TextUtils.isEmpty(tariff)) {
                        unselectedTariffs.add(tariff);
                    }
                }
            }

            String selectedTariffsData = getStringOr("selectedTariffs", "");
            if (!TextUtils.isEmpty(selectedTariffsData)) {
                for (String tariff : selectedTariffsData.split(";")) {
                    tariff = tariff.trim();
                    if (!TextUtils.isEmpty(tariff)) {
                        selectedTariffs.add(tariff);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure stops loading midway and is only logged, so fields read before it keep
            // their values and later ones stay at their Java defaults (null or false).
            AppUtils.logDebug("Config. " + e.getMessage());
        }
    }

    public void setFirstStart(boolean firstStart) {
        this.firstStart = firstStart;
        putBool("firstStart", firstStart);
    }

    /**
     * The value is persisted and kept in memory.
     */
    public void setMultyOrderClient(boolean multyOrderClient) {
        putBool("IsMultyOrderClient", multyOrderClient);
        this.multyOrderClient = multyOrderClient;
    }

	/** Город отправления последнего заказа. */
    public void setLastFromCity(String lastFromCity) {
        putString("lastFromCity", lastFromCity);
    }

	/** Источник тайлов карты. */
    public void setMapTileSrc(String tileSrc) {
        this.mapTileSrc = tileSrc;
        putString("mapTileSrc", tileSrc);
    }

    /** Выбранная карта оплаты. */
    public void setSelectedCard(CardBinding card) {
        // A null card stores "", which getSelectedCard reads back as null; a serialisation failure
        // is logged and leaves the stored card unchanged.
        XmlWriter w = null;
        try {
            if (card != null) {
                w = new XmlWriter();
                card.writeXml(w);
                w.finish();
            }
            putString("selectedCard", w == null ? "" : w.getXml());
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

	/** Список тарифов, выбранных для отображения. */
    public void setSelectedTariffs(HashSet<String> set) {
        selectedTariffs = new HashSet<String>(set);
        putString("selectedTariffs", set.size() == 0 ? "" : TextUtils.join("; ", set));
    }

	/** Список сервисов такси, с которыми работаем. */
    public void setTaxiServices(List<TaxiService> taxiServices) {
        try {
            // The field is set before serialising, so if toXml throws, the in-memory list changes
            // while the stored XML keeps its old value.
            this.taxiServices = taxiServices;
            final String xml = TaxiService.toXml(taxiServices);
            putString("taxiServicesInfo", xml);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

	/** Уникальный идентификатор клиента */
    public void setUid(String uid) {
        putString("Uid", uid);
        this.uid = uid;
    }

}
