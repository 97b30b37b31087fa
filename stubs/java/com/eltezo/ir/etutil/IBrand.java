// Stand-in for the IR vendor's code library (com.eltezo.ir.etutil), which can't be had here: how the brand list is heard.
package com.eltezo.ir.etutil;

import java.util.List;

public interface IBrand {
    /** The brands and, at the same position, the code-set indexes (as text) each brand's remotes use. */
    void loadBrand(List<String> brandNameList, List<List<String>> allBrandIndexList);
}
