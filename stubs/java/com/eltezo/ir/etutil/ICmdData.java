// Stand-in for the IR vendor's code library (com.eltezo.ir.etutil), which can't be had here: how the code sets are heard.
package com.eltezo.ir.etutil;

import java.util.List;

public interface ICmdData {
    /** The code sets of a device type; a code-set index is a position in this list. */
    void loadCmdData(List<String> cmdDataList);
}
