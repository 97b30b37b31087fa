// Stand-in for the IR vendor's code library (com.eltezo.ir.etutil), which can't be had here: its brand and model database.
// A few brands and models per device type, each model on a code set of the etclass tables; the answers come at once, on the caller's thread.
package com.eltezo.ir.etutil;

import android.content.Context;

import com.eltezo.ir.etclass.AIR;
import com.eltezo.ir.etclass.ParseDVD;
import com.eltezo.ir.etclass.ParseTV;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsonUtil {
    /** Per brand: its name, then model name and code-set index pairs. */
    private static final String[][] AIR_BRANDS = {
            {"北风 Boreal", "BR-26A", "0", "BR-35C", "1", "BR-50H", "1"},
            {"极光 Aurora", "AU-1", "2", "AU-2", "2"},
            {"清泉 Clearwater", "CW-100", "3", "CW-200", "4"},
    };
    private static final String[][] TV_BRANDS = {
            {"星辰 Stellar", "ST-32", "0", "ST-55", "1"},
            {"远景 Vista", "VS-40", "2"},
            {"海岸 Coast", "CO-43", "3", "CO-65", "3"},
    };
    private static final String[][] DVD_BRANDS = {
            {"乐声 Melody", "MD-10", "0"},
            {"银幕 Screen", "SC-200", "1", "SC-300", "2"},
    };

    public static void getBrandListAir(Context context, IBrand listener) {
        brands(AIR_BRANDS, listener);
    }

    public static void getBrandListTV(Context context, IBrand listener) {
        brands(TV_BRANDS, listener);
    }

    public static void getBrandListDvd(Context context, IBrand listener) {
        brands(DVD_BRANDS, listener);
    }

    public static void getModelListAir(Context context, IModel listener) {
        models(AIR_BRANDS, listener);
    }

    public static void getModelListTV(Context context, IModel listener) {
        models(TV_BRANDS, listener);
    }

    public static void getModelListDvd(Context context, IModel listener) {
        models(DVD_BRANDS, listener);
    }

    public static void getCmdListAir(Context context, ICmdData listener) {
        listener.loadCmdData(new ArrayList<>(Arrays.asList(AIR.CODE_SETS)));
    }

    public static void getCmdListTV(Context context, ICmdData listener) {
        listener.loadCmdData(new ArrayList<>(Arrays.asList(ParseTV.CODE_SETS)));
    }

    public static void getCmdListDvd(Context context, ICmdData listener) {
        listener.loadCmdData(new ArrayList<>(Arrays.asList(ParseDVD.CODE_SETS)));
    }

    private static void brands(String[][] table, IBrand listener) {
        List<String> names = new ArrayList<>();
        List<List<String>> indexes = new ArrayList<>();
        for (String[] brand : table) {
            names.add(brand[0]);
            List<String> sets = new ArrayList<>();
            for (int i = 2; i < brand.length; i += 2) {
                if (!sets.contains(brand[i])) {
                    sets.add(brand[i]);
                }
            }
            indexes.add(sets);
        }
        listener.loadBrand(names, indexes);
    }

    private static void models(String[][] table, IModel listener) {
        List<String> names = new ArrayList<>();
        List<List<String>> models = new ArrayList<>();
        List<List<String>> indexes = new ArrayList<>();
        for (String[] brand : table) {
            names.add(brand[0]);
            List<String> brandModels = new ArrayList<>();
            List<String> brandIndexes = new ArrayList<>();
            for (int i = 1; i < brand.length; i += 2) {
                brandModels.add(brand[i]);
                brandIndexes.add(brand[i + 1]);
            }
            models.add(brandModels);
            indexes.add(brandIndexes);
        }
        Map<String, List<List<String>>> data = new HashMap<>();
        data.put("allTypeList", models);
        data.put("allIndexList", indexes);
        listener.loadModel(names, data);
    }
}
