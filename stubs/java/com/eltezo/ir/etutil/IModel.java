// Stand-in for the IR vendor's code library (com.eltezo.ir.etutil), which can't be had here: how the model list is heard.
package com.eltezo.ir.etutil;

import java.util.List;
import java.util.Map;

public interface IModel {
    /**
     * The brands and, under "allTypeList" and "allIndexList", each brand's model names and the
     * code-set index (as text) of each model, position for position.
     */
    void loadModel(List<String> brandNameList, Map<String, List<List<String>>> allData);
}
