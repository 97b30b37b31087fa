package com.eltezo.ir.bean;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * All IR remotes of the app: groups (rooms) holding devices holding keys. save() writes the
 * whole page to its XML file through ETXML and load() replaces the groups with the file's;
 * errors are logged, not thrown.
 */
public class ETPage implements ISave {
    private final Context mContext;
    private final ETInfo mInfo;
    private final String mXmlPath;
    private final List<ETGroup> mGroupList = new ArrayList<ETGroup>();

    public ETPage(Context context, ETInfo info, String xmlPath) {
        mContext = context;
        mInfo = info;
        mXmlPath = xmlPath;
    }

    public ETInfo getInfo() {
        return mInfo;
    }

    /**
     * The page's own list: changes to it change the page.
     */
    public List<ETGroup> GetGroupList() {
        return mGroupList;
    }

    public void AddGroup(ETGroup group) {
        mGroupList.add(group);
    }

    public ETGroup GetGroup(int index) {
        return mGroupList.get(index);
    }

    @Override
    public void save() {
        try {
            new ETXML().save(mXmlPath, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void load() {
        try {
            new ETXML().load(mXmlPath, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
